package channelserver;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import enums.ServiceMessageType;
import service.ServiceMessage;

/**
 * Without a modem port every modem job answers NOMODEM. The server starts from the
 * shortest ports.ini and an empty showCom.ini, and writes each event once.
 */
public class NoModemTest {

    @Test
    public void modemJobsAnswerNoModem() throws Exception {
        Harness h = Harness.start("nomodem", "config/ports.ini", "127.0.0.1\n9900\n127.0.0.1\n9901\n\n0\n", "config/showCom.ini", "");
        try (Harness.Console c = h.console()) {
            assertEquals(ServiceMessageType.NOMODEM, c.ask(ServiceMessage.getCallDevices(new String[]{"350000000000001"})).getType());
            assertEquals(ServiceMessageType.NOMODEM, c.ask(ServiceMessage.getSMSDevices(new ArrayList<>(Arrays.asList("+7000")), "hi")).getType());
            assertEquals(ServiceMessageType.NOMODEM, c.ask(ServiceMessage.getPDUSMSDevices(new ArrayList<>(Arrays.asList("00")))).getType());
            // The modem warning, then a device whose port the service port holds.
            Harness.addDevice("350000000000002", "1234", "127.0.0.1", 9901, true, "+70000000002");
            h.device("350000000000002", "1234", "").close();
            Harness.await(10, () -> h.file("server.out").split("iRZ Collector server \\[", -1).length > 2);
            Thread.sleep(1000);
            assertEquals(3, h.file("server.out").split("iRZ Collector server \\[", -1).length);
        } finally {
            h.stop();
        }
    }
}
