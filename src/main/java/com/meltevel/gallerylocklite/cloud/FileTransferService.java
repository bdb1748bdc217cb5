/*
 * Runs queued folder transfers in the background and reports each step to bound clients. Clients
 * enqueue named lists of file records over the binder, then call startTransfers. A worker thread
 * polls the queue and hands each list to transferList, either inline or on a thread of its own
 * when the preference asks for several at once. transferList walks the list file by file through
 * the cloud manager, and every progress item goes through publishProgress to a handler on the main
 * thread, which broadcasts it to the registered callbacks. Worker, transfer and binder threads
 * share the in-flight lists, the per-folder error text and the callback list, and cancelling
 * empties lists in place so running loops stop.
 */
package com.meltevel.gallerylocklite.cloud;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.cloud.CloudService;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.TextHelper;

import app.config.AppInfo;
import app.cloud.CloudManagerFactory;
import app.cloud.model.DownloadRecord;
import app.cloud.TransferCounter;
import app.cloud.model.ProgressListener;
import app.cloud.model.TransferQueue;

/**
 * Service that manages background file transfer operations.
 *
 */
public class FileTransferService extends Service
{

    /**
     * Lists waiting to be sent: the worker polls it, enqueue adds to it, and the cancel paths
     * remove from it by name. It is also the lock that guards the check and the clearing of
     * workerThread.
     */
    private TransferQueue queue = new TransferQueue(this);

    /**
     * The worker that drains the queue. The worker sets it back to null itself, under the queue
     * lock, when it finds the queue empty.
     */
    private Thread workerThread;

    /**
     * Per-folder counts. transferList starts a folder with its list size and reads done and total
     * from it, and the worker ends the folder once transferList returns.
     */
    private TransferCounter progressTracker = new TransferCounter();

    /**
     * Lists currently being sent, keyed by list name. An entry is added before transferList starts
     * and removed after it returns, so getPendingNames reports only lists in flight. Transfer
     * threads and binder calls change and read it at the same time, so it is a concurrent map.
     */
    private ConcurrentHashMap pendingLists = new ConcurrentHashMap();

    /**
     * Maps a folder name to the error text gathered for it. An entry stays after the transfer
     * ends, until a client calls clearError.
     */
    private ConcurrentHashMap errorLog = new ConcurrentHashMap();

    /**
     * Set in onCreate. The worker reads the multi-transfer setting through it, and publishProgress
     * bumps a per-cloud counter through it.
     */
    private AppPreferences preferences;

    /**
     * Null until onCreate and replaced on each setup broadcast, which is why the cancel paths test
     * it for null before use.
     */
    private CloudService transferManager = null;

    private SetupReceiver setupReceiver = new SetupReceiver();

    private CancelReceiver cancelReceiver = new CancelReceiver();

