/*
 * Runs one server with a device registered on COM pair 16/17 instead of an IP port. One test
 * passes bytes between the file COM16 in the working directory and the device's TCP link; the
 * other checks the console's list of free COM pairs before and after a second pair is registered.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import enums.ServiceMessageType;
import service.ServiceMessage;

/** COM device relay and free COM pairs, on the com0com stand-ins. */
public class ComTest {

    static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        File dir = prepare("com");
        clean();
        // With ipType false the ip and port columns name COM numbers: "16" and 17 form the pair.
        addDevice("350000000000101", "1234", "16", 17, false, "+70000000101");
        h = launch(dir);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void comDeviceAndApplicationExchangeBytes() throws Exception {
        File dir = h.dir;
        try (Peer d = h.device("350000000000101", "1234", "");
                FileOutputStream appOut = new FileOutputStream(new File(dir, "COM16"));
                FileInputStream appIn = new FileInputStream(new File(dir, "COM16"))) {
            // Gives the server time to open COM16 for the device before the application side
            // writes.
            Thread.sleep(3000);
            appOut.write("from app".getBytes());
            assertEquals("from app", d.readString(5000));
            d.send("from device");
            StringBuilder got = new StringBuilder();
            // Polls every 200 ms, collecting whatever COM16 has, until the text equals what the
            // device sent.
            await(5, () -> {
                try {
                    while (appIn.available() > 0) {
                        got.append((char) appIn.read());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return got.toString().equals("from device");
            });
        }
    }

    @Test
    public void freePairsAreListed() throws Exception {
        try (Harness.Console c = h.console()) {
            ServiceMessage free = c.ask(ServiceMessage.getGetAvailComs());
            assertEquals(ServiceMessageType.AVAILCOMS, free.getType());
            // With 16/17 taken, "18,19" is expected as the only free pair; once it is registered
            // too, the reply has no data.
            assertEquals("18,19", new String(free.getData()));
            addDevice("350000000000102", "1234", "18", 19, false, "+70000000102");
            assertEquals(ServiceMessageType.NODATA, c.ask(ServiceMessage.getGetAvailComs()).getType());
        }
    }
}
