/*
 * Plays MP3 files found under the folder from AppPreferences as a started service driven by
 * numeric "action" extras, and by two internal broadcasts for pausing and resuming around calls
 * and for refreshing. The playlist is built once by a recursive folder scan and is rebuilt only by
 * action 6; currentIndex walks it in order or jumps randomly when the random setting is on. Track
 * changes run on short-lived threads that share mediaPlayer, playlist and the pause flags with the
 * main thread. Each change in play state is sent as an ACTION_PLAY_STATE broadcast limited to this
 * package.
 */
package com.meltevel.gallerylocklite.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import com.meltevel.gallerylocklite.R;

import app.util.AppPreferences;
import app.util.AppUtils2;

public class MusicService extends Service {

    /** The play-state broadcast (boolean extra "isPlaying") that the music bar listens to. */
    public static final String ACTION_PLAY_STATE = "com.meltevel.gallerylocklite.musicbar";

    private MediaPlayer mediaPlayer;
    private AppPreferences settings;
    /**
     * Volatile because action 6 swaps in a new list from a worker thread while other threads read
     * it.
     */
    private volatile ArrayList playlist;
    private NotificationManager notificationManager;

    String lastPath = "";
    /**
     * Set to -1 when there is no current track, so the next forward step lands on index 0 and the
     * next backward step lands on the last index.
     */
    private int currentIndex = -1;
    private boolean finished = false;
    /**
     * Set by an explicit pause and cleared by playFile; play() uses it to resume the paused track
     * instead of starting a new one.
     */
    private boolean pausedManually = false;
    /**
     * Set only when a call pause stopped actual playback, so resumeByCall restarts music only if
     * it was playing before the call.
     */
    private boolean pausedByCall = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads a string "action" extra, unlike onStartCommand, which reads an int extra with
            // the same key.
            String action = intent.getStringExtra("action");
            if ("pause_by_call".equals(action)) {
                pauseByCall();
            } else if ("resume_by_call".equals(action)) {
                resumeByCall();
            }
        }
    };
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // .gallerylocklite.m.s.c
            loadPlaylist();
            broadcastPlayState();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new AppPreferences(MusicService.this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mediaPlayer = new MediaPlayer();
        AppUtils2.createNotificationChannel(MusicService.this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, a started service must enter the foreground quickly, so the
            // notification is posted as soon as the player exists.
            AppUtils2.startForegroundNotification(MusicService.this, MusicService.this, null, 1000, R.drawable.notificationIcon, "Music Playing...");
        }

        loadPlaylist();
        registerReceivers();

    }

    private void loadPlaylist() {
        // Scans only while no list exists, so later calls reuse the first scan and new files stay
        // unseen until action 6 rebuilds the list.
        if (playlist == null) {
            playlist = new ArrayList<String>();

            scanMp3Files(settings.getMp3Path(), playlist);
        }
    }

    /**
     * Walks every subfolder depth first and adds absolute paths whose names end in ".mp3" in any
     * letter case; a path that is not a readable folder makes listFiles return null and adds
     * nothing.
     */
    private void scanMp3Files(String path, ArrayList playlist){
        try{
            File f = new File(path);
            File[] files = f.listFiles();
            if(files == null){
                return;
            }
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    scanMp3Files(file.getAbsolutePath(), playlist);
                } else {
                    if (file.getName().toLowerCase().endsWith(".mp3")) {
                        playlist.add(file.getAbsoluteFile().toString());
                    }
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public void play(){
        Thread thread = new Thread(new Runnable() {
            public void run() {
                loadPlaylist();
                File file = new File(settings.getMp3Path());
                // Does nothing if the MP3 folder is gone, so no state broadcast is sent in that
                // case.
                if(file.exists() && file.isDirectory()){
                    // A paused or already playing player is started again from its current
                    // position; otherwise a new track is chosen through playNext.
                    if (pausedManually || pausedByCall || mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    } else {
                        playNext();
                    }
                    broadcastPlayState();
                }
            }
        });
        thread.start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils2.startForegroundNotification(MusicService.this, MusicService.this, null, 1000, R.drawable.notificationIcon, "Music Playing...");
        }
    }

    private void resumeByCall() {
        if (pausedByCall) {
            play();
        }
    }

    private void playPrevious() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                loadPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    return;
                }

                if (settings.isMp3Random()) {
                    Random random = new Random();

                    currentIndex = random.nextInt(playlist.size());
                } else {
                    // The short circuit keeps -1 from being decremented: -1 goes to size-1, 0
                    // becomes -1 and wraps to size-1, and 3 becomes 2.
                    if (currentIndex == -1 || (--currentIndex) == -1) {
                        currentIndex = playlist.size() - 1;
                    }
                }

                playFile(playlist.get(currentIndex).toString());
                broadcastPlayState();
            }
        });
        thread.start();
    }

    public void broadcastPlayState() {
        Intent intent = new Intent(ACTION_PLAY_STATE);
        intent.setPackage(getPackageName());
        // Sends the player's state at the moment of sending, so a call made right after a start or
        // pause reflects that change.
        intent.putExtra("isPlaying", mediaPlayer.isPlaying());

        sendBroadcast(intent);
    }

    private void pauseByCall() {
        // Leaves pausedByCall false when nothing was playing, so the resume after the call does
        // not start music the user had stopped.
        if (mediaPlayer.isPlaying()) {
            pausedByCall = true;
        }
        mediaPlayer.pause();
        broadcastPlayState();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    private void playNext() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                loadPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    return;
                }
                if (settings.isMp3Random()) {
                    Random random = new Random();
                    currentIndex = random.nextInt(playlist.size());
                } else {
                    // Moves one step forward and wraps at the end: with 5 tracks, index 4 goes to
                    // 0, and -1 goes to 0.
                    currentIndex++;
                    if (currentIndex >= playlist.size()) {
                        currentIndex = 0;
                    }
                }
                playFile(playlist.get(currentIndex).toString());
                broadcastPlayState();
            }
        });
        thread.start();

    }

    private void playFile(String path) {
        try {
            pausedManually = false;
            pausedByCall = false;
            // reset must come before setDataSource, because a player that has already played only
            // accepts a new source from the idle state.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // When a track ends, playNext picks the following one, so playback goes on through the
            // list until it is paused.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    playNext();
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The notification is posted again even if the file failed to load, since the exceptions
        // above are only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils2.startForegroundNotification(MusicService.this, MusicService.this, null, 1000, R.drawable.notificationIcon, "Music Playing...");
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the player is released, so a late broadcast does not
        // reach a released player.
        unregisterReceivers();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Bundle bd = intent.getExtras();
        if (bd == null) {
            bd = new Bundle();
        }

        // A missing "action" extra reads as 0, which passes the playlist check below but matches
        // no case.
        int action = bd.getInt("action");

        // Actions 5 to 8 load, rescan or handle calls and are allowed with an empty list; all
        // other actions need at least one track.
        if (action != 5 && action != 6 && action != 7 && action != 8) {
            if (playlist == null || playlist.size() == 0) {

                // Replaces "@1" in the message with the configured folder path.
                Toast.makeText(this, getResources().getString(R.string.mp3FolderEmpty).replaceAll("@1", settings.getMp3Path()), Toast.LENGTH_SHORT).show();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                }
                // Returning START_NOT_STICKY here and below means the system does not restart the
                // service with a null intent after killing it.
                return START_NOT_STICKY;
            }

        }

        switch (action) {
            case 1:
                play();
                break;
            case 2:
                mediaPlayer.pause();
                // Set after pause so a later play() resumes this track; clearing pausedByCall
                // keeps a call ending from resuming it.
                pausedManually = true;
                pausedByCall = false;
                broadcastPlayState();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                }
                break;
            case 3:
                playPrevious();
                break;
            case 4:
                playNext();
                break;
            case 5:
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadPlaylist();
                        broadcastPlayState();
                    }
                });
                th.start();

                break;
            case 6:
                Thread th1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the list instead of calling loadPlaylist, so changes in the
                        // folder are picked up; the list is built before it is swapped in, and
                        // next and previous start again from its first and last tracks.
                        ArrayList<String> list = new ArrayList<String>();
                        scanMp3Files(settings.getMp3Path(), list);
                        playlist = list;
                        currentIndex = -1;
                    }
                });
                th1.start();
                break;
            case 7:
                pauseByCall();
                break;
            case 8:
                resumeByCall();
                break;
        }

        return START_NOT_STICKY;
    }

    private void registerReceivers() {
        try {
            // A registration failure is swallowed, so playback still works without call handling.
            IntentFilter filter = new IntentFilter("com.meltevel.gallerylocklite.m.s");
            registerAppReceiver(callReceiver, filter);
        } catch (Exception e) {
        }

        try {
            IntentFilter filter = new IntentFilter("com.meltevel.gallerylocklite.m.s.c");
            registerAppReceiver(refreshReceiver, filter);
        } catch (Exception e) {
        }
    }

    /** Both receivers take only this app's own broadcasts. */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void unregisterReceivers() {
        try {
            // Unregistering a receiver that failed to register throws, and the shared catch then
            // skips the second receiver.
            if (callReceiver != null) {
                unregisterReceiver(callReceiver);
            }
            if (refreshReceiver != null) {
                unregisterReceiver(refreshReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
