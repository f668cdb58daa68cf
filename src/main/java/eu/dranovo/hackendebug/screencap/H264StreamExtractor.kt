/*
 * Splits a raw H.264 byte stream, read from a file descriptor, into start-code-delimited NAL units
 * on a background thread, and hands them out one at a time to a caller filling MediaCodec input
 * buffers. start() launches a worker that reads the descriptor's channel in blocks and scans each
 * byte through a three-byte window looking for 00 00 01. Each unit it finds is queued under lock.
 * readSampleData() takes the oldest unit, sets a flag from its header byte and copies it without
 * the trailing start code. stop() clears keepRunning and closes the stream so the worker ends.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.media.MediaCodec
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.ArrayDeque
import kotlin.concurrent.thread
import kotlin.experimental.and

class H264StreamExtractor(context: Context, fd: FileDescriptor) {

    companion object {
        const val TAG = "H264StreamExtractor"
    }

    val fis = FileInputStream(fd)
    /**
     * FIFO of complete units, shared by the worker thread and readSampleData() and guarded by
     * lock. Each array begins with 00 00 01 and ends with the three bytes of the next unit's start
     * code.
     */
    val outBufQueue = ArrayDeque<ByteArray>()
    val startCode = byteArrayOf(0x0, 0x0, 0x1)
    val minNalThreshold = 4
    val maxNalThreshold = 10

    /**
     * Set by start(), and cleared by stop() or by the worker at end of stream. The buffered worker
     * checks it only once per block it reads.
     */
    @Volatile
    var keepRunning = false
    var readerThread: Thread? = null

    var doBuffering = true


    val streamFile = File(context.cacheDir, "stream.dump")
    val nalFile = File(context.cacheDir, "nal.dump")
    var totalNalUnits = 0
    var lastExtractedTs : Long = -1

    var totalRead = 0
    var totalUsed = 0

    var avgNalTime: Long = 0
    var nMeasurements : Long = 0

    /**
     * Both cache files are recreated empty before the worker starts. Any exception in the worker,
     * including the one caused by stop() closing the stream, is printed and ends the thread.
     */
    fun start() {
        if (streamFile.exists()){
            streamFile.delete()
        }
        streamFile.createNewFile()

        if (nalFile.exists()){
            nalFile.delete()
        }
        nalFile.createNewFile()

        keepRunning = true
        readerThread = thread {
            try {
                startProcessingBuffered()
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * The stream is closed before join so a worker blocked in a channel read fails with an
     * exception instead of waiting for more data, since keepRunning is only checked between reads.
     * If start() was never called, readerThread!! throws and the exception is only printed.
     */
    fun stop() {
        keepRunning = false
        try {
            fis.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            readerThread!!.join()
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getExtractedCount() : Int {
        synchronized(lock) {
            return outBufQueue.size
        }
    }

    /**
     * Each queued unit is at least six bytes long: its three-byte start code plus the three bytes
     * that complete the next one. That keeps these indexes in range. Example: the array 00 00 01
     * 67 AA 00 00 01 ends in 00 00 01, so this returns 8-3=5.
     */
    fun getNalSizeWithoutSuffix(buf: ByteArray): Int {
        var size = buf.size
        // check for a trailing start code suffix
        if (buf[buf.size-3] == 0x0.toByte() && buf[buf.size-2] == 0x0.toByte() && buf[buf.size-1] == 0x1.toByte()) {
            size = buf.size-3
        } else if (buf[buf.size-4] == 0x0.toByte() && buf[buf.size-3] == 0x0.toByte() && buf[buf.size-2] == 0x0.toByte() && buf[buf.size-1] == 0x1.toByte()) {
            size = buf.size-4
        }
        return size
    }

    var lock: Any = Any()

    /**
     * Returns -1 and leaves the buffer and flags untouched when nothing is queued. Otherwise the
     * flags are overwritten, not combined, and the return value is the number of bytes put.
     * Example: 00 00 01 67 AA 00 00 01 puts 00 00 01 67 AA and returns 5.
     */
    fun readSampleData(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) : Int {
        //check if we have some buffered NAL units
        var nalBytes: ByteArray? = null
        synchronized(lock) {
            if (outBufQueue.size > 0) {
                nalBytes = outBufQueue.removeFirst()
            }
        }

        // let is inline, so the return inside it leaves readSampleData itself.
        nalBytes?.let { nal ->
            // check if we are dealing with a keyframe. IDR / SPS / PPS Nal
            if (isIDRNal(nal)) {
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME
            }else if(isSPSNal(nal) || isPPSNal(nal)) {
                bufferInfo.flags =  MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                Log.d(TAG, "NAL processing. found config nal")
            }else {
                bufferInfo.flags =  MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
            }

            val nalSizeWithoutSuffix = getNalSizeWithoutSuffix(nal)

            buffer.put(nal, 0, nalSizeWithoutSuffix)

            return nalSizeWithoutSuffix
        }

        return -1
    }

    /**
     * Index 3 is the NAL header byte, because every queued unit starts with the three-byte
     * startCode written by the worker.
     */
    private fun isSPSNal(buf: ByteArray): Boolean {
        return (buf[0] == 0x0.toByte() && buf[1] == 0x0.toByte() && buf[2] == 0x1.toByte()
                && buf[3] == 103.toByte())
    }

    private fun isPPSNal(buf: ByteArray): Boolean {
        return (buf[0] == 0x0.toByte() && buf[1] == 0x0.toByte() && buf[2] == 0x1.toByte()
                && buf[3] == 104.toByte())
    }


    /**
     * Masks the low five bits of the header, the H.264 nal_unit_type field, and compares them with
     * 5.
     */
    private fun isIDRNal(buf: ByteArray): Boolean {
        return (buf[0] == 0x0.toByte() && buf[1] == 0x0.toByte() && buf[2] == 0x1.toByte()
                && (buf[3] and 0x1F.toByte()) == 5.toByte())
    }

    private fun startProcessing() {
        val sequence = ByteArray(3)
        val oneByte = ByteArray(1)

        var start = false

        val baos = ByteArrayOutputStream(1024*1024)
        baos.write(startCode)


        while(keepRunning) {
            if (fis.read(oneByte, 0, 1) < 0) {
                Log.d(TAG, "cannot read more...")

                keepRunning = false
                return
            }
            sequence[0] = sequence[1]
            sequence[1] = sequence[2]
            sequence[2] = oneByte[0]

            if (start) {
                baos.write(oneByte)
            }

            if (isStartCode(sequence)) {
                //verify if we really found a NAL unit
                if (start) {
                    val bytes = baos.toByteArray()

                    synchronized(lock) {
                        outBufQueue.addLast(bytes)
                        Log.d(TAG, "getting nal: ${bytes.size}(total=${outBufQueue.size})")
                    }

                    baos.reset()
                    baos.write(startCode)

                }
                start = true
            }
        }
        Log.d(TAG, "done processing")
    }

    private fun startProcessingBuffered() {

        val sequence = ByteArray(3)
        val oneByte = ByteArray(1)

        var start = false

        val baos = ByteArrayOutputStream(1024*1024)
        val bigBuf = ByteBuffer.allocate(1024*1024)


        // Reads through the stream's channel, so closing fis in stop() also closes this channel.
        var channel: FileChannel = fis.channel
        baos.write(startCode)


        while(keepRunning) {

            var nRead = 0

            // Collects at least 1024 bytes into bigBuf before scanning. At end of stream the
            // method returns at once, and bytes still in bigBuf or baos are not queued.
            while (nRead < 1024) {
                val read = channel.read(bigBuf)
                if (read < 0) {
                    Log.d(TAG, "nRead<0")
                    keepRunning = false
                    return
                }
                nRead += read
            }

            bigBuf.flip();
            while (bigBuf.hasRemaining()) {
                bigBuf.get(oneByte)

                // The window keeps its contents from one block to the next, so a start code split
                // across two reads is still detected.
                sequence[0] = sequence[1]
                sequence[1] = sequence[2]
                sequence[2] = oneByte[0]

                // Bytes before the first start code are dropped. After it, every byte goes into
                // baos, including the bytes that form the next start code.
                if (start) {
                    baos.write(oneByte)
                }

                if (isStartCode(sequence)) {
                    //verify if we really found a NAL unit
                    if (start) {
                        val bytes = baos.toByteArray()

                        synchronized(lock) {
                            outBufQueue.addLast(bytes)
                            Log.d(TAG, "getting nal: ${bytes.size}(total=${outBufQueue.size})")

                        }

                        // baos is refilled with startCode so the next unit also begins with it.
                        // The detected start code's bytes were already consumed as the previous
                        // unit's suffix.
                        baos.reset()
                        baos.write(startCode)

                    }
                    start = true
                }
            }
            bigBuf.flip()

        }
        Log.d(TAG, "done processing")
    }

    private fun isStartCode(sequence: ByteArray) : Boolean {
        return (sequence[0] == 0x0.toByte() && sequence[1] == 0x0.toByte() && sequence[2] == 0x1.toByte())
    }
}
