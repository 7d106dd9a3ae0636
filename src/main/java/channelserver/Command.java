/*
 * Decodes and inspects the byte messages exchanged with devices. Static helpers test answers for
 * error forms, detect a password prefix, and cut out the command text or the answer payload. The
 * parse methods turn a timestamped binary answer into a list of record objects. Each record's time
 * is baseTime plus a big-endian offset read by readUnsignedLong, which reuses one static
 * ByteBuffer for every call.
 */
package channelserver;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TimeZone;

public class Command {
    /**
     * GETALLSETTINGS is a '$' command closed by '\r', the form getCommandText cuts at the first
     * carriage return. The '@' arrays below do not follow the *ID numbering: GPIOCHANGE ends in 6,
     * while GPIOCHANGEID is 8.
     */
    public static byte[] GETALLSETTINGS = {'$','s','e','t','s','?','\r'};
    public static byte[] GPIOCHANGE={'@',6};
    public static byte[] ADCPERIODVOLT={'@',7};
    public static byte[] ADCPERIODCUR= {'@',8};
    public static byte[] ADCCHANGEVOLT={'@',9};
    public static byte[] ADCCHANGECUR= {'@',10};
    public static byte[] COMCHANGE=    {'@',11};

    /**
     * Device offsets are added to this value, which is shifted by the default zone's raw offset.
     * getRawOffset ignores daylight saving, so the shift stays the same all year.
     */
    private static long baseTime=1230768000000L-TimeZone.getDefault().getRawOffset();
    /**
     * Scratch space for readUnsignedLong, shared by all calls; each read leaves it cleared for the
     * next one.
     */
    private static ByteBuffer buffer = ByteBuffer.allocate(8);

    public final static byte REQUESTSIGN=(byte)('@');
    public final static byte COMMANDSIGN=(byte)('$');
    public final static byte ERRORSIGN=(byte)('%');

    public final static int SETGPIOID=1;
    public final static int SETDCDID=2;
    public final static int SETDSRID=3;
    public final static int SETCTSID=4;
    public final static int SETRIID=5;
    public final static int GETGPIOID=6;
    public final static int GETCOMID=7;
    public final static int GPIOCHANGEID=8;
    public final static int ADCPERIODVOLTID=9;
    public final static int ADCPERIODCURID=10;
    public final static int ADCCHANGEVOLTID=11;
    public final static int ADCCHANGECURID=12;
    public final static int COMCHANGEID=13;
    public final static int CSQID=14;
    public final static int LBSID=15;
    public final static int TEMPID=16;
    public final static int IPRID=17;
    public final static int SIMID=18;
    public final static int WAITID=19;
    public final static int DELCOUNTERID=20;

    /**
     * The match is made only at the start, so any bytes after the 0x04 are ignored. An answer of
     * exactly those nine characters also matches.
     */
    public static boolean isErrorPassSetAns(String answer){
        return answer.startsWith((char)ERRORSIGN+(new String(GETALLSETTINGS)+(char)0x04));
    }

    /**
     * This checks index 0, unlike isErrorAnswer, which checks index 1; an empty string makes
     * charAt throw. The final byte is taken from the UTF-8 encoding.
     */
    public static boolean isUnknownCommandError(String answer){
        if(answer.charAt(0) == (char)ERRORSIGN){
            byte[] answerByte;
            try {
                answerByte=answer.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                answerByte=answer.getBytes();
            }
            return answerByte[answerByte.length-1] == (byte)0x03;
        }else {
            return false;
        }
    }

    public static LinkedList<GpioChange> parseGpioChange (byte[] answer){
        // Byte 0 is the sign shared by all records, and records start every 8 bytes from index 1.
        // Each record is read as one value byte and a 6-byte time. Length 16 gives records at 1
        // and 9, and index 8 is not read. Any value other than 0 or 1 makes the whole result null.
        if (answer.length%8!=0 || answer.length<8) return null;
        byte sign = answer[0];
        long time=0L;
        byte value;
        LinkedList<GpioChange> changes = new LinkedList<>();
        for (int i=1; answer.length>=i+8-1;i=i+8){
            value=answer[i];
            if(value!=0 && value!=1){
                return null;
            }
            long newTime=baseTime+readUnsignedLong(answer,i+1,6);
            // Only the previous record's time is compared. Three records all at t come out as t,
            // t+1, t, because the third is compared with t+1.
            if(newTime==time) newTime=newTime+1;//to avoid equal time error if two changes come at one time
            time=newTime;
            changes.add(new GpioChange(sign, value, time));
        }
        return changes;
    }

