/*
 * Service called when the instance ID token is refreshed. It logs and clears the stored token, so
 * GetTokenTask's next attempt finds none and requests a new one.
 */
package net.nortavan.logpush;

import com.google.android.gms.iid.InstanceIDListenerService;

public class LPInstanceIDListenerService extends InstanceIDListenerService {
  private static final String TAG = LPInstanceIDListenerService.class.getSimpleName();

  @Override
  public void onTokenRefresh() {
    TokenStore store = new TokenStore(this);
    Logger.lib.i(TAG, "Token will be cleared. Current token: " + store.loadToken());
    store.clearToken();
  }
}
