/*
 * Serves one service client over a blocking socket on its own thread. The first message either
 * hands the socket and its streams to a ForeignService thread (FOREIGNAUTH) or must carry
 * "user@@@password", which DBHelper checks before the access level is sent back. After that, run()
 * loops forever: it reads one message, dispatches on its type and writes the reply. The types
 * cover new-device approval, device edits and removal, calls and SMS through ModemThread, firmware
 * and remote-settings pushes, delivery settings, remote commands and COM port pairs. The public
 * need/ready flags and imeiSettings are fields other threads can reach; the ready flags are only
 * read and cleared here, by NEW polling. Any uncaught failure closes the streams and the socket
 * and drops this thread from ServiceThread.singleThreads.
 */
package service;

import channelserver.Command;
import channelserver.DBHelper;
import channelserver.Device;
import channelserver.Ex;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import utils.Com0Com;
import utils.ParseFiles;

public class SingleService extends Thread {

    /**
     * Owned by this thread from construction until closeConnections(), unless a FOREIGNAUTH
     * handshake passes it on to ForeignService.
     */
    private Socket socket;
    /**
     * Both streams are opened at the start of run() and are null before it, so closeConnections()
     * depends on run() having got that far.
     */
    InputStream inputStream;
    OutputStream outputStream;

    /**
     * Sets readInput's wait limit. The loop would allow 200 * 7 = 1400 rounds, but it stops once
     * waited exceeds 200 * 2 = 400. That means at most 401 sleeps of 500 ms, about 200 seconds.
     */
    int readTimeoutUnits = 200;

    /**
     * When true, the next NEW poll sends any imeiSettings entries whose loaded text is present.
     * The flag is then cleared even if there was nothing to send.
     */
    public boolean settingsReady = false;
    
    /**
     * Each need flag is set here when a matching job is queued. Each paired ready flag is only
     * read and cleared by NEW, one notice per poll.
     */
    public boolean needCallReport = false;
    public boolean callReportReady = false;
    public boolean needUpdReport = false;
    public boolean updReportReady = false;
    public boolean needSettingsReport = false;
    public boolean settingsReportReady = false;
    public boolean needSMSReport = false;
    public boolean SMSReportReady = false;
    public boolean needRawSmsReport = false;
    public boolean rawSmsReportReady = false;

    /**
     * The key is the same device id that GETDEVSETTINGS uses for WorkerThread.devCommands and
     * NIOServer.onlineImei. Slot 0 holds the requested prefix and slot 1 stays null until the
     * settings text arrives. While an entry exists, a repeat request for that device is skipped.
     * NEW removes an entry only after sending its slot 1.
     */
    public HashMap<String, String[]> imeiSettings = new HashMap<String, String[]>(); //<command prefix, loaded settings or null>

    /**
     * Stored as each target's starting value in FirmUpdate.attempts when a firmware update is
     * queued; remote settings start their attempts at 0 instead.
     */
    public static int ATTEMPTSUNKNOWN = -9999;

