/*
 * Runs a single-threaded non-blocking TCP server for app connections. initSelector opens, when
 * multi is set, one listening channel per IP-type address from the database, first giving a free
 * host and port to devices that have none. run loops forever: it applies queued interest changes,
 * polls the selector and dispatches accept, read and write events. Bytes read are copied and
 * handed to WorkerAppThread.processMessage. Other threads queue outgoing bytes with send into
 * pendingData, and writeToClient drains them once a ChangeRequest has switched the channel to
 * write interest. A timer restarts the handling of any address whose last recorded activity is
 * older than timeoutMillis.
 */
package channelserver;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

public class NIOAppServer implements Runnable {
    /**
     * Replaced as a whole by initSelector; send wakes it and addServerSocket registers with it, so
     * initSelector must have run before either is called.
     */
    public static Selector selector;
    /**
     * Filled by send on any thread and drained by run under the list's own lock; only type 2 (set
     * interest ops) is acted on, and any other type is dropped by the final clear.
     */
    public static final List<ChangeRequest> changeRequests = Collections.synchronizedList(new ArrayList<ChangeRequest>());
    /**
     * One buffer reused by every read on the selector thread, so a single read takes at most 8192
     * bytes and the bytes must be copied out before the next read.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    /**
     * Per client channel queue of byte chunks waiting to be written; insertion-ordered (access
     * order off), and an entry is dropped by WorkerAppThread.closeClientChannel.
     */
    public static final Map<SocketChannel, DevData> pendingData = Collections.synchronizedMap(new LinkedHashMap<SocketChannel, DevData>(100, 0.75f, false));
    /**
     * Per client channel, the pending task that sets the device state back to ONLINE 15 s after
     * the last drained write; each drain replaces it.
     */
    public static Map<SocketChannel, TimerTask> devStateTimerTasks = new ConcurrentHashMap<>();
    /**
     * Shared with SingleVCOMThread, which schedules its own 15 s state tasks here.
     */
    public static Timer dataTimer = new Timer();
    private static Timer timeoutTimer = new Timer();
    private static TimerTask timeoutTask;
    /**
     * Counts bind failures in initSelector and failed restarts; it is static and only incremented,
     * so only the first failure in the process is logged.
     */
    private static int bindFailureCount = 0;
    //used to drop connections that haven't had data in a while
    private static ConcurrentHashMap<Device.Address, Long> lastActivity = new ConcurrentHashMap<>(2);
    /**
     * 1800000 ms is 30 minutes, used as both the check period and the idle limit, so an address
     * can stay idle almost 60 minutes: with activity at minute 1, the check at 30 sees 29 minutes
     * (not over the limit) and the check at 60 sees 59 and restarts it.
     */
    private static int timeoutMillis = 1800000;

