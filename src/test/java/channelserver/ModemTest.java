/*
 * Drives the console's call, SMS and PDU SMS jobs on one server started for the whole class. Each
 * test checks the text in modem.log, the result row in calls, sms or firm, and the report message
 * that NEW finally returns. Reports appear only after the job finishes, so awaitNew polls NEW
 * rather than asking once.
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

/** Calls, SMS and PDU SMS through the modem stand-in. */
public class ModemTest {

    /**
     * Shared by all tests, so each test uses its own IMEI, phone and port to keep rows and log
     * lines apart.
     */
    static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        h = Harness.start("modem");
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /** Asks NEW until it answers the given report message. */
    static void awaitNew(Harness.Console c, ServiceMessageType type) throws Exception {
        // At most 40 asks, 500 ms apart (about 20 s); on the 40th miss (i = 39) the assertion
        // fails, so the loop never ends quietly without the awaited type.
        for (int i = 0; i < 40 && c.ask(ServiceMessage.getNewList()).getType() != type; i++) {
            assertTrue("no " + type, i < 39);
            Thread.sleep(500);
        }
    }

    @Test
    public void callDialsThePhoneSkipsUnknownImeiAndReports() throws Exception {
        addDevice("350000000000081", "1234", "127.0.0.1", 21081, true, "+70000000081");
        try (Harness.Console c = h.console()) {
            // The first IMEI has no devices row; the job is still accepted, and only the known
            // device is dialled.
            assertEquals(ServiceMessageType.OK, c.ask(ServiceMessage.getCallDevices(new String[]{"359999999999999", "350000000000081"})).getType());
            await(60, () -> one("SELECT result FROM calls WHERE imei = '350000000000081'") != null);
            assertTrue(h.file("modem.log").contains("CALL +70000000081\n"));
            awaitNew(c, ServiceMessageType.CALLREPORTREADY);
        }
    }

    @Test
    public void smsGoesToEachPhoneWithReports() throws Exception {
        addDevice("350000000000082", "1234", "127.0.0.1", 21082, true, "+70000000082");
        try (Harness.Console c = h.console()) {
            ServiceMessage sms = ServiceMessage.getSMSDevices(new ArrayList<>(Arrays.asList("+70000000082", "+70000000999")), "hello");
            assertEquals(ServiceMessageType.OK, c.ask(sms).getType());
            // Right after acceptance the progress count is 2, one for each number in the list; it
            // drops to 0 once the report is ready.
            assertEquals("2", new String(c.ask(ServiceMessage.getGetProgressMessage()).getData()));
            await(120, () -> h.file("modem.log").contains("SMS +70000000999 hello\n"));
            assertTrue(h.file("modem.log").contains("SMS +70000000082 hello\n"));
            awaitNew(c, ServiceMessageType.RAWSMSREPORTREADY);
            assertEquals("0", new String(c.ask(ServiceMessage.getGetProgressMessage()).getData()));
            // Only the number that belongs to a device gets an sms row, so +70000000999 adds none
            // and the count is 1.
            assertEquals("0", one("SELECT result FROM sms WHERE imei = '350000000000082'"));
            assertEquals("1", one("SELECT count(*) FROM sms"));
            String report = new String(c.askRaw(ServiceMessage.getRawSmsReport()));
            // The raw report holds one line per number, in either order, each as time;number;;0.
            assertTrue(report, report.matches("(\\d+;\\+7000000(0082|0999);;0\n){2}"));
        }
    }

    @Test
    public void pduSmsIsSentAndReportedForTheDevice() throws Exception {
        addDevice("350000000000083", "1234", "127.0.0.1", 21083, true, "+70000000083");
        String pdu = "0011000B910700000080F37D15AA050102030405";
        try (Harness.Console c = h.console()) {
            assertEquals(ServiceMessageType.OK, c.ask(ServiceMessage.getPDUSMSDevices(new ArrayList<>(Arrays.asList(pdu)))).getType());
            // A PDU SMS records its result in firm, under the device the test added.
            await(60, () -> one("SELECT result FROM firm WHERE imei = '350000000000083'") != null);
            assertEquals("0", one("SELECT result FROM firm WHERE imei = '350000000000083'"));
            // The log shows the PDU byte count minus one: 40 hex digits are 20 bytes, so the line
            // reads "SMS 19 " followed by the PDU.
            assertTrue(h.file("modem.log").contains("SMS " + (pdu.length() / 2 - 1) + " " + pdu + "\n"));
            awaitNew(c, ServiceMessageType.UPDREPORTREADY);
        }
    }
}
