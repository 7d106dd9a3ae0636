package channelserver;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import enums.ServiceMessageType;
import service.ServiceMessage;

/** J16-J18 without a modem port: every modem job answers NOMODEM. */
public class NoModemTest {

    @Test
    public void modemJobsAnswerNoModem() throws Exception {
        Harness h = Harness.start("nomodem", "config/ports.ini", "127.0.0.1\n9900\n127.0.0.1\n9901\n\n0\n\n0\n\n\n1\n");
        try (Harness.Console c = h.console()) {
            assertEquals(ServiceMessageType.NOMODEM, c.ask(ServiceMessage.getCallDevices(new String[]{"350000000000001"})).getType());
            assertEquals(ServiceMessageType.NOMODEM, c.ask(ServiceMessage.getSMSDevices(new ArrayList<>(Arrays.asList("+7000")), "hi")).getType());
            assertEquals(ServiceMessageType.NOMODEM, c.ask(ServiceMessage.getPDUSMSDevices(new ArrayList<>(Arrays.asList("00")))).getType());
        } finally {
            h.stop();
        }
    }
}
