package channelserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class EncMessage {
    
    public static final byte COM0 = 1;
    public static final byte KEEPALIVE = 2;
    public static final byte COM1 = 3;
    public static final byte NOTDETECTED = 0;
    public static final byte FIRMUPDATE = 4;
    public static final byte ATMSETUPDATE = 5;
    public static final byte TC65SETUPDATE = 6;
    public static final byte DEVICESENTINFO = 11;    
    public static final byte DISPCOMMAND = 12;
    
    private static byte[] header = {(byte)200,(byte)202, (byte)203, (byte)204, (byte) 205};
    private static byte[] trailer = {(byte)0x0D,(byte)0x0A};
    
    /** Time the first data was added to the message (zero if none yet). */
    public long initTime = 0;
    
    /** Message type, the byte following the header. */
    public byte type = 0;
    
    /** Total length of the message (data) */
    private int dataLength = -1;
    
    /** This is the buffer collecting the message. */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(128);
    
    /**
     * This is the cached data of an successful message. It is created when
     * isValid-method is called (if message is valid).
     */
    private byte[] cachedData;

    private static ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
    
    public EncMessage() {
    }
    
    public EncMessage(byte[] data) throws IOException
    {
        addData(header);
        addData(new byte[]{COM0});
        addData(encodeLength(data.length));
        addData(data);
        addData(trailer);        
    }
    
    public EncMessage(byte type, byte[] data) throws IOException
    {
        addData(header);
        addData(new byte[]{type});
        addData(encodeLength(data.length));
        addData(data);
        addData(trailer);        
    }
    
    public static EncMessage getCommandMessage(byte[] data, boolean prority) throws IOException
    {
        EncMessage encMessage = new EncMessage();
        encMessage.addData(header);
        encMessage.addData(new byte[]{DISPCOMMAND});
        encMessage.addData(encodeLength(data.length+1));
        encMessage.addData(new byte[]{prority?(byte) 1:(byte) 0});
        encMessage.addData(data);
        encMessage.addData(trailer);
        return encMessage;
    }
    
    public boolean isEmpty() {
        return buffer.size() == 0;
    }
    
    private void cacheData() {
        cachedData = buffer.toByteArray();
    }
    
    public boolean hasSubHeader() {
        return (type > 10);
    }
    
    public boolean isLastAnswerPacket() {
        final int realHeaderLength = header.length + 3;
        byte[] temp = getData();
        if (temp.length > realHeaderLength) {
            if (temp[realHeaderLength] == 1) {
                return true;
            }
        }
        return false;
    }
    
    /** Check if message is read full (length of data is known). */
    public boolean isWhole() {
        return (((dataLength > -1) && (buffer.size() >= (dataLength + header.length + 3 + trailer.length))));
    }
    
    /** Adds new data to message, reads header etc. if they are not yet known. */
    public final void addData(byte[] data)
        throws IOException
    {
        /* Add data to message. */
        buffer.write(data);

        /* If length of data is not known yet, then try to read it. */
        if ((dataLength == -1) && (buffer.size() >= header.length + 3)) {
            dataLength = readLength(buffer.toByteArray());
        }
        
        /* If message type hasn't been read yet, try to read it. */
        if ((type == NOTDETECTED) && (buffer.size() >= (header.length + 1))) {
            final byte[] bytes = buffer.toByteArray();
            type = bytes[header.length];
        }
        
        /* Set init time if it's not set. */
        if (initTime == 0) {
            initTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Returns data of the message. If possible, returns cached (checked)
     * message data, as checking takes time and is not necessary.
     */
    public byte[] getData() {
        
        /* Return cached data if possible. */
        if (cachedData != null) {
            return cachedData;
        }
        
        /* Return buffered array. */
        return buffer.toByteArray();
    }
    
    /**
     * Check if message header and trailer are ok. If they are, returns the
     * payload, otherwise returns null.
     */
    public byte[] isValid()
        throws IOException
    {
        /* Take buffer to temp variable. */
        final byte[] bytes = buffer.toByteArray();
        final int realHeaderLength = header.length + 3;
        /*
         * If message header and trailer are ok, take data and create new message
         * if more data.
         */
        if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(bytes, 0, header.length), header)
                && java.util.Arrays.equals(java.util.Arrays.copyOfRange(bytes, realHeaderLength + dataLength, realHeaderLength + dataLength
                        + trailer.length), trailer)) {
            final int fullMessageLength = realHeaderLength + dataLength + trailer.length;
            final byte[] realData = java.util.Arrays.copyOfRange(bytes, realHeaderLength, realHeaderLength + dataLength);
            cacheData();
            
            /* If there is more data, then store it and create new message. */
            if (bytes.length > fullMessageLength) {
                final byte[] newData = new byte[bytes.length - fullMessageLength];
                System.arraycopy(bytes, fullMessageLength, newData, 0, newData.length);
                /* Clear length. */
                buffer.reset();
                dataLength = -1;
                /* Clear message type. */
                type = NOTDETECTED;
                initTime = 0;
                addData(newData);
           
            }
            else {
                /* Clear message data. */
                buffer.reset();
                dataLength = -1;
                /* Clear message type. */
                type = NOTDETECTED;
                initTime = 0;
                
            }
            return realData;
        }
        else {
            return null;
        }
        
    }
    
    /** Reads length from the message. */
    private int readLength(byte[] bytes) {
        final byte[] lengthData = new byte[2];
        System.arraycopy(bytes, header.length + 1, lengthData, 0, 2);
        return decodeLength(lengthData);
    }
    
    /** Encode int to short. */
    private static byte[] encodeLength(int length) {
        final byte[] intBytes = lengthBuffer.putInt(length).array();
        lengthBuffer.clear();
        return new byte[] { intBytes[intBytes.length - 2], intBytes[intBytes.length - 1] };
    }
    
    /** Decode short to int. */
    private static int decodeLength(byte[] number) {
        int length = 0;
        for (int i = 0; i < number.length; i++) {
            length <<= 8;
            length += number[i] & 0xFF;
        }
        return length;
    }

}