    public static LinkedList<ComChange> parseComChange (byte[] answer){
        // Accepts a sign plus whole 7-byte records (length 8, 15, 22, and so on), each one value
        // byte followed by a 6-byte time. Length 15 gives records at 1 and 8.
        if (answer.length%7!=1 || answer.length<8) return null;
        byte sign = answer[0];
        long time=0L;
        byte value;
        LinkedList<ComChange> changes = new LinkedList<>();
        for (int i=1; answer.length>i+7-1;i=i+7){
            value=answer[i];
            long newTime=baseTime+readUnsignedLong(answer,i+1,6);
            if(newTime==time) newTime=newTime+1;//to avoid equal time error if two changes come at one time
            time=newTime;
            changes.add(new ComChange(sign, time, value));
        }
        return changes;
    }

    public static LinkedList<AdcPeriod> parseAdcPeriod (byte[] answer){
        //return changes
        if (answer.length%2!=1 || answer.length<15) return null;

        long period =readUnsignedLong(answer,7,4);
        long time = baseTime+readUnsignedLong(answer,1,6);
        byte sign = answer[0];
        int i=11;
        LinkedList<AdcPeriod> changes=new LinkedList<AdcPeriod>();
        // There is no tie adjustment here, so a period of 0 gives every sample the same time.
        while (answer.length>i+1){
            changes.add(new AdcPeriod(sign, time, new byte[]{answer[i],answer[i+1]}));
            i=i+2;
            time=time+period;
        }
        return changes;
    }

    public static LinkedList<AdcChange> parseAdcChange (byte[] answer){
        // Accepts a sign plus 8-byte records (length 9, 17, and so on). Each record puts its
        // 6-byte time first, then 2 data bytes. Length 17 gives records at 1 and 9.
        if (answer.length%8!=1 || answer.length<9) return null;
        byte sign = answer[0];
        long time=0L;
        LinkedList<AdcChange> changes = new LinkedList<>();
        for (int i=1; answer.length>i+8-1;i=i+8){
            long newTime=baseTime+readUnsignedLong(answer,i,6);
            if(newTime==time) newTime=newTime+1;//to avoid equal time error if two changes come at one time
            time=newTime;
            changes.add(new AdcChange(sign, time, new byte[] {answer[i+6],answer[i+7]}));
        }
        return changes;
    }

    public static boolean isErrorAnswer(byte[] answer) {
        // Tests index 1, so inputs shorter than 2 throw.
        return answer[1]==(byte)'%';
    }

    public static boolean isErrorAnswer(String answer){
        return answer.charAt(1)=='%';
    }

	public static byte[] getCommandAnswer(byte[] answer) {
		byte[] result;
		switch (answer[1]){
			// '%' yields the last byte when the answer is longer than 4 bytes, else {0}. '@'
			// yields everything from index 3, so {a,'@',b,d1,d2} gives {d1,d2}.
			case (byte)'%': result = (answer.length>4) ? new byte[]{answer[answer.length-1]} : new byte[]{0}; break;
			case (byte)'@': result = (answer.length>3) ? Arrays.copyOfRange(answer, 3, answer.length) : new byte[]{}; break;
			default:
				// Returns the bytes after the first 0x0D. The result is empty if 0x0D is the last
				// byte, and the whole input is returned when there is none.
				int attPassEnd=indexOf(answer,(byte)0x0D);
				result = attPassEnd>-1 ? Arrays.copyOfRange(answer, attPassEnd+1, answer.length) : answer;
		}
		return result;
	}

	private static int indexOf(byte[] source, byte symbol){
        for (int i=0; i<source.length; i++){
            if (source[i]==symbol) return i;
        }
        return -1;
    }

