/*
 * Receives USB broadcasts and re-sends the attached device under an action of the app's own.
 */
package eu.dranovo.hackendebug.adb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.util.Log;

public class UsbReceiber extends BroadcastReceiver {
    public UsbReceiber() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs every received intent at error level.
        Log.e("UsbReceiver", "received=" + intent);

        // Re-broadcast the attached USB device under the app's own action
        Parcelable usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        Intent i = new Intent("action.usb.device.connected");
        // Restricts delivery to receivers in this app's own package.
        i.setPackage(context.getPackageName());
        i.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
        context.sendBroadcast(i);
    }
}
