/*
 * Accepts TCP connections on a configured address and port, wraps each in a SingleService thread
 * recorded in singleThreads, and holds static maps and lists that other threads read and write.
 * run loops on accept until closeAll closes the listener, which makes accept throw; that exception
 * is expected and not logged. The report-ready methods move a pending request flag on each
 * connection to its matching ready flag, so only connections that asked get a notice.
 * settingsLoaded fills the waiting settings entry of every connection that requested that IMEI.
 */
package service;

import channelserver.Ex;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Listens on the service port and starts a SingleService for each management console or
 * third-party client connection.
 */
public class ServiceThread implements Runnable {

    public static final ConcurrentHashMap<String, String> newDevices = new ConcurrentHashMap<>();        //imei, password of devices waiting for approval
    public static final ConcurrentHashMap<String, Integer> newTypes = new ConcurrentHashMap<>();         //imei, WorkerThread.ATM2 or TC65
    public static final ConcurrentHashMap<String, String> newDescriptions = new ConcurrentHashMap<>();
    /**
     * closeAll casts every element to ForeignService, so only ForeignService threads may be added
     * here.
     */
    public static final List<Thread> foreignThreads = new CopyOnWriteArrayList<>();
    /**
     * A copy-on-write list lets the report and close loops iterate while run keeps adding
     * connections.
     */
    public static final List<SingleService> singleThreads = new CopyOnWriteArrayList<>();

    /**
     * Static so closeAll can reach it without an instance; a second ServiceThread would replace
     * the first one's reference.
     */
    private static ServerSocket serverSocket;

    private final String address;
    private final int port;

    public ServiceThread(WorkerThread worker, String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            // Backlog of 50 pending connections, bound only to the address resolved from the
            // configured string.
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName(address));
            while (!serverSocket.isClosed()) {
                Socket socket = serverSocket.accept();
                SingleService single = new SingleService(socket);
                // Recorded before start, so closeAll and the report loops see the connection even
                // before its thread runs.
                singleThreads.add(single);
                single.start();
            }
        } catch (IOException ex) {
            // Null means the bind itself failed; a closed socket means closeAll ended the loop,
            // which needs no log entry.
            if (serverSocket == null || !serverSocket.isClosed()) {
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
            }
        }
    }

    /**
     * Stops listening and closes every console and client connection.
     */
    public static void closeAll() {
        try {
            // Null when run never started or its bind failed.
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ex) {
        }
        for (SingleService single : singleThreads) {
            single.closeConnections();
        }
        for (Thread foreign : foreignThreads) {
            ((ForeignService) foreign).close();
        }
    }

    /**
     * Each waiting connection gets one ready notice per request, because its need flag is cleared
     * here; connections that never asked are left alone.
     */
    public static void callReportReady() {
        for (SingleService single : singleThreads) {
            if (single.needCallReport) {
                single.callReportReady = true;
                single.needCallReport = false;
            }
        }
    }

    /**
     * Same handoff as callReportReady, for update reports.
     */
    public static void updReportReady() {
        for (SingleService single : singleThreads) {
            if (single.needUpdReport) {
                single.updReportReady = true;
                single.needUpdReport = false;
            }
        }
    }

    /**
     * Same handoff, for settings reports.
     */
    public static void settingsReportReady() {
        for (SingleService single : singleThreads) {
            if (single.needSettingsReport) {
                single.settingsReportReady = true;
                single.needSettingsReport = false;
            }
        }
    }

    /**
     * Same handoff, for SMS reports.
     */
    public static void smsReportReady() {
        for (SingleService single : singleThreads) {
            if (single.needSMSReport) {
                single.SMSReportReady = true;
                single.needSMSReport = false;
            }
        }
    }

    /**
     * Same handoff, for raw SMS reports.
     */
    public static void rawSmsReportReady() {
        for (SingleService single : singleThreads) {
            if (single.needRawSmsReport) {
                single.rawSmsReportReady = true;
                single.needRawSmsReport = false;
            }
        }
    }

    /**
     * Hands the settings a device sent to every console that asked for them.
     */
    public static void settingsLoaded(String imei, byte[] settings) {
        String text;
        try {
            // Decoded once and shared by every receiving connection.
            text = new String(settings, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            text = new String(settings);
        }
        for (SingleService single : singleThreads) {
            // Only connections holding an entry for this IMEI receive the text; slot 1 of the
            // entry is written before settingsReady is raised.
            String[] entry = single.imeiSettings.get(imei);
            if (entry != null) {
                entry[1] = text;
                single.settingsReady = true;
            }
        }
    }
}