    /**
     * Needs at least 5 bytes, a non-sign at index 1 and a sign at index 4. {x,'a','b','c','$'}
     * gives true, while {x,'$',...} gives false.
     */
    public static boolean hasPassword(byte[] command){
        return (command.length>4 //minimum command length in password case
                && command[1]!=REQUESTSIGN
                && command[1]!=ERRORSIGN
                && command[1]!=COMMANDSIGN
                && (command[4]==REQUESTSIGN || command[4]==ERRORSIGN || command[4]==COMMANDSIGN ));//password ([1]) b text ([2]) + any text ([3...]) + $ or @ or % ([4]) - signs
    }

    public static byte[] getCommandText(byte[] command){
        // Two bytes or fewer give null. Branches that need a carriage return include it in the
        // result and return null without one.
        if (command.length > 2){
            if (command[1] == '@') {
                return new byte[]{command[1], command[2]};
            } else if (command[1] == '$') {
                int attEnd = indexOf(command, (byte) '\r');
                if (attEnd > -1) {
                    return Arrays.copyOfRange(command, 1, attEnd + 1);
                } else {
                    return null;
                }
            }else if(command[1] == '%') {
                return Arrays.copyOfRange(command, 2, command.length - 1);
            }else if (command.length > 5 && command[5] == '$'){
                int attEnd=indexOf(command,(byte)0x0D);
                if (attEnd>-1){
                    return Arrays.copyOfRange(command, 5, attEnd+1);
                }else {
                    return null;
                }
            }else {
                int attEnd=indexOf(command,(byte)0x0D);
                if (attEnd>-1){
                    return Arrays.copyOfRange(command, 1, attEnd+1);
                }else {
                    return null;
                }
            }
        }else{
            return null;
        }
    }

    public static class ComChange{
        byte sign;
        long time;
        byte value;

        /**
         * The argument order here is sign, time, value, while GpioChange takes sign, value, time.
         */
        public ComChange(byte sign,long time,byte value) {
            this.sign=sign;
            this.time=time;
            this.value=value;
        }

        public byte[] toByte(){
            return new byte[]{sign,value};
        }

        @Override
        public String toString(){
            try {
                return new String(new byte[]{sign,value},"UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(new byte[]{sign,value});
            }
        }

    }
    public static class AdcChange{
        byte sign;
        long time;
        byte[] data;

        public AdcChange(byte sign,long time,byte[] data) {
            this.sign=sign;
            this.time=time;
            this.data=data;
        }

        public byte[] toByte(){
            return new byte[]{sign,data[0],data[1]};
        }

        @Override
        public String toString(){
            try {
                return new String(new byte[]{sign,data[0],data[1]},"UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(new byte[]{sign,data[0],data[1]});
            }
        }

    }

    public static class AdcPeriod{
        byte sign;
        long time;
        byte[] data;

        public AdcPeriod(byte sign,long time,byte[] data) {
            this.sign=sign;
            this.time=time;
            this.data=data;
        }

        public byte[] toByte(){
            return new byte[]{sign,data[0],data[1]};
        }

        @Override
        public String toString(){
            try {
                return new String(new byte[]{sign,data[0],data[1]},"UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(new byte[]{sign,data[0],data[1]});
            }
        }

    }

    public static class GpioChange{
        byte sign;
        long time;
        byte value;

        public GpioChange(byte sign,byte value,long time) {
            this.sign=sign;
            this.value=value;
            this.time=time;
        }

        public byte[] toByte(){
            return new byte[]{sign,value};
        }

        @Override
        public String toString(){
            try {
                return new String(new byte[]{sign,value},"UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(new byte[]{sign,value});
            }
        }

    }

    /**
     * Pads 8-length zero bytes before the data, so the value reads big-endian as unsigned; the
     * bytes 00 00 00 00 01 02 give 258. length must not exceed 8, or put overflows the buffer;
     * callers use 6 and 4.
     */
    private static long readUnsignedLong(byte[] longValue, int offset, int length){
        for (int i=0; i<8-length;i++)
            buffer.put((byte)0);
        buffer.put(longValue, offset, length);
        buffer.flip();
        long toReturn = buffer.getLong();
        // Without clear, the next call's puts would start at the old position and overflow.
        buffer.clear();
        return toReturn;
    }
}
