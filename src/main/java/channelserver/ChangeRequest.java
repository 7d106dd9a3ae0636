package channelserver;

import java.nio.channels.SocketChannel;

/**
 * An interest-ops change for a channel, queued by any thread and applied by the selector thread.
 */
public class ChangeRequest {

    public SocketChannel socket;
    public int type;
    public int ops;

    public ChangeRequest(SocketChannel socket, int type, int ops) {
        this.socket = socket;
        this.type = type;
        this.ops = ops;
    }
}
