/*
 * Carries out adb command lines against the targets of AdbServerService, writing adb-like text to
 * an Output. run dispatches on the first arg. connect, disconnect and devices call
 * AdbServerService directly; the rest open dadb streams on a target through openOn. openOn records
 * each stream in openStreams, so destroyAdbClient can close streams from another thread, while
 * each command releases its own stream in a finally block. Both execAdbCommand forms go through
 * run: one collects the text into a string, the other forwards it to a listener. IO and runtime
 * failures come back as "error: ..." text rather than exceptions, and LineSplitter hands shell
 * output on in whole lines.
 */
package eu.dranovo.hackendebug.adb;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dadb.AdbKeyPair;
import dadb.AdbShellPacket;
import dadb.AdbShellStream;
import dadb.AdbStream;
import dadb.AdbStreamClosed;
import dadb.AdbSyncStream;
import okio.Okio;
import okio.Sink;
import okio.Source;

/**
 * Runs adb's commands against the targets of the in-app ADB server (AdbServerService). The args
 * are adb's command line ("shell", "ls /"; "connect", "host:port"; "devices", "-l"; "pull", remote,
 * local; ...), and the output reads like adb's. A null device means the first connected target.
 */
public class AdbClient {
    private static final String TAG = "AdbClient";

    public interface AdbResultListener {
        void onAdbResult(String result);
    }

    /** Receives output text; lines are passed whole. */
    interface Output {
        void write(String text);
    }

    /**
     * Null selects the key pair already loaded in this process; see keyPair.
     */
    private final String clientToken;
    /**
     * A concurrent set, since destroyAdbClient can run on another thread than the commands
     * (MainActivity destroys on the main thread while listing on IO).
     */
    private final Set<AutoCloseable> openStreams = ConcurrentHashMap.newKeySet();

    /** Uses the key pair the ADB server has loaded in this process. */
    public AdbClient() {
        this(null);
    }

    /** Signs into targets with the key pair of this token (AdbServerService.getClientToken). */
    public AdbClient(String clientToken) {
        this.clientToken = clientToken;
    }

    /** Runs the command and returns its whole output. */
    public String execAdbCommand(AndroidDevice device, String... args) {
        // Blocks until the command ends. The builder belongs to this one call.
        final StringBuilder out = new StringBuilder();
        run(device, out::append, args);
        return out.toString();
    }

    /** Runs the command, passing its output to the listener as it comes; returns when it ends. */
    public void execAdbCommand(final AdbResultListener listener, AndroidDevice device, String... args) {
        // With a null listener the command still runs and its output is dropped.
        run(device, text -> {
            if (listener != null) {
                listener.onAdbResult(text);
            }
        }, args);
    }

    /** Closes the streams this client opened, which ends commands still running. */
    public void destroyAdbClient() {
        // Closing a stream a command still reads makes that read fail, and run turns the failure
        // into output. The command's own release later closes the stream again, and closeQuietly
        // absorbs that.
        for (AutoCloseable c : openStreams) {
            closeQuietly(c);
        }
        openStreams.clear();
    }

    /**
     * Returns null when the key pair cannot be read; the cause is only logged.
     */
    AdbKeyPair keyPair() {
        try {
            return clientToken != null ? AdbServerService.readKeyPair(clientToken)
                    : AdbServerService.getLoadedKeyPair();
        } catch (Exception e) {
            Log.e(TAG, "Cannot read the ADB key pair", e);
            return null;
        }
    }

