/*
 * Holds a byte payload together with its SocketChannel and MessageType. The array is stored by
 * reference, so later changes by the caller show through getData.
 */
package channelserver;

import enums.MessageType;

import java.nio.channels.SocketChannel;

public class DeviceMessage {

    public SocketChannel socket;
    private MessageType type = null;
    private byte[] data = null;
    
    public DeviceMessage(SocketChannel sc, byte[] buf, MessageType type) {
        socket = sc;
        this.type = type;
        this.data = buf;
        
    }
    public MessageType getType() {
        return type;
    }
        
    public void setType(MessageType type)    {
        this.type = type;
    }  
    
    public void setData(byte[] data)    {
        this.data = data;
    }            

    public byte[] getData()
    {
        return data;
    }
}
