package eu.dranovo.hackendebug.commands;

import android.os.Parcel;
import android.os.Parcelable;

import eu.dranovo.hackendebug.adb.AndroidDevice;

/**
 * One entry of the command queue: a built-in command (builtinIdx into
 * BuiltinCommandsHolder.getBuiltins()) or a saved command (its shell lines), with the target it
 * runs on. The id is the command's shown name; a saved command is stored under it.
 */
public class Command implements Parcelable {

    public String id = "";
    public String[] shellCommandLines = new String[0];
    public boolean executing;

    /** Index of the built-in command, or -1 for a saved command. */
    public int builtinIdx = -1;

    /** Target device; null means the only (or first) connected one. */
    public AndroidDevice device;

    public Command() {
    }

    protected Command(Parcel in) {
        id = in.readString();
        shellCommandLines = in.createStringArray();
        executing = in.readByte() != 0;
        builtinIdx = in.readInt();
        device = in.readParcelable(AndroidDevice.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeStringArray(shellCommandLines);
        dest.writeByte(executing ? (byte) 1 : 0);
        dest.writeInt(builtinIdx);
        dest.writeParcelable(device, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Command> CREATOR = new Creator<Command>() {
        @Override
        public Command createFromParcel(Parcel in) {
            return new Command(in);
        }

        @Override
        public Command[] newArray(int size) {
            return new Command[size];
        }
    };
}
