/*
 * Turns raw bytes from device sockets into typed DeviceMessage events and handles them on one
 * consumer thread. processMessage is called for each received chunk. Before the IMEI is known it
 * collects login text until a newline. For binary-protocol sockets it reassembles frames with
 * EncMessage. For plain sockets it sorts packets by whether the IMEI has a pending firmware or
 * settings job, and every result goes onto queueEvent. run() takes each event and dispatches it to
 * authentication, firmware paging, settings exchange or command-answer storage, or forwards DATA
 * to the COM thread or TCP client mapped to the device. The static maps link sockets, addresses
 * and IMEIs, and authentication fills them, so DATA from a socket is only forwarded after its
 * login has been handled. deviceEdited and devicesRemoved stop or restart the per-device COM
 * threads and TCP listeners.
 */
package channelserver;

import enums.MessageType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import javax.swing.Timer;

import org.apache.commons.io.output.ByteArrayOutputStream;

import channelserver.Device.Address;

import service.ATMCommand;
import service.FirmUpdate;
import service.ForeignService;
import service.ModemThread;
import service.RemoteDevCommand;
import service.ServiceThread;
import service.SingleService;

import utils.ParseFiles;
import utils.Validation;

public class WorkerThread implements Runnable {

    /**
     * Unbounded LinkedBlockingQueue, so put in processMessage does not wait for room; the take in
     * run() drains it one message at a time, which keeps all event handling in this class in
     * arrival order.
     */
    public static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<>();
    /**
     * Device address to device socket; every put in this class writes the reverse pair into
     * devicesForPorts as well, and the stop methods remove both, so the two maps are kept as
     * mirrors.
     */
    public static final ConcurrentHashMap<Address, SocketChannel> portsForDevices = new ConcurrentHashMap<>(100, 0.75f, 3);
    /**
     * Reverse of portsForDevices; run() looks up the address here to route DATA, and a socket with
     * no entry has its DATA silently dropped.
     */
    public static final ConcurrentHashMap<SocketChannel, Address> devicesForPorts = new ConcurrentHashMap<>(100, 0.75f, 3);
    /**
     * Whole-packet keepalive pattern for plain-protocol devices; isKeepalive compares the full
     * packet, so it matches only a packet of exactly these five bytes in this order.
     */
    public static final byte[] keepalive = new byte[] {(byte) 181, (byte) 188, (byte) 189, (byte) 190, (byte) 191};
    /**
     * Binary-protocol version per socket, parsed from the COLPROT login field; devUseEnc treats
     * any value above zero as binary mode, and a socket with no entry uses the plain protocol.
     */
    public static final ConcurrentHashMap<SocketChannel, Float> encapsProtocols = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * Partly received binary frames per socket, kept between calls of processMessage until whole;
     * an entry older than 120 seconds is replaced rather than extended.
     */
    public static final ConcurrentHashMap<SocketChannel, EncMessage> dataFromDev = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * COM-side worker thread per non-IP device address, started by the constructor and
     * startAppCOMThread and interrupted by stopAppCOMThread.
     */
    public static final ConcurrentHashMap<Address, SingleVCOMThread> singleThreads = new ConcurrentHashMap<>(10, 0.75f, 2);
    /**
     * Sockets whose IMEI logged in while not on the allowed list; processMessage ignores all their
     * packets until allowedImsTimer or deviceApproved removes the entry.
     */
    public static final ConcurrentHashMap<SocketChannel, String> waitImei = new ConcurrentHashMap<>(20, 0.75f, 2);   //channel, imei
    /**
     * Text chunks from a socket that has not yet sent its login line; the list is discarded once a
     * newline arrives or more than maxStartParts chunks pile up.
     */
    public static final ConcurrentHashMap<SocketChannel, ArrayList<String>> notAuthYet = new ConcurrentHashMap<>(100, 0.75f, 2);
    
    //static constants which used for static variable newMode
    public static final int AUTOADD = 0;
    /**
     * Values for newMode; handleAuthentication switches on newMode only for IMEIs the database
     * does not yet know.
     */
    public static final int REQUESTADD = 1;
    public static final int NOADD = 2;
    /**
     * Device type values stored in ServiceThread.newTypes; deviceApproved compares against TC65 to
     * set the TC65 flag on the new Device.
     */
    public static final Integer ATM2 = 0;               //type of device for ATM
    public static final Integer TC65 = 1;               //type of device for TC65
    /**
     * Chosen mode for unknown devices: AUTOADD approves at once, REQUESTADD approves only IMEIs on
     * the allowed list, NOADD only answers the login without registering.
     */
    public static int newMode = REQUESTADD;             //default mode
    
    /**
     * Pending TC65 settings job per IMEI; while present, plain packets from that IMEI are queued
     * as TC65SETTINGS and buildModeCommand asks the device for SET mode.
     */
    public static final ConcurrentHashMap<String, RemoteSettingsTC65> tc65Settings = new ConcurrentHashMap<>(20, 0.75f, 3);
    /**
     * Pending ATM settings job per IMEI; a plain packet from such an IMEI is queued as ATMSETTINGS
     * unless a firmware update is also pending, which takes precedence.
     */
    public static final ConcurrentHashMap<String, RemoteSettingsATM> atmSettings = new ConcurrentHashMap<>(20, 75, 3);
    /**
     * Pending firmware update per IMEI; checked first both in processMessage routing and in
     * buildModeCommand, so it wins over any settings job for the same IMEI.
     */
    public static final ConcurrentHashMap<String, FirmUpdate> updateFirmware = new ConcurrentHashMap<>(20, 0.75f, 3);
    /**
     * Queued remote commands per IMEI, loaded from the database at the start of run() and sent by
     * sendCommands on a binary-protocol login; a command is taken off its queue when its answer is
     * matched in the DISPCOMMAND handling.
     */
    public static final ConcurrentHashMap<String, ConcurrentLinkedQueue<RemoteDevCommand>> devCommands = new ConcurrentHashMap<>(20, 0.75f, 3);
    /**
     * Sockets listed here have their data packets dropped in processMessage instead of being
     * queued as DATA, in both the binary and plain paths.
     */
    public static final ConcurrentHashMap<SocketChannel, String> serverDevices = new ConcurrentHashMap<>(20, 0.75f, 2);
    /**
     * The reply strings below are compared with the whole packet text via switch on String, so any
     * extra byte makes a reply fall through to the page or command parsing in the default
     * branches.
     */
    public static final String PASSOK = "PASSOK";
    public static final String PASSWRONG = "PASSWRONG";
    /**
     * Includes the CR LF pair, so a finished reply must end in exactly these two characters to be
     * recognised.
     */
    public static final String UPDATEFINISHED = "OK\r\n";
    public static final String SETTINGSOK = "SETTINGSOK";
    public static final String SETTINGSERROR = "SETTINGSERROR";
    public static final String SETTINGSEND = "SETTINGSEND";
    public static final String FIRMOK = "OK";
    /**
     * 24 hours in milliseconds; firmware jobs, settings jobs and remote commands older than this,
     * measured from their queued time, are dropped instead of being sent.
     */
    public static final long remoteLifeTime = 86400000; // 1000 * 60 * 60 * 24 to make 24 hours   
    /**
     * Upper bound on pre-login chunks: the sixth chunk without a newline makes the list size 6,
     * which is above 5, and the connection is dropped.
     */
    public static final int maxStartParts = 5;
    /**
     * Cached allowed-IMEI list with its load time; REQUESTADD reloads it when it is more than 60
     * seconds old, and allowedImsTimer reloads it on each tick.
     */
    private static LinkedList<String> allowedIms;
    private static long allowedImsLoadedAt = 0;
    /**
     * Single-thread executor, so database tasks submitted during authentication and GPRS logging
     * run one at a time in submission order, off the run() thread.
     */
    public static ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Buffers for multi-packet command answers per socket: index 0 holds the command text of the
     * answer in progress, index 1 collects the answer bytes of every packet except the last.
     */
    public static ConcurrentHashMap<SocketChannel, ByteArrayOutputStream[]> commandAnswers = new ConcurrentHashMap<>(20, 0.75f,2);
    /**
     * When false, the application-side TCP listener for a device is opened at its login rather
     * than at server start.
     */
    public static boolean openServerSocketsOnStart = false;
    public static String rulesIp = null;
    public static int rulesPort1 = -1;
    public static int rulesPort2 = -1;
    

    /**
     * Drops the pending firmware and settings jobs for the IMEI; the attempt counters and service
     * passwords kept in the static maps of the job classes are left as they are.
     */
    public static void deleteRemoteEntries(String imei) {
        tc65Settings.remove(imei);
        atmSettings.remove(imei);
        updateFirmware.remove(imei);
    }
    
