/*
 * Runs the server as a child process in a scratch directory under target/work and plays device,
 * application and console over TCP on 127.0.0.1. Setup order is prepare, clean, launch: the
 * directory is copied and overlaid, the database is reset, then the server is started and awaited
 * on the device and service ports read from config/ports.ini. Static helpers run SQL through the
 * credentials in config/db.ini, poll conditions every 200 ms and check listening ports with ss.
 * Peer reads until a 300 ms pause, which frames every reply the tests read.
 */
package channelserver;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;

import service.ServiceMessage;

/**
 * Starts the server through scripts/start.sh in a scratch working directory and acts as device,
 * application and console over TCP; reads MariaDB through the config/db.ini user.
 */
public class Harness {

    /**
     * Resolved from the test JVM's working directory, so tests must run from the repository root.
     */
    public static final File REPO = new File("").getAbsoluteFile();
    /**
     * set is backquoted because SET is a reserved word in SQL.
     */
    public static final String[] TABLES = {"devices", "devactions", "gprs", "commands", "users", "calls", "firm", "`set`", "sms"};

    public final File dir;
    public final Process process;

    private Harness(File dir, Process process) {
        this.dir = dir;
        this.process = process;
    }

    /**
     * Copies config/, lang/ and src/DB into target/work/name, writes the given files over them
     * (pairs of relative path and content), empties the database and starts the server there.
     */
    public static Harness start(String name, String... files) throws Exception {
        File dir = prepare(name, files);
        clean();
        return launch(dir);
    }

    public static File prepare(String name, String... files) throws Exception {
        File dir = new File(REPO, "target/work/" + name);
        // Removes everything from a previous run, including server.out and modem.log.
        FileUtils.deleteDirectory(dir);
        FileUtils.copyDirectory(new File(REPO, "config"), new File(dir, "config"));
        FileUtils.copyDirectory(new File(REPO, "lang"), new File(dir, "lang"));
        FileUtils.copyDirectory(new File(REPO, "src/DB"), new File(dir, "src/DB"));
        // Arguments are taken as path and content pairs, e.g. ("config/delivery.ini", text) writes
        // one file; an odd count throws on the missing content.
        for (int i = 0; i < files.length; i += 2) {
            FileUtils.writeStringToFile(new File(dir, files[i]), files[i + 1], StandardCharsets.UTF_8);
        }
        return dir;
    }

