package channelserver;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import service.ATMCommand;
import service.FirmUpdate;
import service.ServiceMessage;
import utils.Validation;

/** The rules under the device protocol: framing, command texts, firmware pages, ATM lists, passwords. */
public class RulesTest {

    @Test
    public void framesAreReassembledAcrossReadsAndSplitWhenJoined() throws Exception {
        byte[] one = new EncMessage("first".getBytes()).getData();
        byte[] two = new EncMessage((byte) 11, "second".getBytes()).getData();
        EncMessage em = new EncMessage();
        em.addData(Arrays.copyOfRange(one, 0, 3));
        assertFalse(em.isWhole());
        em.addData(Arrays.copyOfRange(one, 3, 9));
        assertFalse(em.isWhole());
        byte[] rest = new byte[one.length - 9 + two.length];
        System.arraycopy(one, 9, rest, 0, one.length - 9);
        System.arraycopy(two, 0, rest, one.length - 9, two.length);
        em.addData(rest);
        assertEquals(1, em.type);
        assertEquals("first", new String(em.isValid()));
        assertEquals(11, em.type);
        assertEquals("second", new String(em.isValid()));
        assertTrue(em.isEmpty());

        byte[] bad = new EncMessage("x".getBytes()).getData();
        bad[bad.length - 1] = 0;
        EncMessage broken = new EncMessage();
        broken.addData(bad);
        assertNull(broken.isValid());
    }

    @Test
    public void commandTextsWithAndWithoutPassword() {
        assertTrue(Command.hasPassword("1234$sets?\r".getBytes()));
        assertFalse(Command.hasPassword("$gpio?\r".getBytes()));
        byte[] withPass = "\u00011234$sets?\rAPN".getBytes();
        assertArrayEquals(Command.GETALLSETTINGS, Command.getCommandText(withPass));
        assertEquals("APN", new String(Command.getCommandAnswer(withPass)));
        assertNull(Command.getCommandText("\u0001$gpio?".getBytes()));
        byte[] error = "\u0001%$gpio?\r\u0003".getBytes();
        assertTrue(Command.isErrorAnswer(error));
        assertArrayEquals(new byte[]{3}, Command.getCommandAnswer(error));
        assertNull(Command.parseGpioChange(new byte[]{'s', 2, 0, 0, 0, 0, 0, 1}));
    }

    @Test
    public void firmwareIsCutIntoNumberedPagesWithBootEnd() {
        assertEquals(2, FirmUpdate.cutToPages(new byte[1024]).size());
        byte[] firmware = new byte[1500];
        Arrays.fill(firmware, (byte) 'f');
        ArrayList<byte[]> pages = FirmUpdate.cutToPages(firmware);
        assertEquals(3, pages.size());
        assertTrue(new String(pages.get(0)).matches("1024f{1024}\r"));
        assertTrue(new String(pages.get(1)).matches("0476f{476}\r"));
        assertEquals("0011at$boot end\r", new String(pages.get(2)));
    }

    @Test
    public void atmListsNeedAnAnswerForEachCommand() throws Exception {
        ArrayList<ATMCommand> list = ATMCommand.getCommandsFromString("AT+A%%%OK^^^AT+B%%%DONE");
        assertEquals("AT+B\r", list.get(1).command);
        assertEquals("DONE", list.get(1).okAnswer);
        try {
            ATMCommand.getCommandsFromString("AT+A%%%OK^^^AT+B");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void devicePasswordsAreFourToSixteenWordCharactersWithoutUnderscore() {
        assertTrue(Validation.isDevicePass("1234"));
        assertFalse(Validation.isDevicePass("123"));
        assertFalse(Validation.isDevicePass("ab_cd"));
        assertFalse(Validation.isDevicePass("12345678901234567"));
    }

    /** Notes whether it was ever read back. */
    static class Probe implements Serializable {
        static boolean read;

        private void readObject(ObjectInputStream in) {
            read = true;
        }
    }

    @Test
    public void serviceMessagesReadNoOtherClass() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(out)) {
            o.writeObject(new Probe());
        }
        try {
            ServiceMessage.Deserialize(out.toByteArray());
            fail();
        } catch (Exception expected) {
        }
        assertFalse(Probe.read);
    }
}