    /**
     * Swing Timer that fires every 60 seconds on the event-dispatch thread. Each tick reloads the
     * allowed list and approves every waiting socket whose IMEI now appears on it. deviceApproved
     * removes waitImei entries during this loop, which the weakly consistent ConcurrentHashMap
     * iterator allows without an exception. When nothing is left waiting, the timer stops itself,
     * and handleAuthentication restarts it when a new device starts waiting.
     */
    public static Timer allowedImsTimer = new Timer(1000*60, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ae) {
            allowedIms = ParseFiles.getAllowedIms();
            allowedImsLoadedAt = System.currentTimeMillis();
            for (Entry<SocketChannel, String> entry : waitImei.entrySet()) {
                if(allowedIms.contains(entry.getValue()))  try 
                    {
                        // The stored password comes from ServiceThread.newDevices, which
                        // REQUESTADD filled with the login's PSW value when it put the socket into
                        // waitImei.
                        WorkerThread.deviceApproved(entry.getValue(), "", ServiceThread.newDevices.get(entry.getValue()));
                        // Drops the still-unregistered session once the device is in the database;
                        // any SQL failure in these three steps is logged and the loop moves on to
                        // the next entry.
                        NIOServer.breakConnection(entry.getValue());
                        DBHelper.addDeviceReportEntry(0, DBHelper.getDevice(entry.getValue()));
                    } 
                    catch (SQLException ex) 
                    {
                        NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                    }
            }
            if(waitImei.isEmpty()) allowedImsTimer.stop();
        }
    });    


    /**
     * Loads every device from the database and starts a SingleVCOMThread for each non-IP device,
     * keyed by its address; an SQL failure is logged and leaves the devices after the failure
     * point without threads.
     */
    public WorkerThread() {
        try {
            ArrayList<Device> devices = DBHelper.getDevices();
            for (int i = 0; i < devices.size(); i++) if (!devices.get(i).isIp()) {
                SingleVCOMThread t = new SingleVCOMThread(devices.get(i).getAddress(), devices.get(i).getImei(),devices.get(i).getCallback());
                singleThreads.put(devices.get(i).getAddress(), t);
                t.start();
            }
        } catch (SQLException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
    }
    
    /**
     * Removes the address and socket pair from both maps, interrupts and forgets the COM thread,
     * and returns the device socket that was bound. The socket is not closed, so callers such as
     * deviceEdited can bind it to a new address.
     */
    public static SocketChannel stopAppCOMThread(Address address) {
        SocketChannel sc = portsForDevices.get(address);
        portsForDevices.remove(address);
        if (sc!=null) devicesForPorts.remove(sc);
        if (singleThreads.get(address)!=null) {
            singleThreads.get(address).interrupt();
            singleThreads.remove(address);
        }
        NIOServer.out("Thread " + address.port +"stopped");
        return sc;
    }
    
    /**
     * Starts a COM thread for the device and stores it under its address, replacing any entry
     * there. The device socket is bound only when one is given, so a device that is not online
     * gets a thread but no socket mapping.
     */
    public static void startAppCOMThread(Device device, SocketChannel sc) {
        SingleVCOMThread t = new SingleVCOMThread(device.getAddress(), device.getImei(),device.getCallback());
        singleThreads.put(device.getAddress(), t);
        t.start();
        NIOServer.out("Thread " + device.getAddress().port + "started");
        if (sc!=null) {
            portsForDevices.put(device.getAddress(), sc);
            devicesForPorts.put(sc, device.getAddress());
        }
    }
    
    /**
     * Closes the application-side client channel and listening channel for the address, ignoring
     * close errors, then unbinds the device socket and returns it. The socket itself stays open
     * for reuse by the caller.
     */
    public static SocketChannel stopAppTCPThread(Address address, boolean finishSession) {
        SocketChannel clientSC = WorkerAppThread.clientChannels.remove(address);
        if (clientSC!=null){
            try {clientSC.close();} catch (IOException ex) {}
            WorkerAppThread.channelsClient.remove(clientSC);
        }
        ServerSocketChannel ssc = WorkerAppThread.serverChannels.remove(address);
        if (ssc!=null){
            try {ssc.close();} catch (IOException ex) {}
            WorkerAppThread.channelsServer.remove(ssc);
        }
        SocketChannel sc = portsForDevices.get(address);
        if (address!=null) {
            portsForDevices.remove(address);
            // With finishSession true, NIOAppServer is told that the exchange for this address has
            // ended; deviceEdited and devicesRemoved always pass true.
            if (finishSession) NIOAppServer.dataExchangeFinished(address);
        }
        if (sc!=null) devicesForPorts.remove(sc);
        NIOServer.out("Thread " + address + "stopped");        
        return sc;
    }
    
    /**
     * Opens the listening socket for the address through NIOAppServer first, so an IOException
     * there leaves the maps untouched. With a null socket only the listener is opened, as
     * deviceEdited does for a device that is not online.
     */
    public static void startAppTCPThread(Address address, SocketChannel sc) throws IOException {
        NIOAppServer.addServerSocket(address);
        if (sc!=null) {
            portsForDevices.put(address, sc);
            devicesForPorts.put(sc, address);
        }
        else {
            NIOServer.out("sc is null in startAppTCP");
        }
        NIOServer.out("new ipAndPort " + address);
    }
    
    /**
     * Entry point for each chunk read from a device socket. It never processes events itself, it
     * only buffers bytes and queues DeviceMessage objects for run(). The imei is looked up on
     * every call, so behaviour changes once run() has handled the login.
     */
    public static void processMessage(SocketChannel socket, byte[] data) {
        try {
            // imeiOnline is filled only when run() handles the AUTHENTICATION message, so every
            // chunk that arrives before that takes the pre-login path below.
            String imei = NIOServer.imeiOnline.get(socket);
            if (imei==null) {//no imei received yet
                // The first chunk from a socket creates its list with room for two chunks; the
                // list grows as needed up to the maxStartParts limit.
                if (notAuthYet.get(socket)==null) notAuthYet.put(socket, new ArrayList<String>(2));
                String tmp = new String(data);
                notAuthYet.get(socket).add(tmp);
                if (notAuthYet.get(socket).size()>maxStartParts) {
                    notAuthYet.remove(socket);
                    // imei is null on this path, so the connection is broken by socket alone.
                    NIOServer.breakConnection(imei, socket);
                    return;
                }
                // A newline in the latest chunk means the login line is complete, so all chunks
                // are joined in arrival order and queued as one AUTHENTICATION message. Until
                // run() handles it, further chunks from the socket start a new list.
                if (tmp.contains("\n")) {
                    ArrayList<String> list = notAuthYet.get(socket);
                    String str = "";
                    for (String s: list) str += s;
                    queueEvent.put(new DeviceMessage(socket, str.getBytes(), MessageType.AUTHENTICATION));
                    notAuthYet.remove(socket);
                }
                return;
            }
            else if (waitImei.containsKey(socket)) return;      //means device just connected and we should wait for it to be allowed. not process it's packets
            
            // Binary path: bytes are added to the socket's EncMessage and frames are taken off its
            // front, so one chunk may finish several frames or only part of one.
            if (devUseEnc(socket)) { //for devices supporting binary protocol
                EncMessage em = dataFromDev.get(socket); //Get EncMessage saved already for particulat connection
                if (em ==null) em = new EncMessage(); //create if not exists for connection
                else if ((System.currentTimeMillis()-em.initTime)>120000) em = new EncMessage();
                try {
                    em.addData(data); //add data to message
                    if (em.isWhole()) {
                        // Loops while a whole frame sits at the front of the buffer; a trailing
                        // partial frame stays in em and is saved at the end for the next chunk.
                        while (!em.isEmpty() && em.isWhole()) {
                            byte type = em.type;
                            // A null result means the frame failed validation; the else branch at
                            // the end of the loop then breaks the connection and leaves the while
                            // loop.
                            byte[] mes = em.isValid(); //see if message body is valid
                            if (mes != null) { //good message data
                            
                                switch (type) {
                                    case EncMessage.FIRMUPDATE: //device sent PageRequest
                                        queueEvent.put(new DeviceMessage(socket, mes, MessageType.PAGEREQUEST));
                                        break;
                                    case EncMessage.COM0: //device sent data mes
                                        // COM0 payloads from sockets in serverDevices are
                                        // discarded; all others are queued as DATA for forwarding
                                        // to the application side.
                                        if (!serverDevices.containsKey(socket)) queueEvent.put(new DeviceMessage(socket, mes, MessageType.DATA));
                                        break;
                                    case EncMessage.TC65SETUPDATE: //device sent mes with tc65 settings
                                        queueEvent.put(new DeviceMessage(socket, mes, MessageType.TC65SETTINGS));
                                        break;
                                    case EncMessage.ATMSETUPDATE: //device sent mes with atm settings
                                        queueEvent.put(new DeviceMessage(socket, mes, MessageType.ATMSETTINGS));
                                        break;
                                    case EncMessage.DEVICESENTINFO: 
                                    // Both frame types carry a command answer that may span
                                    // several frames; commandAnswers keeps the command text and
                                    // collected answer per socket between frames.
                                    case EncMessage.DISPCOMMAND: 
                                        //answer to a long command, may come in several packets
                                        ByteArrayOutputStream[] bafos = commandAnswers.get(socket);
                                        // The command text is read from each frame; the branch
                                        // below uses it to tell a first frame from a frame that
                                        // continues an answer already in progress.
                                        byte[] text = Command.getCommandText(mes);
                                        if (bafos==null) { 
                                            if (text==null) {
                                                //continuation packet without a started answer
                                                commandAnswers.remove(socket);
                                                NIOServer.breakConnection(imei, socket);
                                                return;
                                            }
                                            else {
                                                //first packet of the answer
                                                bafos = new ByteArrayOutputStream[2];
                                                bafos[0]=new ByteArrayOutputStream(20);
                                                bafos[0].write(text);
                                                bafos[1]=new ByteArrayOutputStream(20);
                                            }
                                            
                                        }
                                        // Since && binds tighter than ||, a frame belongs to the
                                        // answer in progress when its command text equals the
                                        // stored one, or when both are null.
                                        if (bafos[0]!=null&&text!=null&&Arrays.equals(bafos[0].toByteArray(), text)||bafos[0]==null&&text==null) {
                                            // The last frame's answer part is not written here;
                                            // run() appends it when it handles the queued
                                            // DISPCOMMAND or DEVICESENTINFO message, using the
                                            // buffers left in commandAnswers.
                                            if (!em.isLastAnswerPacket()) bafos[1].write(Command.getCommandAnswer(mes)); //записываем ответную часть, если это не последний пакет
                                            // Stores the buffers after every accepted frame, which
                                            // is also how a new answer's buffers first enter the
                                            // map.
                                            commandAnswers.put(socket, bafos);
                                            if (em.isLastAnswerPacket()) {
                                                // Only the last frame of an answer is queued, and
                                                // the buffers stay in commandAnswers for run() to
                                                // finish; this break leaves the switch only, so the
                                                // while loop goes on to any further frames in em.
                                                queueEvent.put(new DeviceMessage(socket, mes, type==EncMessage.DISPCOMMAND?MessageType.DISPCOMMAND:MessageType.DEVICESENTINFO));
                                                break;
                                            }
                                        }
                                        else {
                                            //parts of different commands are mixed
                                            commandAnswers.remove(socket);
                                            System.out.println("2 long commands mixed");
                                            NIOServer.breakConnection(imei, socket);
                                            return;
                                        }
                                        
                                }
                            }
                            else {
                                //no such message
                                NIOServer.breakConnection(imei, socket);
                                // This break leaves the while loop, so frames after the invalid
                                // one in this chunk are not looked at.
                                break;
                            }
                        }
                        // Leftover bytes of an unfinished frame are saved for the next chunk; an
                        // empty buffer removes the entry so the next chunk starts from nothing.
                        if (em.isEmpty()) dataFromDev.remove(socket); //we assume there were no errors
                        else dataFromDev.put(socket, em); //not all message was received etc                          
                    }
                    else {//not whole packet
                        // Not even one whole frame yet, so the growing EncMessage is saved for the
                        // next chunk.
                        dataFromDev.put(socket, em);
                    }
                } catch (IOException ex) {
                    // An IOException from addData or from writing the answer buffers is only
                    // printed, and the socket's saved state is not updated on this path.
                    ex.printStackTrace();
                }
            } else {//for devices which do not support binary protocol
                // Plain path: a packet that exactly matches the keepalive pattern is dropped.
                if (isKeepalive(data))
                ;
                else {
                    if (serverDevices.containsKey(socket)) ;
                    else {
                        // Routing follows pending jobs in a fixed order: firmware update, then ATM
                        // settings, then TC65 settings, and DATA only when the IMEI has none of
                        // them.
                        if (updateFirmware.containsKey(imei)) {
                            queueEvent.put(new DeviceMessage(socket, data, MessageType.PAGEREQUEST));
                        } else if (atmSettings.containsKey(imei)) {
                            queueEvent.put(new DeviceMessage(socket, data, MessageType.ATMSETTINGS));
                        } else if (tc65Settings.containsKey(imei)) {
                            queueEvent.put(new DeviceMessage(socket, data, MessageType.TC65SETTINGS));
                        } else {
                            queueEvent.put(new DeviceMessage(socket, data, MessageType.DATA));
                        }
                    }

                }
            }
        }
        catch (InterruptedException ex) {
        }
    }
    
    /**
     * True only for a socket whose login carried a positive COLPROT value; a missing entry means
     * the plain protocol.
     */
    public static boolean devUseEnc(SocketChannel socket) { //Does device uses binary protocol
        Float f = encapsProtocols.get(socket);
        return f!=null && f>0;
    }

    /**
     * Consumer loop for queueEvent. Before the loop it marks every device offline in the database
     * and loads the pending remote commands into devCommands, one queue per IMEI, replacing any
     * queue already there. It then waits for events forever, and an interrupt during take is
     * ignored and the wait starts again. An SQL failure during the start-up steps is logged and
     * the loop still starts.
     */
    public void run() {
        try {
            DBHelper.setAllOffline();
            for (Entry<String, ArrayList<RemoteDevCommand>> entry : DBHelper.getNewCommands().entrySet()) {
                ConcurrentLinkedQueue<RemoteDevCommand> queue = new ConcurrentLinkedQueue<RemoteDevCommand>();
                queue.addAll(entry.getValue());
                devCommands.put(entry.getKey(), queue);
            }
        } catch (SQLException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
        DeviceMessage dM = null;
        while (true) {
            try {
                dM = queueEvent.take();
            } catch (InterruptedException ex) {
                continue;
            }
            switch (dM.getType()) {
                case DATA:
                    // The address comes from the socket mapping set at authentication, so DATA
                    // from a socket with no bound address is skipped.
                    Address address = devicesForPorts.get(dM.socket);
                    if (address == null) {
                        continue;
                    } else {
                        // IP-type addresses forward the bytes to the application client channel
                        // for that address, tagged with the device IMEI; other addresses pass them
                        // to the COM thread, if one is running.
                        if (address.ipType) NIOAppServer.send(WorkerAppThread.clientChannels.get(address), dM.getData(), NIOServer.imeiOnline.get(dM.socket));
                        else {
                            if (singleThreads.get(address) != null) {
                                singleThreads.get(address).addDataToApp(dM.getData());
                            }
                        }
                    }
                    break;
                case AUTHENTICATION:
                    handleAuthentication(dM);
                    break;
                case PAGEREQUEST:
                    handlePageRequest(dM, NIOServer.imeiOnline.get(dM.socket));
                    break;
                case TC65SETTINGS:
                    String imei = NIOServer.imeiOnline.get(dM.socket);
                    // A socket with no registered IMEI cannot have a TC65 job, so its connection
                    // is broken instead of looking up settings.
                    if (imei==null) {
                        NIOServer.breakConnection(null, dM.socket);
                        continue;
                    }
                    handleTc65Settings(dM, imei);
                    break;
                case ATMSETTINGS:
                    handleAtmSettings(dM, NIOServer.imeiOnline.get(dM.socket));
                    break;
                case DEVICESENTINFO: 
                case DISPCOMMAND:
                    byte[] data = dM.getData();
                    SocketChannel socket = dM.socket;
                    String imei2 = NIOServer.imeiOnline.get(socket);
                    try {
                        // A packet with no command text, or an empty one, cannot be matched to any
                        // command, so the buffers are dropped and the connection broken.
                        byte[] commandText = Command.getCommandText(data);
                        if (commandText==null||commandText.length == 0) {
                            //wrong packet
                            commandAnswers.remove(socket);
                            NIOServer.breakConnection(imei2,socket);
                            continue;
                        }
                        if (dM.getType()==MessageType.DISPCOMMAND){
                            ByteArrayOutputStream[] comAnsList = commandAnswers.get(socket);
                            // The answer to the all-settings command is not a queued remote
                            // command: if it matches the buffered command, its final part is
                            // appended and the full bytes go to ServiceThread.settingsLoaded. A
                            // mismatch breaks the connection, and the buffers are removed in
                            // either case.
                            if (Arrays.equals(commandText, Command.GETALLSETTINGS)){
                                if (Arrays.equals(commandText, comAnsList[0].toByteArray())){
                                    comAnsList[1].write(Command.getCommandAnswer(data));
                                    ServiceThread.settingsLoaded(imei2, comAnsList[1].toByteArray());
                                }else NIOServer.breakConnection(imei2,socket);
                                commandAnswers.remove(socket);
                            
                                continue;
                            }
                            // With no buffers for the socket, fresh ones holding this command text
                            // are built, so the comparison below treats this packet as the whole
                            // answer.
                            if (comAnsList==null){
                                comAnsList = new ByteArrayOutputStream[2];
                                comAnsList[0] = new ByteArrayOutputStream(20);
                                comAnsList[0].write(commandText);
                                comAnsList[1] = new ByteArrayOutputStream(20);
                            }
                            // idCom stays 0 when no queued command matches. A matched command is
                            // removed from its IMEI's queue so that sendCommands does not send it
                            // again.
                            long idCom = 0;
                            // getOrDefault with a new empty queue means an IMEI with no queued
                            // commands simply finds no match.
                            Iterator<RemoteDevCommand> iterator = devCommands.getOrDefault(imei2, new ConcurrentLinkedQueue<RemoteDevCommand>()).iterator();
                            while (iterator.hasNext()) {
                                RemoteDevCommand next = iterator.next();
                                // A command that carries a password has its first four bytes
                                // skipped before comparing, because the answer echoes only the
                                // command text. For example, a 10-byte queued command is compared
                                // using bytes 4 to 9.
                                byte[] toCompare = Command.hasPassword(next.command)?Arrays.copyOfRange(next.command, 4, next.command.length):next.command;
                                if (Arrays.equals(toCompare, commandText) ) {
                                    idCom = next.id;
                                    iterator.remove();
                                    break;

                                }
                            }
                            // Matching buffers mean a finished multi-part answer: the last part is
                            // appended and the whole answer is stored against the command id with
                            // its error flag and the current time. The buffers are cleared whether
                            // or not an id was found.
                            if (Arrays.equals(commandText, comAnsList[0].toByteArray())){
                                if (idCom>0) {
                                    
                                    comAnsList[1].write(Command.getCommandAnswer(data));
                                    try {
                                            DBHelper.updCommandAns(idCom, comAnsList[1].toByteArray(), Command.isErrorAnswer(data),System.currentTimeMillis());
                                        }
                                         catch (SQLException ex) {
                                            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                                        }                                    
                                }
                                commandAnswers.remove(socket);
                            }
                            else
                                if (idCom>0) {
                                    try {
                                        DBHelper.updCommandAns(idCom, Command.getCommandAnswer(data), Command.isErrorAnswer(data),System.currentTimeMillis());
                                    }
                                     catch (SQLException ex) {
                                        NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                                    }                                    
                                }          
                        }else {
                            // Device-initiated reports take the same buffer logic as commands,
                            // with a larger 128-byte starting size for the answer, but they are
                            // stored by kind instead of against a command id.
                            ByteArrayOutputStream[] comAnsList = commandAnswers.get(socket);
                            if (comAnsList==null){
                                comAnsList = new ByteArrayOutputStream[2];
                                comAnsList[0] = new ByteArrayOutputStream(20);
                                comAnsList[0].write(commandText);
                                comAnsList[1] = new ByteArrayOutputStream(128);
                            }                        
                            byte[] toWrite = null;
                            // When the buffers match, toWrite is the accumulated answer plus this
                            // last part; otherwise it is only this packet's answer part.
                            if (Arrays.equals(commandText, comAnsList[0].toByteArray())){
                                comAnsList[1].write(Command.getCommandAnswer(data));
                                toWrite = comAnsList[1].toByteArray();
                                commandAnswers.remove(socket);
                            }
                            else{
                                toWrite = Command.getCommandAnswer(data);
                            }

                            
                            try {
                                // type 0 with hasWritten false means the command text matched none
                                // of the known report kinds, so the raw answer is stored once by
                                // insDeviceAns with its error flag.
                                int type=0;
                                boolean hasWritten = false;
                                // Parsed records are added to a batch, each with its own time, and
                                // committed once. A null parse result stores nothing but still
                                // sets hasWritten, so no raw fallback row is written.
                                if (Arrays.equals(commandText, Command.GPIOCHANGE)) {
                                    type=Command.GPIOCHANGEID;
                                   LinkedList<Command.GpioChange> list = Command.parseGpioChange(toWrite);
                                   if (list!=null){
                                       for (Command.GpioChange g :list) DBHelper.insDeviceAnsBatch(imei2, type, g.toByte(),g.time,false);
                                       DBHelper.insDeviceAnsBatchCommit();
                                   }
                                   hasWritten = true;
                                } 
                                else if (Arrays.equals(commandText, Command.ADCPERIODVOLT)||Arrays.equals(commandText, Command.ADCPERIODCUR)) {
                                    // Voltage and current period reports share the parser and
                                    // differ only in the stored type id.
                                    type=Arrays.equals(commandText, Command.ADCPERIODVOLT)?Command.ADCPERIODVOLTID:Command.ADCPERIODCURID;
                                    LinkedList<Command.AdcPeriod> list = Command.parseAdcPeriod(toWrite);
                                    if (list!=null) {
                                        for (Command.AdcPeriod  adc :list) DBHelper.insDeviceAnsBatch(imei2, type, adc.toByte(),adc.time,false);
                                        DBHelper.insDeviceAnsBatchCommit();
                                    }
                                    hasWritten = true;
                                } else if (Arrays.equals(commandText, Command.ADCCHANGEVOLT)||Arrays.equals(commandText,Command.ADCCHANGECUR)){
                                    // Voltage and current change reports share parseAdcChange in
                                    // the same way, with the id chosen by which command text
                                    // matched.
                                    type=Arrays.equals(commandText, Command.ADCCHANGEVOLT)?Command.ADCCHANGEVOLTID:Command.ADCCHANGECURID;
                                    LinkedList<Command.AdcChange> list = Command.parseAdcChange(toWrite);
                                    if (list!=null) {
                                        for (Command.AdcChange  adc :list) DBHelper.insDeviceAnsBatch(imei2, type, adc.toByte(),adc.time,false);
                                        DBHelper.insDeviceAnsBatchCommit();
                                    }
                                    hasWritten = true;
                                } else if (Arrays.equals(commandText, Command.COMCHANGE)) {
                                   type=Command.COMCHANGEID;
                                   LinkedList<Command.ComChange> list = Command.parseComChange(toWrite);
                                   if (list!=null) {
                                       for (Command.ComChange cm :list) DBHelper.insDeviceAnsBatch(imei2, type, cm.toByte(),cm.time,false);
                                       DBHelper.insDeviceAnsBatchCommit();

                                   }
                                   hasWritten = true;
                                }
                                if (!hasWritten) DBHelper.insDeviceAns(imei2, type, 
                                  toWrite, System.currentTimeMillis(), Command.isErrorAnswer(data));
                                
                                
                            } 
                            catch (SQLException ex) {
                            }
                            // This break leaves the switch, so the break after the catch below is
                            // reached only by the DISPCOMMAND branch and the IOException path.
                            break;
                        }
                    } catch (IOException ex) {
                        // An IOException from writing the answer buffers drops the connection and
                        // its partial answer.
                        ex.printStackTrace();
                        NIOServer.breakConnection(imei2,socket);
                        commandAnswers.remove(socket);
                    }
                    
                    break;
            }
        }
    }
    
    /**
     * Sends every live queued command for the IMEI in one pass, without waiting for answers. A
     * command is dropped when its attempts already exceed maxRemAttempts or it was queued more
     * than 24 hours ago. A command whose attempts equal the limit is still sent once more. A send
     * failure is swallowed and leaves both the attempt count and the sent mark in the database
     * unchanged.
     */
    public static void sendCommands(SocketChannel socket, String imei) throws SQLException {   //sending remote commands    
        ConcurrentLinkedQueue<RemoteDevCommand> queue = devCommands.get(imei);
        if(queue==null||queue.isEmpty()) return;
        Iterator<RemoteDevCommand> iterator = queue.iterator();
        while (iterator.hasNext()) {
            RemoteDevCommand next = iterator.next();
            if ((next.attempts>NIOServer.maxRemAttempts)||(System.currentTimeMillis() - next.queued>remoteLifeTime)) {
                iterator.remove();
            } else {
                try {
                    // Each command is wrapped into a binary-protocol frame by
                    // EncMessage.getCommandMessage together with its interrupt flag.
                    NIOServer.send(socket, EncMessage.getCommandMessage(next.command, next.interrupt).getData(),false);
                    next.attempts++;
                    DBHelper.updCommandSent(next.id);
                } catch (IOException ex) {
                }
            }
        }
    }    

    /**
     * Parses the login line, which is built from KEY=value fields each ended by a comma. It
     * replies with a mode string and registers the socket, taking a different path for known and
     * unknown IMEIs. Any missing comma after a field raises StringIndexOutOfBoundsException, and
     * any bad number raises NumberFormatException, an IllegalArgumentException. Both reach the
     * catch at the end, which logs the line and drops the connection.
     */
    private void handleAuthentication(DeviceMessage dM) {
        byte[] data = dM.getData();
        String s0 = new String(data);
        // Drops the final character of the joined login text before parsing.
        String s = s0.substring(0, s0.length() - 1);
        NIOServer.out("authentication: " + s);

        try {
            // The IMEI runs from after AT$IMEI= up to the next comma, and parseLong rejects a
            // non-numeric IMEI before the database is touched.
            String tempImei = s.substring(s.indexOf("AT$IMEI=") + 8);
            final String imei = tempImei.substring(0, tempImei.indexOf(","));
            long imeiL = Long.parseLong(imei);
            Device device;
            try {
                // A database failure while reading the device drops the connection before any
                // reply is sent.
                device = DBHelper.getDevice(imei);
            } catch (SQLException ex) {
                ex.printStackTrace();
                NIOServer.breakConnection(null, dM.socket);
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                return;
            }
            String out = "";
            // In main mode the reply starts with the local time as yyyyMMddHHmmss, each field
            // below 10 padded with a leading zero. For example, a month value of 3 is written as
            // 03, while a minute value of 45 stays 45.
            if (NIOServer.mainMode) {
                Calendar cal = Calendar.getInstance();
                out = out + cal.get(Calendar.YEAR);
                if (("" + (cal.get(Calendar.MONTH) + 1)).length() == 1) {
                    out = out + "0";
                }
                out = out + (cal.get(Calendar.MONTH) + 1);
                if (("" + cal.get(Calendar.DATE)).length() == 1) {
                    out = out + "0";
                }
                out = out + cal.get(Calendar.DATE);
                if (("" + cal.get(Calendar.HOUR_OF_DAY)).length() == 1) {
                    out = out + "0";
                }
                out = out + cal.get(Calendar.HOUR_OF_DAY);
                if (("" + cal.get(Calendar.MINUTE)).length() == 1) {
                    out = out + "0";
                }
                out = out + cal.get(Calendar.MINUTE);
                if (("" + cal.get(Calendar.SECOND)).length() == 1) {
                    out = out + "0";
                }
                out = out + cal.get(Calendar.SECOND);
            }
            String pass = "";
            // Each optional field is read from after its key up to the next comma; a field that is
            // absent keeps the default set just before it.
            if (s.contains("PSW=")) {
                String pass2 = s.substring(s.indexOf("PSW=") + 4);
                pass = pass2.substring(0, pass2.indexOf(","));
            }
            // The password is checked even when PSW is absent and pass is empty; a rejected value
            // throws, which drops the connection.
            if (!Validation.isDevicePass(pass)) {
                throw new IllegalArgumentException("wrong device password");
            }
            final String finalPass = pass;
            Integer csq = 0;
            if (s.contains("CSQ=")) {
                String csq2 = s.substring(s.indexOf("CSQ=") + 4);
                // CSQ, VER and REV must be integers, since a non-numeric value throws
                // NumberFormatException and ends the login.
                csq = Integer.parseInt(csq2.substring(0, csq2.indexOf(",")));
            }
            Integer version = 0;
            if (s.contains("VER=")) {
                String version2 = s.substring(s.indexOf("VER=") + 4);
                version = Integer.parseInt(version2.substring(0, version2.indexOf(",")));
            }
            final Integer finalVersion = version;
            boolean sim = false;
            if (s.contains("SIM=")) {
                String sim2 = s.substring(s.indexOf("SIM=") + 4);
                if (sim2.substring(0, sim2.indexOf(",")).equals("1")) {
                    sim = true;
                }
            }
            final Boolean finalSim = sim;
            String schedule = "";
            if (s.contains("TIM=")) {
                String sched2 = s.substring(s.indexOf("TIM=") + 4);
                schedule = sched2.substring(0, sched2.indexOf(","));
            }
            // An invalid TIM value is cleared; SDL, when present, then overrides it with "1" for
            // SDL=1 or with an empty string for any other value.
            if (!Validation.isTimetable(schedule)) {
                schedule = "";
            }
            if (s.contains("SDL=")) {
                String sched2 = s.substring(s.indexOf("SDL=") + 4);
                if (sched2.substring(0, sched2.indexOf(",")).equals("1")) {
                    schedule = "1";
                } else {
                    schedule = "";
                }
            }
            final String finalSchedule = schedule;
            String balance = "";
            if (s.contains("BLN=")) {
                balance = s.substring(s.indexOf("BLN=") + 4);
                // BLN may be the last field with no comma after it; the exception is then only
                // printed and the rest of the line is kept, to be judged by isBalance.
                try {
                    balance = balance.substring(0, balance.indexOf(","));
                } catch (IndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }

            }
            if (!Validation.isBalance(balance)) {
                balance = "";
            }
            boolean tc65 = false;
            if (s.contains("TYP=")) {
                String tc652 = s.substring(s.indexOf("TYP=") + 4);
                if (tc652.substring(0, tc652.indexOf(",")).equals("TC65")) {
                    tc65 = true;
                }
            }
            final boolean finalTC65 = tc65;
            boolean server = false;
            if (s.contains("MOD=")) {
                String server2 = s.substring(s.indexOf("MOD=") + 4);
                if (server2.substring(0, server2.indexOf(",")).equals("SRV")) {
                    server = true;
                }
            }
            final boolean finalServer = server;
            String ipAndPort2 = "";
            // The host must resolve through InetAddress.getByName and the PORT value must parse as
            // an int; only then is "host:port" kept, for example host h with port 5000 gives
            // "h:5000". Any failure leaves the value empty without ending the login.
            if (s.contains("IP=")) {
                String ipAndPort = s.substring(s.indexOf("IP=") + 3);
                String ip2 = ipAndPort.substring(0, ipAndPort.indexOf(","));
                try {
                    InetAddress.getByName(ip2);
                    ipAndPort = s.substring(s.indexOf("PORT=") + 5);
                    String port2 = ipAndPort.substring(0, ipAndPort.indexOf(","));
                    Integer.parseInt(port2);
                    ipAndPort2 = ip2 + ":" + port2;
                } catch (UnknownHostException | NumberFormatException ex) {
                }
            }
            final String finalIpAndPort = ipAndPort2;
            Integer revision = 0;
            if (s.contains("REV=")) {
                String revision2 = s.substring(s.indexOf("REV=") + 4);
                revision = Integer.parseInt(revision2.substring(0, revision2.indexOf(",")));
            }
            final Integer finalRevision = revision;
            String int_ver = "-";
            // INT defaults to "-" when absent, but becomes an empty string when present and not
            // numeric.
            if (s.contains("INT=")) {
                String intVer2 = s.substring(s.indexOf("INT=") + 4);
                int_ver = intVer2.substring(0, intVer2.indexOf(","));
                try {
                    Integer.parseInt(int_ver);
                } catch (NumberFormatException e) {
                    int_ver = "";
                }
            }
            final String finalInt_ver = int_ver;
            String hdw = "-";
            // HDW is checked with the same validator as the balance, and falls back to "-" when
            // absent or rejected.
            if (s.contains("HDW=")) {
                String hdw2 = s.substring(s.indexOf("HDW=") + 4);
                hdw = hdw2.substring(0, hdw2.indexOf(","));
                if (!Validation.isBalance(hdw)) {
                    hdw = "-";
                }
            }
            final String finalHdw = hdw;
            String colprot = "";
            // COLPROT is kept only if isEncapsVer accepts it, because the branches below parse it
            // with Float.parseFloat to turn on binary mode for the socket.
            if (s.contains("COLPROT=")) {
                String colprot2 = s.substring(s.indexOf("COLPROT=") + 8);
                colprot = colprot2.substring(0, colprot2.indexOf(","));
                if (!Validation.isEncapsVer(colprot)) {
                    colprot = "";
                }
            }
            final String finalColprot = colprot;
            String device_type = "";
            if (s.contains("DEV=")) {
                String device_type2 = s.substring(s.indexOf("DEV=") + 4);
                device_type = device_type2.substring(0, device_type2.indexOf(","));
                if (!Validation.isDevType(device_type)) {
                    device_type = "";
                }
            }
            final String finalDevType = device_type;
            Address address = null;
            try {
                // isAuthenticated yields the device's address for a known IMEI and password, or
                // null, which sends the login down the newMode path for unknown devices.
                address = DBHelper.isAuthenticated(imei, pass);
            } catch (SQLException ex) {
                ex.printStackTrace();
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                NIOServer.breakConnection(null, dM.socket);
                return;
            }
            
            if (address == null) {            //approve device if there's no such device in devices table
                Integer type = ATM2;
                if (tc65) {
                    type = TC65;
                }
                switch (newMode) {
                    // Auto-approval: the mode reply is sent and any older session for the IMEI is
                    // dropped. The database work is then queued on dbExecutor: add the device,
                    // record the login, open the TCP listener and bind the new address. The
                    // address is only known inside that task, so registerOnline is given null and
                    // does not bind it.
                    case AUTOADD: {
                        String outString = out + buildModeCommand(s, imei, imeiL);
                        final String description = "";
                        if (NIOServer.mainMode) { 
                            NIOServer.send(dM.socket, outString.getBytes(),false);
                            NIOServer.out("send mode: " + outString);
                        }                                                
                        ServiceThread.newTypes.put(imei, type);
                        SocketChannel channel = NIOServer.onlineImei.get(imei);
                        if (channel != null) {
                            NIOServer.breakConnection(imei, channel);
                        }
                        dbExecutor.submit(new Runnable() {
                            public void run() {
                                try {
                                    WorkerThread.deviceApproved(imei, description, finalPass);
                                    Address ipAndPort2 = DBHelper.doAuthentification(imei, finalPass, Device.ONLINE, finalVersion, finalSim, finalSchedule, finalTC65, finalServer, finalIpAndPort, finalRevision, finalInt_ver, finalHdw, finalColprot, finalDevType);
                                    if (!openServerSocketsOnStart) {
                                        try {
                                            startAppTCPThread(ipAndPort2, dM.socket);
                                        } catch (IOException ex) {
                                            DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);
                                        }
                                    }
                                    WorkerThread.portsForDevices.put(ipAndPort2, dM.socket);
                                    WorkerThread.devicesForPorts.put(dM.socket, ipAndPort2);
                                    // The freshly added Device is read back so ForeignService gets
                                    // the stored record, not the login data.
                                    ForeignService.addDevChanged(DBHelper.getDevice(imei));
                                } catch (SQLException ex) {
                                    ex.printStackTrace();
                                    NIOServer.breakConnection(null, dM.socket);
                                }
                            }
                        });
                        registerOnline(imei, address, dM);
                        logGprsConnection(imei, csq, sim, balance, version, revision);
                        // Binary mode and queued remote commands are applied only when no firmware
                        // or settings job is pending for the IMEI; otherwise the socket stays in
                        // plain mode for that exchange.
                        if (!colprot.isEmpty() && !updateFirmware.containsKey(imei) && !tc65Settings.containsKey(imei) && !atmSettings.containsKey(imei)) {
                            WorkerThread.encapsProtocols.put(dM.socket, Float.parseFloat(colprot));
                            try {
                                sendCommands(dM.socket, imei);
                            } catch (SQLException ex) {
                                ex.printStackTrace();
                            }
                        }                        
                    break;
                    }
                    case REQUESTADD:
                        // Reloads the allowed list at most once per 60 seconds from this path; the
                        // timer also reloads it on its own ticks.
                        if(System.currentTimeMillis()-allowedImsLoadedAt>1000*60) {
                            allowedIms = ParseFiles.getAllowedIms();
                            allowedImsLoadedAt = System.currentTimeMillis();
                        }
                        if (!allowedIms.contains(imei)) {
                            //not allowed yet: remember the imei and wait for approval
                            String outString = out + ",MOD=DAT,\r";
                            // The socket is parked in waitImei, so processMessage ignores its
                            // packets. The password and type are kept in ServiceThread maps until
                            // the timer or deviceApproved registers the device.
                            waitImei.put(dM.socket, imei);
                            ServiceThread.newDevices.put(imei, pass);
                            ServiceThread.newTypes.put(imei, type);



                            if (NIOServer.mainMode) {
                                NIOServer.send(dM.socket, outString.getBytes(),false);
                                NIOServer.out("send mode: " + outString);
                            }
                            // Starts the approval timer if it stopped after its last waiting
                            // device was handled.
                            if (!allowedImsTimer.isRunning()) allowedImsTimer.start();
                            if (!colprot.isEmpty()) {
                                WorkerThread.encapsProtocols.put(dM.socket, Float.parseFloat(colprot));
                            }
                        } 
                        else {
                            // An allowed IMEI is registered exactly as under AUTOADD, including
                            // the queued database task and the conditional start of binary mode.
                            String outString = out + buildModeCommand(s, imei, imeiL);
                            final String description = "";
                            if (NIOServer.mainMode) { 
                                NIOServer.send(dM.socket, outString.getBytes(),false);
                                NIOServer.out("send mode: " + outString);
                            }                                                
                            ServiceThread.newTypes.put(imei, type);
                            SocketChannel channel = NIOServer.onlineImei.get(imei);
                            if (channel != null) {
                                NIOServer.breakConnection(imei, channel);
                            }
                            dbExecutor.submit(new Runnable() {
                                public void run() {
                                    try {
                                        WorkerThread.deviceApproved(imei, description, finalPass);
                                        Address ipAndPort2 = DBHelper.doAuthentification(imei, finalPass, Device.ONLINE, finalVersion, finalSim, finalSchedule, finalTC65, finalServer, finalIpAndPort, finalRevision, finalInt_ver, finalHdw, finalColprot, finalDevType);
                                        if (!openServerSocketsOnStart) {
                                            try {
                                                startAppTCPThread(ipAndPort2, dM.socket);
                                            } catch (IOException ex) {
                                                DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);
                                            }
                                        }
                                        WorkerThread.portsForDevices.put(ipAndPort2, dM.socket);
                                        WorkerThread.devicesForPorts.put(dM.socket, ipAndPort2);
                                        ForeignService.addDevChanged(DBHelper.getDevice(imei));
                                    } catch (SQLException ex) {
                                        ex.printStackTrace();
                                        NIOServer.breakConnection(null, dM.socket);
                                    }
                                }
                            });
                            registerOnline(imei, address, dM);
                            logGprsConnection(imei, csq, sim, balance, version, revision);
                            if (!colprot.isEmpty() && !updateFirmware.containsKey(imei) && !tc65Settings.containsKey(imei) && !atmSettings.containsKey(imei)) {
                                WorkerThread.encapsProtocols.put(dM.socket, Float.parseFloat(colprot));
                                try {
                                    sendCommands(dM.socket, imei);
                                } catch (SQLException ex) {
                                    ex.printStackTrace();
                                }
                            }                        

                        }
                    break;
                    case NOADD:
                        // No registration: the device is told to use data mode, and its
                        // pending-approval entry is removed. Its DATA is later dropped in run()
                        // because no address is ever bound to the socket.
                        String outString = out + ",MOD=DAT,\r";
                        if (NIOServer.mainMode) {
                            NIOServer.send(dM.socket, outString.getBytes(),false);
                            NIOServer.out("send mode: " + outString);
                        }
                        ServiceThread.newDevices.remove(imei);
                        if (!colprot.isEmpty()) {
                            WorkerThread.encapsProtocols.put(dM.socket, Float.parseFloat(colprot));
                        }
                }
                // Every unknown-device branch ends with the socket and IMEI mapped both ways,
                // which moves later chunks off the pre-login path in processMessage.
                NIOServer.imeiOnline.put(dM.socket, imei);
                NIOServer.onlineImei.put(imei, dM.socket);
            } 
            //device already exists in the database
            else {
                // Known device: its mode reply may ask for a firmware or settings exchange instead
                // of data mode.
                String outString = buildModeCommand(s, imei, imeiL);
                outString = out + outString;
                NIOServer.out("send mode: " + outString);
                if (NIOServer.mainMode) NIOServer.send(dM.socket, outString.getBytes(),false);
                // The address is bound before registerOnline, which binds it again and also drops
                // any earlier socket of the same IMEI.
                WorkerThread.portsForDevices.put(address, dM.socket);
                WorkerThread.devicesForPorts.put(dM.socket, address);
                try {
                    registerOnline(imei, address, dM);
                    logGprsConnection(imei, csq, sim, balance, version, revision);
                    // Unlike the new-device path, binary mode and sendCommands are applied here
                    // even when a firmware or settings job is pending.
                    if (!colprot.isEmpty()) {
                        WorkerThread.encapsProtocols.put(dM.socket, Float.parseFloat(colprot));
                        try {
                            sendCommands(dM.socket, imei);
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The status written is ONLINE when the reply contains "DAT,", otherwise
                    // REMOTE; for example a reply ending ",MOD=SET,PSW=x,\r" stores REMOTE.
                    DBHelper.doAuthentification(imei, finalPass, outString.contains("DAT,") ? Device.ONLINE : Device.REMOTE, finalVersion, finalSim, finalSchedule, finalTC65, finalServer, finalIpAndPort, finalRevision, finalInt_ver, finalHdw, finalColprot, finalDevType);
                    ForeignService.addDevChanged(imei);
                    if (!openServerSocketsOnStart) {
                        try {
                        startAppTCPThread(address, dM.socket);
                        } catch (IOException ex) {
                            DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);
                        }
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                    NIOServer.breakConnection(null, dM.socket);
                }
            }
        } catch (StringIndexOutOfBoundsException | IllegalArgumentException ex) {
            NIOServer.log(Level.INFO, "Error authenticating device, start log: {0}. Exception {1}.", new Object[]{s, Ex.stack(ex)});
            NIOServer.breakConnection(null, dM.socket);
        }

    }

    /**
     * Captures the connection time at the moment of the call and records the login on dbExecutor,
     * so the entry keeps that time even if the task runs later. The SIM flag is passed inverted.
     */
    private static void logGprsConnection(final String imei, final Integer csq, final boolean sim, final String balance, final int version, final int revision) {
        final long connectedAt = System.currentTimeMillis();
        dbExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    DBHelper.addGPRSConnectionEntry(imei, csq, !sim, balance, version,revision,connectedAt);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Drops any earlier session for the same IMEI, then maps the new socket and IMEI both ways.
     * For a known device (non-null address) it also clears pending-approval data, removes the
     * first waitImei entry for the IMEI, binds the address and reports the online state change to
     * ModemThread.
     */
    private static void registerOnline(String imei, Address address, DeviceMessage dM) {    
        try {
            boolean newDev = address==null;
            SocketChannel dest = NIOServer.onlineImei.get(imei);
            if (dest != null) {
                System.out.println("removing old dest channel");
                NIOServer.breakConnection(imei, dest);
            }
            if (!newDev) {
                final String imeiCompare = imei;
                ServiceThread.newDevices.remove(imei);
                ServiceThread.newDescriptions.remove(imei);
                //drop the first waiting entry for this imei
                Iterator<Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
                while (it.hasNext()) {
                    if (it.next().getValue().equals(imeiCompare)) {
                        it.remove();
                        break;
                    }
                }
            }
            if (!newDev) {
                WorkerThread.portsForDevices.put(address, dM.socket);
                WorkerThread.devicesForPorts.put(dM.socket, address);
            }
            NIOServer.imeiOnline.put(dM.socket, imei);
            NIOServer.onlineImei.put(imei, dM.socket);
            if (!newDev) ModemThread.addDevStateChanged(imei, System.currentTimeMillis(),true);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            NIOServer.log(Level.INFO, "Error authenticating device {0}: {1}.", new Object[]{imei, Ex.stack(ex)});
            NIOServer.breakConnection(null, dM.socket);
        }
    }
    
    /**
     * Builds the ",MOD=..." part of the login reply; it always yields DAT outside main mode.
     * Inside main mode the pending jobs are checked in the order firmware, TC65, ATM. An expired
     * job gets DAT and is dropped, and a job past maxRemAttempts is reported as failed and gets
     * DAT. Otherwise the reply is FRM or SET with the service password.
     */
    private String buildModeCommand(String s, String imei, long imeiL) { //builds device mode command 
        String outString = ",MOD=";
        if (NIOServer.mainMode) {
            if (updateFirmware.containsKey(imei)) { //if it's updating
                boolean prog = true;
                if (s.contains("VER=")) {
                    // Reads the two characters after VER=; "01" or any value starting with 1
                    // clears prog. For example VER=15 gives "15", so prog is false.
                    String version2 = s.substring(s.indexOf("VER=") + 4, s.indexOf("VER=") + 6);
                    if (version2.equals("01") || version2.startsWith("1")) {
                        prog = false;
                    }
                }
                FirmUpdate fu = updateFirmware.get(imei);
                if (new Date().getTime() - fu.queued > remoteLifeTime) { //data Lifetime in updates is expired
                    NIOServer.out("imei: " + imeiL + " fu.queued>remoteLifeTime");
                    outString += "DAT,\r";
                    RemoteSettingsTC65.servicePass.remove(imei);
                    updateFirmware.remove(imei);
                } else { //data Lifetime is not expired
                    NIOServer.out("imei: " + imeiL + " attempts " + FirmUpdate.attempts.get(imei) + ". prog: " + prog);
                    // On the first try the counter starts at 0 when prog is true and at 1 when it
                    // is false, and each later login adds 1. If maxRemAttempts were 3, a prog
                    // device would get FRM on logins with counts 0, 1, 2 and 3, and DAT with an
                    // error report at count 4.
                    if (FirmUpdate.attempts.get(imei).intValue() == SingleService.ATTEMPTSUNKNOWN) { //if it's a first update try
                        if (prog == true) {
                            FirmUpdate.attempts.put(imei, 0);
                        } else {
                            FirmUpdate.attempts.put(imei, 1);
                        }
                    } else {
                        FirmUpdate.attempts.put(imei, FirmUpdate.attempts.get(imei) + 1);
                    }
                    if (FirmUpdate.attempts.get(imei) > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteUpdateErrorOccured(imei, false);
                        outString += "DAT,\r";
                    } else {
                        updateFirmware.put(imei, fu);
                        // PAG=0000 asks the device to begin the update at the first page.
                        outString += "FRM,PSW=" + FirmUpdate.servicePass.get(imei) + ",PAG=0000,\r";
                    }
                }
            } //if it's not updating
            else if (tc65Settings.containsKey(imei)) {
                RemoteSettingsTC65 rs = tc65Settings.get(imei);
                if (new Date().getTime() - rs.queued > remoteLifeTime) {
                    outString += "DAT,\r";
                    tc65Settings.remove(imei);
                    RemoteSettingsTC65.servicePass.remove(imei);
                } else {
                    // The attempt counter must already exist for the IMEI, because get is unboxed
                    // directly into an int.
                    int attempt = RemoteSettingsTC65.attempts.get(imei);
                    attempt++;
                    RemoteSettingsTC65.attempts.put(imei, attempt);
                    tc65Settings.put(imei, rs);
                    if (attempt > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(imei, false);
                        outString += "DAT,\r";
                    } else {
                        outString += "SET,PSW=" + RemoteSettingsTC65.servicePass.get(imei) + ",\r";
                    }
                }
            } else if (atmSettings.containsKey(imei)) {
                NIOServer.out("atmSettings contains imei " + imei);
                RemoteSettingsATM rs = atmSettings.get(imei);
                if (new Date().getTime() - rs.queued > remoteLifeTime) {
                    outString += "DAT,\r";
                    RemoteSettingsATM.servicePass.remove(imei);
                    atmSettings.remove(imei);
                } else {
                    int attempt = RemoteSettingsATM.attempts.get(imei);
                    attempt++;
                    RemoteSettingsATM.attempts.put(imei, attempt);
                    if (attempt > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(imei, false);
                        outString += "DAT,\r";
                    } else {
                        outString += "SET,PSW=" + RemoteSettingsATM.servicePass.get(imei) + ",\r";
                    }
                }
            } else {
                NIOServer.out("atmSettings and firmwareUpdate NOT contain imei " + imeiL);
                outString += "DAT,\r";
            }
        } else {
            outString += "DAT,\r";
        }
        return outString;
    }

    /**
     * Drives a firmware update by the device's text replies, only for an IMEI with a pending
     * update. PASSOK sends page 0. PASSWRONG and an out-of-range page request end the job,
     * recorded with result codes 5 and 4. OK followed by CR LF ends it with code 2 and clears the
     * password and counter. ServiceThread.updReportReady is called once no update remains.
     */
    private void handlePageRequest(final DeviceMessage dM, String imei) {

        if (imei==null || !updateFirmware.containsKey(imei)) return;
        FirmUpdate fu = updateFirmware.get(imei);
        String s = new String(dM.getData());

        switch (s) {
            case PASSOK:    //request for first page or repeated request 
                if (devUseEnc(dM.socket)) { //for devices with encapsulated proto
                    try {
                        // Binary-protocol devices get the page inside a FIRMUPDATE frame, while
                        // plain devices get the raw page bytes.
                        NIOServer.send(dM.socket, new EncMessage(EncMessage.FIRMUPDATE, fu.firmPages.get(0)).getData(),false);
                    } catch (IOException ex) {
                        NIOServer.breakConnection(imei, dM.socket);
                        NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                    }
                } else {
                    NIOServer.send(dM.socket, fu.firmPages.get(0),false);
                }
                break;
            case PASSWRONG:
                updateFirmware.remove(imei);
                try {
                    DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), 5);
                } catch (IOException | SQLException ex) {
                    NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                }
                NIOServer.breakConnection(imei, dM.socket);
                if (updateFirmware.isEmpty()) {
                    ServiceThread.updReportReady();
                }
                break;
            case UPDATEFINISHED:     //firmware has been updated
                NIOServer.breakConnection(imei, dM.socket);
                try {
                    DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), 2); //firmware update successful
                } catch (SQLException | IOException ex) {
                    NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                }
                updateFirmware.remove(imei);
                FirmUpdate.servicePass.remove(imei);
                FirmUpdate.attempts.remove(imei);
                if (updateFirmware.isEmpty()) {
                    NIOServer.out("updateFirmware is empty");
                    ServiceThread.updReportReady();
                }
                break;
            default:
                //device requests particular page: OK%%%(int)number
                try {
                    // A page request looks like "OK%%%3", which splits into "OK" and "3" and sends
                    // page index 3. With four pages, "OK%%%4" is past the end and ends the update.
                    String[] s1 = s.split("%%%");
                    if (s1.length != 2) {
                        throw new NumberFormatException("wrong page request: " + s);
                    }
                    int i = Integer.parseInt(s1[1]);
                    if (i < 0) {
                        throw new NumberFormatException("wrong page request: " + s);
                    }
                    if (s1[0].equals(FIRMOK)) { //if device is updating successfully
                        if (fu.firmPages.size() > i) {
                            if (devUseEnc(dM.socket)) {
                                NIOServer.send(dM.socket, new EncMessage(EncMessage.FIRMUPDATE, fu.firmPages.get(i)).getData(),false);
                            } else {
                                NIOServer.send(dM.socket, fu.firmPages.get(i),false);
                            }
                        } else {
                            NIOServer.breakConnection(imei, dM.socket);
                            try {
                                DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), 4);
                            } catch (SQLException ex) {
                            } catch (IOException ex) {
                            }
                            updateFirmware.remove(imei);
                            if (updateFirmware.isEmpty()) {
                                ServiceThread.updReportReady();
                            }
                        }
                    } else {
                        // Any prefix other than OK is thrown as an IOException, so it is handled
                        // like a malformed request: disconnect and report an update error.
                        throw new IOException("wrong device's answer: " + s);
                    }
                } catch (NumberFormatException | IOException ex) {
                    //Error occured while processing page request.
                    NIOServer.log(Level.INFO, "Error processing page request: {0}. Request came: {1}", new Object[]{Ex.stack(ex), s});
                    NIOServer.breakConnection(imei, dM.socket);
                    NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                }
        }

    }

    /**
     * Answers a TC65 device during a settings change. PASSOK sends the settings file, framed for
     * binary devices. PASSWRONG and SETTINGSOK end the job with result codes 3 and 0.
     * SETTINGSERROR and unknown replies break the connection and report a settings error. An
     * unknown reply is also logged through the IOException caught below.
     */
    private void handleTc65Settings(DeviceMessage dM, String imei) {
        RemoteSettingsTC65 rs = tc65Settings.get(imei);
        try {
            String s = new String(dM.getData());
            switch (s) {
                case PASSOK:    //send settings file to the device
                    if (devUseEnc(dM.socket)) {
                        NIOServer.send(dM.socket, new EncMessage(EncMessage.TC65SETUPDATE, rs.file).getData(),false);
                    } else {
                        NIOServer.send(dM.socket, rs.file,false);
                    }
                    break;
                case PASSWRONG:
                    tc65Settings.remove(imei);
                    NIOServer.breakConnection(imei, dM.socket);
                    try {
                        DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 3);
                    } catch (IOException ex) {
                    }
                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }
                    break;
                case SETTINGSOK:     //tc65 settings have been changed
                    tc65Settings.remove(imei);
                    NIOServer.breakConnection(imei, dM.socket);
                    RemoteSettingsTC65.servicePass.remove(imei);
                    try {
                        DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 0);
                    } catch (IOException ex) {
                    }
                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }
                    break;
                case SETTINGSERROR:
                    NIOServer.breakConnection(imei, dM.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    break;
                default:
                    NIOServer.breakConnection(imei, dM.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    throw new IOException("unknown tc65 answer during settings change: " + s);
            }
        } catch (SQLException | IOException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
            NIOServer.breakConnection(imei, dM.socket);
        }
    }

    /**
     * Sends ATM settings commands one at a time. Each device reply has the form answer%%%n, where
     * n is the index of the next command wanted. For n above 0, the text before %%% must match the
     * okAnswer of command n-1, ignoring case. For example, with three commands, "ok%%%1" checks
     * command 0 and sends command 1, and a valid "ok%%%3" ends the job with result code 1.
     */
    private void handleAtmSettings(DeviceMessage dM, String imei) {
        //device answers with OK%%%(int)page
        RemoteSettingsATM rs = atmSettings.get(imei);
        String s = new String(dM.getData());
        switch (s) {
            case PASSOK:
                if (devUseEnc(dM.socket)) {
                    try {
                        NIOServer.send(dM.socket, new EncMessage(EncMessage.ATMSETUPDATE, rs.commands.get(0).command.getBytes()).getData(),false);
                    } catch (IOException ex) {
                        NIOServer.breakConnection(imei, dM.socket);
                        NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    }
                } else {
                    NIOServer.send(dM.socket, rs.commands.get(0).command.getBytes(),false);
                }
                break;
            case PASSWRONG:
                atmSettings.remove(imei);
                try {
                    DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 3);
                } catch (SQLException | IOException ex) {
                }
                NIOServer.breakConnection(imei, dM.socket);
                if (atmSettings.isEmpty()) {
                    ServiceThread.settingsReportReady();
                }
                break;
            case UPDATEFINISHED:
                NIOServer.breakConnection(imei, dM.socket);
                try {
                    DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 0);
                } catch (SQLException | IOException ex) {
                    NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                }
                atmSettings.remove(imei);
                if (atmSettings.isEmpty()) {
                    NIOServer.out("atmSettings is empty");
                    ServiceThread.settingsReportReady();
                }
                break;
            default:
                try {
                    String[] s1 = s.split("%%%");
                    if (s1.length != 2) {
                        throw new IOException("wrong device response: " + s);
                    }
                    int i = Integer.parseInt(s1[1]);
                    if (i < 0) {
                        throw new IOException("wrong device response: " + s);
                    }
                    boolean ok = true;
                    if (i != 0) //check the answer to the previous command
                    {
                        // The size check guards the list lookup through short-circuit &&; for
                        // example n of 5 with three commands gives false, and the reply is handled
                        // as an error.
                        ok = i <= rs.commands.size() && s1[0].equalsIgnoreCase(rs.commands.get(i - 1).okAnswer);
                    }
                    if (ok) {
                        if (rs.commands.size() > i) {
                            if (devUseEnc(dM.socket)) {
                                NIOServer.send(dM.socket, new EncMessage(EncMessage.ATMSETUPDATE, rs.commands.get(i).command.getBytes()).getData(),false);
                            } else {
                                NIOServer.send(dM.socket, rs.commands.get(i).command.getBytes(),false);
                            }
                        } else {
                            NIOServer.breakConnection(imei, dM.socket);
                            try {
                                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 1);
                            } catch (SQLException | IOException ex) {
                            }
                            atmSettings.remove(imei);
                            RemoteSettingsATM.servicePass.remove(imei);
                            if (atmSettings.isEmpty()) {
                                ServiceThread.settingsReportReady();
                            }
                        }
                    } else {
                        throw new IOException("wrong device's response: " + s);
                    }
                } catch (NumberFormatException | IOException ex) {
                    NIOServer.log(Level.INFO, "Error processing ATMSettings: {0}", new Object[]{Ex.stack(ex)});
                    NIOServer.breakConnection(imei, dM.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                }
        }
    }

    private static boolean isKeepalive(byte[] data) {
        return Arrays.equals(data, keepalive);
    }

    /**
     * Registers an approved IMEI: the Device is built from "imei=...~description=..." split with
     * limit -1, so an empty description still gives an empty trailing field. The password and the
     * TC65 flag come from the pending maps. After the insert it clears the pending data and every
     * waitImei entry for the IMEI.
     */
    public static void deviceApproved(String text_imei, String description, String pass) throws SQLException {
        String device_str = "imei=" + text_imei + "~description=" + description;
        Device device = new Device(device_str.split("~", -1));
        device.setPassword(pass);
        device.setTC65(ServiceThread.newTypes.get(text_imei).equals(TC65));
        DBHelper.addDevice(device);
        ServiceThread.newDevices.remove(text_imei);
        ServiceThread.newTypes.remove(text_imei);
        Iterator<Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
        while (it.hasNext()) {
            if (text_imei.equals(it.next().getValue())) {
                it.remove();
            }
        }
    }

    /**
     * Clears all pending approval data and waitImei entries for the IMEI without adding it to the
     * database, then breaks its connection.
     */
    public static void deviceApproved(String text_imei) throws SQLException {
        ServiceThread.newDevices.remove(text_imei);
        ServiceThread.newTypes.remove(text_imei);
        Iterator<Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
        while (it.hasNext()) {
            if (text_imei.equals(it.next().getValue())) {
                it.remove();
            }
        }
        NIOServer.breakConnection(text_imei);
    }
    
    /**
     * Applies an edited device record to running state. Its branches handle COM to IP, a new IP
     * device without an address, an unchanged address or a COM device staying COM, a changed IP
     * address, and IP or new to COM. It returns false only when an IP device needs an address and
     * none is free.
     */
    public static boolean deviceEdited(Device device, Device previous) throws SQLException {
        if (previous != null && !previous.isIp() || device.isIp()) {
            if (previous != null && !previous.isIp() && device.isIp()) { //com device becomes ip device
                SocketChannel sc = stopAppCOMThread(previous.getAddress());
                // A null, empty or "0" IP counts as unassigned, so a free ip:port is taken from
                // the database and saved for the device.
                if (device.getIP() == null || device.getIP().isEmpty() || device.getIP().equals("0")) {
                    NIOServer.out("1st free ip:port");
                    Address addr = DBHelper.getFreeIpAndPort();
                    if (addr == null) {
                        DBHelper.addEventMessage(DBHelper.language[36], org.apache.log4j.Level.ERROR);
                        return false;
                    }
                    device.setIP(addr.host);
                    device.setPort(addr.port);
                    DBHelper.updDevAdress(device.getImei(), addr);      //asked new ip and port for the device
                }
                // The listener is opened now only when listeners open at start or the device is
                // online, and the socket from the stopped COM thread is rebound to the new
                // address.
                if (openServerSocketsOnStart||NIOServer.onlineImei.get(previous.getImei())!=null) {
                    try {
                        startAppTCPThread(device.getAddress(), sc);
                    } catch (IOException ex) {
                        DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);
                    }
                }
                if (device.getCallback()) WorkerAppThread.callbackOn.add(device.getAddress());
            } else if (previous == null && device.isIp() && (device.getIP()==null||device.getIP().isEmpty())){
                Address addr = DBHelper.getFreeIpAndPort();
                if (addr == null) {
                    DBHelper.addEventMessage(DBHelper.language[36], org.apache.log4j.Level.ERROR);
                    return false;
                }
                device.setIP(addr.host);
                device.setPort(addr.port);
                DBHelper.updDevAdress(device.getImei(), addr);      //asked new ip and port for the device
                // previous is null in this branch, so only openServerSocketsOnStart decides
                // whether the listener opens now, and no device socket is bound.
                if (openServerSocketsOnStart||(previous != null && NIOServer.onlineImei.get(previous.getImei()) != null)) {
                    try {                       
                        startAppTCPThread(device.getAddress(), null);
                    } catch (IOException ex) {
                        DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);

                    }
                }
                if (device.getCallback()) WorkerAppThread.callbackOn.add(device.getAddress());
            } else if (previous != null && previous.getIP().equalsIgnoreCase(device.getIP()) && previous.getPort().toString().equalsIgnoreCase(device.getPort().toString()) || !device.isIp()) { //address not changed or com device stays com
                // A COM device whose IP field changed gets its thread restarted, keeping the bound
                // socket.
                if (previous != null && !previous.isIp() && !device.isIp() && !previous.getIP().equals(device.getIP())) {
                    startAppCOMThread(device, stopAppCOMThread(previous.getAddress()));
                } else if (previous != null && previous.getCallback() != device.getCallback()) {
                    if (previous.isIp()) {
                        if (!device.getCallback()) WorkerAppThread.callbackOn.remove(device.getAddress());
                        else WorkerAppThread.callbackOn.add(device.getAddress());
                    } else {
                        singleThreads.get(device.getAddress()).setCallback(device.getCallback());
                    }
                }
            } else {
                // Changed IP address: the old listener is closed with the session finished, and
                // the device socket it returns is bound to the new address.
                SocketChannel sc = previous == null ? null : stopAppTCPThread(previous.getAddress(), true);
                if (openServerSocketsOnStart||(previous != null && NIOServer.onlineImei.get(previous.getImei()) != null)) {
                    try {
                        startAppTCPThread(device.getAddress(), sc);
                    } catch (IOException ex) {
                        DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);
                    }
                    
                }
                if (previous != null) WorkerAppThread.callbackOn.add(previous.getAddress());
                if (device.getCallback()) WorkerAppThread.callbackOn.add(device.getAddress());
            }
        } else { //device becomes com device
            // IP or new device becoming COM: any old listener is closed and taken out of
            // callbackOn, and its socket, or null, goes to the new COM thread.
            SocketChannel sc = null;
            if (previous != null) {
                sc = stopAppTCPThread(previous.getAddress(), true);            
                WorkerAppThread.callbackOn.remove(previous.getAddress());
            }   //sc now has either SocketChannel or NULL value pointer
            startAppCOMThread(device, sc);
        }
        return true;
    }

    /**
     * For each removed device it stops the COM thread or TCP listener that matches its kind,
     * breaks the device connection, and drops its pending firmware and settings jobs.
     */
    public static void devicesRemoved(ArrayList<Device> list) throws SQLException {          //disconnect removed devices        
        for (int i = 0; i < list.size(); i++) {
            Device device = list.get(i);
            String imei = device.getImei();                       
                if (!device.isIp()) {
                    NIOServer.out("type == 0");
                    WorkerThread.stopAppCOMThread(device.getAddress());
                    NIOServer.breakConnection(imei);
                    deleteRemoteEntries(imei);
                } else {
                    WorkerThread.stopAppTCPThread(device.getAddress(), true);
                    NIOServer.breakConnection(imei);
                    deleteRemoteEntries(imei);
                }
        }
    }
    
    /**
     * A pending TC65 settings file with its creation time, which buildModeCommand compares with
     * remoteLifeTime. The service password and attempt counter are kept per IMEI in static maps
     * outside the instance.
     */
    public static class RemoteSettingsTC65 {

        public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<>();
        public byte[] file;
        public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<>();
        public long queued;

        public RemoteSettingsTC65(byte[] file) {
            this.file = file;
            queued = new Date().getTime();
        }
    }

    /**
     * A pending list of ATM settings commands, sent one by one by handleAtmSettings, with its
     * creation time for the 24-hour expiry. The service password and attempt counter are kept per
     * IMEI in static maps.
     */
    public static class RemoteSettingsATM {

        public ArrayList<ATMCommand> commands;
        public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<>();
        public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<>();
        public long queued;

        public RemoteSettingsATM(ArrayList<ATMCommand> commands) {
            this.commands = commands;
            queued = new Date().getTime();
        }
    }
}
