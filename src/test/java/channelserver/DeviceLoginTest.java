/*
 * Logs devices in over the device port and relays bytes between each device and the application
 * port assigned to it. Tests check the login reply, the state and gprs rows, rejection of a wrong
 * password, dropping of keep-alives, COLPROT framing, and whole delivery of a 16 MiB payload in
 * each direction.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A known device logs in, and data relay. */
public class DeviceLoginTest {

    static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        h = Harness.start("login");
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void knownDeviceGetsModeReplyStateGprsRowAndItsOwnPort() throws Exception {
        addDevice("350000000000021", "1234", "127.0.0.1", 21021, true, "+70000000021");
        try (Peer d = h.device("350000000000021", "1234", "")) {
            // The reply is 14 digits, then ",MOD=DAT," and a carriage return.
            assertTrue(d.lastReply, d.lastReply.matches("\\d{14},MOD=DAT,\r"));
            await(10, () -> "1".equals(one("SELECT state FROM devices WHERE imei = '350000000000021'")));
            // CSQ=20 from the login line lands in the signal column of the open gprs row, the one
            // with no disdate.
            assertEquals("20", one("SELECT `signal` FROM gprs WHERE imei = '350000000000021' AND disdate IS NULL"));
            await(10, () -> listening(21021));
        }
        // A wrong password gets no reply at all and the connection is closed.
        try (Peer wrong = h.device("350000000000021", "ab_cd", "")) {
            assertEquals("", wrong.lastReply);
            assertTrue(wrong.closedByServer(5000));
        }
    }

    @Test
    public void bytesPassBothWaysWithoutKeepAlivesAndFramedForColprot() throws Exception {
        addDevice("350000000000022", "1234", "127.0.0.1", 21022, true, "+70000000022");
        try (Peer d = h.device("350000000000022", "1234", "")) {
            await(10, () -> listening(21022));
            try (Peer app = new Peer(21022)) {
                Thread.sleep(300);
                app.send("to device");
                assertEquals("to device", d.readString(5000));
                d.send("to app");
                assertEquals("to app", app.readString(5000));
                // A keep-alive from the device is not relayed, so the application's next read sees
                // only "x".
                d.send(WorkerThread.keepalive);
                Thread.sleep(500);
                d.send("x");
                assertEquals("x", app.readString(5000));
            }
        }
        // Lets the server finish with the previous session before the same IMEI logs in again.
        Thread.sleep(500);
        // "COLPROT=1.0," in the login line turns on framing: application bytes reach the device
        // wrapped as an EncMessage, and framed device bytes reach the application unwrapped.
        try (Peer d = h.device("350000000000022", "1234", "COLPROT=1.0,")) {
            await(10, () -> listening(21022));
            try (Peer app = new Peer(21022)) {
                Thread.sleep(300);
                app.send("framed");
                assertArrayEquals(new EncMessage("framed".getBytes()).getData(), d.read(5000));
                d.send(new EncMessage("unframed".getBytes()).getData());
                assertEquals("unframed", app.readString(5000));
            }
        }
    }

    @Test
    public void largeDataReachesSlowReadersWhole() throws Exception {
        addDevice("350000000000023", "1234", "127.0.0.1", 21023, true, "+70000000023");
        // 16 << 20 is 16777216 bytes of repeating a to z, compared byte for byte after each
        // direction.
        byte[] big = new byte[16 << 20];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) ('a' + i % 26);
        }
        try (Peer d = h.device("350000000000023", "1234", "")) {
            await(10, () -> listening(21023));
            try (Peer app = new Peer(21023)) {
                Thread.sleep(300);
                d.send(big);
                Thread.sleep(1000);
                assertTrue(Arrays.equals(big, app.read(5000)));
                app.send(big);
                Thread.sleep(1000);
                assertTrue(Arrays.equals(big, d.read(5000)));
            }
        }
    }
}
