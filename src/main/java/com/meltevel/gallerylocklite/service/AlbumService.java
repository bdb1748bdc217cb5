/*
 * Runs album loading as a bound and started service: each start command launches a background
 * worker unless one is still alive, and the worker calls AlbumUtils.storeAlbums and then reports
 * progress 100. Clients bind to get the RemoteAlbumService binder, add RemoteAlbumServiceCallback
 * objects to the shared callbacks list and can poll isLoading. Progress goes from the worker
 * through a Handler, so callbacks run on the thread that created the service, not on the worker.
 */
package com.meltevel.gallerylocklite.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.meltevel.gallerylocklite.R;

import app.util.AppUtils2;

public class AlbumService extends Service {

    /**
     * Volatile because binder threads and onStartCommand read it while the worker sets and runs
     * it.
     */
    private volatile Thread workerThread = null;
    final RemoteCallbackList callbacks = new RemoteCallbackList();

    private final RemoteAlbumService.Stub binder = new RemoteAlbumService.Stub() {

        @Override
        public boolean registerCallback(RemoteAlbumServiceCallback cb) {
            if (cb != null) {
                callbacks.register(cb);
            }
            // Returns false even when the callback was added, so the result tells the caller
            // nothing.
            return false;
        }

        @Override
        public boolean unregisterCallback(RemoteAlbumServiceCallback cb) {
            if (cb != null) {
                callbacks.unregister(cb);
            }
            return false;
        }

        @Override
        public boolean isLoading() {
            // True only while a worker exists and is still running; false before the first start
            // and after loading ends.
            return workerThread != null && workerThread.isAlive();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils2.createNotificationChannel(AlbumService.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startLoadingThread(){
        workerThread = new Thread(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Id 2000 keeps this notification apart from the id 1000 that MusicService
                    // uses.
                    AppUtils2.startForegroundNotification(getApplicationContext(),AlbumService.this,null, 2000,  R.drawable.notificationIcon,"Loading pictures...");
                }
                app.util.AlbumUtils.storeAlbums(AlbumService.this);
                broadcastProgress(100);


                // Removes the notification once loading is done, but the service keeps running
                // until it is stopped.
                stopForeground(true);
            }
        });
        workerThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts a new worker only when none exists or the last one has ended, so repeated starts
        // never run two loads at once.
        if (workerThread == null || (workerThread != null && !workerThread.isAlive())) {
            startLoadingThread();
        }
        return START_STICKY;
    }

    private void broadcastProgress(int progress){
        Message message = new Message();
        message.obj = progress;
        handler.sendMessage(message);
    }

    /**
     * Built during field setup without an explicit Looper, so it binds to the thread that
     * constructs the service.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            // beginBroadcast takes a snapshot of the registered callbacks and must be paired with
            // finishBroadcast; a RemoteException from one client is logged and the loop goes on to
            // the rest.
            final int N = callbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    ((RemoteAlbumServiceCallback)callbacks.getBroadcastItem(i)).onProgress(Integer.parseInt(""+message.obj));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
            return false;
        }
    });
}
