/*
 * Runs a thread that relays bytes between one serial port, COM plus comPort, and the device socket
 * that WorkerThread.portsForDevices maps to the address made of deviceNumber and comPort. The loop
 * opens the port at 9600 baud, 8 data bits, 1 stop bit and no parity, waits for carrier detect,
 * then polls about every 100 ms. Bytes from the port go to the device socket, encrypted when that
 * device uses encryption; with no socket they may start a rate-limited modem callback. Bytes
 * queued by addDataToApp are written to the port, marking the device DATA in the database with a
 * return to ONLINE 15 s after the last write. Stream errors, missing or busy ports close the port
 * and reopen it after a pause; only interruption ends the thread.
 */
package channelserver;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;

import service.ModemThread;

//relays data between a device connection and its own COM port
public class SingleVCOMThread extends Thread {
    /**
     * Parsed from address.host, so the constructor throws NumberFormatException when the host is
     * not a decimal integer.
     */
    private Integer deviceNumber = null;
    private Integer comPort = null;
    /**
     * Filled by addDataToApp on other threads; it is cleared whenever the port is reopened or
     * carrier returns, so data queued while there is no carrier is discarded.
     */
    private final List<byte[]> outgoingData = Collections.synchronizedList(new ArrayList<byte[]>());
    private SerialPort serialPort;
    private boolean callbackEnabled;
    /**
     * 0 until the first callback, which therefore always passes the interval check.
     */
    private long lastCallTime = 0;
    String imei;
    /**
     * Pending task that sets the device ONLINE; read and written both by this thread and by the
     * task itself on the timer thread.
     */
    private TimerTask stateTimerTask = null;

    public SingleVCOMThread(Device.Address address, String imei, boolean callbackEnabled) {
        this.deviceNumber = Integer.parseInt(address.host);
        this.comPort = address.port;
        this.imei = imei;
        this.callbackEnabled = callbackEnabled;
    }

    public void setCallback(boolean callbackEnabled) {
        this.callbackEnabled = callbackEnabled;
    }

    /**
     * Only queues the bytes; the run loop writes them within one poll cycle while the port is open
     * with carrier.
     */
    public void addDataToApp(byte[] data) {
        NIOServer.out("single: data " + new String(data) + " added. destination COMport is " + comPort);
        outgoingData.add(data);
    }