    /**
     * Builds a new cloud manager and signs it in, replacing any earlier one. It is called from
     * onCreate and again on every setup broadcast.
     */
    private void initTransferManager()
    {
        transferManager = CloudManagerFactory.create(FileTransferService.this);
        transferManager.signIn(FileTransferService.this);
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching either receiver;
     * onDestroy unregisters both.
     */
    private void registerReceivers()
    {
        IntentFilter setupFilter = new IntentFilter(AppInfo.SETUP_ACTION);
        this.registerReceiver(setupReceiver, setupFilter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter cancelFilter = new IntentFilter(AppInfo.CANCEL_ACTION);
        this.registerReceiver(cancelReceiver, cancelFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Stops everything in two passes. First each in-flight list is emptied, so its transferList
     * loop finds no next file and ends after the current one, and the manager is told to cancel
     * that folder. Then the waiting queue is drained one list at a time, each list removed and
     * cancelled by name, until poll returns null.
     */
    private void cancelAll()
    {
        Set<String> keys = pendingLists.keySet();
        for (String key : keys)
        {
            ParcelableList pending = (ParcelableList) pendingLists.get(key);
            if (pending != null)
                pending.clear();

            if (transferManager != null)
                transferManager.cancelTransfer(key);
        }

        while (true)
        {
            ParcelableList waiting = queue.poll();
            if (waiting == null)
                break;

            String key = waiting.getName();
            queue.removeByName(key);

            if (transferManager != null)
                transferManager.cancelTransfer(key);
        }
    }

    /**
     * Clients registered through the binder. RemoteCallbackList keeps them for broadcasts and
     * drops any client whose process dies.
     */
    final RemoteCallbackList callbacks = new RemoteCallbackList();

    /**
     * Called from transfer threads. An item with stateFlag 1 and a result code other than 2, which
     * is what transferList sends after each file that succeeds, bumps a per-cloud counter. A
     * failure report carries result code 2 and does not bump it. The item is then posted to
     * progressHandler instead of being broadcast here.
     */
    private void publishProgress(ProgressItem item)
    {
        if (item.getResultCode() != 2 && item.getStateFlag() == 1)
            preferences.incrementTmpCounter16(preferences.getCurrentCloud());

        Message message = new Message();
        message.obj = item;
        progressHandler.sendMessage(message);
    }

    /**
     * Every broadcast runs on the looper of the thread that built the service, so two transfer
     * threads never enter beginBroadcast at once. RemoteCallbackList allows only one broadcast at
     * a time.
     */
    private Handler progressHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            // beginBroadcast returns the number of clients captured for this pass, and the
            // finishBroadcast below must follow it even if a call fails.
            int broadcastItemCount = callbacks.beginBroadcast();
            for (int i = 0; i < broadcastItemCount; i++)
            {
                // A RemoteException from one client is logged, and the loop goes on to the rest.
                try
                {
                    ProgressItem item = (ProgressItem) message.obj;
                    ((RemoteServiceCallback) callbacks.getBroadcastItem(i)).onProgress(item);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }

            callbacks.finishBroadcast();
            // Returning false lets the Handler's own handleMessage run as well; it adds nothing
            // here.
            return false;
        }
    });

    /**
     * Sends one list's files in order, reporting each file and then a final folder item. Each pass
     * peeks at the head, removes it, sends it and reports it. The loop ends when peek returns
     * null, because the list ran out or a cancel cleared it. Folder progress is done/total as a
     * percent: with 3 of 8 done, 3 / 8.0 * 100 = 37.5, which is cast to 37 with the text "3/8".
     */
    private void transferList(ParcelableList list)
    {
        final String folder = list.getName();
        progressTracker.begin(list.getName(), list.getSize());

        int total = progressTracker.getTotal(folder);

        while (true)
        {
            final DownloadRecord file = (DownloadRecord) list.peek();
            if (file != null)
            {
                String fileName = file.getFileName();
                // The file comes off the list before it is sent, so a file whose transfer fails is
                // not tried again by this loop.
                list.remove(file);

                // Update progress indicator
                int done = progressTracker.getDone(folder);

                final ProgressItem item = new ProgressItem();
                item.setUpDown(file.getUpDown());
                item.setFolderName(folder);
                item.setFileName(fileName);

                // The float copy keeps the division from being integer division, which would give
                // 0 until the last file.
                float totalAsFloat = total;
                item.setFolderProgress((int) ((done / totalAsFloat) * 100));
                item.setFolderProgressText(done + "/" + total);
                item.setDownloadableImageCount(file.getDownloadableImageCount());
                item.setDownloadableVideoCount(file.getDownloadableVideoCount());
                item.setUploadableImageCount(file.getUploadableImageCount());
                item.setUploadableVideoCount(file.getUploadableVideoCount());

                // The direction flag picks upload or download. A record with any other flag skips
                // both and is still counted as done.
                try
                {
                    // File upload
                    if (file.getUpDown() == 1)
                    {
                        transferManager.uploadFile(folder, file, item, new ProgressListener()
                        {
                            @Override
                            public void onProgress(ProgressItem progressItem)
                            {
                                publishProgress(progressItem);
                            }
                        });
                    }
                    // File download
                    else if (file.getUpDown() == 2)
                    {
                        transferManager.downloadFile(folder, file, item, new ProgressListener()
                        {
                            @Override
                            public void onProgress(ProgressItem progressItem)
                            {
                                publishProgress(progressItem);
                            }
                        });

                        // This runs only when downloadFile returned without throwing. A failed
                        // download goes to the catch, and nothing is moved.
                        AppUtils2.moveToGalleryLockForCloud(FileTransferService.this, folder, file.getPath());
                    }

                    // Progress is recomputed from the count that includes this file, so 3 of 8
                    // becomes 4/8 and 50.
                    done = progressTracker.markDone(folder);
                    item.setStateFlag(1);
                    item.setFolderProgress((int) ((done / totalAsFloat) * 100));
                    item.setFolderProgressText(done + "/" + total);

                    publishProgress(item);
                }
                catch (Exception ex)
                {
                    // The failure is reported for this file and the loop moves on to the next one.
                    // A file that fails before markDone is not counted, so done/total can stay
                    // below 100 percent.
                    ex.printStackTrace();
                    // Report the failed file as complete with a failure result

                    item.setFileProgress(100);
                    // Result code 2 marks the failure for clients and keeps publishProgress from
                    // bumping the success counter.
                    item.setResultCode(2);
                    publishProgress(item);

                    // Each distinct exception message is appended once per folder, as "- message"
                    // plus a newline. A message already in the text is not added again, and an
                    // exception without a message counts as an empty one.
                    String error = TextHelper.nullToEmpty((String) errorLog.get(folder));
                    String message = TextHelper.nullToEmpty(ex.getMessage());
                    if (error != null && !error.contains(message))
                        errorLog.put(folder, error + "- " + message + "\n");
                }
            }
            else
            {
                break;
            }
        } // Next file

        // The closing item has finishFlag 1 and no file name, which tells clients the folder is
        // over. Its text uses the final done count, for example "7/8" when one file failed.
        ProgressItem item = new ProgressItem();
        item.setFolderName(folder);
        item.setFinishFlag(1);
        item.setFolderProgressText(progressTracker.getDone(folder) + "/" + total);
        publishProgress(item);
    }

    /**
     * Handles the setup action by rebuilding the cloud manager and signing it in again.
     */
    class SetupReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            initTransferManager();
        }

    }

