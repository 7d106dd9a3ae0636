package channelserver;

import static channelserver.Harness.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J5: a silent device is dropped after 2-3 minutes. */
public class KeepAliveTest {

    static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        h = Harness.start("keepalive");
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void silentDeviceIsDropped() throws Exception {
        addDevice("350000000000051", "1234", "127.0.0.1", 21051, true, "+70000000051");
        try (Peer d = h.device("350000000000051", "1234", "")) {
            await(10, () -> "1".equals(one("SELECT state FROM devices")));
            long since = System.currentTimeMillis();
            assertTrue(d.closedByServer(200000));
            long after = System.currentTimeMillis() - since;
            assertTrue(after > 110000);
            await(10, () -> one("SELECT disdate FROM gprs") != null);
            assertEquals("0", one("SELECT state FROM devices"));
            assertTrue(Integer.parseInt(one("SELECT traffic FROM gprs")) > 0);
        }
    }
}
