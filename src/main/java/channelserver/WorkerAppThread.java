/*
 * Forwards data that arrived on app channels to device sockets. NIOAppServer calls processMessage
 * from its selector thread, which only queues the bytes; run takes them one at a time and maps the
 * client channel to its address, then to the device socket in WorkerThread.portsForDevices,
 * encrypting when the device uses encryption. Messages are dropped when the channel is no longer
 * mapped, the device is not connected or has no IMEI online, it is a server device, or its IMEI is
 * held by settings, firmware or wait handling. The two not-connected cases may instead request a
 * modem callback, at most one per address every five minutes. The add and close methods keep the
 * channel maps paired.
 */
package channelserver;

import enums.MessageType;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import service.ModemThread;

public class WorkerAppThread implements Runnable {
    public static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<>();
    /**
     * serverChannels and channelsServer are inverse maps, as are clientChannels and
     * channelsClient; the add methods write both sides and closeClientChannel removes both client
     * sides.
     */
    public static final ConcurrentHashMap<Device.Address, ServerSocketChannel> serverChannels = new ConcurrentHashMap<>(100, 0.75f, 2);
    public static final ConcurrentHashMap<ServerSocketChannel, Device.Address> channelsServer = new ConcurrentHashMap<>(100, 0.75f, 2);
    public static final ConcurrentHashMap<Device.Address, SocketChannel> clientChannels = new ConcurrentHashMap<>(100, 0.75f, 2);
    public static final ConcurrentHashMap<SocketChannel, Device.Address> channelsClient = new ConcurrentHashMap<>(100, 0.75f, 2);
    //host + port -> time of the last callback
    public static final ConcurrentHashMap<Device.Address, Long> lastCallbacks = new ConcurrentHashMap<>(100, 0.75f, 2);
    //ip + port
    public static final List<Device.Address> callbackOn = Collections.synchronizedList(new ArrayList<Device.Address>());
    /**
     * 300000 ms, five minutes between callbacks; SingleVCOMThread uses the same interval.
     */
    public static final int callbackTimeout = 300000;

    /**
     * Appends without removing earlier entries, so repeated calls can hold duplicates; the
     * contains checks in run are unaffected.
     */
    public static void setCallbackOn(List<Device.Address> c) {
        callbackOn.addAll(c);
    }

    /**
     * Allowed when no callback was recorded or the last one is strictly more than 300000 ms old; a
     * callback at t blocks the next until after t + 300000 ms.
     */
    private static boolean isCallbackAllowed(Device.Address address) {
        Long last = lastCallbacks.get(address);
        if (last == null || (System.currentTimeMillis() - last > WorkerAppThread.callbackTimeout)) {
            return true;
        } else {
            return false;
        }
    }

    public static void processMessage(SocketChannel socket, byte[] data) {
        try {
            // The queue is unbounded, so put does not wait for space; an interrupt drops the
            // message silently.
            queueEvent.put(new DeviceMessage(socket, data, MessageType.DATA));
        } catch (InterruptedException e) {
        }
    }

    public static void addServerChannel(Device.Address ipap, ServerSocketChannel serverSocketChannel) {
        serverChannels.put(ipap, serverSocketChannel);
        channelsServer.put(serverSocketChannel, ipap);
    }

    /**
     * A new channel for an address replaces the old one in clientChannels only; acceptConnection
     * closes the old one first so channelsClient keeps no stale entry.
     */
    public static void addClientChannel(Device.Address ipap, SocketChannel clientChannel) {
        clientChannels.put(ipap, clientChannel);
        channelsClient.put(clientChannel, ipap);
    }

    /**
     * Removes map entries and drops queued writes but does not close the socket.
     */
    public static void closeClientChannel(SocketChannel socketChannel) {
        Device.Address ipap = channelsClient.remove(socketChannel);
        if (ipap != null) {
            clientChannels.remove(ipap);
        }
        NIOAppServer.pendingData.remove(socketChannel);
    }

    @Override
    public void run() {
        DeviceMessage event = null;
        String remoteImei;
        while (true) {
            try {
                // Blocks until a message arrives; an interrupt is ignored and the loop waits
                // again.
                event = queueEvent.take();
            } catch (InterruptedException e) {
                continue;
            }
            Device.Address source = channelsClient.get(event.socket);
            // Skips messages from channels closed after the read that queued them.
            if (source == null) {
                continue;
            }
            SocketChannel dest = WorkerThread.portsForDevices.get(source);
            if (dest == null) {
                if (callbackOn.contains(source) && ModemThread.isAlive() && isCallbackAllowed(source)) {
                    ModemThread.addCall(source);
                    // Recording the time here is what limits the next callback for this address to
                    // five minutes later.
                    lastCallbacks.put(source, System.currentTimeMillis());//now
                }
                NIOServer.out("WorkerApp dest == null, ignore message");
                continue;
            }
            // Data for server devices is not forwarded from app channels.
            if (WorkerThread.serverDevices.containsKey(dest)) {
                continue;
            }
            remoteImei = NIOServer.imeiOnline.get(dest);
            if (remoteImei == null) {
                if (callbackOn.contains(source) && ModemThread.isAlive() && isCallbackAllowed(source)) {
                    ModemThread.addCall(source);
                    lastCallbacks.put(source, System.currentTimeMillis());//now
                }
                NIOServer.out("WorkerApp imei == null, ignore message");
                continue;
            }
            NIOServer.out("imei in WorkerAppThread " + remoteImei);
            // Messages are dropped while the device is busy with settings, firmware updates or
            // waiting for its IMEI.
            if (WorkerThread.atmSettings.containsKey(remoteImei) ||
                    WorkerThread.tc65Settings.containsKey(remoteImei) ||
                    WorkerThread.updateFirmware.containsKey(remoteImei) ||
                    WorkerThread.waitImei.containsKey(dest)) {
                NIOServer.out("WorkerApp remote contains imei " + remoteImei);
                continue;
            }
            NIOServer.out("WorkerApp dest imei: " + remoteImei);
            if (WorkerThread.devUseEnc(dest)) {
                try {
                    NIOServer.send(dest, new EncMessage(event.getData()).getData(), true);
                } catch (IOException e) {
                    // An encryption failure breaks the device connection and the message is lost.
                    NIOServer.breakConnection(null, dest);
                }
            } else {
                NIOServer.send(dest, event.getData(), true);
            }
        }
    }
}
