/*
 * Fans one broadcast out to other receivers named in this receiver's manifest meta-data under
 * RECEIVERS_KEY, as a comma-separated list of class names. On each delivery it reads the
 * meta-data, creates fresh instances by reflection, and calls their onReceive in list order with
 * the same context and intent. Errors while loading or creating a receiver, and runtime exceptions
 * from its onReceive, are logged, and the remaining receivers still run.
 */
package net.nortavan.logpush;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ReceiverHub extends BroadcastReceiver {
    public static final String RECEIVERS_KEY = "net.nortavan.logpush.ReceiverHub.RECEIVERS";

    private static final String TAG = ReceiverHub.class.getSimpleName();

    /**
     * A null list gives an empty result. For example, "a.B, ,c.D" yields at most two receivers,
     * because the blank middle entry trims to empty and is skipped.
     */
    private static List<BroadcastReceiver> getBroadcastReceivers(String className) {
        List<BroadcastReceiver> list = new ArrayList<>();
        if (className != null) {
            for (String item : className.split(",")) {
                BroadcastReceiver instance = instantiateReceiver(item);
                if (instance != null) {
                    list.add(instance);
                }
            }
        }
        return list;
    }

    private static BroadcastReceiver instantiateReceiver(String className) {
        // Trimming lets entries carry spaces after the commas.
        className = className.trim();
        if (className.length() > 0) {
            try {
                Class<?> clazz = Class.forName(className);
                // Needs an accessible no-argument constructor. A missing class, a failed
                // construction or a class that is not a BroadcastReceiver is caught below and
                // yields null.
                return (BroadcastReceiver) clazz.newInstance();
            } catch (Exception e) {
                Logger.user.e(TAG, e);
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // Uses getClass() rather than ReceiverHub.class, so a subclass reads its own manifest
        // entry.
        ComponentName componentName = new ComponentName(context, getClass());
        try {
            // Throws NameNotFoundException if this component is not declared; that is logged and
            // nothing is delivered.
            ActivityInfo activityInfo = pm.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
            Bundle metaData = activityInfo.metaData;
            String receiversString = null;
            // With no meta-data the string stays null, which gives an empty receiver list.
            if (metaData != null) {
                receiversString = metaData.getString(RECEIVERS_KEY);
            }
            List<BroadcastReceiver> receivers = getBroadcastReceivers(receiversString);
            for (BroadcastReceiver receiver : receivers) {
                // Each receiver gets its own try, so one that throws does not stop the ones after
                // it.
                try {
                    receiver.onReceive(context, intent);
                } catch (RuntimeException e) {
                    Logger.user.e(TAG, e);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.user.e(TAG, e);
        }
    }
}
