/*
 * Drops the irzserver database and checks that a start recreates it with nine tables and an admin
 * user of access 0, and opens the ports from ports.ini. A device connects and sends data; after
 * stop the test checks that the device is marked state 0, that its gprs row has a disdate and
 * traffic above zero, and that ports 9900 and 9901 are closed.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Start and stop. */
public class StartStopTest {

    @Test
    public void startCreatesSchemaAndAdminListensAndStopClosesSessions() throws Exception {
        // This ports.ini lists three address/port pairs; 9902 opens later than 9900 and 9901, so
        // it is awaited while the other two are checked at once.
        File dir = prepare("startstop", "config/ports.ini", "127.0.0.1\n9900\n127.0.0.1\n9901\n127.0.0.1\n9902\n\n0\n\n\n1\n");
        clean();
        sql("DROP DATABASE irzserver");
        Harness h = launch(dir);
        try {
            assertEquals("0", one("SELECT access FROM users WHERE name = 'admin'"));
            assertEquals("9", one("SELECT count(*) FROM information_schema.tables WHERE table_schema = 'irzserver'"));
            assertTrue(listening(9900) && listening(9901));
            await(10, () -> listening(9902));
            addDevice("350000000000011", "1234", "127.0.0.1", 21011, true, "+70000000011");
            Peer d = h.device("350000000000011", "1234", "");
            await(10, () -> "1".equals(one("SELECT state FROM devices")));
            // Sends data so that the traffic recorded at stop is above zero.
            d.send("data");
        } finally {
            h.stop();
        }
        // These reads run after h.stop(), so they show what stopping wrote.
        assertEquals("0", one("SELECT state FROM devices"));
        assertNotNull(one("SELECT disdate FROM gprs"));
        assertTrue(Integer.parseInt(one("SELECT traffic FROM gprs")) > 0);
        assertFalse(listening(9900) || listening(9901));
    }
}
