/*
 * Runs the device-facing TCP server on a single selector thread. It binds a main listening port
 * and an optional extra one, accepts connections, passes the bytes it reads to
 * WorkerThread.processMessage, and writes the batches that other threads queue through send. The
 * static maps keyed by SocketChannel (pendingData, keepAlives, traffic, and imeiOnline with its
 * reverse onlineImei) are shared with WorkerThread and other threads, and breakConnection is the
 * method that clears a channel out of them. Other threads do not change selection keys themselves:
 * send records a ChangeRequest and wakes the selector, and run applies the queued requests before
 * each select. main reads the config files, connects the database, then starts the worker, this
 * server and the other service threads.
 */
package channelserver;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.apache.commons.io.FileUtils;

import service.ForeignService;
import service.ModemThread;
import service.RemoteDevCommand;
import service.ServiceThread;

import utils.Com0Com;
import utils.ParseFiles;

/**
 * Only the listen addresses and the read buffer belong to an instance. The selector and listener
 * channels are static and are assigned by the constructor, so a second instance would replace them
 * for every static method.
 */
public class NIOServer implements Runnable{
	
    /**
     * Main listen address and port. openSelector retries binding them until the bind succeeds.
     */
    private InetAddress address;
    private int port;
    
    /**
     * Extra listener. It is opened only when both fields are non-null, which only the
     * five-argument constructor arranges.
     */
    private InetAddress addressExtra = null;
    private Integer portExtra = null;
    
    /**
     * Static so that closeAll, called from the shutdown path, can close the listeners without an
     * instance.
     */
    private static ServerSocketChannel serverChannel;
    private static ServerSocketChannel serverChannelExtra;
    
    
    /**
     * Assigned by the constructor. send calls wakeup on it and breakConnection calls keyFor with
     * it, so both need a constructed server first.
     */
    public static Selector selector;

    /**
     * One buffer, reused by every read on the selector thread. A single read takes at most 8192
     * bytes, so a longer message reaches processMessage in several calls.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    	
    /**
     * Filled by send from any thread and drained by run. Iterating it needs an explicit lock on
     * the list, which run takes.
     */
    private static final List<ChangeRequest> changeRequests = Collections.synchronizedList(new LinkedList<ChangeRequest>());
    /**
     * Outgoing batches per channel, in insertion order. send and writeToChannel both lock this
     * map, so a chunk added while a batch is being emptied is not lost.
     */
    public static final Map<SocketChannel, DevData> pendingData = Collections.synchronizedMap(new LinkedHashMap(100, 0.75f, false));
    /**
     * Last-activity time per channel, stamped on accept, read and write. keepAliveTimer scans it,
     * and closeAll closes every channel it holds.
     */
    public static final ConcurrentHashMap<SocketChannel, Date> keepAlives = new ConcurrentHashMap(100, 0.75f, 3);
    
    
    /**
     * The timer checks once every 60000 ms, so a silent channel is dropped between two and three
     * minutes after its last stamp.
     */
    public static final int keepaliveTimeout = 120000;//2 min
    
    /**
     * Channel-to-id map and its reverse, kept as a pair. breakConnection removes the entry from
     * both.
     */
    public static final ConcurrentHashMap<SocketChannel, String> imeiOnline = new ConcurrentHashMap(100, 0.75f, 1);
    public static final ConcurrentHashMap<String, SocketChannel> onlineImei = new ConcurrentHashMap(100, 0.75f, 1);
    
    
    /**
     * Set from the first line of com.ini in main. It is true when that line is "yes" or when the
     * file cannot be read.
     */
    public static boolean useComs = false;
    /**
     * Bytes read plus bytes written per channel. breakConnection passes the total to the
     * disconnect entry.
     */
    public static final Map<SocketChannel, Integer> traffic = new ConcurrentHashMap(100, 0.75f, 2);
    
    /**
     * False only when config.properties has mode set to "secondary".
     */
    public static boolean mainMode = true;
    
    /**
     * Compared with a strict greater-than in breakConnection and manageRemoteSettingsErrorOccured,
     * so an attempt count equal to this value is still kept.
     */
    public static int maxRemAttempts = 2;
    
    
    
    //logging stuff
    private static final Logger logger = null;

    public static FileHandler handler;
    
    
    /**
     * Set in main from config/64.ini. It is true when the first line is "+" or when the file
     * cannot be read.
     */
    public static boolean serv64 = false;
    
    
    public static final String version = "2.2";
    
    public static void log(Level level, String message, Object params[]) {
    }
    
    /**
     * With singleLine set and a logger present, the message goes to the logger in one call.
     * Otherwise the three-argument log handles it.
     */
    public static void log(Level level, String message, Object params[], boolean singleLine){
        if (singleLine && logger != null) {
            logger.log(level, message, params);
        } else {
            log(level, message, params);
        }
    }
    
    public static void out(String message) {
    }
    
