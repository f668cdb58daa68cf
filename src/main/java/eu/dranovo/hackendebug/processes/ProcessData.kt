package eu.dranovo.hackendebug.processes

import android.os.Parcel
import android.os.Parcelable

/**
 * One process of the target. pid and ppid are numbers, so sorting by pid is numeric. The fields
 * are plain Java fields because ProcessIntentService assigns them one by one after the no-arg
 * constructor. packageName is null until the process is matched to a package of the target.
 */
data class ProcessData(
    @JvmField var name: String = "",
    @JvmField var label: String = "",
    @JvmField var packageName: String? = null,
    @JvmField var pid: Int = 0,
    @JvmField var ppid: Int = 0,
    @JvmField var user: String = "",
    @JvmField var state: String = "",
    @JvmField var rssKb: Long = 0,
    @JvmField var vszKb: Long = 0,
    /** Memory used for sorting and display, in KB (the resident set). */
    @JvmField var memory: Long = 0,
    @JvmField var isSystemApp: Boolean = false,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(label)
        dest.writeString(packageName)
        dest.writeInt(pid)
        dest.writeInt(ppid)
        dest.writeString(user)
        dest.writeString(state)
        dest.writeLong(rssKb)
        dest.writeLong(vszKb)
        dest.writeLong(memory)
        dest.writeByte(if (isSystemApp) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProcessData> {
            override fun createFromParcel(source: Parcel): ProcessData = ProcessData(
                source.readString().orEmpty(),
                source.readString().orEmpty(),
                source.readString(),
                source.readInt(),
                source.readInt(),
                source.readString().orEmpty(),
                source.readString().orEmpty(),
                source.readLong(),
                source.readLong(),
                source.readLong(),
                source.readByte().toInt() != 0,
            )

            override fun newArray(size: Int): Array<ProcessData?> = arrayOfNulls(size)
        }
    }
}