    /** Starts the server again in the same working directory, leaving the database as it is. */
    public static Harness launch(File dir) throws Exception {
        // Output is appended to server.out, so a relaunch in the same directory keeps the earlier
        // run's output.
        Process p = new ProcessBuilder("bash", new File(REPO, "scripts/start.sh").getPath()).directory(dir)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "server.out"))).start();
        Harness h = new Harness(dir, p);
        List<String> ports = h.ports();
        // Lines at index 1 and 3 of ports.ini are the device and service ports; both must be
        // listening within 60 s.
        await(60, () -> listening(Integer.parseInt(ports.get(1).trim())) && listening(Integer.parseInt(ports.get(3).trim())));
        return h;
    }

    public List<String> ports() throws IOException {
        return Files.readAllLines(new File(dir, "config/ports.ini").toPath());
    }

    public int devicePort() throws IOException {
        return Integer.parseInt(ports().get(1).trim());
    }

    public int servicePort() throws IOException {
        return Integer.parseInt(ports().get(3).trim());
    }

    /** SIGTERM to the start command, which hands it on to the server; waits for both to end. */
    public void stop() throws InterruptedException {
        // Destroy sends SIGTERM on Unix; the wait is bounded at 60 s.
        process.destroy();
        process.waitFor(60, TimeUnit.SECONDS);
    }

    public String file(String name) {
        File f = new File(dir, name);
        try {
            // A missing file reads as "", so tests can poll for log text before the server has
            // created the file.
            return f.exists() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean listening(int port) {
        try {
            // ss prints TCP listening sockets (-l, -t) without a header (-H) and with numeric
            // ports (-n), filtered to this source port.
            Process p = new ProcessBuilder("ss", "-Hltn", "sport = :" + port).start();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            return out.contains("LISTEN");
        } catch (IOException | InterruptedException e) {
            // A failed check counts as not listening, so await simply polls again.
            return false;
        }
    }

    public static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // With 60 seconds the deadline is now plus 60000 ms; the condition is tested before the
        // deadline, so a true result on the last pass still succeeds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out after " + seconds + " s", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    // ---- database

    public static Connection db() throws Exception {
        return connect("irzserver");
    }

    /** A connection as the config/db.ini user to the given database ("" for none). */
    static Connection connect(String database) throws Exception {
        List<String> c = Files.readAllLines(new File(REPO, "config/db.ini").toPath());
        return DriverManager.getConnection("jdbc:mysql://" + c.get(0) + ":" + c.get(1) + "/" + database, c.get(2), c.get(3));
    }

    public static void clean() throws Exception {
        // mariadb.sh runs first with its output shown here; then each line of mysqlSchema is
        // executed as one statement, so no statement may span lines.
        new ProcessBuilder("bash", new File(REPO, "scripts/mariadb.sh").getPath()).inheritIO().start().waitFor();
        try (Connection c = connect("")) {
            for (String line : Files.readAllLines(new File(REPO, "src/DB/mysqlSchema").toPath())) {
                c.createStatement().execute(line);
            }
        }
        try (Connection c = db()) {
            for (String t : TABLES) {
                // TRUNCATE empties each table and resets its auto-increment counter.
                c.createStatement().execute("TRUNCATE TABLE " + t);
            }
        }
    }

    public static void sql(String query, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement s = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1.
                s.setObject(i + 1, params[i]);
            }
            s.execute();
        }
    }

    /** First column of the first row, or null. */
    public static String one(String query, Object... params) {
        try (Connection c = db(); PreparedStatement s = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getString(1) : null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void addDevice(String imei, String pass, String ip, int port, boolean ipType, String phone) throws Exception {
        // Description is "dev" plus the last two IMEI digits, e.g. "350000000000091" gives
        // "dev91"; ipType goes into the type column.
        sql("INSERT INTO devices (imei, description, ip, type, port, password, phone1) VALUES (?, ?, ?, ?, ?, ?, ?)",
                imei, "dev" + imei.substring(imei.length() - 2), ip, ipType, port, pass, phone);
    }

    // ---- peers over TCP

    public static class Peer implements AutoCloseable {
        public final Socket socket;
        public final InputStream in;
        public String lastReply;

        public Peer(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // Small writes go out at once, so split writes such as a login in two pieces reach the
            // server as separate segments.
            socket.setTcpNoDelay(true);
            in = socket.getInputStream();
        }

        public void send(byte[] data) throws IOException {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        }

        public void send(String data) throws IOException {
            // ISO-8859-1 maps each char 0 to 255 to one byte and back, matching readString.
            send(data.getBytes(StandardCharsets.ISO_8859_1));
        }

        /** Waits up to timeoutMs for data, then reads until the peer pauses for 300 ms. */
        public byte[] read(int timeoutMs) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            // Only the first read waits timeoutMs; after any data the limit drops to 300 ms, so
            // the read ends at the first pause or at end of stream, and a timeout with nothing
            // read gives an empty array.
            socket.setSoTimeout(timeoutMs);
            try {
                while (true) {
                    int n = in.read(buf);
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    socket.setSoTimeout(300);
                }
            } catch (SocketTimeoutException e) {
            }
            return out.toByteArray();
        }

        public String readString(int timeoutMs) throws IOException {
            return new String(read(timeoutMs), StandardCharsets.ISO_8859_1);
        }

        /** True when the server has closed this connection. */
        public boolean closedByServer(int timeoutMs) throws IOException {
            socket.setSoTimeout(timeoutMs);
            try {
                while (true) {
                    // Any data is discarded until end of stream; a reset or other IOException also
                    // counts as closed, while a timeout means still open.
                    if (in.read() < 0) {
                        return true;
                    }
                }
            } catch (SocketTimeoutException e) {
                return false;
            } catch (IOException e) {
                return true;
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    public static String loginLine(String imei, String pass, String extra) {
        // extra goes just before CRLF and must end with a comma when not empty, e.g.
        // "COLPROT=1.0,".
        return "AT$IMEI=" + imei + ",PSW=" + pass + ",VER=12,CSQ=20,SIM=1,BLN=10.5," + extra + "\r\n";
    }

    /** A device that logs in and returns with the mode reply read. */
    public Peer device(String imei, String pass, String extra) throws IOException {
        Peer d = new Peer(devicePort());
        d.send(loginLine(imei, pass, extra));
        // Empty when the server sends nothing within 5 s, as for a wrong password.
        d.lastReply = d.readString(5000);
        return d;
    }

    /** A management console logged in as admin/5492. */
    public Console console() throws Exception {
        Console c = new Console(servicePort());
        ServiceMessage access = c.ask(ServiceMessage.getAuthorization("admin", "5492"));
        // Fails the calling test unless the login is answered with ACCESS.
        assertTrue(access.getType() == enums.ServiceMessageType.ACCESS);
        return c;
    }

    public static class Console extends Peer {
        public Console(int port) throws IOException {
            super(port);
        }

        public byte[] askRaw(ServiceMessage m) throws IOException {
            send(m.serialize());
            // The reply is whatever arrives before a 300 ms pause, so each ask expects one message
            // back.
            return read(10000);
        }

        public ServiceMessage ask(ServiceMessage m) throws Exception {
            return ServiceMessage.Deserialize(askRaw(m));
        }
    }
}