    /**
     * Selector loop that never returns. It starts the keep-alive timer once, then on each pass
     * applies the queued interest changes, blocks in select, and sends each ready key to accept,
     * read or write.
     */
    public void run() {
        keepAliveTimer.start();
        int errorOnSelect = 0;
        while (true) {
            // The unlocked emptiness check avoids taking the lock on passes with nothing queued.
            // The check is repeated inside the lock before iterating.
            if (!changeRequests.isEmpty()) {
                synchronized (changeRequests) {
                    if (!changeRequests.isEmpty()) {
                        Iterator<ChangeRequest> changes = changeRequests.iterator();
                        while (changes.hasNext()) {
                            ChangeRequest change = changes.next();
                            // Type 2 sets the key's interest set to change.ops. A request of any
                            // other type is not acted on and is discarded by the clear below.
                            switch (change.type) {
                                case 2:
                                    SelectionKey key = change.socket.keyFor(selector);
                                    // A channel with no key on this selector is closed instead of
                                    // being left open without a registration.
                                    if (key == null) {
                                        try {
                                            change.socket.close();
                                        } catch (IOException e) {
                                        }
                                        changes.remove();
                                        break;
                                    }
                                    // A key cancelled by breakConnection is invalid, and calling
                                    // interestOps on it would throw CancelledKeyException.
                                    if (key.isValid()) {
                                        key.interestOps(change.ops);
                                    }
                                    changes.remove();
                            }
                        }
                        // Everything still in the list after the pass is dropped, so each request
                        // is applied at most once.
                        changeRequests.clear();
                    }
                }
            }
            try {
                // Blocks until a key is ready or until send calls wakeup.
                selector.select();
            } catch (IOException e) {
                // errorOnSelect is never reset, so only the first select failure in the life of
                // the process prints a trace. The loop retries straight away.
                if (errorOnSelect == 0) {//такая вот защитина от создания миллиарда строчек в логе
                    e.printStackTrace();
                    errorOnSelect++;
                }
                continue;
            }
            Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
            while (selectedKeys.hasNext()) {
            try {
                SelectionKey key = selectedKeys.next();
                // The selector does not clear its selected set itself. Without this removal the
                // key would be handled again on the next pass even when it is not ready.
                selectedKeys.remove();
                if (key.isAcceptable()) {
                    try {
                        // A failed accept skips only this key. The other ready keys are still
                        // handled.
                        acceptConnection(key);
                    } catch (IOException e) {
                        continue;
                    }
                } else if (key.isReadable()) {
                    readFromChannel(key);
                } else if (key.isWritable()) {
                    writeToChannel(key);
                }
            } catch (CancelledKeyException e) {
                //come here when device was already disconnected
            }
            }
        } // of infinite while
    }
    /**
     * Opens the selector and registers the main listener for accepts, retrying until it binds. The
     * extra listener, when configured, gets one attempt.
     */
    private Selector openSelector() throws IOException {
        AbstractSelector socketSelector = SelectorProvider.provider().openSelector();
        // Create a new non-blocking server socket channel
        serverChannel = ServerSocketChannel.open();
        serverChannel.configureBlocking(false);
        // SO_REUSEADDR lets the bind succeed while earlier connections on the port are still
        // closing.
        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        InetSocketAddress socketAddress = new InetSocketAddress(this.address, this.port);
        
        // Stays at 1 until the first BindException has been reported, so the event message is
        // written once.
        int error = 1;
        // retries binding every second until the port is free
        while (true) {
            try {
                // A BindException from bind lands in the retry branch. Any other IOException
                // leaves openSelector and the constructor.
                serverChannel.socket().bind(socketAddress);
                serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
            } catch (BindException e) {
                if (error != 0) {//такая вот защитина от создания миллиарда строчек в логе
                    DBHelper.addEventMessage(DBHelper.language[21], org.apache.log4j.Level.ERROR);
                    error = 0;
                }
                try {
                    // Sleeps one second between attempts, and an interrupt just retries, so the
                    // constructor does not return until the port can be bound.
                    Thread.sleep(1000);
                    continue;
                } catch (InterruptedException ex) {
                    continue;
                }
            }
            break;
        }
        if (addressExtra != null && portExtra != null) {
            serverChannelExtra = ServerSocketChannel.open();
            serverChannelExtra.configureBlocking(false);
            InetSocketAddress socketAddressExtra = new InetSocketAddress(this.addressExtra, this.portExtra);
            
            try {
                // Failure here is logged and reported, and the server goes on with the main port
                // only.
                serverChannelExtra.socket().bind(socketAddressExtra);
                serverChannelExtra.register(socketSelector, SelectionKey.OP_ACCEPT);
            } catch (BindException e) {
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
                DBHelper.addEventMessage(DBHelper.language[23], org.apache.log4j.Level.ERROR);
            }
        }
        return socketSelector;
    }
    
    
    /**
     * Binds the main port and opens the selector before returning. This assignment of the static
     * selector has to happen before any send or breakConnection.
     */
    public NIOServer(InetAddress address, int port, WorkerThread worker) throws IOException {
        this.address = address;
        this.port = port;
        selector = this.openSelector();
    }
    /**
     * Same as the three-argument constructor, plus the extra listener.
     */
    public NIOServer(InetAddress address, int port, InetAddress addressExtra, int portExtra, WorkerThread worker) throws IOException {
        this.address = address;
        this.port = port;
        this.addressExtra = addressExtra;
        this.portExtra = portExtra;
        selector = this.openSelector();
    }
    
    
    /**
     * Finds the channel by device id. Nothing happens for an id that has no channel in onlineImei.
     */
    public static void breakConnection(String imei) {
        SocketChannel sc = onlineImei.get(imei);
        if (sc != null) {
            out("WILL break connection");
            breakConnection(imei, sc);
        }
    }
    
    public static void breakConnection(String imei, SocketChannel sc) {
        breakConnection(imei, sc, false);
    }
    
