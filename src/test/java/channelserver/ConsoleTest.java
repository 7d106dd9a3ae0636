/*
 * Drives the service port as a logged-in console and as a third-party text client against one
 * server started for the class. Tests cover login success, rejection, a non-protocol greeting and
 * a login split across two writes; approval, rejection, port change and removal of devices waiting
 * on the new list; reading and writing delivery settings; and state reports pushed to text clients
 * when a device comes online.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import enums.ServiceMessageType;
import service.ServiceMessage;

/** Console login, device list upkeep, delivery settings and the third-party client. */
public class ConsoleTest {

    static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        h = Harness.start("console");
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Phone is "+7000" plus the IMEI from index 5, so "350000000000061" gives "+70000000000061",
     * matching the phone1 the tests insert.
     */
    static Device device(String imei, String pass, String ip, int port) {
        return new Device(imei, ip, "approved", 0, port, true, 0, true, "+7000" + imei.substring(5), "", "", "", pass,
                false, false, null, false, 0, "-", "-", "", "", false);
    }

    /**
     * Serializes the given devices in order; edit messages pass the edited device and then its
     * previous state, or null when it has none.
     */
    static byte[] list(Device... devices) throws Exception {
        return Device.serializeDevices(new ArrayList<>(Arrays.asList(devices)));
    }

    @Test
    public void consoleLogsInOrIsRejected() throws Exception {
        try (Harness.Console c = new Harness.Console(h.servicePort())) {
            // A good login is expected to return ACCESS with data "0".
            ServiceMessage access = c.ask(ServiceMessage.getAuthorization("admin", "5492"));
            assertEquals(ServiceMessageType.ACCESS, access.getType());
            assertEquals("0", new String(access.getData()));
        }
        try (Harness.Console c = new Harness.Console(h.servicePort())) {
            // A bad password gets REJECT, after which the server closes the connection.
            assertEquals(ServiceMessageType.REJECT, c.ask(ServiceMessage.getAuthorization("admin", "wrong")).getType());
            assertTrue(c.closedByServer(3000));
        }
        try (Harness.Console c = new Harness.Console(h.servicePort())) {
            // Text that is not a serialized ServiceMessage is answered with the plain string
            // VERSIONERROR.
            c.send("hello");
            assertEquals("VERSIONERROR", c.readString(10000));
        }
        try (Harness.Console c = new Harness.Console(h.servicePort())) {
            byte[] login = ServiceMessage.getAuthorization("admin", "5492").serialize();
            // The login is sent as a 20-byte piece and the rest 300 ms later, so the server must
            // reassemble one message from two reads.
            c.send(Arrays.copyOfRange(login, 0, 20));
            Thread.sleep(300);
            c.send(Arrays.copyOfRange(login, 20, login.length));
            assertEquals(ServiceMessageType.ACCESS, ServiceMessage.Deserialize(c.read(10000)).getType());
        }
    }

    @Test
    public void waitingDevicesAreListedRejectedApprovedAndRemoved() throws Exception {
        try (Harness.Console c = h.console(); Peer waiting = h.device("350000000000061", "1234", "");
                Peer rejected = h.device("350000000000062", "1234", ""); Peer given = h.device("350000000000064", "1234", "")) {
            // Read raw because entries come back as semicolon-separated lines, one per waiting
            // device.
            String listed = new String(c.askRaw(ServiceMessage.getNewList()));
            assertTrue(listed, listed.contains("350000000000061;1234;;;;-;\n") && listed.contains("350000000000062;1234;"));
            assertEquals(ServiceMessageType.OK, c.ask(ServiceMessage.getDeviceRejected("350000000000062")).getType());
            assertFalse(new String(c.askRaw(ServiceMessage.getNewList())).contains("350000000000062"));

            // The test inserts the approved row itself, then sends EDITDEVICE with port 0 and no
            // previous state; the server is expected to close the waiting connection, assign a
            // port in 21000 to 21999 and record action 0.
            sql("INSERT INTO devices (imei, description, ip, type, port, password, phone1) VALUES ('350000000000061', 'approved', '', 1, 0, '1234', '+70000000000061')");
            assertEquals(ServiceMessageType.OK, c.ask(new ServiceMessage(ServiceMessageType.EDITDEVICE, 0,
                    list(device("350000000000061", "1234", "", 0), null))).getType());
            assertTrue(waiting.closedByServer(5000));
            int port = Integer.parseInt(one("SELECT port FROM devices WHERE imei = '350000000000061'"));
            assertTrue(port >= 21000 && port <= 21999);
            assertEquals("1", one("SELECT count(*) FROM devactions WHERE imei = '350000000000061' AND action = 0"));

            // When the row already has port 21064, that port is kept and the device starts
            // listening on it after reconnecting.
            sql("INSERT INTO devices (imei, description, ip, type, port, password, phone1) VALUES ('350000000000064', 'approved', '127.0.0.1', 1, 21064, '1234', '+70000000000064')");
            assertEquals(ServiceMessageType.OK, c.ask(new ServiceMessage(ServiceMessageType.EDITDEVICE, 0,
                    list(device("350000000000064", "1234", "127.0.0.1", 21064), null))).getType());
            assertTrue(given.closedByServer(5000));
            assertEquals("1", one("SELECT count(*) FROM devactions WHERE imei = '350000000000064' AND action = 0"));
            // With one device rejected and two approved, the new list is empty.
            assertEquals(ServiceMessageType.NODATA, c.ask(ServiceMessage.getNewList()).getType());
            try (Peer again = h.device("350000000000064", "1234", "")) {
                await(10, () -> listening(21064));
            }

            try (Peer known = h.device("350000000000061", "1234", "")) {
                await(10, () -> listening(port));
                // Port change: the row is updated first, then EDITDEVICE carries new and old
                // states; the listener moves from the old port to 21069 and two action 2 rows are
                // expected by then.
                sql("UPDATE devices SET port = 21069 WHERE imei = '350000000000061'");
                c.ask(new ServiceMessage(ServiceMessageType.EDITDEVICE, 0,
                        list(device("350000000000061", "1234", "127.0.0.1", 21069), device("350000000000061", "1234", "127.0.0.1", port))));
                await(10, () -> listening(21069) && !listening(port));
                assertEquals("2", one("SELECT count(*) FROM devactions WHERE imei = '350000000000061' AND action = 2"));
                // An edit with identical new and old states and no phone still answers OK and does
                // not put the device back on the new list.
                sql("UPDATE devices SET phone1 = NULL WHERE imei = '350000000000061'");
                assertEquals(ServiceMessageType.OK, c.ask(new ServiceMessage(ServiceMessageType.EDITDEVICE, 0,
                        list(device("350000000000061", "1234", "127.0.0.1", 21069), device("350000000000061", "1234", "127.0.0.1", 21069)))).getType());
                assertEquals(ServiceMessageType.NODATA, c.ask(ServiceMessage.getNewList()).getType());

                // Unregistering is expected to close the device's connection and its listening
                // port.
                c.ask(new ServiceMessage(ServiceMessageType.UNREGISTERDEVICE, 0, list(device("350000000000061", "1234", "127.0.0.1", 21069))));
                assertTrue(known.closedByServer(5000));
                await(10, () -> !listening(21069));
            }
        }
    }

