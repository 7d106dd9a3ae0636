/*
 * In secondary mode, set through config.properties, a known device that logs in gets an empty
 * reply, yet its devices row still turns to state 1.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Secondary mode. */
public class SecondaryModeTest {

    @Test
    public void devicesGetNoModeReply() throws Exception {
        Harness h = Harness.start("secondary", "config.properties", "mode=secondary\n");
        try {
            addDevice("350000000000041", "1234", "127.0.0.1", 21041, true, "+70000000041");
            try (Peer d = h.device("350000000000041", "1234", "")) {
                assertEquals("", d.lastReply);
                // State changes after the login reply, so it is polled rather than read once.
                await(10, () -> "1".equals(one("SELECT state FROM devices")));
            }
        } finally {
            h.stop();
        }
    }
}
