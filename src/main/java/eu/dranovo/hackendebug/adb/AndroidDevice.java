/*
 * Holds one Android device's identity and adb state as a Parcelable, so instances can travel
 * between Android components. The Parcel constructor and writeToParcel must stay in step field by
 * field. equals compares serial and state. The two static helpers search a list by serial only.
 */
package eu.dranovo.hackendebug.adb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.List;

public class AndroidDevice implements Parcelable {

    public String serial;
    public String devpath;
    public String product;
    public String model;
    public String device;
    public int state;
    /** The state as adb names it: "device", "unauthorized" or "offline". */
    public String stateStr;

    public boolean isNew;

    public static class DeviceState {
        public static final int ADB_AUTHORISED = 0;
        public static final int ADB_UNAUTHORISED = 1;
        public static final int FASTBOOT = 2;
    }

    public AndroidDevice() {

    }

    /**
     * Reads the fields in the same order that writeToParcel writes them. Any change to one method
     * must be made to the other as well, or every later field gets the wrong value.
     */
    protected AndroidDevice(Parcel in) {
        serial = in.readString();
        devpath = in.readString();
        product = in.readString();
        model = in.readString();
        device = in.readString();
        state = in.readInt();
        stateStr = in.readString();
        // The boolean travels as a byte, so any nonzero byte reads back as true, which matches the
        // 1 or 0 written.
        isNew = in.readByte()!=0;
    }

    @Override
    public String toString(){
        // Leaves out state, stateStr and isNew, so two devices that differ only in state print the
        // same.
        return "serial="+serial +"|devpath="+devpath+"|product="+product+"|model="+
                model+"|device="+device;
    }

    @Override
    public boolean equals(Object o){
        if(!(o instanceof AndroidDevice))
            return false;

        AndroidDevice other = (AndroidDevice) o;

        // For example, serial "abc" with state 0 against "abc" with state 1 is not equal. A null
        // other serial fails String.equals, so it is not equal either.
        if(serial != null){
            return serial.equals(other.serial) && state == other.state;
        }else if(other.serial != null){
            return other.serial.equals(serial) && state == other.state;
        }

        // Reached only when both serials are null, so state alone decides.
        return state == other.state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serial);
        dest.writeString(devpath);
        dest.writeString(product);
        dest.writeString(model);
        dest.writeString(device);
        dest.writeInt(state);
        dest.writeString(stateStr);
        dest.writeByte(isNew ? (byte)1 :0);
    }

    public static final Creator<AndroidDevice> CREATOR = new Creator<AndroidDevice>() {
        @Override
        public AndroidDevice createFromParcel(Parcel in) {
            return new AndroidDevice(in);
        }

        @Override
        public AndroidDevice[] newArray(int size) {
            return new AndroidDevice[size];
        }
    };

    /**
     * Matches on serial alone and ignores state, so a device whose state changed still counts as
     * present. A null list gives false, and entries with a null serial never match.
     */
    public static boolean listContainsDevice(List<AndroidDevice> list, AndroidDevice device) {
        if(list != null){
            Iterator<AndroidDevice> iterator = list.iterator();
            while(iterator.hasNext()){
                AndroidDevice d = iterator.next();
                if(d.serial != null && d.serial.equals(device.serial)){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the index of the first entry with the same serial, ignoring state. It returns -1 for
     * a null list or device, when nothing matches, or when the device's serial is null.
     */
    public static int findDeviceIdx(List<AndroidDevice> list, AndroidDevice device) {
        if(list == null || device == null)
            return -1;

        for(int i=0; i<list.size(); i++){
            AndroidDevice d = list.get(i);

            if(d.serial != null && d.serial.equals(device.serial)){
                return i;
            }
        }
        return  -1;
    }
}