    private void run(AndroidDevice device, Output out, String... args) {
        if (args == null || args.length == 0 || args[0] == null) {
            out.write("adb: no command\n");
            return;
        }
        String cmd = args[0];
        // Example: "shell", "ls", "/" gives rest ["ls", "/"], which join turns into "ls /".
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        try {
            switch (cmd) {
                case "connect":
                    // With no address, null is passed on.
                    out.write(AdbServerService.connect(rest.length > 0 ? rest[0] : null, keyPair()) + "\n");
                    break;
                case "disconnect":
                    out.write(AdbServerService.disconnect(rest.length > 0 ? rest[0] : null) + "\n");
                    break;
                case "devices":
                    // The long form is chosen if "-l" appears anywhere among the args.
                    out.write(AdbServerService.listDevices(Arrays.asList(rest).contains("-l")));
                    break;
                case "shell":
                    shell(device, join(rest), out);
                    break;
                case "logcat":
                    // Example: "logcat", "-d" runs "exec logcat -d". With no args, trim turns
                    // "exec logcat " into "exec logcat".
                    shell(device, ("exec logcat " + join(rest)).trim(), out);
                    break;
                case "pull":
                    pull(device, rest, out);
                    break;
                case "push":
                    push(device, rest, out);
                    break;
                case "reboot":
                    // An empty mode opens "reboot:"; "bootloader" opens "reboot:bootloader".
                    reboot(device, rest.length > 0 && rest[0] != null ? rest[0] : "");
                    break;
                case "tcpip":
                    if (rest.length == 0 || rest[0] == null) {
                        out.write("adb: usage: adb tcpip PORT\n");
                    } else {
                        AdbStream stream = open(device, "tcpip:" + rest[0].trim());
                        try {
                            // Reads the target's reply until it closes the stream.
                            out.write(stream.getSource().readUtf8());
                        } finally {
                            release(stream);
                        }
                    }
                    break;
                case "backup":
                case "backup_legacy":
                    backup(device, cmd.equals("backup_legacy"), rest, out);
                    break;
                case "restore":
                    restore(device, rest, out);
                    break;
                default:
                    out.write("adb: unknown command " + cmd + "\n");
            }
        } catch (AdbStreamClosed e) {
            out.write("error: closed\n");
        } catch (IOException e) {
            Log.d(TAG, "adb " + join(args) + " failed: " + e);
            out.write("error: " + e.getMessage() + "\n");
        } catch (RuntimeException e) {
            Log.e(TAG, "adb " + join(args) + " failed", e);
            out.write("error: " + e + "\n");
        }
    }

    /**
     * Null args are skipped, so ["ls", null, "/"] gives "ls /". An empty array gives "".
     */
    static String join(String[] args) {
        StringBuilder sb = new StringBuilder();
        for (String a : args) {
            if (a == null) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(a);
        }
        return sb.toString();
    }

    interface Opener<T extends AutoCloseable> {
        T open(AdbTarget target) throws IOException;
    }

