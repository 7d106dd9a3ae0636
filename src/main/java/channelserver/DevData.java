package channelserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A batch of chunks waiting to be written to one channel. send() appends on any thread and the
 * selector thread drains it, so the list is synchronized.
 */
public class DevData {

    public String imei;
    public boolean isData;
    public final List<byte[]> data = Collections.synchronizedList(new ArrayList<byte[]>());

    public DevData(String imei, boolean isData) {
        this.imei = imei;
        this.isData = isData;
    }
}