    /**
     * Either argument may be null; the missing one is looked up in imeiOnline or onlineImei. The
     * id part records the disconnect, marks the device offline and trims its queued remote
     * commands. The channel part removes the channel from every per-connection map, cancels its
     * state timer and key, and closes it.
     */
    public static void breakConnection(String imei, SocketChannel sc, boolean noCheckOnline) {//рвет соединение и удаляет девайс со всех сообщений
        if (imei == null && sc != null) {
            imei = imeiOnline.get(sc);
        }
        if (sc == null && imei != null) {
            sc = onlineImei.get(imei);
        }
        if (imei != null) {
            // The time is taken now so the disconnect entry carries the moment of the break, not
            // the moment dbExecutor gets to the task.
            final long now = System.currentTimeMillis();
            final String imeiCopy = imei;
            // The traffic total is read before it is removed below, because the database task runs
            // later.
            final Integer trafficCount = traffic.get(sc);
            // The disconnect entry is written on dbExecutor so the caller, often the selector
            // thread, does not wait on the database. Any SQLException from it is dropped.
            WorkerThread.dbExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        DBHelper.addGPRSDisconnectionEntry(imeiCopy, trafficCount, now, noCheckOnline);
                    } catch (SQLException ex) {
                    }
                }
            });
            traffic.remove(sc);
            try {
                // Unlike the disconnect entry, the offline state and the change notice run on the
                // caller's thread.
                DBHelper.setState(imei, Device.OFFLINE);
                ForeignService.addDevChanged(imei);
            } catch (SQLException e) {
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            }
            onlineImei.remove(imei);
            //REMOTE DEVICE SETTINGS CLEAN UP
            ConcurrentLinkedQueue<RemoteDevCommand> remEvents = WorkerThread.devCommands.get(imei);
            if (remEvents != null && !remEvents.isEmpty()) {
                Iterator<RemoteDevCommand> revIt = remEvents.iterator();
                while (revIt.hasNext()) {
                    RemoteDevCommand command = revIt.next();
                    // Queued remote commands outlive a disconnect unless they have exceeded
                    // maxRemAttempts or were queued longer than remoteLifeTime ago. With
                    // maxRemAttempts 2, a command at 3 attempts is dropped.
                    if (command.attempts > maxRemAttempts || System.currentTimeMillis() - command.queued > WorkerThread.remoteLifeTime) {
                        revIt.remove();
                    }
                }
            }
        }
        // The channel cleanup also runs when no id is known, for example for a connection that
        // never identified itself.
        if (sc != null) {
            pendingData.remove(sc);
            traffic.remove(sc);
            imeiOnline.remove(sc);
            keepAlives.remove(sc);
            WorkerThread.serverDevices.remove(sc);
            WorkerThread.notAuthYet.remove(sc);
            WorkerThread.waitImei.remove(sc);
            WorkerThread.encapsProtocols.remove(sc);
            WorkerThread.dataFromDev.remove(sc);
            WorkerThread.serverDevices.remove(sc);
            WorkerThread.commandAnswers.remove(sc);
            // Cancelling the pending state reset keeps it from firing for a channel that is gone.
            TimerTask tt = NIOAppServer.devStateTimerTasks.get(sc);
            if (tt != null) {
                tt.cancel();
                NIOAppServer.devStateTimerTasks.remove(sc);
            }
            //удаляем порты при отрыве труб
            Device.Address address = WorkerThread.devicesForPorts.remove(sc);
            if (address != null) {
                WorkerThread.portsForDevices.remove(address);
                if (!WorkerThread.openServerSocketsOnStart) {
                    WorkerThread.stopAppTCPThread(address, true);
                }
            }
            // Cancelling deregisters the key at the next select. run's CancelledKeyException catch
            // covers a key cancelled while it is being handled.
            if (sc.keyFor(selector) != null) {
                sc.keyFor(selector).cancel();
            }
            try {
                sc.close();
            } catch (IOException ex) {
            }
        }
    }
    /**
     * Closes every channel in keepAlives and both listeners, ignoring close errors. The shared
     * maps are left as they are.
     */
    public static void closeAll() {
        if (keepAlives != null) {
            for (Map.Entry<SocketChannel, Date> dev : keepAlives.entrySet()) {
                try {
                    dev.getKey().close();
                } catch (IOException ex) {
                }
            }
        }
        try {
            if (serverChannel != null) {
            serverChannel.close();
            }
        } catch (IOException ex) {
        }
        if (serverChannelExtra != null) {
            try {
                serverChannelExtra.close();
            } catch (IOException ex) {
            }
        }
    }
    
    
    /**
     * Queues one chunk for the channel and returns without waiting for the write. Chunks for a
     * channel go out in the order send adds them. isData only ever turns on within a batch, so one
     * data chunk marks the whole batch and makes writeToChannel update the device state. A null
     * channel or null data does nothing.
     */
    public static void send(SocketChannel sc, byte[] data, boolean isData) {
        if (sc != null && data != null) {
            // The batch is taken and extended under the map's lock, which writeToChannel holds when
            // it drops an emptied batch.
            synchronized (pendingData) {
                DevData oldData = pendingData.get(sc);
                if (oldData == null) {
                    // A new batch takes the current device id from imeiOnline, which is null for a
                    // connection that has not identified itself.
                    oldData = new DevData(imeiOnline.get(sc), isData);
                } else {
                    if (isData) {
                        oldData.isData = isData;
                    }
                }
                oldData.data.add(data);
                pendingData.put(sc, oldData);
            }
            // Write interest is asked for once the data is in place.
            changeRequests.add(new ChangeRequest(sc, 2, SelectionKey.OP_WRITE));//лучше сразу изменить слушатель
            // Without wakeup a select that is already blocked would not see the change request
            // until some other key became ready.
            selector.wakeup();
        }
    }
    
    
    
    /**
     * New connections start with read interest only. TCP_NODELAY is set so small replies go out at
     * once. The keep-alive stamp means a client that never sends anything is still dropped by the
     * timer.
     */
    private void acceptConnection(SelectionKey key) throws IOException {
        ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
        SocketChannel sc = ssc.accept();
        sc.socket().setTcpNoDelay(true);
        sc.configureBlocking(false);
        sc.register(selector, SelectionKey.OP_READ);
        keepAlives.put(sc, new Date());
    }
    
    
    /**
     * Takes the device out of the pending TC65 settings and records a settings entry with code 1
     * on error or 2 otherwise. Database errors are ignored.
     */
    public static void removeFromTC65(String imei, boolean error) {
        WorkerThread.tc65Settings.remove(imei);
        try {
            if (error) {
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 1);
            } else {
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 2);
            }
        } catch (SQLException ex) {
        } catch (IOException ex) {
        }
        // This runs whenever the map is empty after the removal, including when the id was not in
        // it.
        if (WorkerThread.tc65Settings.isEmpty()) {
            ServiceThread.settingsReportReady();
        }
    }
    
    /**
     * Same flow as removeFromTC65 for the ATM settings map, except that database errors print a
     * trace.
     */
    public static void removeFromATM(String imei, boolean error) {
        out("removeFromATM");
        WorkerThread.atmSettings.remove(imei);
        try {
            if (error) {
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 1);
            } else {
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 2);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (WorkerThread.atmSettings.isEmpty()) {
            out("atmSettingsEmpty");
            ServiceThread.settingsReportReady();
        }
    }
    
    /**
     * Only one map is acted on, and a TC65 entry takes precedence over an ATM entry. The device is
     * dropped only once its attempt count exceeds maxRemAttempts: with 2, counts 0 to 2 keep it,
     * and 3 removes it and clears its counter.
     */
    public static void manageRemoteSettingsErrorOccured(String imei, boolean error) {
        out("manageRemoteSettingsErrorOccured");
        if (WorkerThread.tc65Settings.get(imei) != null) {
            if (WorkerThread.RemoteSettingsTC65.attempts.get(imei) > maxRemAttempts) {
                removeFromTC65(imei, error);
                WorkerThread.RemoteSettingsTC65.attempts.remove(imei);
            }
        } else {
            if (WorkerThread.atmSettings.get(imei) != null) {
                if (WorkerThread.RemoteSettingsATM.attempts.get(imei) > maxRemAttempts) {
                    removeFromATM(imei, error);
                    WorkerThread.RemoteSettingsATM.attempts.remove(imei);
                }
            }
        }

    }
    
    /**
     * Takes the device out of pending firmware updates and records an entry with code 4 on error
     * or 3 otherwise. When the map ends empty, updReportReady is signalled.
     */
    public static void removeFromUpd(String imei, boolean error) {
        WorkerThread.updateFirmware.remove(imei);
        try {
            if (error) {
                DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), 4);
            } else {
                DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), 3);
            }
        } catch (SQLException ex) {
        } catch (IOException ex) {
        }
        if (WorkerThread.updateFirmware.isEmpty()) {
            ServiceThread.updReportReady();
        }
    }
    
     /**
      * Removes the device on the first error. Unlike the settings path, there is no attempt
      * threshold.
      */
     public static void manageRemoteUpdateErrorOccured(String imei, boolean error) {
        if (WorkerThread.updateFirmware.get(imei) != null) {
            removeFromUpd(imei, error);
        }
    }
    
    /**
     * Reads up to one buffer's worth, adds it to the traffic total, stamps the keep-alive and
     * hands a copy to processMessage, which runs on the selector thread.
     */
    private void readFromChannel(SelectionKey key) {
        SocketChannel sc = (SocketChannel) key.channel();
        int numRead;
        readBuffer.clear();
        try {
            // A read failure breaks the connection before the error is logged. Errors whose
            // message contains either listed phrase are not logged.
            numRead = sc.read(readBuffer);
        } catch (IOException e) {
            String imei = imeiOnline.get(sc);
            breakConnection(imei, sc);
            if (!String.valueOf(e.getMessage()).contains("принудительно") && !String.valueOf(e.getMessage()).contains("by peer")) {
                NIOServer.log(Level.INFO, "Device {0} ex in read function {1}.", new Object[]{imei, Ex.stack(e)});
            }
            return;
        }
        readBuffer.flip();
        // -1 means the peer closed the stream. It is handled like a failed read.
        if (numRead == -1) {
            breakConnection(imeiOnline.get(sc), sc);
            return;
        }
        // The total starts at 0 on the first read. For example, reads of 100 and 50 bytes leave
        // 150, and writes add to the same total.
        if (traffic.get(sc) == null) {
            traffic.put(sc, 0);
        }
        traffic.put(sc, traffic.get(sc) + numRead);
        // A fresh copy is needed because readBuffer is overwritten by the next read on any
        // channel.
        byte[] data = new byte[numRead];
        System.arraycopy(readBuffer.array(), 0, data, 0, numRead);
        keepAlives.put(sc, new Date());
        WorkerThread.processMessage(sc, data);
    }
    
    
    
    /**
     * Runs on the selector thread when OP_WRITE is ready. Writes queued chunks in order, then
     * removes the batch and returns interest to OP_READ. A chunk written only in part keeps its
     * rest and the write interest. A write failure drops the connection and leaves the rest of the
     * batch unsent.
     */
    private void writeToChannel(SelectionKey key) {
        SocketChannel sc = (SocketChannel) key.channel();
        DevData sd = pendingData.get(sc);
        if (sd != null && !sd.data.isEmpty()) {
            while (!sd.data.isEmpty()) {
                // A null chunk is not written. It is removed along with the others below.
                if (sd.data.get(0) != null) {
                    try {
                    ByteBuffer buffer = ByteBuffer.wrap(sd.data.get(0));
                    // On a non-blocking channel the write may take fewer bytes than offered,
                    // including none.
                    int numWritten = sc.write(buffer);
                    if (traffic.get(sc) == null) {
                        traffic.put(sc, 0);
                    }
                    traffic.put(sc, traffic.get(sc) + numWritten);
                    // A full socket buffer takes only part: the rest stays first in the batch and
                    // write interest stays on until it is written.
                    if (buffer.hasRemaining()) {
                        // If 600 of a 1000-byte chunk were written, the buffer position is 600 and
                        // the limit 1000, so the chunk becomes its last 400 bytes. Returning here
                        // skips the switch back to OP_READ.
                        sd.data.set(0, Arrays.copyOfRange(sd.data.get(0), buffer.position(), buffer.limit()));
                        return;
                    }
                } catch (IOException e) {
                    String imei = imeiOnline.get(sc);
                    // Errors whose message contains either listed phrase are not logged, as in
                    // readFromChannel.
                    breakConnection(imei, sc);
                    if (!String.valueOf(e.getMessage()).contains("принудительно") && !String.valueOf(e.getMessage()).contains("by peer")) {
                        NIOServer.log(Level.INFO, "Device {0} ex in write function {1}.", new Object[]{imei, Ex.stack(e)});
                    }
                    return;
                }
            }
                // Each chunk is removed only after it has been written in full.
                sd.data.remove(0);
            }
            // A chunk that send added meanwhile keeps the batch for the next round.
            synchronized (pendingData) {
                if (!sd.data.isEmpty()) {
                    return;
                }
                // The batch is removed while the lock is still held, so a concurrent send creates
                // a new batch instead of adding to this one.
                pendingData.remove(sc);
            }
            // The DATA state is set only when no reset timer is pending. While a timer exists, an
            // earlier batch has already set it, so only the timer is replaced.
            if (sd.isData) {
                TimerTask tt = NIOAppServer.devStateTimerTasks.get(sc);
                if (tt != null) {
                    tt.cancel();
                } else {
                    try {
                        DBHelper.setState(sd.imei, Device.DATA);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
                // returns the device to state 1 after 15 seconds without further data
                TimerTask stateTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            DBHelper.setState(sd.imei, Device.ONLINE);
                            // The two-argument remove deletes the entry only if it still maps to
                            // this task, so a newer timer for the channel stays.
                            NIOAppServer.devStateTimerTasks.remove(sc, this);
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                // Each data batch pushes the ONLINE reset 15000 ms past its own write.
                NIOAppServer.dataTimer.schedule(stateTimerTask, 15000);
                NIOAppServer.devStateTimerTasks.put(sc, stateTimerTask);
            }
        }
        // The stamp is refreshed and the interest goes back to read only. It stays that way until
        // the next send queues a write change.
        keepAlives.put(sc, new Date());
        key.interestOps(SelectionKey.OP_READ);
    }
    /**
     * On Windows this returns a folder under ALLUSERSPROFILE, which is created with its config and
     * lang subfolders on first use. On other systems it returns "", so paths such as getAppDir() +
     * "config\\com.ini" are relative to the working directory.
     */
    public static String getAppDir() {
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            String dir = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server\\";
            File dFW = new File(dir);
            if (!dFW.exists()) {
                dFW.mkdir();
                createAppDirs();
            }
            return dir;
        }
        return "";
    }

    /**
     * Creates the app folder as a side effect. The result is true when a ChannelServer file exists
     * in the working directory and, for an existing folder, imported.ini is absent. It is always
     * false off Windows.
     */
    public static boolean needImportWritables() {
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            String dir = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server\\";
            File dFW = new File(dir);
            if (!dFW.exists()) {
                dFW.mkdir();
                createAppDirs();
                return new File("ChannelServer").exists();
            } else {
                return new File("ChannelServer").exists() && !new File(dir + "imported.ini").exists();
            }
        }
        return false;
    }

    /**
     * Copies the config folder to the app folder and deletes the listed ini files from the working
     * copy. It moves the language selection and ChannelServer, deletes remoteControl, and copies
     * config.properties. imported.ini is created last, so an IOException before that point leaves
     * the import to be retried on the next start.
     */
    public static void importWritables() throws IOException {
        String dir = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server\\";
        File f = new File("config");
        if (f.exists()) {
            FileUtils.copyDirectory(f, new File(dir + "config"));
            FileUtils.deleteQuietly(new File("config\\com.ini"));
            FileUtils.deleteQuietly(new File("config\\license.ini"));
            FileUtils.deleteQuietly(new File("config\\ports.ini"));
            FileUtils.deleteQuietly(new File("config\\short.ini"));
            FileUtils.deleteQuietly(new File("config\\showCom.ini"));
            FileUtils.deleteQuietly(new File("config\\ipport.ini"));
        }
        f = new File("lang\\selected.ini");
        if (f.exists()) {
            FileUtils.copyFile(f, new File(dir + "lang\\selected.ini"));
            FileUtils.deleteQuietly(f);
        }
        f = new File("ChannelServer");
        // The copy is not guarded by an exists check. needImportWritables has already required
        // this file.
        FileUtils.copyFile(f, new File(dir + "ChannelServer"));
        FileUtils.deleteQuietly(f);
        FileUtils.deleteQuietly(new File("remoteControl"));
        f = new File("config.properties");
        if (f.exists()) {
            FileUtils.copyFile(f, new File(dir + "config.properties"));
        }
        new File(dir + "imported.ini").createNewFile();
    }

    /**
     * Creates only the two subfolders. The app folder itself is made by the caller.
     */
    private static void createAppDirs() {
        String appDir = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server\\";
        new File(appDir + "config").mkdir();
        new File(appDir + "lang").mkdir();
    }

    /**
     * Once started, fires every 3600000 ms. It logs Runtime.freeMemory, the sizes of the shared
     * maps of this class and the other server classes, and the list of live threads, each as one
     * single-line log call.
     */
    private Timer memorySnapshotTimer = new Timer(1 * 60 * 60 * 1000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            NIOServer.log(Level.INFO, "<b><center>MEMORY SNAPSHOT</center></b><br>All available memory: {0}.<br>"
                    + "Maps sizes<br>"
                    + " NIOSERVER maps. changeRequests - {1}, pendingData - {2}, keepAlives - {3}, imeiOnline - {4}, traffic - {5}."
                    + "<br><br>WORKERTHREAD maps. queueEvent - {6}, portsForDevices - {7}, singleThreads - {8}, waitImei - {9}, remSettings - {10}, atmSettings - {11}, updateFirmware - {12}."
                    + "<br><br>NIOAPPSERVER maps. changeRequests - {13}, pendingData - {14}."
                    + "<br><br>WORKERAPPTHREAD maps. queueEvent - {15}, serverChannels - {16}, clientChannels - {17}.",
            new Object[]{Runtime.getRuntime().freeMemory(), 
                changeRequests.size(), pendingData.size(), keepAlives.size(), imeiOnline.size(), traffic.size(),
                WorkerThread.queueEvent.size(), WorkerThread.portsForDevices.size(), WorkerThread.singleThreads.size(), WorkerThread.waitImei.size(), WorkerThread.tc65Settings.size(), WorkerThread.atmSettings.size(), WorkerThread.updateFirmware.size(),
                NIOAppServer.changeRequests.size(), NIOAppServer.pendingData.size(), 
                WorkerAppThread.queueEvent.size(), WorkerAppThread.serverChannels.size(), WorkerAppThread.clientChannels.size()}, true);
            
            Set setOfThread = Thread.getAllStackTraces().keySet();
            Thread[] allThreads = (Thread[]) setOfThread.toArray(new Thread[setOfThread.size()]);
            String threads = "";
            for (int i = 0; i < allThreads.length; i++) {
                threads += allThreads[i].toString() + ". ";
            }
            NIOServer.log(Level.INFO, "<b><center>THREADS</center></b><br>" + threads, new Object[0], true);
        }
        });
    // drops connections that have been silent longer than keepaliveTimeout
    private Timer keepAliveTimer = new Timer(1 * 60 * 1000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ev) {
            // Channels and their ids are collected in the scan before any break, because
            // breakConnection removes the imeiOnline entry the id comes from.
            ArrayList<SocketChannel> toRemove = new ArrayList();
            ArrayList<String> toRemoveImei = new ArrayList();
            if (!keepAlives.isEmpty()) {
                for (Map.Entry<SocketChannel, Date> el : keepAlives.entrySet()) {
                    // The cutoff is now minus 120000 ms. For a scan at 300000 ms the cutoff is
                    // 180000, so a stamp at 170000 is dropped and one at 190000 is kept.
                    if (el.getValue().before(new Date(new Date().getTime() - keepaliveTimeout))) {
                        toRemove.add(el.getKey());
                        // The id is null for a connection that never identified itself.
                        // breakConnection then finds no id either and does only the channel
                        // cleanup.
                        toRemoveImei.add(imeiOnline.get(el.getKey()));
                    }
                }
            }
            // With two or more drops, true is passed as noCheckOnline to each breakConnection, and
            // executeBatchDisconnect runs after the loop. A single drop passes false and skips the
            // batch call.
            boolean withCommit = toRemove.size() > 1;
            for (int i = 0; i < toRemove.size(); i++) {
                ModemThread.addDevStateChanged(toRemoveImei.get(i), System.currentTimeMillis(), false);
                breakConnection(toRemoveImei.get(i), toRemove.get(i), withCommit);
            }
            if (withCommit) {
                try {
                    DBHelper.executeBatchDisconnect();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    });
    
    private static DateFormat dateFormat = DateFormat.getDateTimeInstance();
    
    /**
     * Runs from the shutdown hook. All database steps share one try, so a failure in
     * flushGPRSStats skips setAllOffline and close. After that the sockets and ports are closed:
     * app server, this server, service thread, com port.
     */
    public static void finishAppCorrectly() {
        try {
            DBHelper.flushGPRSStats();
            DBHelper.setAllOffline();
            DBHelper.close();
        } catch (Exception e) {
        }
        NIOAppServer.closeAll();
        closeAll();
        ServiceThread.closeAll();
        ModemThread.closeComPort();
    }
    
    /**
     * Startup sequence: it registers cleanup, imports files from the working directory, imports
     * old SQLite data once, and waits for database parameters and a connection. It then reads mode
     * and file settings, waits for a readable ports.ini, and starts all threads.
     */
    public static void main(String[] args) {
        // The hook makes a normal exit or an interrupt signal run finishAppCorrectly.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                finishAppCorrectly();
            }
        });
        
        ParseFiles.dumpVersion();
        DBHelper.loadLanguage();
        if ((needImportWritables())) {//проверяем есть ли со времени последнего запуска изменения в runtime директории
            try {
                importWritables();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The SQLite import runs while ChannelServer is in the app folder and mysqlimp.ini is
        // absent. Because the marker is created only after a successful load, the dump is loaded
        // once.
        boolean importSqlite = (new File(getAppDir() + "ChannelServer").exists() && !new File(getAppDir() + "mysqlimp.ini").exists());
        boolean sqLiteConnected = false;
        // sqLiteConnected stays false unless connectSQLite returns true. Any of the three errors
        // is logged and startup goes on.
        if (importSqlite) {
            try {
                sqLiteConnected = DBHelper.connectSQLite();
                DBHelper.dumpSqlite();
                DBHelper.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
                NIOServer.log(Level.SEVERE, "Exception connecting to DB: {0}.", new Object[]{Ex.stack(ex)});
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
                NIOServer.log(Level.SEVERE, "Exception connecting to DB: {0}.", new Object[]{Ex.stack(ex)});
            } catch (IOException ex) {
                ex.printStackTrace();
                NIOServer.log(Level.SEVERE, "Exception connecting to DB: {0}.", new Object[]{Ex.stack(ex)});
            }
        }
        String[] dbProps = null;
        // Polls once a second, with no limit, until database parameters can be read.
        while (dbProps == null) {
            dbProps = ParseFiles.getDbParams();
            if (dbProps == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
        }
        //подключение к базе
        boolean error = true;
        // Retries every 15000 ms. error turns false after the first failure, so only that one is
        // printed and reported.
        while (true) {
            try {
                DBHelper.connectMySqlDb(dbProps[0], dbProps[1], dbProps[2], dbProps[3]);
            } catch (IOException ex) {
                if (error) {
                    ex.printStackTrace();
                    DBHelper.addEventMessage(DBHelper.language[92] + " " + ex.getMessage(), org.apache.log4j.Level.ERROR);
                    error = false;
                }
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException ex1) {
                }
                continue;
            } catch (SQLException ex) {
                if (error) {
                    ex.printStackTrace();
                    DBHelper.addEventMessage(DBHelper.language[92] + " " + ex.getMessage(), org.apache.log4j.Level.ERROR);
                    error = false;
                }
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException ex1) {
                }
                continue;
            }
            try {
                // A failed or false load leaves no marker and does not stop startup. The import is
                // attempted again on the next start.
                if (importSqlite) {
                    if (DBHelper.loadDbFromDump()) {
                        try {
                            new File(getAppDir() + "mysqlimp.ini").createNewFile();
                        } catch (IOException ex) {
                        }
                    }
                }
            } catch (IOException ex1) {
                ex1.printStackTrace();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            break;
        }
        
        // Adds a default user when the user table is empty.
        if (DBHelper.isUsersEmpty()) {
            try {
                DBHelper.addUser("admin", "5492", 0);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        // The report import runs on its own thread after a 10000 ms delay, and only when the
        // SQLite connection succeeded.
        if (sqLiteConnected) {
            final Thread reportImport = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException ex) {
                    }
                    DBHelper.importRepsToDB();
                }
            };
            reportImport.start();
        }
        // A missing or unreadable config.properties results in main mode, and a new file is
        // written with mode=main. Errors while writing it are ignored.
        Properties properties = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(getAppDir() + "config.properties")) {
                properties.load(in);
            }
            if ("secondary".equals(properties.getProperty("mode"))) {
                mainMode = false;
            }
        } catch (IOException ex) {
            properties.setProperty("mode", "main");
            mainMode = true;
            try {
                try (FileOutputStream out = new FileOutputStream(getAppDir() + "config.properties")) {
                    properties.store(out, null);
                }
            } catch (IOException ex1) {
            }
        }
        try {
            String comsStart = null;
            String addr = "";
            int port = -1;
            BufferedReader br;
            String extraAddress = "";
            int portExtra = 0;
            String specialAddress = "";
            int portSpec = 0;
            int comStartNumber = -1;
            //инициализация проводных потоков связи
            String filePath = getAppDir() + "config\\com.ini";
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
                try {
                    comsStart = br.readLine();
                    if ("yes".equals(comsStart)) {
                        useComs = true;
                    }
                } finally {
                    if (br != null) {
                        br.close();
                    }
                }
            } catch (IOException e) {
                comsStart = "yes";
                useComs = true;
                // If this file cannot be created, the IOException reaches the outer catch and main
                // ends before any thread starts.
                PrintWriter arch = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));
                try {
                    arch.write(comsStart);
                } finally {
                    if (arch != null) {
                        arch.close();
                    }
                }
            }
            try {
            // This path is relative to the working directory, not getAppDir.
            br = new BufferedReader(new InputStreamReader(new FileInputStream("config/64.ini"), "UTF-8"));
                try {
                    if (br.readLine().equals("+")) {
                        serv64 = true;
                    } else {
                        serv64 = false;
                    }
                } finally {
                    if (br != null) {
                        br.close();
                    }
                }
            } catch (IOException e) {
            e.printStackTrace();
                serv64 = true;
            }
            String line = null;
            String serviceAddress = "";
            int servicePort = 0;
            // waits until ports.ini can be read completely
            while (true) {
                InputStream fis = null;
                try {
                    Thread.sleep(1000);
                    filePath = getAppDir() + "config/ports.ini";
                    fis = new FileInputStream(filePath);
                    InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                    BufferedReader br1 = new BufferedReader(isr);
                    line = br1.readLine();
                    addr = line.trim();
                    line = br1.readLine();
                    port = Integer.parseInt(line.trim());
                    serviceAddress = br1.readLine().trim();
                    servicePort = Integer.parseInt(br1.readLine().trim());
                    line = br1.readLine();
                    extraAddress = line.trim();
                    portExtra = Integer.parseInt(br1.readLine().trim());
                    try {
                        // The special pair is optional. A missing or non-numeric value resets it
                        // to "" and 0 without restarting the loop.
                        specialAddress = br1.readLine().trim();
                        portSpec = Integer.parseInt(br1.readLine().trim());
                    } catch (IOException ex) {
                        specialAddress = "";
                        portSpec = 0;
                    } catch (NumberFormatException | NullPointerException ex) {
                        specialAddress = "";
                        portSpec = 0;
                    }
                    br1.readLine();
                    br1.readLine();
                    String newReconnect = br1.readLine();
                    if (newReconnect != null) {
                        WorkerThread.newMode = Integer.parseInt(newReconnect.trim());
                    }
                    br1.close();
                    isr.close();
                    fis.close();
                } catch (IOException e) {
                    continue;
                } catch (InterruptedException ie) {
                    continue;
                } catch (NumberFormatException nfe) {
                    continue;
                } finally {
                    // Closes the file stream on every path, including the continue branches.
                    if (fis != null) {
                        try { fis.close(); } catch (IOException e) {}
                    }
                }
                // Index 4 is parsed inside its own try, so a null rules array or a non-numeric
                // entry leaves comStartNumber at -1 and Com0Com is not set.
                String[] rules = ParseFiles.getRules();
                try {
                    comStartNumber = Integer.parseInt(rules[4]);
                } catch (NumberFormatException e) {
                } catch (NullPointerException e1) {
                }
                if (rules != null) {
                    WorkerThread.rulesIp = rules[0];
                    WorkerThread.rulesPort1 = Integer.valueOf(rules[2]);
                    WorkerThread.rulesPort2 = Integer.valueOf(rules[3]);
                }
                if (comStartNumber > -1) {
                    Com0Com.setComStartNumber(comStartNumber);
                }
                // A null or empty delivery list turns delivery off.
                LinkedList deliverySettings = ParseFiles.getDeliverySettings();
                if (deliverySettings != null && !deliverySettings.isEmpty()) {
                    ModemThread.setDeliverySettings(deliverySettings);
                } else {
                    ModemThread.deliveryOn = false;
                }
                // Read before WorkerThread and NIOAppServer are created. breakConnection also
                // checks it.
                WorkerThread.openServerSocketsOnStart = ParseFiles.getSocketsOnStart();
                WorkerThread worker = new WorkerThread();
                NIOServer server;
                // The extra listener is used only with a non-empty address and a non-zero port.
                // Either constructor blocks until the main port binds.
                if (extraAddress != null && !extraAddress.isEmpty() && portExtra != 0) {
                    server = new NIOServer(InetAddress.getByName(addr), port, InetAddress.getByName(extraAddress), portExtra, worker);
                } else {
                    server = new NIOServer(InetAddress.getByName(addr), port, worker);
                }
                // Threads start in this order: worker, selector loop, app worker, service, modem,
                // app TCP server, sweeper.
                Thread workerThread = new Thread(worker);
                workerThread.start();
                Thread NIOThread = new Thread(server);
                NIOThread.start();
                
                // The callback flag is set before WorkerAppThread is constructed.
                WorkerAppThread.setCallbackOn(DBHelper.getCallbackOn());
                WorkerAppThread appWorker = new WorkerAppThread();
                Thread thread = new Thread(appWorker);
                thread.start();
                
                Thread service = new Thread(new ServiceThread(worker, serviceAddress, servicePort));
                service.start();
                Thread modem = new Thread(new ModemThread());
                modem.start();
                Thread appTCP = new Thread(new NIOAppServer(WorkerThread.openServerSocketsOnStart));
                appTCP.start();
                Thread sweeper = new Thread(new AvoidMemoryLeaks());
                sweeper.start();
                // A successful pass leaves the retry loop here. The main thread ends while the
                // started threads keep running.
                return;
            }
        } catch (HeadlessException e) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
        } catch (IOException e) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
        } catch (SQLException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
    }
}
