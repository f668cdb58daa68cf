package eu.dranovo.hackendebug.analytics;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Usage events, sent through Firebase Analytics except on test devices.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * True on a Firebase Test Lab device, which sets the system setting "firebase.test.lab".
     */
    public static boolean isTestDevice(Context context) {
        if (context == null) {
            return false;
        }
        String testLab = Settings.System.getString(context.getContentResolver(), "firebase.test.lab");
        return "true".equals(testLab);
    }

    public static void logAnalyticsEvent(Context context, String name) {
        if (context == null || isTestDevice(context)) {
            return;
        }
        try {
            FirebaseAnalytics.getInstance(context).logEvent(name, null);
        } catch (Exception e) {
            Log.e(TAG, "Could not log event " + name, e);
        }
    }
}