    /**
     * Handles the cancel action by cancelling every waiting and running list, then stopping the
     * service.
     */
    class CancelReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            cancelAll();
            FileTransferService.this.stopSelf();
        }

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets the same binder, so all clients share one queue and one callback list.
        return serviceBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        preferences = new AppPreferences(FileTransferService.this);
        initTransferManager();
        registerReceivers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering an intent. Transfers start through the binder, not here.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // unregisterReceiver throws for a receiver that is not registered; the catch logs that so
        // destroy still completes.
        try
        {
            unregisterReceiver(setupReceiver);
            unregisterReceiver(cancelReceiver);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    /**
     * The binder given to clients. A client enqueues lists and then calls startTransfers, because
     * enqueue alone starts nothing. Progress arrives through registered callbacks, and
     * getPendingNames and getError can be polled at any time.
     */
    private final RemoteService.Stub serviceBinder = new RemoteService.Stub()
    {

        @Override
        public void startTransfers()
        {
            // Only one worker runs at a time. A call made while it is alive does nothing, and the
            // running worker picks up new lists on its next poll. The check holds the queue's lock,
            // under which the worker polls and, finding nothing, lets go of workerThread.
            synchronized (queue)
            {
                if (workerThread != null && workerThread.isAlive())
                    return;
            }

            workerThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // Takes the next list under the lock, runs it and marks it complete, repeating
                    // until the queue is empty.
                    while (true)
                    {
                        final ParcelableList list;
                        synchronized (queue)
                        {
                            list = queue.poll();
                            if (list == null)
                            {
                                workerThread = null;
                                break;
                            }
                        }

                        // Multiple transfers at once: each list on its own thread
                        if (preferences.isMultiTransfer())
                        {
                            // In this branch the worker does not wait: it starts the thread and
                            // goes straight on to the next list, so several folders can transfer
                            // at once.
                            Thread t = new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The name goes into pendingLists before transferList runs, so
                                    // getPendingNames and cancelTransfer see the list while it is
                                    // in flight.
                                    pendingLists.put(list.getName(), list);

                                    try
                                    {
                                        transferList(list);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    // These lines run even when transferList throws, since the
                                    // exception is caught above, so a failed folder still leaves
                                    // the pending set.
                                    progressTracker.finish(list.getName());
                                    pendingLists.remove(list.getName());
                                }
                            });
                            t.start();
                        }

                        // One transfer at a time
                        else
                        {
                            pendingLists.put(list.getName(), list);

                            try
                            {
                                transferList(list);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            progressTracker.finish(list.getName());
                            pendingLists.remove(list.getName());
                        }
                        // In the one-at-a-time branch this runs after the transfer ends; in the
                        // multi branch it runs right after the thread starts.
                        queue.complete(list);
                    }
                }
            });

            workerThread.start();
        }

        @Override
        public boolean enqueue(ParcelableList list)
        {
            // Only adds the list; nothing runs until startTransfers. The result is whatever the
            // queue's add returns.
            return queue.add(list);
        }

        @Override
        public void cancelTransfer(String folder)
        {
            // Covers both states of a list. A list still waiting is removed from the queue, one in
            // flight is emptied so its loop stops after the current file, and then the manager is
            // asked to cancel that folder.
            queue.removeByName(folder);

            ParcelableList pending = (ParcelableList) pendingLists.get(folder);
            if (pending != null)
                pending.clear();

            if (transferManager != null)
                transferManager.cancelTransfer(folder);
        }

        @Override
        public boolean registerCallback(RemoteServiceCallback callback)
        {
            // A null callback is ignored. The method returns false in both cases, so the result
            // says nothing about whether registration happened.
            if (callback != null)
                callbacks.register(callback);

            return false;
        }

        @Override
        public boolean unregisterCallback(RemoteServiceCallback callback)
        {
            if (callback != null)
                callbacks.unregister(callback);

            return false;
        }

        @Override
        public String[] getPendingNames()
        {
            // Returns a snapshot of the names in flight when the call is made. The sized array is
            // only a hint; toArray still returns a correct array if the map changes in the
            // meantime.
            return (String[]) pendingLists.keySet().toArray(new String[pendingLists.size()]);
        }

        @Override
        public void clearError(String folder)
        {
            errorLog.remove(folder);
        }

        @Override
        public String getError(String folder)
        {
            // Returns null when nothing has been recorded for the folder or its text was cleared.
            return (String) errorLog.get(folder);
        }

    };

}
