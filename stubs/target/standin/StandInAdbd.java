// Stand-in for a target Android device's adbd (the ADB daemon on the phone). It listens on a
// loopback TCP port like adbd in TCP mode, answers the ADB transport handshake (CNXN/AUTH with the
// client's RSA key), and serves shell (v2 and plain), sync (stat/list/pull/push), reboot, tcpip,
// backup and restore. Shell commands run with /bin/sh on this machine; the Android tools they call
// are the small scripts in stubs/target/bin, which answer from the state files in the state dir.
//
// Start: java stubs/target/standin/StandInAdbd.java [port] [stateDir]   (default port 5555)
// Tests: StandInAdbd t = StandInAdbd.start(0); t.port(); t.stateDir(); t.close();
package standin;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;

public class StandInAdbd implements Closeable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int VERSION = 0x01000000, MAXDATA = 256 * 1024;

    private final ServerSocket server;
    /** Listeners "tcpip PORT" opened, as adbd listens on that port after it (commands helper). */
    private final List<ServerSocket> tcpipServers = new CopyOnWriteArrayList<>();
    private final Path stateDir;
    private final Path binDir;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        Path state = args.length > 1 ? Paths.get(args[1]) : Paths.get("/tmp/standin-target");
        StandInAdbd t = new StandInAdbd(port, state);
        System.out.println("stand-in target listening on 127.0.0.1:" + t.port() + ", state " + t.stateDir());
        System.out.flush();
        Thread.currentThread().join();
    }

    /** A target with a fresh state dir, removed when the JVM exits. */
    public static StandInAdbd start(int port) throws IOException {
        Path state = Files.createTempDirectory("standin-target");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (java.util.stream.Stream<Path> w = Files.walk(state)) {
                w.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) { }
        }));
        return new StandInAdbd(port, state);
    }

    public StandInAdbd(int port, Path stateDir) throws IOException {
        this.stateDir = stateDir.toAbsolutePath();
        this.binDir = findBinDir();
        seedState();
        layOutMachine();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> acceptLoop(server), "standin-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    public Path stateDir() { return stateDir; }

    @Override
    public void close() {
        closed = true;
        try { server.close(); } catch (IOException ignored) { }
        for (ServerSocket extra : tcpipServers) try { extra.close(); } catch (IOException ignored) { }
        dropConnections();
    }

    void dropConnections() {
        for (Conn c : conns) c.shutdown();
    }

    private void acceptLoop(ServerSocket server) {
        while (!closed) {
            try {
                Socket s = server.accept();
                Conn c = new Conn(s);
                conns.add(c);
                Thread t = new Thread(c, "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) System.err.println("standin: accept failed: " + e);
            }
        }
    }

    // ---- machine and state layout ----

    private Path findBinDir() {
        String prop = System.getProperty("standin.bin");
        if (prop != null) return Paths.get(prop).toAbsolutePath();
        List<Path> starts = new ArrayList<>();
        try {
            java.security.CodeSource cs = StandInAdbd.class.getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null && "file".equals(cs.getLocation().getProtocol()))
                starts.add(Paths.get(cs.getLocation().toURI()));
        } catch (Exception ignored) { }
        starts.add(Paths.get(System.getProperty("user.dir")));
        for (Path p : starts) {
            for (Path d = p.toAbsolutePath(); d != null; d = d.getParent()) {
                Path bin = d.resolve("stubs/target/bin");
                if (Files.isDirectory(bin)) return bin;
            }
        }
        return Paths.get(System.getProperty("user.dir"), "stubs/target/bin").toAbsolutePath();
    }

    private void seedState() throws IOException {
        Files.createDirectories(stateDir.resolve("settings"));
        Files.createDirectories(stateDir.resolve("data"));
        seed("props", "ro.product.model=Standin Pixel\nro.product.name=standin\nro.product.device=standin\n"
                + "ro.product.manufacturer=Standin\nro.build.version.sdk=34\nro.build.version.release=14\n"
                + "ro.serialno=STANDIN0001\nsys.boot_completed=1\n");
        seed("settings/global", "development_settings_enabled=1\nadb_enabled=1\n");
        seed("settings/secure", "android_id=5a5a5a5a5a5a5a5a\n");
        seed("settings/system", "accelerometer_rotation=1\nuser_rotation=0\nscreen_brightness=128\n");
        seed("packages", "android system\ncom.android.settings system\ncom.android.systemui system\n"
                + "com.example.notes user\ncom.example.game user\n");
        seed("permissions", "android.permission.INTERNET\nandroid.permission.CAMERA\n"
                + "android.permission.READ_LOGS\n");
        seed("data/com.example.notes/f/notes.txt", "first note\n");
        seed("data/com.example.notes/sp/prefs.xml", "<map><int name=\"count\" value=\"3\" /></map>\n");
        seed("data/com.example.game/f/save.dat", "level=7\n");
        String now = new java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date());
        seed("logcat", now + "  1000  1000 I ActivityManager: Start proc com.example.notes\n"
                + now + "  1234  1240 D Notes   : onCreate\n"
                + now + "  1234  1240 W Notes   : slow disk\n"
                + now + "  1234  1240 E Notes   : crash avoided\n");
    }

    private void seed(String rel, String content) throws IOException {
        Path p = stateDir.resolve(rel);
        if (Files.exists(p)) return;
        Files.createDirectories(p.getParent());
        Files.write(p, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Lays out /sdcard, /data/local/tmp and /system/bin (the tools as links to the scripts). */
    private void layOutMachine() {
        for (String d : new String[]{"/sdcard", "/data/local/tmp", "/system/bin"}) {
            try { Files.createDirectories(Paths.get(d)); } catch (IOException ignored) { }
        }
        File[] tools = binDir.toFile().listFiles();
        if (tools == null) return;
        for (File f : tools) {
            if (!f.isFile()) continue;
            f.setExecutable(true, false);
            Path link = Paths.get("/system/bin", f.getName());
            try {
                if (Files.isSymbolicLink(link) && !Files.exists(link)) Files.delete(link);
                if (!Files.exists(link)) Files.createSymbolicLink(link, f.toPath().toAbsolutePath());
            } catch (IOException ignored) { }
        }
    }

    // ---- transport ----

    final class Conn implements Runnable {
        final Socket sock;
        final DataInputStream in;
        final OutputStream out;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        int nextId = 1;
        int maxData = MAXDATA;
        byte[] token;
        boolean online;

        Conn(Socket s) throws IOException {
            sock = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new BufferedOutputStream(s.getOutputStream());
        }

        void shutdown() {
            try { sock.close(); } catch (IOException ignored) { }
        }

        public void run() {
            try {
                while (true) {
                    int[] h = new int[6];
                    for (int i = 0; i < 6; i++) h[i] = Integer.reverseBytes(in.readInt());
                    byte[] payload = new byte[h[3]];
                    in.readFully(payload);
                    handle(h[0], h[1], h[2], payload);
                }
            } catch (IOException e) {
                // peer went away
            } finally {
                conns.remove(this);
                for (Stream s : streams.values()) s.remoteClosed();
                shutdown();
            }
        }

        void handle(int cmd, int a0, int a1, byte[] payload) throws IOException {
            if (cmd == CNXN) {
                maxData = Math.min(MAXDATA, Math.max(4096, a1));
                token = new byte[20];
                new SecureRandom().nextBytes(token);
                send(AUTH, 1, 0, token);
            } else if (cmd == AUTH && a0 == 2) {
                if (knownKeySigned(payload)) sendConnect();
                else {
                    new SecureRandom().nextBytes(token);
                    send(AUTH, 1, 0, token);
                }
            } else if (cmd == AUTH && a0 == 3) {
                // A target asks its user to allow the key; this one allows it and remembers it.
                String key = new String(payload, StandardCharsets.UTF_8).replace("\0", "").trim();
                Files.write(stateDir.resolve("adb_keys"), (key + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                sendConnect();
            } else if (!online) {
                // nothing before the handshake
            } else if (cmd == OPEN) {
                String dest = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                int local;
                synchronized (this) { local = nextId++; }
                Stream s = new Stream(this, local, a0);
                streams.put(local, s);
                if (!startService(dest, s)) {
                    streams.remove(local);
                    send(CLSE, 0, a0, new byte[0]);
                }
            } else if (cmd == WRTE) {
                Stream s = streams.get(a1);
                send(OKAY, a1, a0, new byte[0]);
                if (s != null) s.incoming(payload);
            } else if (cmd == CLSE) {
                Stream s = streams.remove(a1);
                if (s != null) {
                    s.remoteClosed();
                    send(CLSE, a1, a0, new byte[0]); // acknowledged, so a client blocked reading wakes up
                }
            }
            // OKAY: this stand-in does not wait for acknowledgements
        }

        void sendConnect() throws IOException {
            online = true;
            // Only shell_v2 is announced; real adbd also lists features such as cmd, stat_v2 and
            // ls_v2.
            String banner = "device::ro.product.name=" + prop("ro.product.name") + ";ro.product.model="
                    + prop("ro.product.model") + ";ro.product.device=" + prop("ro.product.device")
                    + ";features=shell_v2\0";
            send(CNXN, VERSION, MAXDATA, banner.getBytes(StandardCharsets.UTF_8));
        }

        boolean knownKeySigned(byte[] sig) {
            Path keys = stateDir.resolve("adb_keys");
            if (!Files.exists(keys)) return false;
            try {
                for (String line : Files.readAllLines(keys)) {
                    if (line.isBlank()) continue;
                    byte[] k = Base64.getDecoder().decode(line.trim().split("\\s+")[0]);
                    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(k).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    int words = b.getInt();
                    b.getInt();
                    byte[] n = new byte[words * 4];
                    b.get(n);
                    b.position(b.position() + words * 4);
                    int e = b.getInt();
                    BigInteger mod = new BigInteger(1, reverse(n));
                    byte[] m = new BigInteger(1, sig).modPow(BigInteger.valueOf(e), mod).toByteArray();
                    // Only the last 20 bytes of the RSA result are compared with the token; real
                    // adbd checks the whole block as a PKCS#1 v1.5 SHA-1 signature over the token.
                    if (m.length >= 20 && Arrays.equals(Arrays.copyOfRange(m, m.length - 20, m.length), token))
                        return true;
                }
            } catch (Exception ignored) { }
            return false;
        }

        synchronized void send(int cmd, int a0, int a1, byte[] data) throws IOException {
            int sum = 0;
            for (byte x : data) sum += x & 0xff;
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.putInt(cmd).putInt(a0).putInt(a1).putInt(data.length).putInt(sum).putInt(~cmd);
            out.write(b.array());
            out.write(data);
            out.flush();
        }
    }

    static byte[] reverse(byte[] a) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[a.length - 1 - i];
        return r;
    }

    /** One ADB stream: what the client writes arrives on input(); write() sends to the client. */
    final class Stream {
        final Conn conn;
        final int local, remote;
        final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        volatile boolean closedLocal, closedRemote;
        volatile Runnable onRemoteClose;
        final InputStream input = new InputStream() {
            byte[] cur;
            int pos;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (cur == null || pos >= cur.length) {
                    try { cur = queue.take(); } catch (InterruptedException e) { throw new InterruptedIOException(); }
                    pos = 0;
                    if (cur.length == 0) { queue.add(cur); return -1; }
                }
                int n = Math.min(len, cur.length - pos);
                System.arraycopy(cur, pos, b, off, n);
                pos += n;
                return n;
            }
        };

        Stream(Conn conn, int local, int remote) { this.conn = conn; this.local = local; this.remote = remote; }

        void incoming(byte[] data) { if (data.length > 0) queue.add(data); }

        void remoteClosed() {
            closedRemote = true;
            queue.add(new byte[0]);
            Runnable r = onRemoteClose;
            if (r != null) r.run();
        }

        void write(byte[] data, int off, int len) throws IOException {
            while (len > 0) {
                if (closedRemote) throw new IOException("stream closed");
                int n = Math.min(len, conn.maxData);
                conn.send(WRTE, local, remote, Arrays.copyOfRange(data, off, off + n));
                off += n;
                len -= n;
            }
        }

        void write(byte[] data) throws IOException { write(data, 0, data.length); }

        synchronized void close() {
            if (closedLocal) return;
            closedLocal = true;
            conn.streams.remove(local);
            queue.add(new byte[0]);
            try { if (!closedRemote) conn.send(CLSE, local, remote, new byte[0]); } catch (IOException ignored) { }
        }
    }

    // ---- services ----

    boolean startService(String dest, Stream s) throws IOException {
        Runnable job;
        if (dest.startsWith("shell")) {
            int colon = dest.indexOf(':');
            if (colon < 0) return false;
            String opts = dest.substring(0, colon);
            String command = dest.substring(colon + 1);
            boolean v2 = Arrays.asList(opts.split(",")).contains("v2");
            job = () -> shell(s, command, v2, true);
        } else if (dest.startsWith("exec:")) {
            job = () -> shell(s, dest.substring(5), false, false);
        } else if (dest.equals("sync:")) {
            job = () -> sync(s);
        } else if (dest.startsWith("reboot:")) {
            job = () -> reboot(s, dest.substring(7));
        } else if (dest.startsWith("tcpip:")) {
            job = () -> tcpip(s, dest.substring(6));
        } else if (dest.startsWith("backup:")) {
            job = () -> backup(s, dest.substring(7));
        } else if (dest.startsWith("restore:")) {
            job = () -> restore(s);
        } else {
            // Some destinations that real adbd serves, such as framebuffer:, jdwp:, root: or
            // remount:, are refused here, and handle then answers with CLSE.
            return false;
        }
        s.conn.send(OKAY, s.local, s.remote, new byte[0]);
        Thread t = new Thread(() -> {
            try { job.run(); } finally { s.close(); }
        }, "standin-" + dest.split(":")[0]);
        t.setDaemon(true);
        t.start();
        return true;
    }

    String prop(String key) {
        try {
            for (String l : Files.readAllLines(stateDir.resolve("props"))) {
                if (l.startsWith(key + "=")) return l.substring(key.length() + 1);
            }
        } catch (IOException ignored) { }
        return "";
    }

    ProcessBuilder shellProcess(String command) {
        // The shell runs on plain pipes; real adbd gives an interactive shell, and one opened with
        // the pty option, a pseudo-terminal, so programs here never see a terminal.
        ProcessBuilder pb = command.isEmpty() ? new ProcessBuilder("/bin/sh") : new ProcessBuilder("/bin/sh", "-c", command);
        pb.directory(new File("/"));
        Map<String, String> env = pb.environment();
        env.put("PATH", binDir + ":" + env.getOrDefault("PATH", "/usr/bin:/bin"));
        env.put("STANDIN_STATE", stateDir.toString());
        env.put("STANDIN_BIN", binDir.toString());
        return pb;
    }

    /** v2: the shell protocol's packets; otherwise raw stdout (with stderr merged into it, or dropped for exec:). */
    void shell(Stream s, String command, boolean v2, boolean mergeErr) {
        Process p;
        try {
            ProcessBuilder pb = shellProcess(command).redirectErrorStream(!v2 && mergeErr);
            if (!v2 && !mergeErr) pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            p = pb.start();
        } catch (IOException e) {
            try { s.write(("/system/bin/sh: " + e.getMessage() + "\n").getBytes()); } catch (IOException ignored) { }
            return;
        }
        s.onRemoteClose = () -> {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        };
        if (s.closedRemote) s.onRemoteClose.run();
        Thread stdin = new Thread(() -> feedStdin(s, p, v2), "standin-stdin");
        stdin.setDaemon(true);
        stdin.start();
        Thread err = null;
        if (v2) {
            err = new Thread(() -> pump(s, p.getErrorStream(), 2), "standin-stderr");
            err.setDaemon(true);
            err.start();
        }
        pump(s, p.getInputStream(), v2 ? 1 : -1);
        try {
            if (err != null) err.join();
            int code = p.waitFor();
            if (v2 && !s.closedRemote) sendShellPacket(s, 3, new byte[]{(byte) code}, 1);
        } catch (Exception ignored) { }
    }

    void feedStdin(Stream s, Process p, boolean v2) {
        try (OutputStream o = p.getOutputStream()) {
            DataInputStream in = new DataInputStream(s.input);
            if (!v2) {
                s.input.transferTo(o);
                return;
            }
            while (true) {
                int id = in.read();
                if (id < 0) return;
                int len = Integer.reverseBytes(in.readInt());
                byte[] data = new byte[len];
                in.readFully(data);
                if (id == 0) { o.write(data); o.flush(); }
                else if (id == 3) return; // close stdin
            }
        } catch (IOException ignored) { }
    }

    void pump(Stream s, InputStream from, int id) {
        byte[] buf = new byte[16384];
        try {
            int n;
            while ((n = from.read(buf)) > 0) {
                if (id < 0) s.write(buf, 0, n);
                else sendShellPacket(s, id, buf, n);
            }
        } catch (IOException ignored) { }
    }

    void sendShellPacket(Stream s, int id, byte[] data, int len) throws IOException {
        byte[] pkt = new byte[5 + len];
        pkt[0] = (byte) id;
        java.nio.ByteBuffer.wrap(pkt, 1, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(len);
        System.arraycopy(data, 0, pkt, 5, len);
        synchronized (s) { s.write(pkt); }
    }

    static byte[] syncHeader(String id, int arg) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(arg);
        return b.array();
    }

    static byte[] ints(int... v) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(4 * v.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    static int mode(File f) {
        if (!f.exists()) return 0;
        // The mode is made up from 0644 plus execute bits for directories and executable files,
        // where real adbd reports the file's own st_mode.
        return (f.isDirectory() ? 0040000 : 0100000) | 0644 | (f.isDirectory() || f.canExecute() ? 0111 : 0);
    }

    void syncFail(Stream s, String msg) throws IOException {
        byte[] m = msg.getBytes(StandardCharsets.UTF_8);
        s.write(syncHeader("FAIL", m.length));
        s.write(m);
    }

    void sync(Stream s) {
        DataInputStream in = new DataInputStream(s.input);
        try {
            while (true) {
                byte[] idb = new byte[4];
                in.readFully(idb);
                String id = new String(idb, StandardCharsets.US_ASCII);
                int len = Integer.reverseBytes(in.readInt());
                if (id.equals("QUIT")) return;
                byte[] arg = new byte[len];
                in.readFully(arg);
                String path = new String(arg, StandardCharsets.UTF_8);
                if (id.equals("STAT")) {
                    File f = new File(path);
                    s.write(syncHeader("STAT", mode(f)));
                    s.write(ints((int) f.length(), (int) (f.lastModified() / 1000)));
                } else if (id.equals("LIST")) {
                    File[] list = new File(path).listFiles();
                    if (list != null) {
                        for (File f : list) {
                            byte[] name = f.getName().getBytes(StandardCharsets.UTF_8);
                            s.write(syncHeader("DENT", mode(f)));
                            s.write(ints((int) f.length(), (int) (f.lastModified() / 1000), name.length));
                            s.write(name);
                        }
                    }
                    s.write(syncHeader("DONE", 0));
                    s.write(ints(0, 0, 0));
                } else if (id.equals("RECV")) {
                    File f = new File(path);
                    if (!f.isFile() || !f.canRead()) {
                        syncFail(s, "remote object '" + path + "' does not exist");
                        continue;
                    }
                    try (InputStream fi = new FileInputStream(f)) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = fi.read(buf)) > 0) {
                            s.write(syncHeader("DATA", n));
                            s.write(buf, 0, n);
                        }
                    }
                    s.write(syncHeader("DONE", 0));
                } else if (id.equals("SEND")) {
                    int comma = path.lastIndexOf(',');
                    // The mode after the last comma is dropped, and the file gets this machine's
                    // default permissions; real adbd applies that mode, and creates a symlink when
                    // the mode names one.
                    String target = comma >= 0 ? path.substring(0, comma) : path;
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    int mtime = 0;
                    while (true) {
                        in.readFully(idb);
                        String pid = new String(idb, StandardCharsets.US_ASCII);
                        int plen = Integer.reverseBytes(in.readInt());
                        if (pid.equals("DONE")) { mtime = plen; break; }
                        byte[] chunk = new byte[plen];
                        in.readFully(chunk);
                        data.write(chunk);
                    }
                    try {
                        Path t = Paths.get(target);
                        if (t.getParent() != null) Files.createDirectories(t.getParent());
                        Files.write(t, data.toByteArray());
                        if (mtime > 0) t.toFile().setLastModified(mtime * 1000L);
                        s.write(syncHeader("OKAY", 0));
                    } catch (IOException e) {
                        syncFail(s, "couldn't create file: " + e.getMessage());
                    }
                } else {
                    // Newer requests that real adbd accepts, such as STA2 and LIS2, end the
                    // session here with FAIL.
                    syncFail(s, "unknown sync request " + id);
                    return;
                }
            }
        } catch (IOException ignored) { }
    }

    void reboot(Stream s, String target) {
        try {
            // Nothing restarts here: the reboot target is only recorded in last_reboot and the
            // listeners stay open, so a client can reconnect at once, while a real device stays
            // away until it has booted.
            Files.write(stateDir.resolve("last_reboot"), (target.isEmpty() ? "normal" : target).getBytes());
        } catch (IOException ignored) { }
        s.close();
        // the device goes away while it reboots: every connection drops
        new Thread(() -> {
            try { Thread.sleep(200); } catch (InterruptedException ignored) { }
            dropConnections();
        }).start();
    }

    void tcpip(Stream s, String port) {
        try {
            int p = Integer.parseInt(port.trim());
            Files.write(stateDir.resolve("tcpip_port"), String.valueOf(p).getBytes());
            s.write(("restarting in TCP mode port: " + p + "\n").getBytes());
            listenOn(p);
        } catch (NumberFormatException e) {
            try { s.write(("invalid port: " + port + "\n").getBytes()); } catch (IOException ignored) { }
        } catch (IOException ignored) { }
    }

    /** Also listens on the port (when free), so a later "connect <wlan0 address>:port" reaches this target. */
    private void listenOn(int p) {
        if (p == port() || tcpipServers.stream().anyMatch(x -> x.getLocalPort() == p)) return;
        try {
            ServerSocket extra = new ServerSocket();
            extra.setReuseAddress(true);
            // Only the loopback address is bound, and the first listener stays open; real adbd
            // restarts and listens on the new port alone, on every interface.
            extra.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), p));
            tcpipServers.add(extra);
            Thread t = new Thread(() -> acceptLoop(extra), "standin-accept-tcpip");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            System.err.println("standin: cannot listen on " + p + ": " + e);
        }
    }

    // ---- backup and restore (the Android backup format: header, then zlib-deflated tar) ----

    void backup(Stream s, String args) {
        // Real adbd passes this to the device's backup manager, which waits for the user to
        // confirm. Here the archive is written at once, from the state dir's data folder only, and
        // every option but -all is ignored.
        List<String> pkgs = new ArrayList<>();
        boolean all = false;
        for (String a : args.trim().split("[\\s:]+")) {
            a = a.replace("'", "").replace("\"", "");
            if (a.isEmpty()) continue;
            if (a.equals("-all")) all = true;
            else if (!a.startsWith("-")) pkgs.add(a);
        }
        try {
            if (all) {
                for (String l : Files.readAllLines(stateDir.resolve("packages"))) {
                    String[] p = l.trim().split("\\s+");
                    if (!p[0].isEmpty() && !pkgs.contains(p[0])) pkgs.add(p[0]);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write("ANDROID BACKUP\n5\n1\nnone\n".getBytes(StandardCharsets.US_ASCII));
            try (DeflaterOutputStream z = new DeflaterOutputStream(bytes)) {
                for (String pkg : pkgs) {
                    Path dir = stateDir.resolve("data").resolve(pkg);
                    if (!Files.isDirectory(dir)) continue;
                    tarEntry(z, "apps/" + pkg + "/_manifest",
                            ("1\n" + pkg + "\n1\n" + prop("ro.build.version.sdk") + "\n\n0\n0\n").getBytes());
                    List<Path> files = new ArrayList<>();
                    try (java.util.stream.Stream<Path> w = Files.walk(dir)) {
                        w.filter(Files::isRegularFile).sorted().forEach(files::add);
                    }
                    for (Path f : files) {
                        tarEntry(z, "apps/" + pkg + "/" + dir.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
                    }
                }
                z.write(new byte[1024]);
            }
            s.write(bytes.toByteArray());
        } catch (IOException ignored) { }
    }

    static void tarEntry(OutputStream o, String name, byte[] data) throws IOException {
        byte[] h = new byte[512];
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, h, 0, Math.min(100, n.length));
        octal(h, 100, 8, 0600);
        octal(h, 108, 8, 0);
        octal(h, 116, 8, 0);
        octal(h, 124, 12, data.length);
        octal(h, 136, 12, System.currentTimeMillis() / 1000);
        Arrays.fill(h, 148, 156, (byte) ' ');
        h[156] = '0';
        System.arraycopy("ustar\00000".getBytes(StandardCharsets.US_ASCII), 0, h, 257, 8);
        long sum = 0;
        for (byte b : h) sum += b & 0xff;
        octal(h, 148, 7, sum);
        o.write(h);
        o.write(data);
        o.write(new byte[(512 - data.length % 512) % 512]);
    }

    static void octal(byte[] h, int off, int len, long v) {
        String s = Long.toOctalString(v);
        while (s.length() < len - 1) s = "0" + s;
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, h, off, len - 1);
        h[off + len - 1] = 0;
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') b.append((char) c);
        if (c < 0 && b.length() == 0) throw new EOFException();
        return b.toString();
    }

    void restore(Stream s) {
        try {
            InputStream in = new BufferedInputStream(s.input);
            if (!line(in).equals("ANDROID BACKUP")) return;
            line(in);
            boolean compressed = line(in).equals("1");
            if (!line(in).equals("none")) return; // an encrypted archive needs the password on the device
            InputStream tar = compressed ? new InflaterInputStream(in) : in;
            DataInputStream d = new DataInputStream(tar);
            byte[] h = new byte[512];
            while (true) {
                d.readFully(h);
                if (h[0] == 0) break;
                String name = cstr(h, 0, 100);
                String prefix = cstr(h, 345, 155);
                if (!prefix.isEmpty()) name = prefix + "/" + name;
                long size = Long.parseLong(cstr(h, 124, 12).trim().isEmpty() ? "0" : cstr(h, 124, 12).trim(), 8);
                byte[] data = new byte[(int) size];
                d.readFully(data);
                d.skipBytes((int) ((512 - size % 512) % 512));
                // Nothing is confirmed on screen, as a real device asks. Only regular entries
                // under apps/ reach the state dir's data folder; manifests and other entries are
                // skipped.
                if ((h[156] == '0' || h[156] == 0) && name.startsWith("apps/") && !name.endsWith("/_manifest")) {
                    Path target = stateDir.resolve("data").resolve(name.substring(5)).normalize();
                    if (!target.startsWith(stateDir.resolve("data"))) continue;
                    Files.createDirectories(target.getParent());
                    Files.write(target, data);
                }
            }
        } catch (IOException ignored) { }
    }

    static String cstr(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }
}