    /**
     * Opens all listening channels first, then schedules the idle check on the shared
     * timeoutTimer; every construction overwrites the static timeoutTask and schedules one more
     * check.
     */
    public NIOAppServer(boolean multi) throws SQLException, IOException {
        initSelector(multi);
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                for (Map.Entry<Device.Address, Long> entry : lastActivity.entrySet()) {
                    // The test is strictly greater than the limit; addresses removed by
                    // dataExchangeFinished are not checked until new activity puts them back.
                    if (now - entry.getValue() > timeoutMillis) {
                        restartAppTCPThread(entry.getKey(), false);
                    }
                }
            }
        };
        timeoutTimer.schedule(timeoutTask, timeoutMillis, timeoutMillis);
    }

    /**
     * Builds a new selector and swaps it into the static field at the end, so the old selector is
     * not used for channels opened here.
     */
    public static void initSelector(boolean multi) throws SQLException, IOException {
        Selector socketSelector = SelectorProvider.provider().openSelector();
        boolean first = true;
        Device.AddressImei[] addresses = DBHelper.getPortsAndIPs();
        ServerSocketChannel serverSocketChannel;
        for (int i = 0; i < addresses.length; i++) {
            // Entries that are not IP-type are skipped entirely, without address assignment or a
            // channel.
            if (addresses[i].address.ipType) {
                if (addresses[i].address.host == null || addresses[i].address.host.isEmpty()) {
                    Device.Address ipap = DBHelper.getFreeIpAndPort();
                    // With no free address left the device is skipped; the error is logged once
                    // per call (first flag) while the remaining devices are still processed.
                    if (ipap == null) {
                        if (first) {
                            DBHelper.addEventMessage(DBHelper.language[36], Level.ERROR);
                            first = false;
                        }
                        continue;
                    }
                    // The assigned address is stored in the database and in the array, so the
                    // channel below uses it.
                    DBHelper.updDevAdress(addresses[i].imei, ipap);
                    addresses[i].address = ipap;
                }
                // Without multi, addresses are still assigned but no listening channel is opened.
                if (multi) {
                    serverSocketChannel = ServerSocketChannel.open();
                    serverSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                    serverSocketChannel.configureBlocking(false);
                    SocketAddress socketAddress = new InetSocketAddress(addresses[i].address.host, addresses[i].address.port);
                    // Registration, the map entries and the activity time are set before bind, so
                    // they remain in place when bind throws BindException; any other IOException
                    // leaves this method.
                    serverSocketChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
                    WorkerAppThread.addServerChannel(addresses[i].address, serverSocketChannel);
                    lastActivity.put(addresses[i].address, System.currentTimeMillis());
                    try {
                        serverSocketChannel.socket().bind(socketAddress);
                    } catch (BindException e) {
                        bindFailureCount++;
                        if (bindFailureCount == 1) {
                            DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                        }
                    }
                }
            }
        }
        // Assigned only after every channel is registered with socketSelector.
        selector = socketSelector;
    }

    /**
     * Unlike initSelector, binds before registering, so a bind failure throws before the channel
     * is registered or recorded; the selector field must already be set.
     */
    public static void addServerSocket(Device.Address ipap) throws IOException {
        ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        serverSocketChannel.configureBlocking(false);
        SocketAddress socketAddress = new InetSocketAddress(ipap.host, ipap.port);
        serverSocketChannel.socket().bind(socketAddress);
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
        WorkerAppThread.addServerChannel(ipap, serverSocketChannel);
        lastActivity.put(ipap, System.currentTimeMillis());
    }

    /**
     * Keeps one client per listening address: the previous client is removed from the maps and its
     * queued writes dropped before the new one is accepted.
     */
    private void acceptConnection(SelectionKey selectionKey) throws IOException {
        ServerSocketChannel socketChannel = (ServerSocketChannel) selectionKey.channel();
        Device.Address ipap = WorkerAppThread.channelsServer.get(socketChannel);
        SocketChannel oldSocketChannel = WorkerAppThread.clientChannels.get(ipap);
        if (oldSocketChannel != null) {
            // closeClientChannel only removes map and queue entries; it does not close the old
            // socket.
            WorkerAppThread.closeClientChannel(oldSocketChannel);
        }
        SocketChannel newSocketChannel = socketChannel.accept();
        // Disables Nagle so small relay messages go out without delay.
        newSocketChannel.socket().setTcpNoDelay(true);
        newSocketChannel.configureBlocking(false);
        // New clients start with read interest only; send switches them to write interest when
        // data is queued.
        newSocketChannel.register(selector, SelectionKey.OP_READ);
        WorkerAppThread.addClientChannel(ipap, newSocketChannel);
        lastActivity.put(ipap, System.currentTimeMillis());
    }

    /**
     * The address leaves the idle check until an accept, read or write records it again.
     */
    public static void dataExchangeFinished(Device.Address ipap) {
        lastActivity.remove(ipap);
    }

    /**
     * Closes every client and server channel but leaves the maps and the selector as they are; a
     * failed close is printed and the loop goes on.
     */
    public static void closeAll() {
        if (WorkerAppThread.clientChannels != null) {
            for (Map.Entry<Device.Address, SocketChannel> entry : WorkerAppThread.clientChannels.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (WorkerAppThread.serverChannels != null) {
            for (Map.Entry<Device.Address, ServerSocketChannel> entry : WorkerAppThread.serverChannels.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void readFromClient(SelectionKey selectionKey) {
        SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
        readBuffer.clear();
        int numRead;
        try {
            numRead = socketChannel.read(readBuffer);
        } catch (IOException e) {
            // A read error removes the channel from the maps and queue, cancels its key and closes
            // it, so no further events arrive for it.
            WorkerAppThread.closeClientChannel(socketChannel);
            selectionKey.cancel();
            try {
                selectionKey.channel().close();
            } catch (IOException ignored) {
            }
            return;
        }
        readBuffer.flip();
        // -1 means the peer closed its end; the channel is closed and unmapped the same way as on
        // an error.
        if (numRead == -1) {
            try {
                socketChannel.close();
                selectionKey.cancel();
            } catch (IOException ignored) {
            }
            WorkerAppThread.closeClientChannel(socketChannel);
            return;
        }
        // The copy detaches the data from readBuffer, which the next read overwrites; a read of 0
        // bytes still queues an empty message.
        byte[] dataCopy = new byte[numRead];
        System.arraycopy(readBuffer.array(), 0, dataCopy, 0, numRead);
        WorkerAppThread.processMessage(socketChannel, dataCopy);
        // The activity time is keyed by the address mapped to this client channel.
        lastActivity.put(WorkerAppThread.channelsClient.get(socketChannel), System.currentTimeMillis());
    }

    //sends to client
    public static void send(SocketChannel socketChannel, byte[] data, String imei) {
        // A null channel or null data is ignored silently.
        if (socketChannel == null || data == null) {
            return;
        }
        DevData dd = pendingData.get(socketChannel);
        if (dd == null) {
            // The imei is used only when a new queue entry is made; an existing entry keeps its
            // own.
            dd = new DevData(imei, true);
        }
        dd.data.add(data);
        pendingData.put(socketChannel, dd);
        // type 2: change interest ops of the channel, once the data is in place
        changeRequests.add(new ChangeRequest(socketChannel, 2, SelectionKey.OP_WRITE));
        // The change request is applied at the top of the next run loop pass, which at most waits
        // out one 50 ms idle sleep.
        NIOAppServer.selector.wakeup();
    }

    //writes to client from worker app thread
    private void writeToClient(SelectionKey selectionKey) {
        SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
        // Write until there's no more data
        DevData dd = pendingData.get(socketChannel);
        // Chunks are written in order, oldest first; a null chunk is removed without writing.
        if (dd != null && dd.data != null && !dd.data.isEmpty()) {
            while (!dd.data.isEmpty()) {
                if (dd.data.get(0) != null) {
                    try {
                        ByteBuffer buffer = ByteBuffer.wrap(dd.data.get(0));
                        socketChannel.write(buffer);
                        // Logs only the bytes that were written, up to buffer.position().
                        NIOServer.out("NIOApp wrote: " + new String(dd.data.get(0), 0, buffer.position()));
                        // A full socket buffer takes only part: the rest stays first in the queue
                        // and write interest stays on until it is written.
                        if (buffer.hasRemaining()) {
                            // Example: a 100-byte chunk with 60 bytes written leaves position 60,
                            // so the 40-byte remainder replaces it and the next writable event
                            // continues from there.
                            dd.data.set(0, Arrays.copyOfRange(dd.data.get(0), buffer.position(), buffer.limit()));
                            return;
                        }
                    } catch (IOException e) {
                        // On a write error the key is cancelled, the channel closed and its maps
                        // and queue removed, so the rest of its data is lost.
                        selectionKey.cancel();
                        try {
                            selectionKey.channel().close();
                        } catch (IOException ignored) {
                        }
                        WorkerAppThread.closeClientChannel(socketChannel);
                        return;
                    }
                }
                dd.data.remove(0);
            }
            // Only the first drain after an idle spell sets DATA in the database; later drains
            // within 15 s just cancel and reschedule, so writes drained at 0 s and 10 s give DATA
            // at 0 s and ONLINE at 25 s.
            TimerTask stateTimerTask = devStateTimerTasks.get(socketChannel);
            if (stateTimerTask != null) {
                stateTimerTask.cancel();
            } else {
                try {
                    DBHelper.setState(dd.imei, Device.DATA);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            TimerTask newStateTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        DBHelper.setState(dd.imei, Device.ONLINE);
                        // The two-argument remove only deletes the entry while it still maps to
                        // this task, so a newer task put by a later drain stays.
                        devStateTimerTasks.remove(socketChannel, this);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            };
            devStateTimerTasks.put(socketChannel, newStateTimerTask);
            dataTimer.schedule(newStateTimerTask, 15000L);
        }
        // Recorded even when there was nothing to write.
        lastActivity.put(WorkerAppThread.channelsClient.get(socketChannel), System.currentTimeMillis());
        // Back to read interest once the queue is empty, so no further writable events are
        // dispatched until send asks again.
        selectionKey.interestOps(SelectionKey.OP_READ);
    }

    @Override
    public void run() {
        while (true) {
            // Process change requests
            if (!changeRequests.isEmpty()) {
                synchronized (changeRequests) {
                    if (!changeRequests.isEmpty()) {
                        for (Iterator<ChangeRequest> changes = changeRequests.iterator(); changes.hasNext(); ) {
                            ChangeRequest change = changes.next();
                            switch (change.type) {
                                case 2:
                                    // A null key means the channel has no registration with the
                                    // current selector; the channel is then closed and its request
                                    // dropped.
                                    SelectionKey key = change.socket.keyFor(selector);
                                    if (key == null) {
                                        try {
                                            change.socket.close();
                                        } catch (IOException ignore) {
                                        }
                                        changes.remove();
                                        continue;
                                    }
                                    // A cancelled key is skipped, since setting interest ops on it
                                    // would throw.
                                    if (key.isValid()) {
                                        key.interestOps(change.ops);
                                    }
                                    changes.remove();
                            }
                        }
                        changeRequests.clear();
                    }
                }
            }
            int numKeysReady = 0;
            try {
                // Check for events on the registered channels
                numKeysReady = selector.selectNow();
                if (numKeysReady == 0) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
            } catch (IOException ignored) {
                continue;
            }


            // Iterate over the set of keys for which events are available
            Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
            while (selectedKeys.hasNext()) {
                try {
                    SelectionKey selectionKey = selectedKeys.next();
                    // The key must be taken out of the selected set, or the next pass would
                    // dispatch it again.
                    selectedKeys.remove();

                    // Only one event per key is handled per pass, in the order accept, read,
                    // write; a key both readable and writable is read now and written on a later
                    // pass.
                    if (selectionKey.isAcceptable()) {
                        try {
                            acceptConnection(selectionKey);
                        } catch (IOException e) {
                            // A failed accept restarts the handling of that listening address.
                            restartAppTCPThread(WorkerAppThread.channelsServer.get(selectionKey.channel()), false);
                        }
                    } else if (selectionKey.isReadable()) {
                        readFromClient(selectionKey);
                    } else if (selectionKey.isWritable()) {
                        writeToClient(selectionKey);
                    }
                } catch (CancelledKeyException e) {
                }
            }
        }
    }

    /**
     * Stops and restarts the app TCP handling for one address. A restart failure counts as a bind
     * failure, and only the first one since startup is logged.
     */
    private static void restartAppTCPThread(Device.Address ipap, boolean finishSession) {
        // The channel returned by stopAppTCPThread is handed to startAppTCPThread; the idle check
        // always passes finishSession as false.
        SocketChannel socketChannel = WorkerThread.stopAppTCPThread(ipap, finishSession);
        try {
            WorkerThread.startAppTCPThread(ipap, socketChannel);
        } catch (IOException e) {
            // The counter is shared with initSelector, so after a bind failure at startup no
            // restart failure is logged.
            bindFailureCount++;
            if (bindFailureCount == 1) {
                DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
            }
        }
    }
}
