/*
 * An unbound Android service that runs Native.init on each start request and announces its
 * lifecycle through plain broadcasts. Two AdbClient result listeners turn adb device connect and
 * disconnect results into the ACTION_ADB_DEVICE_CONNECTED and ACTION_ADB_DEVICE_DISCONNECTED
 * broadcasts, with the serial stored under KEY_SERIAL. LogcatFragment listens for these broadcasts
 * and restarts its logcat stream on either one. Each listener posts to the main looper before
 * broadcasting. On destroy the service unregisters its USB receiver if one is set, broadcasts
 * ACTION_ADB_FINISHED and then ends the whole process.
 */
package eu.dranovo.hackendebug.commands;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import androidx.annotation.Nullable;
import android.util.Log;

import eu.dranovo.hackendebug.Native;
import eu.dranovo.hackendebug.adb.AdbClient;

public class InteractiveShellService extends Service {
    private static final String TAG = "InteractiveShellService";

    /**
     * These action strings are not prefixed with the package name; receivers must register for
     * exactly these values.
     */
    public static final String ACTION_ADB_STARTED = "action.adb.started";
    public static final String ACTION_ADB_FINISHED = "action.adb.finished";
    public static final String ACTION_INTERACTIVE_SHELL_STARTED = "action.interactive.shell.started";
    public static final String ACTION_ADB_DEVICE_CONNECTED = "action.adb.device.connected";
    public static final String ACTION_ADB_DEVICE_DISCONNECTED = "action.adb.device.disconnected";
    public static final String ACTION_USB_DEVICE_DISCONNECTED = "action.usb.device.disconnected";

    /**
     * Intent extra key whose value is the result string the adb listener received.
     */
    public static final String KEY_SERIAL = "key_serial";

    private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    private UsbManager usbManager;

    private static final String ACTION_USB_PERMISSION = "eu.dranovo.remcam.USB_PERMISSION";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on every start request, not only the first, because each startService call delivers
        // a new onStartCommand.
        Native.init();
        return super.onStartCommand(intent, flags, startId);
    }

    private AdbClient.AdbResultListener deviceConnectedListener = new AdbClient.AdbResultListener() {
        @Override
        public void onAdbResult(final String result) {
            Log.d(TAG, "New device connected and authorized: " + result);
            // Posting to the main looper sends the broadcast from the main thread, whichever
            // thread called onAdbResult.
            new Handler(InteractiveShellService.this.getMainLooper()).post
                    (new Runnable() {
                        @Override
                        public void run() {
                            Intent broadcast = new Intent(ACTION_ADB_DEVICE_CONNECTED);
                            broadcast.putExtra(KEY_SERIAL, result);
                            sendBroadcast(broadcast);
                        }
                    });

        }
    };

    private AdbClient.AdbResultListener deviceDisconnectedListener = new AdbClient.AdbResultListener() {
        @Override
        public void onAdbResult(final String result) {
            Log.d(TAG, "Device " + result + " disconnected");
            // Same main-thread hand-off as the connected listener, with the disconnect action.
            new Handler(InteractiveShellService.this.getMainLooper()).post
                    (new Runnable() {
                        @Override
                        public void run() {
                            Intent broadcast = new Intent(ACTION_ADB_DEVICE_DISCONNECTED);
                            broadcast.putExtra(KEY_SERIAL, result);
                            sendBroadcast(broadcast);
                        }
                    });

        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        // Sent once for each creation of the service; later start requests do not repeat it.
        sendBroadcast(new Intent(ACTION_INTERACTIVE_SHELL_STARTED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is unregistered only when it was set, since unregistering one that was
        // never registered throws.
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }

        // Broadcast before System.exit, because nothing after exit runs.
        sendBroadcast(new Intent(ACTION_ADB_FINISHED));
        Log.d(TAG, "ADB server offline");
        // System.exit ends the whole app process, so every other component running in it stops
        // too.
        System.exit(0);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be used through start requests.
        return null;
    }

    private BroadcastReceiver usbReceiver;
}
