/*
 * Periodically prunes static lookup maps held on NIOServer, NIOAppServer, WorkerThread and
 * WorkerAppThread. Each pass sleeps, then walks the maps one after another. It removes every entry
 * whose key (or, for onlineImei, whose value) is not a key of NIOServer.keepAlives. For the
 * app-side maps, an entry is removed when its key is not among the values of
 * WorkerAppThread.clientChannels. Queued device commands are aged out separately, by attempt count
 * and time in the queue.
 */
package channelserver;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import service.RemoteDevCommand;

/**
 * run never returns, so it occupies whatever thread calls it; apart from the counter, all state it
 * touches lives in the other classes' static fields.
 */
public class AvoidMemoryLeaks implements Runnable {
    /**
     * 1000*60*60*12 = 43,200,000 ms, which is 12 hours and well inside the int range.
     */
    final int interval=1000*60*60*12;//2 раза за сутки

    @Override
    public void run() {
        // total count since start, not reset between runs
        int countGarbage=0;
        while (true){
            try {
                // The sleep comes before the sweep, so the first cleanup happens one full interval
                // after start. An interrupt is swallowed: the sweep runs early and the loop
                // carries on, so interrupting this thread does not stop it.
                Thread.sleep(interval);
            } catch (InterruptedException ignored) {
            }
            // The same raw iterator and entry variables are reused for every map. Removal goes
            // through iter.remove, so each map is changed through the iterator that is walking it.
            Iterator iter;
            Map.Entry pair;
            // For the device-side maps, an entry survives only while its key is also a key of
            // NIOServer.keepAlives; the same test repeats for each map down to serverDevices.
            iter = NIOServer.pendingData.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!NIOServer.keepAlives.containsKey(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }
            iter = NIOServer.imeiOnline.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!NIOServer.keepAlives.containsKey(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }
            // onlineImei is tested by value rather than by key, so its values must be of the same
            // kind as the keepAlives keys.
            iter = NIOServer.onlineImei.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!NIOServer.keepAlives.containsKey(pair.getValue())){
                    iter.remove();
                    countGarbage++;
                }
            }
            iter = NIOServer.traffic.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!NIOServer.keepAlives.containsKey(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }
            iter = WorkerThread.waitImei.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!NIOServer.keepAlives.containsKey(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }
            iter = WorkerThread.commandAnswers.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!NIOServer.keepAlives.containsKey(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }
            iter = WorkerThread.notAuthYet.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!NIOServer.keepAlives.containsKey(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }
            iter = WorkerThread.devicesForPorts.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!NIOServer.keepAlives.containsKey(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }
            // App-side maps are matched against the values of WorkerAppThread.clientChannels.
            // containsValue scans that whole map, so a pass costs roughly the entries here times
            // the size of clientChannels.
            iter = NIOAppServer.pendingData.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!WorkerAppThread.clientChannels.containsValue(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }
            iter = WorkerAppThread.channelsClient.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!WorkerAppThread.clientChannels.containsValue(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }
            iter = WorkerThread.encapsProtocols.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!NIOServer.keepAlives.containsKey(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }
            iter = WorkerThread.dataFromDev.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!NIOServer.keepAlives.containsKey(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }
            iter = WorkerThread.serverDevices.entrySet().iterator();
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                if (!NIOServer.keepAlives.containsKey(pair.getKey())){
                    iter.remove();
                    countGarbage++;
                }
            }

            //remove commands which do not make sense any more (user exceed awaiting time or attempts count)
            iter = WorkerThread.devCommands.entrySet().iterator();
            // devCommands is never tested against keepAlives. An entry goes only when its queue is
            // empty after stale commands are dropped, and an entry with a null queue stays.
            // countGarbage rises once per removed entry, not per dropped command. With
            // maxRemAttempts at 3, a command with 4 attempts is dropped.
            while (iter.hasNext()){
                pair = (Map.Entry) iter.next();
                ConcurrentLinkedQueue<RemoteDevCommand> remDevCommands = (ConcurrentLinkedQueue<RemoteDevCommand>) pair.getValue();
                if (remDevCommands!=null){
                    Iterator iter1 = remDevCommands.iterator();
                    while (iter1.hasNext()){
                        RemoteDevCommand devCommand = (RemoteDevCommand) iter1.next();
                        // A command is dropped after more than maxRemAttempts tries, while equal
                        // is still kept. It is also dropped once queued longer than remoteLifeTime
                        // ago.
                        if( devCommand.attempts>NIOServer.maxRemAttempts
                                || System.currentTimeMillis()-devCommand.queued > WorkerThread.remoteLifeTime){
                            // ConcurrentLinkedQueue iterators support remove while other threads
                            // keep adding to the queue.
                            iter1.remove();
                        }
                    }
                    // An entry whose queue was already empty before this pass is removed as well.
                    if (remDevCommands.isEmpty()){
                        iter.remove();
                        countGarbage++;
                    }
                }
            }
            System.out.println("TIMER REMOVED: "+countGarbage);
        }
    }
}