    public void run() {
        OutputStream os = null;
        InputStream is = null;
        try {
            // Waits 2 s before opening the port for the first time.
            sleep(2000L);
            while (true) {
                Enumeration portList = CommPortIdentifier.getPortIdentifiers();
                while (portList.hasMoreElements()) {
                    ((CommPortIdentifier) portList.nextElement()).getName();
                }
                outgoingData.clear();
                try {
                    CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier("COM" + comPort);
                    // Waits at most 100 ms for a port held by another owner, then throws
                    // PortInUseException, which leads to a 10 s pause.
                    CommPort port = portIdentifier.open(this.getClass().getName(), 100);
                    if (port instanceof SerialPort) {
                        serialPort = (SerialPort) port;
                        serialPort.setSerialPortParams(
                                9600,
                                SerialPort.DATABITS_8,
                                SerialPort.STOPBITS_1,
                                SerialPort.PARITY_NONE);
                        // Blocks, checking once a second, until carrier detect is raised; nothing
                        // is read or written meanwhile.
                        while (!serialPort.isCD()) {
                            sleep(1000L);
                        }
                        // Data queued before carrier came up is dropped.
                        outgoingData.clear();
                        try {
                            is = serialPort.getInputStream();
                            os = serialPort.getOutputStream();
                            serialPort.setRTS(true);
                        } catch (IOException e) {
                            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
                            closeStreams(is, os);
                            sleep(500L);
                            // continue still runs the finally block below, so the streams and port
                            // are closed again and the pause before reopening comes to about one
                            // second.
                            continue;
                        }
                        while (true) {
                            try {
                                if (is.available() > 0) {
                                    // The lookup uses a non-IP address built from the same number
                                    // and port as this thread's own address.
                                    SocketChannel sc = WorkerThread.portsForDevices.get(new Device.Address(deviceNumber + "", comPort, false));
                                    NIOServer.out("com available");
                                    // Reads the bytes available at this moment as one message.
                                    byte[] response = new byte[is.available()];
                                    is.read(response);
                                    NIOServer.out("com " + comPort + " got " + new String(response));
                                    // With no device connected, the data is dropped and only a
                                    // callback may be requested.
                                    if (sc == null) {
                                        NIOServer.out("sc is null");
                                        if (callbackEnabled) {
                                            // lastCallTime starts at 0, so the first callback is
                                            // always allowed. After that, callbacks are at least
                                            // callbackTimeout apart.
                                            if (System.currentTimeMillis() - lastCallTime > WorkerAppThread.callbackTimeout) {
                                                //do not allow more than one call per 5 minutes
                                                ModemThread.addCall(new Device.Address(deviceNumber + "", comPort, false));
                                                lastCallTime = System.currentTimeMillis();
                                            }
                                        }
                                    } else if (WorkerThread.devUseEnc(sc)) {
                                        try {
                                            // If encrypting fails, the device connection is broken
                                            // and the data is lost.
                                            NIOServer.send(sc, new EncMessage(response).getData(), true);
                                        } catch (IOException e) {
                                            NIOServer.breakConnection(null, sc);
                                        }
                                    } else {
                                        NIOServer.send(sc, response, true);
                                    }
                                }
                            } catch (IOException e) {
                                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
                                // Leaves the poll loop; the finally block closes the port and the
                                // outer loop reopens it.
                                break;
                            }
                            if (!outgoingData.isEmpty()) {
                                try {
                                    // addDataToApp adds on another thread, so the list is held while it is written.
                                    synchronized (outgoingData) {
                                        for (Iterator<byte[]> dataIterator = outgoingData.iterator(); dataIterator.hasNext(); ) {
                                            byte[] cmd = dataIterator.next();
                                            NIOServer.out("single: writing to app com " + comPort + " data " + new String(cmd));
                                            os.write(cmd);
                                            // Each chunk leaves the queue only after it was
                                            // written.
                                            dataIterator.remove();
                                        }
                                    }
                                } catch (IOException e) {
                                    NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
                                    break;
                                }
                                // Only the first write after an idle spell sets DATA; later writes
                                // cancel and reschedule the task, so writes at 0 s and 10 s give
                                // ONLINE at 25 s.
                                if (stateTimerTask != null) {
                                    stateTimerTask.cancel();
                                } else {
                                    try {
                                        DBHelper.setState(imei, Device.DATA);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                                stateTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        try {
                                            DBHelper.setState(imei, Device.ONLINE);
                                            // A task that a newer write has replaced leaves the new one in place.
                                            if (stateTimerTask == this) {
                                                stateTimerTask = null;
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                // Runs on the timer shared with NIOAppServer.
                                NIOAppServer.dataTimer.schedule(stateTimerTask, 15000L);
                            }
                            // Poll interval between checks of the port and the queue.
                            sleep(100L);
                            // When carrier drops, polling stops until it returns, and data queued
                            // meanwhile is cleared.
                            if (!serialPort.isCD()) {
                                while (!serialPort.isCD()) {
                                    sleep(1000L);
                                }
                                outgoingData.clear();
                            }
                        }
                    }
                } catch (UnsupportedCommOperationException | NoSuchPortException | PortInUseException ex) {
                    // A missing, busy or unconfigurable port waits 10 s, and the finally block
                    // adds 500 ms before the next attempt.
                    sleep(10000L);
                } finally {
                    closeStreams(is, os);
                    sleep(500L);
                }
            }
        } catch (InterruptedException e) {
            // Interruption is the only way out of the outer loop; the port is released before the
            // thread ends.
            closeStreams(is, os);
        }
    }

    /**
     * Closes output, input and then the port, each only if present; close errors on the streams
     * are ignored.
     */
    private void closeStreams(InputStream is, OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException ignored) {
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        if (serialPort != null) {
            serialPort.close();
        }
    }
}
