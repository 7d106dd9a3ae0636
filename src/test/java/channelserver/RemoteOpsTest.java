/*
 * Exercises device-side operations on one shared server: commands queued in the commands table,
 * unsolicited change reports, settings requests from the console, firmware pages, and remote
 * settings files or ATM command lists. bytes, answer and time build raw device frames, and each
 * test checks both what the device Peer reads and the rows or NEW messages that result. Firmware
 * and settings runs share one order. The console job makes the server close the open session, and
 * the device reconnects and gets a MOD reply with the job's password. The device then sends PASSOK
 * and requests pages through its replies.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import enums.ServiceMessageType;
import service.FirmUpdate;
import service.ServiceMessage;

/** Remote commands, device reports, device settings, firmware and remote settings. */
public class RemoteOpsTest {

    /**
     * Shared by all tests, so each test uses its own IMEI and port.
     */
    static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        h = Harness.start("remote");
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Joins the parts in order: a String as its default-charset bytes, a byte[] as is, any other
     * value as a Number cut to its low byte, so 232 becomes the byte -24.
     */
    static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            out.write(p instanceof String ? ((String) p).getBytes() : p instanceof byte[] ? (byte[]) p : new byte[]{((Number) p).byteValue()});
        }
        return out.toByteArray();
    }

    /** A device answer or report: last-packet flag 1, then the body. */
    static byte[] answer(int type, Object... body) throws Exception {
        // Prefixes the body with one byte 1 and frames it with the given type; answer(12,
        // "$adc?\r", "512") frames 1, then "$adc?\r512".
        return new EncMessage((byte) type, bytes(1, bytes(body))).getData();
    }

    /** 6-byte device time: milliseconds after the device's base time. */
    static byte[] time(long ms) {
        // Keeps the low six bytes of the big-endian long, so time(1000) gives 0,0,0,0,3,232.
        return Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(ms).array(), 2, 8);
    }

    @Test
    public void queuedCommandsReachDeviceAndTheirAnswersAreStored() throws Exception {
        addDevice("350000000000071", "1234", "127.0.0.1", 21071, true, "+70000000071");
        try (Peer d = h.device("350000000000071", "1234", "COLPROT=1.0,"); Harness.Console c = h.console()) {
            long now = System.currentTimeMillis();
            // Both rows share one queued time; the device must still receive them in insertion
            // order, as checked next.
            sql("INSERT INTO commands (imei, command, queued) VALUES ('350000000000071', '$gpio?\r', ?), ('350000000000071', '$adc?\r', ?)", now, now);
            assertEquals(ServiceMessageType.OK, c.ask(ServiceMessage.getSendCommand()).getType());
            // Both commands arrive in one read, framed without a password flag and joined in
            // insertion order.
            assertArrayEquals(bytes(EncMessage.getCommandMessage("$gpio?\r".getBytes(), false).getData(),
                    EncMessage.getCommandMessage("$adc?\r".getBytes(), false).getData()), d.read(5000));
            d.send(answer(12, "$gpio?\r", "1,0,1"));
            // Each answer is sent only after the previous one is stored, so ordering by id pairs
            // each answer with its own command.
            await(10, () -> one("SELECT ans_date FROM commands WHERE imei = '350000000000071'") != null);
            d.send(answer(12, "$adc?\r", "512"));
            await(10, () -> one("SELECT count(*) FROM commands WHERE imei = '350000000000071' AND ans_date IS NOT NULL").equals("2"));
            // group_concat with ORDER BY and SEPARATOR is MariaDB syntax; the expected text lists
            // the answers in row-id order.
            assertEquals("1,0,1;512", one("SELECT group_concat(answer ORDER BY id SEPARATOR ';') FROM commands WHERE imei = '350000000000071'"));
            assertEquals("0", one("SELECT max(error) FROM commands WHERE imei = '350000000000071'"));
        }
        // A device with no command ever queued sends an answer, then a page request with no update
        // queued: data still reaches the application after each. A too short answer drops it.
        addDevice("350000000000076", "1234", "127.0.0.1", 21076, true, "+70000000076");
        try (Peer d = h.device("350000000000076", "1234", "COLPROT=1.0,")) {
            // The device session opens the application port 21076; connecting before it listens
            // would fail.
            await(10, () -> listening(21076));
            try (Peer app = new Peer(21076)) {
                // Gives the server time to take the application connection before the device sends
                // data.
                Thread.sleep(300);
                d.send(answer(12, "$gpio?\r", "1"));
                d.send(new EncMessage("after answer".getBytes()).getData());
                assertEquals("after answer", app.readString(5000));
                // A type 4 frame carrying PASSOK is a page request; with no update queued, the
                // later data must still reach the application.
                d.send(new EncMessage((byte) 4, "PASSOK".getBytes()).getData());
                d.send(new EncMessage("after page".getBytes()).getData());
                assertEquals("after page", app.readString(5000));
                // After the flag byte, "ab" is too short to hold a command text, so the server
                // ends the device session.
                d.send(answer(12, "ab"));
                assertTrue(d.closedByServer(5000));
            }
        }
    }

    @Test
    public void changeReportsBecomeCommandRows() throws Exception {
        addDevice("350000000000072", "1234", "127.0.0.1", 21072, true, "+70000000072");
        try (Peer d = h.device("350000000000072", "1234", "COLPROT=1.0,")) {
            // Each report is a command code, 's', then its fields; the two period reports carry
            // 0,0,3,232 (1000 as four big-endian bytes) before four value bytes.
            byte[][] reports = {
                bytes(Command.GPIOCHANGE, "s", 1, time(1000)),
                bytes(Command.ADCPERIODVOLT, "s", time(2000), 0, 0, 3, 232, 1, 2, 3, 4),
                bytes(Command.ADCPERIODCUR, "s", time(3000), 0, 0, 3, 232, 5, 6, 7, 8),
                bytes(Command.ADCCHANGEVOLT, "s", time(4000), 9, 10),
                bytes(Command.ADCCHANGECUR, "s", time(5000), 11, 12),
                bytes(Command.COMCHANGE, "s", 1, time(6000))};
            int rows = 0;
            for (byte[] r : reports) {
                d.send(answer(11, r));
                // Reports whose second byte is 7 or 8 add two rows and the others one, so the
                // running total goes 1, 3, 5, 6, 7, 8. A fresh variable holds each total because
                // the lambda needs an effectively final value.
                int expected = rows += (r[1] == 7 || r[1] == 8) ? 2 : 1;
                await(10, () -> Integer.parseInt(one("SELECT count(*) FROM commands WHERE imei = '350000000000072'")) == expected);
            }
            // Eight rows with ids 8 to 13; ids 9 and 10 occur twice each.
            assertEquals("8,9,9,10,10,11,12,13", one("SELECT group_concat(command_id ORDER BY command_id) FROM commands WHERE imei = '350000000000072'"));
            // ans_date is this base plus the 6-byte device time; the base is 1230768000000 ms
            // minus the default zone's raw offset.
            long base = 1230768000000L - java.util.TimeZone.getDefault().getRawOffset();
            // The GPIO report sent time(1000), so its row holds base + 1000.
            assertEquals(String.valueOf(base + 1000), one("SELECT ans_date FROM commands WHERE command_id = 8"));
            // The latest id-9 row carries the time(3000) of the current period report.
            assertEquals(String.valueOf(base + 3000), one("SELECT max(ans_date) FROM commands WHERE command_id = 9"));
        }
    }

    @Test
    public void deviceSettingsComeBackToTheConsole() throws Exception {
        addDevice("350000000000073", "1234", "127.0.0.1", 21073, true, "+70000000073");
        try (Peer d = h.device("350000000000073", "1234", "COLPROT=1.0,"); Harness.Console c = h.console()) {
            ArrayList<String[]> ask = new ArrayList<>();
            ask.add(new String[]{"350000000000073", "1234"});
            assertEquals(ServiceMessageType.OK, c.ask(ServiceMessage.getGetDevSettings(ask)).getType());
            // The console's IMEI/password pair becomes a "1234$sets?\r" command, sent with the
            // password in front.
            assertArrayEquals(EncMessage.getCommandMessage("1234$sets?\r".getBytes(), false).getData(), d.read(5000));
            d.send(answer(12, "1234$sets?\r", "APN=internet"));
            // NEW is asked only once below, so this fixed pause lets the answer be processed
            // first.
            Thread.sleep(1000);
            ServiceMessage loaded = c.ask(ServiceMessage.getNewList());
            assertEquals(ServiceMessageType.DEVSETTINGSLOADED, loaded.getType());
            // The loaded data is the IMEI, answer type 12 and answer text, each followed by ';'.
            assertEquals("350000000000073;12;APN=internet;", new String(loaded.getData()));
        }
    }

    @Test
    public void firmwareIsSentPageByPage() throws Exception {
        // The IMEI starts with 0, so it stays a string all the way to the query.
        addDevice("035000000000074", "1234", "127.0.0.1", 21074, true, "+70000000074");
        byte[] firmware = new byte[1500];
        Arrays.fill(firmware, (byte) 'f');
        // 1500 bytes give three pages: 1024 bytes, 476 bytes, then a boot-end page.
        ArrayList<byte[]> pages = FirmUpdate.cutToPages(firmware);
        try (Peer d = h.device("035000000000074", "1234", ""); Harness.Console c = h.console()) {
            c.ask(ServiceMessage.getFirmwareUpdate(new String[]{"035000000000074"}, new String[]{"9999"}, firmware));
            // The job closes the device's open session so that it logs in again for the update.
            assertTrue(d.closedByServer(5000));
            Thread.sleep(300);
            try (Peer u = h.device("035000000000074", "1234", "")) {
                // The reply names mode FRM, the job's password 9999 and start page 0000.
                assertTrue(u.lastReply, u.lastReply.endsWith(",MOD=FRM,PSW=9999,PAG=0000,\r"));
                u.send("PASSOK");
                assertArrayEquals(pages.get(0), u.read(5000));
                // The number after %%% picks the next page: asking for 2 skips page 1 and gets
                // pages.get(2).
                u.send("OK%%%2");
                assertArrayEquals(pages.get(2), u.read(5000));
                // A plain OK after the last page ends the run, and the server closes the session.
                u.send("OK\r\n");
                assertTrue(u.closedByServer(5000));
            }
            await(10, () -> "2".equals(one("SELECT result FROM firm WHERE imei = '035000000000074'")));
            assertEquals(ServiceMessageType.UPDREPORTREADY, c.ask(ServiceMessage.getNewList()).getType());
        }
    }

    @Test
    public void settingsFileAndCommandListReachDevices() throws Exception {
        addDevice("035000000000075", "1234", "127.0.0.1", 21075, true, "+70000000075");
        try (Peer d = h.device("035000000000075", "1234", ""); Harness.Console c = h.console()) {
            // With true the bytes go as a settings file; the calls below pass false, so the text
            // is read as an ATM command list.
            c.ask(ServiceMessage.getRemoteSettings(new String[]{"035000000000075"}, "settings file".getBytes(), true, new String[]{"7777"}));
            assertTrue(d.closedByServer(5000));
            Thread.sleep(300);
            try (Peer u = h.device("035000000000075", "1234", "")) {
                // Settings runs reply with mode SET and the job's password but carry no PAG field.
                assertTrue(u.lastReply.endsWith(",MOD=SET,PSW=7777,\r"));
                u.send("PASSOK");
                assertEquals("settings file", u.readString(5000));
                // SETTINGSOK ends the file run, and its set row gets result 0.
                u.send("SETTINGSOK");
                assertTrue(u.closedByServer(5000));
            }
            await(10, () -> "0".equals(one("SELECT result FROM `set`")));
            assertEquals(ServiceMessageType.SETTINGSREPORTREADY, c.ask(ServiceMessage.getNewList()).getType());

            // A command with no %%% answer is refused at once with ERRORFILEFORMAT.
            assertEquals(ServiceMessageType.ERRORFILEFORMAT, c.ask(ServiceMessage.getRemoteSettings(
                    new String[]{"035000000000075"}, "AT+A".getBytes(), false, new String[]{"7777"})).getType());
            // Commands are split on ^^^, each with its expected answer after %%%. The device
            // receives each command ending in \r and replies with that answer plus the next page
            // number.
            c.ask(ServiceMessage.getRemoteSettings(new String[]{"035000000000075"}, "AT+A%%%OK^^^AT+B%%%DONE".getBytes(), false, new String[]{"7777"}));
            Thread.sleep(300);
            try (Peer u = h.device("035000000000075", "1234", "")) {
                assertTrue(u.lastReply.endsWith(",MOD=SET,PSW=7777,\r"));
                u.send("PASSOK");
                assertEquals("AT+A\r", u.readString(5000));
                u.send("OK%%%1");
                assertEquals("AT+B\r", u.readString(5000));
                u.send("DONE%%%2");
                assertTrue(u.closedByServer(5000));
            }
            // Two set rows now exist, one for the file run and one for the list run.
            await(10, () -> "2".equals(one("SELECT count(*) FROM `set`")));
            assertEquals(ServiceMessageType.SETTINGSREPORTREADY, c.ask(ServiceMessage.getNewList()).getType());

            // A reply for a page past the end of the list is a wrong answer: the run is tried again.
            c.ask(ServiceMessage.getRemoteSettings(new String[]{"035000000000075"}, "AT+A%%%OK".getBytes(), false, new String[]{"7777"}));
            Thread.sleep(300);
            try (Peer u = h.device("035000000000075", "1234", "")) {
                u.send("PASSOK");
                assertEquals("AT+A\r", u.readString(5000));
                // The list holds one command, so page 3 is past its end and the server closes the
                // session.
                u.send("OK%%%3");
                assertTrue(u.closedByServer(5000));
            }
            // The run is tried again: the next login still gets the MOD=SET reply.
            try (Peer u = h.device("035000000000075", "1234", "")) {
                assertTrue(u.lastReply.endsWith(",MOD=SET,PSW=7777,\r"));
            }
        }
    }
}