    /**
     * Only keeps the socket; streams are obtained later, on this thread, in run().
     */
    public SingleService(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        NIOServer.out("service connection accepted");
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            ServiceMessage message = null;

            try {
                // A timeout in readInput yields null. That null and any decode failure both end
                // here, and the reply is the raw VERSIONERROR text, not a serialized message.
                message = ServiceMessage.Deserialize(this.readInput());
            } catch (IOException | ClassNotFoundException | NullPointerException ex) {
                this.outputStream.write(versionErrorBytes);
                closeConnections();
                return;
            }
            if (message == null) {
                closeConnections();
                return;
            }

            // The socket and streams are not closed on this path because the ForeignService thread
            // keeps using them. This thread only removes itself from the registry.
            if (message.getType() == ServiceMessageType.FOREIGNAUTH) {
                Thread thisForeign = new ForeignService(socket, inputStream, outputStream, message);
                ServiceThread.foreignThreads.add(thisForeign);
                thisForeign.start();
                ServiceThread.singleThreads.remove(this);
                return;
            }
            if (message.getData() == null) {
                closeConnections();
                return;
            }
            String data = new String(message.getData());
            // split drops trailing empty strings, so "user@@@" gives one part and is rejected,
            // while "user@@@pw" gives two.
            if (data.split("@@@").length != 2) {
                this.outputStream.write(ServiceMessage.getRejectResponse().serialize());
                closeConnections();
                return;
            }
            String username = data.split("@@@")[0];
            // The access message is the only reply on success, and the command loop is reached
            // only after it.
            if (DBHelper.checkUser(username, data.split("@@@")[1])) {
                int access = DBHelper.getUserAccess(username);
                this.outputStream.write(ServiceMessage.getAccessMessage(access).serialize());
            } else {
                this.outputStream.write(ServiceMessage.getRejectResponse().serialize());
                closeConnections();
                return;
            }

            // There is no normal exit: the session ends only through a return after a read failure
            // or through one of the outer catches.
            while (true) {
                try {
                    message = ServiceMessage.Deserialize(this.readInput());
                } catch (IOException | ClassNotFoundException | NullPointerException ex) {
                    this.outputStream.write(versionErrorBytes);
                    closeConnections();
                    return;
                }
                switch (message.getType()) {
                    // A poll returns at most one item, in this order: call, update, settings, SMS
                    // and raw SMS notices, then loaded device settings, then the new-device list.
                    // A pending notice therefore hides the device list until later polls.
                    case NEW: {
                        if (callReportReady) {
                            this.outputStream.write(ServiceMessage.getCallReportReady().serialize());
                            callReportReady = false;
                            break;
                        }
                        if (updReportReady) {
                            this.outputStream.write(ServiceMessage.getUpdReportReady().serialize());
                            updReportReady = false;
                            break;
                        }
                        if (settingsReportReady) {
                            this.outputStream.write(ServiceMessage.getSettingsReportReady().serialize());
                            settingsReportReady = false;
                            break;
                        }
                        if (SMSReportReady) {
                            this.outputStream.write(ServiceMessage.getSMSReportReady().serialize());
                            SMSReportReady = false;
                            break;
                        }
                        if (rawSmsReportReady) {
                            this.outputStream.write(ServiceMessage.getRawSmsReportReady().serialize());
                            rawSmsReportReady = false;
                            break;
                        }
                        // Loaded entries are joined as "key;length;text;". For example key "5"
                        // with text "ABC" gives "5;3;ABC;". The length counts characters, not
                        // UTF-8 bytes.
                        if (settingsReady) {
                            String toStr = "";
                            Iterator<Map.Entry<String, String[]>> it = imeiSettings.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, String[]> entry = it.next();
                                if (entry.getValue()[1] != null) {
                                    toStr = toStr.concat(entry.getKey().concat(";")
                                            .concat(entry.getValue()[1].length() + "").concat(";").concat(entry.getValue()[1])
                                            .concat(";"));
                                    // Removing through the iterator avoids a
                                    // ConcurrentModificationException and ensures a loaded entry
                                    // is sent only once. Entries still waiting stay in the map.
                                    it.remove();
                                }
                            }
                            // If nothing was loaded, this poll writes no reply at all, yet
                            // settingsReady is still cleared below.
                            if (!toStr.isEmpty()) {
                                byte[] loaded = toStr.getBytes("UTF-8");
                                this.outputStream.write(new ServiceMessage(ServiceMessageType.DEVSETTINGSLOADED, loaded.length, loaded).serialize());
                            }
                            settingsReady = false;
                            break;
                        }
                        // Builds one line per pending device as "id;value;" followed by either
                        // three empty fields and a model flag, or description;socket
                        // flag;address;model flag. "+" marks TC65.
                        String out = "";
                        for (Map.Entry<String, String> entry : ServiceThread.newDevices.entrySet()) {
                            Device base = DBHelper.getDevice(entry.getKey());

                            out += (entry.getKey() + ";" + entry.getValue() + ";");
                            if (base == null) {
                                // A device with no database record gets empty description, socket
                                // and address fields. Its model flag comes from
                                // ServiceThread.newTypes.
                                out = out + ";;;";
                                if (ServiceThread.newTypes.get(entry.getKey()).equals(WorkerThread.TC65)) {
                                    out = out + "+;" + '\n';
                                } else if (ServiceThread.newTypes.get(entry.getKey()).equals(WorkerThread.ATM2)) {
                                    out = out + "-;" + '\n';
                                }
                            } else {
                                String socket = "+";
                                String ip = ((base.getIP() == null || base.getIP().isEmpty()) ? "" : (base.getIP() + ":" + base.getPort()));
                                String tc65 = "-";
                                if (base.isTC65()) {
                                    tc65 = "+";
                                }
                                if (!base.isIp()) {
                                    socket = "-";
                                    ip = ((base.getIP() == null || base.getIP().isEmpty()) ? "" : (base.getIP() + " (" + base.getPort() + ")"));
                                }
                                out = out + (base.getDescription() + ";" + socket + ";" + ip + ";" + tc65 + ";" + '\n');
                            }
                        }
                        if (!out.isEmpty()) {
                            // Unlike the other replies, the device list is sent as raw text in the
                            // platform default charset, not wrapped in a ServiceMessage.
                            this.outputStream.write(out.getBytes());
                        } else {
                            this.outputStream.write(ServiceMessage.getNoDataResponse().serialize());
                        }
                        break;
                    }
                    case REJECTNEW: {
                        // OK is sent before the removal. Dropping the id from both maps keeps it
                        // out of later NEW lists.
                        this.outputStream.write(ServiceMessage.getOKResponse().serialize());
                        String imei = new String(message.getData());
                        ServiceThread.newDevices.remove(imei);
                        ServiceThread.newTypes.remove(imei);
                        break;
                    }
                    case EDITDEVICE: {
                        try {
                            // The payload must hold exactly two devices: the edited one, then the
                            // previous one. A null previous means the device is being registered
                            // for the first time.
                            ArrayList<Device> setArray = Device.deserializeDevices(message.getData());
                            // Throwing here happens before OK is written, so the catch below can
                            // send a reject instead.
                            if (setArray.size() != 2) {
                                throw new IOException("invalid arraylist");
                            }
                            this.outputStream.write(ServiceMessage.getOKResponse().serialize());
                            Device edited = setArray.get(0);
                            Device previous = setArray.get(1);

                            WorkerThread.deviceEdited(edited, previous);

                            // The device is read back from the database after deviceEdited.
                            // Reports and notices therefore use the stored state rather than the
                            // client's copy.
                            Device forReport = DBHelper.getDevice(edited.getImei());
                            if (previous == null) {
                                DBHelper.addDeviceReportEntry(0, forReport);
                                ForeignService.addDevChanged(forReport);
                            } else {
                                // ForeignService hears only about address-relevant changes. Socket
                                // to non-socket is reported as gone, and non-socket to socket as
                                // changed. Socket to socket counts as changed only if IP or port
                                // differ; non-socket to non-socket is not reported.
                                if (!forReport.isIp() && previous.isIp()) {
                                    ForeignService.addDevGone(forReport.getImei());
                                } else if (forReport.isIp() && !previous.isIp()) {
                                    ForeignService.addDevChanged(forReport);
                                } else if (forReport.isIp() && previous.isIp()) {
                                    if (!forReport.getIP().equals(previous.getIP()) || !forReport.getPort().equals(previous.getPort())) {
                                        ForeignService.addDevChanged(forReport);
                                    }
                                }
                            }

                            if (previous != null && !previous.isEqual(forReport)) {
                                // A failure to write the edit report is printed and does not end
                                // the session.
                                try {
                                    DBHelper.editDeviceReportEntry(forReport, previous);
                                } catch (SQLException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            String imei = forReport.getImei();
                            // If the stored password equals the value waiting in
                            // ServiceThread.newDevices for this id, the edit also approves the
                            // pending device.
                            if (forReport.getPassword().equals(ServiceThread.newDevices.get(imei))) {
                                WorkerThread.deviceApproved(imei);
                            }
                            if (!forReport.getDelivery()) {
                                ModemThread.removeDevState(forReport.getImei());
                            }
                        } catch (IOException ex) {
                            // Catches both the size check above and I/O failures from the writes
                            // after OK, so a reject can follow an OK already sent.
                            this.outputStream.write(ServiceMessage.getRejectResponse().serialize());
                        }
                        break;
                    }
                    case UNREGISTERDEVICE: {
                        this.outputStream.write(ServiceMessage.getOKResponse().serialize());
                        // OK is sent before decoding, so a malformed payload fails after the
                        // client was told OK and ends in the outer catch.
                        ArrayList<Device> removed = Device.deserializeDevices(message.getData());
                        String[] imeis = new String[removed.size()];
                        for (int i = 0; i < imeis.length; i++) {
                            imeis[i] = removed.get(i).getImei();
                        }
                        // ForeignService is notified of every removed id before WorkerThread
                        // removes the devices.
                        ForeignService.addDevGone(imeis);

                        WorkerThread.devicesRemoved(removed);
                        break;
                    }
                    case CALLDEVICES: {
                        // Calls are queued only while ModemThread is alive; otherwise the client
                        // gets NOMODEM and no report is requested.
                        if (ModemThread.isAlive()) {
                            this.outputStream.write(ServiceMessage.getOKResponse().serialize());
                            // Each ";"-separated field becomes one list element; for example "a;b"
                            // queues ["a", "b"].
                            String[] calls = new String(message.getData()).split(";");
                            ModemThread.addCall(new LinkedList<Object>(Arrays.asList(calls)));
                            needCallReport = true;
                        } else {
                            this.outputStream.write(ServiceMessage.getNoModemResponse().serialize());
                        }
                        break;
                    }
                    case SMSDEVICES: {
                        if (ModemThread.isAlive()) {
                            String sms = new String(message.getData());
                            // The payload needs a "^^^" marker. For example "hi^^^1%%%2" passes
                            // "hi" and ["1", "2"] to addSMS. With nothing after the marker the
                            // split has no second element, and the outer catch ends the session
                            // after OK was sent.
                            if (!sms.contains("^^^")) {
                                this.outputStream.write(ServiceMessage.getRejectResponse().serialize());
                                break;
                            }
                            this.outputStream.write(ServiceMessage.getOKResponse().serialize());
                            ModemThread.addSMS(sms.substring(0, sms.indexOf("^^^")), sms.split("\\^\\^\\^")[1].split("%%%"));
                            needSMSReport = true;
                            // One SMS job requests both the normal and the raw SMS report.
                            needRawSmsReport = true;
                        } else {
                            this.outputStream.write(ServiceMessage.getNoModemResponse().serialize());
                        }

                        break;
                    }
                    case PDUSMSDEVICES: {
                        if (ModemThread.isAlive()) {
                            this.outputStream.write(ServiceMessage.getOKResponse().serialize());
                            // The payload is split on "%%%". This job raises needUpdReport rather
                            // than an SMS report flag.
                            String[] upd = new String(message.getData()).split("%%%");
                            ModemThread.addPDUSMS(new LinkedList<String>(Arrays.asList(upd)));
                            needUpdReport = true;
                        } else {
                            this.outputStream.write(ServiceMessage.getNoModemResponse().serialize());
                        }
                        break;
                    }
                    case FIRMWAREUPDATE: {
                        // Set before the payload is parsed, so it is raised even if parsing fails.
                        needUpdReport = true;
                        // getLength() marks where the firmware begins. Only the first getLength()
                        // - 4 bytes are read as the target list. For example, 1000 data bytes with
                        // getLength() 54 give a 50-byte list, skip bytes 50 to 53, and leave 946
                        // firmware bytes from offset 54.
                        byte[] idata = new byte[message.getLength() - 4];
                        System.arraycopy(message.getData(), 0, idata, 0, idata.length);
                        String imeis = new String(idata);
                        this.outputStream.write(ServiceMessage.getOKResponse().serialize());

                        NIOServer.out("imeis in firmware update: ".concat(imeis));
                        // Targets look like "id=password;id=password". A limit of 0 drops trailing
                        // empty entries, so a final ";" adds no target.
                        String[] imeisArray = imeis.split(";", 0);
                        int length = message.getData().length - message.getLength();
                        byte[] firmBytes = new byte[length];
                        System.arraycopy(message.getData(), message.getLength(), firmBytes, 0, firmBytes.length);
                        // One FirmUpdate object, built from the paged image, is shared by every
                        // target in this request.
                        FirmUpdate firm = new FirmUpdate(FirmUpdate.cutToPages(firmBytes));

                        for (int i = 0; i < imeisArray.length; i++) {
                            FirmUpdate.attempts.put(imeisArray[i].split("=")[0], ATTEMPTSUNKNOWN);
                            FirmUpdate.servicePass.put(imeisArray[i].split("=")[0], imeisArray[i].split("=")[1]);
                            WorkerThread.updateFirmware.put(imeisArray[i].split("=")[0], firm);
                            // All three maps are filled for a target before its connection is
                            // broken.
                            NIOServer.breakConnection(imeisArray[i].split("=")[0]);
                        }
                        break;
                    }
                    case REMOTESETTINGS: {
                        // Set before validation, so a rejected request still raises it.
                        needSettingsReport = true;
                        // The payload is "targets@@@flag@@@settings". Limit 4 means a third "@@@"
                        // produces four parts, which fails the check of exactly three.
                        String[] data2 = new String(message.getData()).split("@@@", 4);
                        if (data2.length != 3) {
                            this.outputStream.write(ServiceMessage.getRejectResponse().serialize());
                            break;
                        }
                        String[] imeis = data2[0].split(";");
                        boolean tc65 = false;
                        // Only the exact string "1" selects TC65; any other flag value takes the
                        // ATM branch.
                        if (data2[1].equals("1")) {
                            tc65 = true;
                        }
                        // Built from the settings bytes before the branch and shared by all TC65
                        // targets; the ATM branch does not use it.
                        WorkerThread.RemoteSettingsTC65 rm = new WorkerThread.RemoteSettingsTC65(data2[2].getBytes());
                        if (tc65) {
                            for (int i = 0; i < imeis.length; i++) {
                                WorkerThread.RemoteSettingsTC65.attempts.put(imeis[i].split("=")[0], 0);
                                WorkerThread.RemoteSettingsTC65.servicePass.put(imeis[i].split("=")[0], imeis[i].split("=")[1]);
                                WorkerThread.tc65Settings.put(imeis[i].split("=")[0], rm);
                                NIOServer.breakConnection(imeis[i].split("=")[0]);
                            }
                            this.outputStream.write(ServiceMessage.getOKResponse().serialize());
                        } else {
                            try {
                                for (int i = 0; i < imeis.length; i++) {
                                    WorkerThread.RemoteSettingsATM.attempts.put(imeis[i].split("=")[0], 0);
                                    WorkerThread.RemoteSettingsATM.servicePass.put(imeis[i].split("=")[0], imeis[i].split("=")[1]);
                                    // ATM commands are parsed anew for each target, so a format
                                    // error shows up on the first target.
                                    WorkerThread.RemoteSettingsATM atmSet = new WorkerThread.RemoteSettingsATM(ATMCommand.getCommandsFromString(data2[2]));
                                    WorkerThread.atmSettings.put(imeis[i].split("=")[0], atmSet);
                                    NIOServer.breakConnection(imeis[i].split("=")[0]);
                                }
                                this.outputStream.write(ServiceMessage.getOKResponse().serialize());
                            } catch (IOException ex) {
                                // Only a format error from ATMCommand gets the file-format reply.
                                // Any other IOException is rethrown to the outer catch, which ends
                                // the session.
                                if (ex.getMessage().contains("ATMCommand: wrong format")) {
                                    this.outputStream.write(ServiceMessage.getErrorFileFormatResponse().serialize());
                                } else {
                                    throw ex;
                                }
                            }
                        }
                        break;
                    }
                    case GETDELSET: {
                        LinkedList<String> delivery = ParseFiles.getDeliverySettings();
                        // Both a null list and an empty list get NODATA.
                        if (delivery != null && !delivery.isEmpty()) {
                            this.outputStream.write(ServiceMessage.getDelSet(delivery).serialize());
                        } else {
                            this.outputStream.write(ServiceMessage.getNoDataResponse().serialize());
                        }
                        break;
                    }
                    case SETDELSET: {
                        // Limit -1 keeps trailing empty fields, so "a;;b;" gives ["a", "", "b",
                        // ""]. The same list goes to both the file and ModemThread.
                        String[] delivery = new String(message.getData()).split(";", -1);
                        this.outputStream.write(ServiceMessage.getOKResponse().serialize());
                        LinkedList<String> replace = new LinkedList<String>();
                        replace.addAll(Arrays.asList(delivery));
                        ParseFiles.setDeliverySettings(replace);
                        ModemThread.setDeliverySettings(replace);
                        break;
                    }
                    case GETSMSPROGRESS: {
                        this.outputStream.write(ServiceMessage.getProgressMessage(ModemThread.getSMSDevLeft()).serialize());
                        break;
                    }
                    case RAWSMSREPORT: {
                        // Each entry is written straight to the socket, with no ServiceMessage
                        // wrapper, and the shared map is cleared afterwards. An empty map produces
                        // no bytes at all.
                        writeRawSMSReport(ModemThread.rawSmsReport, this.outputStream);
                        ModemThread.rawSmsReport.clear();
                        break;
                    }
                    case SENDCOMMANDS: {
                        // OK is sent before the database is read. Failures after it reach the
                        // outer catch.
                        this.outputStream.write(ServiceMessage.getOKResponse().serialize());
                        Map<String, ArrayList<RemoteDevCommand>> devCommands = DBHelper.getNewCommands();
                        for (Map.Entry<String, ArrayList<RemoteDevCommand>> entry : devCommands.entrySet()) {
                            SocketChannel channel = NIOServer.onlineImei.get(entry.getKey());
                            ConcurrentLinkedQueue<RemoteDevCommand> queue = WorkerThread.devCommands.get(entry.getKey());
                            // A new queue is created only when the device has none. The put below
                            // stores it, and also re-stores an existing one.
                            if (queue == null) {
                                queue = new ConcurrentLinkedQueue<RemoteDevCommand>();
                            }
                            queue.addAll(entry.getValue());
                            WorkerThread.devCommands.put(entry.getKey(), queue);
                            // Devices that are not online keep their commands queued; only online
                            // ones are sent to at once.
                            if (channel != null) {
                                WorkerThread.sendCommands(channel, entry.getKey());
                            }
                        }
                        break;
                    }
                    case GETDEVSETTINGS: {
                        boolean reject = false;
                        String complete = new String(message.getData(), "UTF-8");
                        // Requests look like "id,prefix!id,prefix". If any segment does not split
                        // into exactly two on ",", the whole request is rejected before anything
                        // is queued.
                        String[] commands = complete.split("!");
                        for (String s : commands) {
                            if (s.split(",").length != 2) {
                                this.outputStream.write(ServiceMessage.getRejectResponse().serialize());
                                reject = true;
                                break;
                            }
                        }
                        if (!reject) {
                            this.outputStream.write(ServiceMessage.getOKResponse().serialize());
                            for (String s : commands) {
                                String[] arr = s.split(",");
                                // A device that already has an entry is skipped, so only one
                                // settings request per device is pending at a time.
                                if (imeiSettings.get(arr[0]) == null) {
                                    imeiSettings.put(arr[0], new String[]{arr[1], null});
                                    ConcurrentLinkedQueue<RemoteDevCommand> queue = WorkerThread.devCommands.get(arr[0]);
                                    if (queue == null) {
                                        queue = new ConcurrentLinkedQueue<RemoteDevCommand>();
                                    }
                                    byte[] comBytes;
                                    try {
                                        comBytes = arr[1].getBytes("UTF-8");
                                    } catch (UnsupportedEncodingException ex) {
                                        comBytes = arr[1].getBytes();
                                    }
                                    // The command sent is the UTF-8 prefix followed by
                                    // Command.GETALLSETTINGS. For example, a 2-byte prefix and an
                                    // n-byte GETALLSETTINGS give 2 + n bytes.
                                    byte[] extended = new byte[comBytes.length + Command.GETALLSETTINGS.length];
                                    System.arraycopy(comBytes, 0, extended, 0, comBytes.length);
                                    System.arraycopy(Command.GETALLSETTINGS, 0, extended, comBytes.length, Command.GETALLSETTINGS.length);
                                    queue.add(new RemoteDevCommand(extended, 0, false, System.currentTimeMillis(), 0L, "1.0"));
                                    WorkerThread.devCommands.put(arr[0], queue);
                                    SocketChannel channel = NIOServer.onlineImei.get(arr[0]);
                                    if (channel != null) {
                                        WorkerThread.sendCommands(channel, arr[0]);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case GETAVAILCOMS: {
                        ArrayList<int[]> all = Com0Com.getComs();
                        // Busy ports arrive as a flat array of pairs: index i holds the first port
                        // and i + 1 the second.
                        Integer[] taken = DBHelper.getBusyComs();
                        ArrayList<Integer> retval = new ArrayList<Integer>();
                        for (int[] pair : all) {
                            boolean can = true;
                            for (int i = 0; i < taken.length; i += 2) {
                                // A pair is dropped if its first port matches any busy first port
                                // or its second matches any busy second port. For example, with
                                // pairs (1,2) and (3,4) and busy [1,9], only 3 and 4 are returned.
                                if (pair[0] == taken[i] || pair[1] == taken[i + 1]) {
                                    can = false;
                                    break;
                                }
                            }
                            if (can) {
                                retval.add(pair[0]);
                                retval.add(pair[1]);
                            }
                        }
                        ServiceMessage msg;
                        if (retval.size() > 0) {
                            msg = ServiceMessage.getAvailComs(retval.toArray(new Integer[retval.size()]));
                        } else {
                            msg = ServiceMessage.getNoDataResponse();
                        }
                        this.outputStream.write(msg.serialize());
                        break;
                    }
                    default: {
                        // Unknown types get no reply and the loop waits for the next message.
                        break;
                    }
                }

            }
        } catch (IOException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
            closeConnections();
        } catch (SQLException | ClassNotFoundException ex) {
            ex.printStackTrace();
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
            // A reject is attempted before closing; a write failure here is ignored so that
            // closing still happens.
            try {
                this.outputStream.write(ServiceMessage.getRejectResponse().serialize());
            } catch (IOException ex2) {
            }
            closeConnections();
        } catch (Exception ex) {
            // Any other exception, such as a bad index in a payload split, closes the session
            // silently.
            closeConnections();
        }
    }

    /**
     * Each entry becomes one UTF-8 line "date;key;;res". For example date "D", key "K" and result
     * "R" give "D;K;;R\n".
     */
    public static void writeRawSMSReport(HashMap<String, ModemThread.DateRes> report, OutputStream os) throws IOException {
        for (Map.Entry<String, ModemThread.DateRes> entry : report.entrySet()) {
            os.write((entry.getValue().date + ";" + entry.getKey() + ";;" + entry.getValue().res + "\n").getBytes("UTF-8"));
        }
    }

    /**
     * Sent as raw text in the default charset, not as a serialized ServiceMessage.
     */
    private static final byte[] versionErrorBytes = "VERSIONERROR".getBytes();

    /**
     * Polls available() every 500 ms. Once bytes arrive, it drains them in chunks with 30 ms
     * pauses, so data that arrives during draining joins the same message. It returns when the
     * bytes no longer stop mid-message or when the wait limit is reached. At the limit, partial
     * bytes are returned as they are.
     */
    private byte[] readInput() throws IOException {
        LinkedList<byte[]> inputList = new LinkedList<byte[]>();
        int waited = 0;
        // The waited check below is what stops this loop; 1400 rounds are never reached.
        for (int i = 0; i < this.readTimeoutUnits * 7; i++) {
            if (this.inputStream.available() >= 1) {
                int offset = 0;
                while (this.inputStream.available() > 0) {
                    // The buffer is sized to what is available right now, and the loop repeats
                    // while more keeps arriving.
                    byte[] tmp = new byte[this.inputStream.available()];
                    this.inputStream.read(tmp);
                    inputList.add(tmp);
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ex) {
                    }
                }
                // A message that a pause in the network cut short waits for the rest.
                if (!endsInsideMessage(inputList)) {
                    break;
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            waited++;
            if (waited > this.readTimeoutUnits * 2) {
                break;
            }
        }
        // Null means nothing arrived before the limit.
        if (inputList.isEmpty()) {
            return null;
        }
        // The chunks are joined in arrival order into one array.
        int length = 0;
        for (int j = 0; j < inputList.size(); j++) {
            length += inputList.get(j).length;
        }
        byte[] input = new byte[length];
        int offset = 0;
        for (int j = 0; j < inputList.size(); j++) {
            System.arraycopy(inputList.get(j), 0, input, offset, inputList.get(j).length);
            offset += inputList.get(j).length;
        }
        return input;
    }

    /** True when the bytes so far are the start of a serialized message that is not yet whole. */
    private static boolean endsInsideMessage(LinkedList<byte[]> inputList) {
        // Every check re-joins all chunks read so far and tries a full decode.
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : inputList) {
            joined.writeBytes(part);
        }
        try {
            // Any complete decode means the message is whole, and the caller stops waiting.
            ServiceMessage.Deserialize(joined.toByteArray());
            return false;
        } catch (EOFException ex) {
            return true;
        } catch (IOException | ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * Each close has its own try, so a failing close does not skip the rest. The thread leaves
     * ServiceThread.singleThreads last.
     */
    void closeConnections() {
        try {
            this.inputStream.close();
        } catch (IOException ex) {
        }
        try {
            this.outputStream.close();
        } catch (IOException ex1) {
        }
        try {
            this.socket.close();
        } catch (IOException ex) {
        }
        ServiceThread.singleThreads.remove(this);
    }
}
