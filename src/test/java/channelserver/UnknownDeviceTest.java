/*
 * Logs in devices that have no devices row under three values of the eleventh ports.ini line, and
 * with allowedImei.ini. In the first test, an IMEI listed in allowedImei.ini is added and kept
 * connected. An unlisted IMEI is held: it gets the MOD=DAT reply and shows up only in the
 * console's NEW list. Mode 0 adds the device at once with a port from 21000 to 21999 that relays
 * application data, and mode 2 never adds it.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import service.ServiceMessage;

/** Unknown device under ports.ini line 11 = 1, 0 and 2, and allowedImei.ini. */
public class UnknownDeviceTest {

    static String ports(int mode) {
        return "127.0.0.1\n9900\n127.0.0.1\n9901\n\n0\n\n0\n\n\n" + mode + "\n";
    }

    @Test
    public void waitsForApprovalOrIsAllowedByFile() throws Exception {
        Harness h = Harness.start("unknown1", "allowedImei.ini", "350000000000031\n");
        try {
            try (Peer allowed = h.device("350000000000031", "1234", "")) {
                assertTrue(allowed.lastReply.endsWith(",MOD=DAT,\r"));
                await(10, () -> one("SELECT port FROM devices WHERE imei = '350000000000031'") != null);
                // An allowed device stays connected: no close by the server within one second.
                assertFalse(allowed.closedByServer(1000));
            }
            try (Peer held = h.device("350000000000032", "1234", ""); Harness.Console c = h.console()) {
                assertTrue(held.lastReply.endsWith(",MOD=DAT,\r"));
                // The raw NEW list starts with the held device's IMEI and password, separated by
                // ';'.
                assertTrue(new String(c.askRaw(ServiceMessage.getNewList())).startsWith("350000000000032;1234;"));
                // Held devices get no devices row until someone approves them.
                assertNull(one("SELECT imei FROM devices WHERE imei = '350000000000032'"));
            }
        } finally {
            h.stop();
        }
    }

    @Test
    public void addedAtOnceWithFreeAddressOrNeverAdded() throws Exception {
        Harness h = Harness.start("unknown0", "config/ports.ini", ports(0));
        try (Peer d = h.device("350000000000033", "1234", "")) {
            assertTrue(d.lastReply.endsWith(",MOD=DAT,\r"));
            await(10, () -> one("SELECT port FROM devices WHERE imei = '350000000000033'") != null);
            assertEquals("127.0.0.1", one("SELECT ip FROM devices"));
            int port = Integer.parseInt(one("SELECT port FROM devices"));
            // The assigned port must fall within 21000 to 21999.
            assertTrue(port >= 21000 && port <= 21999);
            await(10, () -> listening(port));
            try (Peer app = new Peer(port)) {
                // Gives the server time to pair the application connection before data is sent.
                Thread.sleep(300);
                app.send("to device");
                assertEquals("to device", d.readString(5000));
            }
        } finally {
            h.stop();
        }
        h = Harness.start("unknown2", "config/ports.ini", ports(2));
        try (Peer d = h.device("350000000000034", "1234", "")) {
            assertTrue(d.lastReply.endsWith(",MOD=DAT,\r"));
            // Two seconds give any insert time to happen before the check that the table stays
            // empty.
            Thread.sleep(2000);
            assertNull(one("SELECT imei FROM devices"));
        } finally {
            h.stop();
        }
    }
}
