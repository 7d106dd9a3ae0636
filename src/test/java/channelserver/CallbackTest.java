/*
 * Registers two devices whose applications connect while neither device is online, with callback
 * set on just one. Application data for that device must make the modem log a CALL line to its
 * phone, while the other phone must never appear in the log.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Application data for an offline device with callback on makes the modem dial it. */
public class CallbackTest {

    @Test
    public void appDataForOfflineDeviceDialsIt() throws Exception {
        File dir = prepare("callback", "config/sockets.ini", "0");
        clean();
        addDevice("350000000000091", "1234", "127.0.0.1", 21091, true, "+70000000091");
        addDevice("350000000000092", "1234", "127.0.0.1", 21092, true, "+70000000092");
        // Both rows are inserted without callback; only the first device is switched on here.
        sql("UPDATE devices SET callback = 1 WHERE imei = '350000000000091'");
        Harness h = launch(dir);
        try {
            await(10, () -> listening(21091) && listening(21092));
            try (Peer app = new Peer(21092)) {
                app.send("wake up");
            }
            try (Peer app = new Peer(21091)) {
                app.send("wake up");
                await(60, () -> h.file("modem.log").contains("CALL +70000000091\n"));
            }
            // Checked after the first CALL is seen, so data for the second device had time to
            // trigger a call.
            assertFalse(h.file("modem.log").contains("+70000000092"));
        } finally {
            h.stop();
        }
    }
}
