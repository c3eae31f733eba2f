/*
 * Callback interface that receives a JSON object through handleCustomField.
 */
package net.nortavan.logpush;

import org.json.JSONObject;

public interface CustomFieldHandler {
  public void handleCustomField(JSONObject json);
}