    /**
     * Opens a stream on the device's target. A target whose connection is gone leaves the
     * registry (the app is told); with a null device the next target is tried, as adb without -s
     * goes to the one that is there.
     */
    private <T extends AutoCloseable> T openOn(AndroidDevice device, Opener<T> opener) throws IOException {
        // The loop ends only when a stream opens, AdbStreamClosed is thrown, a named device fails,
        // or resolveTarget itself throws. With a null device, each failing target is removed
        // before the next resolve.
        while (true) {
            AdbTarget target = AdbServerService.resolveTarget(device);
            try {
                // Tracked before returning, so destroyAdbClient can reach the stream.
                return track(opener.open(target));
            } catch (AdbStreamClosed e) {
                throw e;
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, target.getSerial() + " is gone: " + e);
                AdbServerService.removeTarget(target.getSerial(), target);
                if (device != null) {
                    throw new IOException("device offline");
                }
            }
        }
    }

    private AdbStream open(AndroidDevice device, String service) throws IOException {
        return openOn(device, target -> target.getDadb().open(service));
    }

    /** Opens a shell (v2) on the target, for AdbClient2 and the shell command. */
    AdbShellStream openShell(AndroidDevice device, String command) throws IOException {
        return openOn(device, target -> target.getDadb().openShell(command));
    }

    /**
     * Pairs with release, which every command calls in a finally block.
     */
    private <T extends AutoCloseable> T track(T c) {
        openStreams.add(c);
        return c;
    }

    private void release(AutoCloseable c) {
        openStreams.remove(c);
        closeQuietly(c);
    }

    static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    private void shell(AndroidDevice device, String command, Output out) throws IOException {
        AdbShellStream shell = openShell(device, command);
        try {
            // No input is given to the command: its stdin is closed, as adb does without a tty.
            shell.write(3, new byte[0]);
            readShell(shell, out);
        } finally {
            release(shell);
        }
    }

    /** Passes a shell's stdout and stderr to out in whole lines; returns the exit code. */
    static int readShell(AdbShellStream shell, Output out) throws IOException {
        // Each channel has its own splitter, so a partial stdout line never joins a partial stderr
        // line; both write to the same out.
        LineSplitter stdout = new LineSplitter(out);
        LineSplitter stderr = new LineSplitter(out);
        try {
            while (true) {
                AdbShellPacket packet = shell.read();
                if (packet instanceof AdbShellPacket.StdOut) {
                    stdout.add(packet.getPayload());
                } else if (packet instanceof AdbShellPacket.StdError) {
                    stderr.add(packet.getPayload());
                } else if (packet instanceof AdbShellPacket.Exit) {
                    // The exit code is the first payload byte as unsigned, so 0 means success and
                    // 1 means failure. The finally block flushes trailing text before the value is
                    // returned.
                    return packet.getPayload()[0] & 0xff;
                }
            }
        } catch (EOFException | AdbStreamClosed | IllegalStateException e) {
            // ended without an exit status (closed by either side; dadb answers a read on a stream
            // it stopped listening to with IllegalStateException)
            return -1;
        } finally {
            stdout.flush();
            stderr.flush();
        }
    }

    private void pull(AndroidDevice device, String[] rest, Output out) throws IOException {
        if (rest.length == 0 || rest[0] == null) {
            out.write("adb: usage: adb pull REMOTE [LOCAL]\n");
            return;
        }
        String remote = rest[0];
        // "/sdcard/a.txt" gives "a.txt". A remote with no '/' gives the whole string, since
        // lastIndexOf returns -1.
        String name = remote.substring(remote.lastIndexOf('/') + 1);
        // Without LOCAL the file lands under the remote's name, relative to the process's working
        // directory.
        File local = new File(rest.length > 1 && rest[1] != null ? rest[1] : name);
        if (local.isDirectory()) {
            local = new File(local, name);
        }
        AdbStream stream = open(device, "sync:");
        long start = System.nanoTime();
        // The sync stream and the sink close before the finally block releases the stream.
        try (AdbSyncStream sync = new AdbSyncStream(stream); Sink sink = Okio.sink(local)) {
            sync.recv(sink, remote);
        } catch (IOException e) {
            // No file is left behind when the pull failed.
            local.delete();
            // String.valueOf keeps a null message from throwing.
            String msg = String.valueOf(e.getMessage()).replace("Sync failed: ", "");
            out.write("adb: error: failed to pull '" + remote + "': " + msg + "\n");
            return;
        } finally {
            release(stream);
        }
        out.write(remote + ": 1 file pulled, 0 skipped. " + rate(local.length(), start) + "\n");
    }

    private void push(AndroidDevice device, String[] rest, Output out) throws IOException {
        if (rest.length < 2 || rest[0] == null || rest[1] == null) {
            out.write("adb: usage: adb push LOCAL REMOTE\n");
            return;
        }
        File local = new File(rest[0]);
        if (!local.isFile()) {
            out.write("adb: error: cannot stat '" + rest[0] + "': No such file or directory\n");
            return;
        }
        String remote = rest[1];
        // "/sdcard/" becomes "/sdcard/a.txt". Otherwise "test -d" checks the remote, and exit 0
        // means it is a directory, so "/a.txt" is appended.
        if (remote.endsWith("/")) {
            remote += local.getName();
        } else {
            // Each ' is written as '\'' so a name like it's stays one quoted shell word.
            AdbShellStream test = openShell(device, "test -d '" + remote.replace("'", "'\\''") + "'");
            try {
                test.write(3, new byte[0]);
                // The test's output is discarded. Exit -1 (no status) counts as not a directory.
                if (readShell(test, text -> { }) == 0) {
                    remote += "/" + local.getName();
                }
            } finally {
                release(test);
            }
        }
        AdbStream stream = open(device, "sync:");
        long start = System.nanoTime();
        try (AdbSyncStream sync = new AdbSyncStream(stream); Source source = Okio.source(local)) {
            sync.send(source, remote, 0644, local.lastModified());
        } catch (IOException e) {
            out.write("adb: error: failed to copy '" + rest[0] + "' to '" + remote + "': "
                    + String.valueOf(e.getMessage()).replace("Sync failed: ", "") + "\n");
            return;
        } finally {
            release(stream);
        }
        out.write(rest[0] + ": 1 file pushed, 0 skipped. " + rate(local.length(), start) + "\n");
    }

    private static String rate(long bytes, long startNanos) {
        // The floor of one microsecond keeps the division finite. Example: 5000000 bytes in 2 s
        // gives "5.0 MB/s (5000000 bytes in 2.000s)", with MB as 10^6 bytes.
        double secs = Math.max(1e-6, (System.nanoTime() - startNanos) / 1e9);
        return String.format(Locale.US, "%.1f MB/s (%d bytes in %.3fs)", bytes / secs / 1e6, bytes, secs);
    }

    /** The target restarts: its connection goes, so it leaves the registry. */
    private void reboot(AndroidDevice device, String mode) throws IOException {
        // An array, because the lambda can only write to an effectively final local. It records
        // the target actually used, which with a null device may be one found after others failed.
        final AdbTarget[] target = new AdbTarget[1];
        AdbStream stream = openOn(device, t -> {
            target[0] = t;
            return t.getDadb().open("reboot:" + mode);
        });
        try {
            // Reads until the stream ends and drops the reply.
            stream.getSource().readByteArray();
        } catch (IOException ignored) {
            // the target may close the connection as it goes down
        } finally {
            release(stream);
        }
        AdbServerService.removeTarget(target[0].getSerial(), target[0]);
    }

    /**
     * adb backup: "-f FILE" names the archive on this side (backup.ab by default); the other args
     * go to the target. The legacy form joins them with ':' as old adb versions did.
     */
    private void backup(AndroidDevice device, boolean legacy, String[] rest, Output out) throws IOException {
        // Example: ["-f", "x.ab", "-apk", "com.a"] writes to x.ab and opens "backup: -apk com.a";
        // in legacy form it opens "backup:-apk:com.a". A "-f" as the last arg goes to the target
        // as a plain arg.
        String file = "backup.ab";
        StringBuilder service = new StringBuilder("backup");
        if (!legacy) service.append(':');
        for (int i = 0; i < rest.length; i++) {
            if (rest[i] == null) continue;
            if (rest[i].equals("-f") && i + 1 < rest.length) {
                file = rest[++i];
                continue;
            }
            if (legacy) {
                service.append(':').append(rest[i]);
            } else {
                service.append(' ').append(quote(rest[i]));
            }
        }
        // A legacy backup without args still opens "backup:".
        if (legacy && service.indexOf(":") < 0) service.append(':');
        File target = new File(file);
        AdbStream stream;
        // The file is created before the stream opens. If the open fails the file is still empty,
        // and the catch deletes it. A partly written archive is kept.
        try (OutputStream fileOut = new FileOutputStream(target)) {
            stream = open(device, service.toString());
            try {
                InputStream in = stream.getSource().inputStream();
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    fileOut.write(buf, 0, n);
                }
            } finally {
                release(stream);
            }
        } catch (IOException e) {
            if (target.length() == 0) target.delete();
            throw e;
        }
        // An empty archive is removed and reported instead of being left behind.
        if (target.length() == 0) {
            target.delete();
            out.write("adb: backup failed: the target sent no data\n");
        }
    }

    private static String quote(String arg) {
        // Args made only of these characters pass as they are; "my file" becomes 'my file'.
        return arg.matches("[A-Za-z0-9._/:=@%+,-]+") ? arg : "'" + arg.replace("'", "'\\''") + "'";
    }

    /** adb restore FILE: sends the archive; the target reads it to its end and closes. */
    private void restore(AndroidDevice device, String[] rest, Output out) throws IOException {
        if (rest.length == 0 || rest[0] == null) {
            out.write("adb: usage: adb restore FILE\n");
            return;
        }
        File file = new File(rest[0]);
        if (!file.isFile()) {
            out.write("adb: unable to open file " + rest[0] + ": No such file or directory\n");
            return;
        }
        AdbStream stream = open(device, "restore:");
        // The whole file is written and flushed first. Then the target's reply is read until it
        // closes.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                stream.getSink().write(buf, 0, n);
            }
            stream.getSink().flush();
            out.write(stream.getSource().readUtf8());
        } finally {
            release(stream);
        }
    }

    /** Collects bytes and passes on whole lines (the rest at flush), decoded as UTF-8. */
    static final class LineSplitter {
        private final Output out;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        LineSplitter(Output out) {
            this.out = out;
        }

        /**
         * Example: with "ab" pending and data "c\nde", out gets "abc\n" and "de" stays pending.
         * Several lines in one chunk go out in one write. No UTF-8 multi-byte character contains a
         * '\n' byte, so the split never cuts a character.
         */
        void add(byte[] data) {
            int lastNewline = -1;
            for (int i = data.length - 1; i >= 0; i--) {
                if (data[i] == '\n') {
                    lastNewline = i;
                    break;
                }
            }
            if (lastNewline < 0) {
                pending.write(data, 0, data.length);
                return;
            }
            pending.write(data, 0, lastNewline + 1);
            out.write(new String(pending.toByteArray(), StandardCharsets.UTF_8));
            pending.reset();
            pending.write(data, lastNewline + 1, data.length - lastNewline - 1);
        }

        void flush() {
            // The text after the last newline goes out as is when the stream ends.
            if (pending.size() > 0) {
                out.write(new String(pending.toByteArray(), StandardCharsets.UTF_8));
                pending.reset();
            }
        }
    }
}