    @Test
    public void deliverySettingsAreReadAndWritten() throws Exception {
        try (Harness.Console c = h.console()) {
            // Before any settings are written the reply has no data.
            assertEquals(ServiceMessageType.NODATA, c.ask(ServiceMessage.getGetDelSet()).getType());
            // Five fields, stored one per line in config/delivery.ini and returned joined by
            // semicolons.
            LinkedList<String> set = new LinkedList<>(Arrays.asList("+", "+70000000099", "09:00-18:00", "-", "5"));
            assertEquals(ServiceMessageType.OK, c.ask(ServiceMessage.getSetDelSet(set)).getType());
            assertTrue(h.file("config/delivery.ini").startsWith("+\n+70000000099\n09:00-18:00\n-\n5\n"));
            ServiceMessage got = c.ask(ServiceMessage.getGetDelSet());
            assertEquals(ServiceMessageType.DELSET, got.getType());
            assertTrue(new String(got.getData()).startsWith("+;+70000000099;09:00-18:00;-;5;"));
        }
    }

    @Test
    public void thirdPartyClientGetsStatesAndChanges() throws Exception {
        addDevice("350000000000063", "1234", "127.0.0.1", 21063, true, "+70000000063");
        // Two sessions for one device; the state line is expected to carry 2.5, the balance of the
        // row with the larger conndate.
        sql("INSERT INTO gprs (conndate, imei, balance) VALUES (1000, '350000000000063', 1.5), (2000, '350000000000063', 2.5)");
        try (Peer wrong = new Peer(h.servicePort())) {
            // Third-party clients log in with plain text "qa{login=...;pass=...}" and get "aerr"
            // or "aok".
            wrong.send("qa{login=admin;pass=bad}");
            assertEquals("aerr", wrong.readString(10000));
        }
        try (Peer client = new Peer(h.servicePort()); Peer other = new Peer(h.servicePort())) {
            client.send("qa{login=admin;pass=5492}");
            assertEquals("aok", client.readString(10000));
            other.send("qa{login=admin;pass=5492}");
            assertEquals("aok", other.readString(10000));
            client.send("state{all}");
            String all = client.readString(5000);
            assertTrue(all, all.startsWith("ms{[imei=350000000000063;port=127.0.0.1:21063;status=offline;"));
            assertTrue(all, all.contains(";balance=2.5]"));
            client.send("state{imei=350000000000063}");
            assertTrue(client.readString(5000).startsWith("ms{[imei=350000000000063;port=127.0.0.1:21063;status=offline;"));
            // A device coming online is pushed unasked as an online state line to every logged-in
            // client, here both client and other.
            try (Peer d = h.device("350000000000063", "1234", "")) {
                String pushed = client.readString(5000);
                assertTrue(pushed, pushed.startsWith("ms{[imei=350000000000063;port=127.0.0.1:21063;status=online;"));
                assertTrue(other.readString(5000).startsWith("ms{[imei=350000000000063;port=127.0.0.1:21063;status=online;"));
            }
            // "goodbye" is expected to make the server close the client's connection.
            client.send("goodbye");
            assertTrue(client.closedByServer(5000));
        }
    }
}
