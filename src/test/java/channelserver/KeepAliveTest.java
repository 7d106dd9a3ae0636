/*
 * Starts a server whose delivery window is open now, logs in one device with delivery on, and then
 * lets it stay silent. One test expects the server to drop the device after more than 110 s,
 * closing its gprs row and setting state 0; the other expects the modem log to record an SMS about
 * the drop within 330 s.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.Assert.*;

import java.time.LocalTime;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Keep-alive and delivery notices: one device with delivery on goes silent. */
public class KeepAliveTest {

    static Harness h;
    static Peer device;
    static long loggedIn;

    @BeforeClass
    public static void start() throws Exception {
        // A delivery window that crosses midnight and is open now, from two hours ahead to one hour ahead.
        LocalTime now = LocalTime.now();
        // At 14:30 this gives "16:30-15:30", a window wrapping past midnight that contains 14:30.
        String window = String.format("%02d:%02d-%02d:%02d", (now.getHour() + 2) % 24, now.getMinute(), (now.getHour() + 1) % 24, now.getMinute());
        // Lines are written to config/delivery.ini in the same five-field order the console test
        // uses.
        h = Harness.start("keepalive", "config/delivery.ini", "+\n+70000000099\n" + window + "\n-\n0\n");
        addDevice("350000000000051", "1234", "127.0.0.1", 21051, true, "+70000000051");
        sql("UPDATE devices SET delivery = 1");
        device = h.device("350000000000051", "1234", "");
        loggedIn = System.currentTimeMillis();
        await(10, () -> "1".equals(one("SELECT state FROM devices")));
    }

    @AfterClass
    public static void stop() throws Exception {
        device.close();
        h.stop();
    }

    @Test
    public void silentDeviceIsDropped() throws Exception {
        // Waits up to 200 s for the server to close the silent device's connection.
        assertTrue(device.closedByServer(200000));
        assertTrue(System.currentTimeMillis() - loggedIn > 110000);
        await(10, () -> one("SELECT disdate FROM gprs") != null);
        assertEquals("0", one("SELECT state FROM devices"));
        // The closed session is expected to record a nonzero traffic count.
        assertTrue(Integer.parseInt(one("SELECT traffic FROM gprs")) > 0);
    }

    @Test
    public void droppedDeliveryDeviceIsReportedBySms() throws Exception {
        // The SMS is identified only by this fragment of the modem log line.
        await(330, () -> h.file("modem.log").contains("0001000B910700000090F90008"));
        assertTrue(System.currentTimeMillis() - loggedIn > 110000);
    }
}
