/*
 * Collects image and video rows from MediaStore and turns them into several outputs: album folders
 * stored in the app Database, per-bucket file lists, ".glk" thumbnails, moves into a hidden
 * folder, and launches of the album chooser screen and AlbumService. storeAlbums feeds both
 * collections through scanMediaBuckets into one map keyed by bucket name and rewrites the album
 * table, which loadAlbumList later reads back. The thumbnail methods compare media base names with
 * the names already in AppConfig.albumThumbnailDir, so only missing thumbnails are built, and
 * clearDummyThumbnails removes those whose media is gone. queryAllMedia stores each row's _ID in
 * the entry name, which hideEntries turns back into a content Uri.
 */
package app.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.meltevel.gallerylocklite.ChooseAlbumGalleryActivity;
import com.meltevel.gallerylocklite.service.AlbumService;

import app.gallery.model.AlbumFolder;
import app.gallery.model.FileEntry;

import com.meltevel.gallerylocklite.R;

import app.db.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers that read image and video rows from MediaStore, write ".glk" thumbnails into the
 * AppConfig.albumThumbnailDir directory and report progress to a Handler. Message codes: 7 carries the
 * total, 8 the progress text and 2 the end of a run. hideEntries uses 0 for the total and 1 for
 * the running count instead.
 */
public abstract class AlbumUtils {

    /**
     * Builds one thumbnail per entry, each on its own thread. An entry is skipped when its base
     * name plus ".glk" is already in the restore directory, when getMimeType returns null, or when
     * its file is empty or missing (File.length() gives 0 for both). If nothing is left, no
     * message is sent at all. Message 2 is sent once the last thread has been started and does not
     * wait for the threads to finish.
     */
    public static void makeAlbumThumbnails(final Context context, ArrayList<FileEntry> mediaEntries, final Handler handler) {
        // Names already present in the thumbnail directory; an entry whose base name plus ".glk"
        // is among them is not rebuilt. When the directory is missing or cannot be listed,
        // listFiles returns null, and then every entry is a candidate.
        ArrayList<String> blackList = new ArrayList<>();
        File tmpRestore = new File(AppConfig.albumThumbnailDir);
        File[] thumbnailFiles = tmpRestore.listFiles();
        if (thumbnailFiles != null) {
            for (int i = 0; i < thumbnailFiles.length; i++) {
                blackList.add(thumbnailFiles[i].getName());
            }
        }

        // Final so the worker threads can read its size for the progress text; the list is
        // complete before the first thread starts and is not changed afterwards.
        final ArrayList<String> allMediaPath = new ArrayList<>();
        for (final FileEntry fe : mediaEntries) {
            String baseName = TextHelper.getBaseName(fe.getPath());
            if (!blackList.contains(baseName + ".glk")) {
                String mime = AppUtils2.getMimeType(fe.getPath());
                File file = new File(fe.getPath());
                if (mime != null && (file.length() != 0)) {
                    allMediaPath.add(fe.getPath());
                }

            }

        }
        if (handler != null && allMediaPath.size() != 0) {
            Message msg = new Message();
            msg.what = 7;
            msg.obj = allMediaPath.size();
            handler.sendMessage(msg);
        }

        // Progress counter shared by the worker threads of this run
        final AtomicInteger completedCount = new AtomicInteger(1);
        for (final String mediaPath : allMediaPath) {
            // Checked once per file, before its thread is started; an interrupt caught during the
            // pause below sets the flag again, so the loop stops starting threads while the ones
            // already started run on.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A FileNotFoundException is only logged, so a file that failed still takes a
                    // counter value and still sends a progress message.
                    try {
                        makeAlbumThumbnail(context, mediaPath, handler);
                    } catch (java.io.FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (handler != null) {
                        Resources resources = context.getResources();
                        String text = resources.getString(R.string.progress_format);
                        // getAndIncrement hands each finishing thread a distinct number starting
                        // at 1, so the numbers follow finishing order, not list order; with 3
                        // files the three texts carry 1, 2 and 3 for @1 and 3 for @2, in whatever
                        // order the threads end.
                        text = text.replaceAll("@1", completedCount.getAndIncrement() + "");
                        text = text.replaceAll("@2", allMediaPath.size() + "");
                        Message msg = new Message();
                        msg.what = 8;
                        msg.obj = text;
                        handler.sendMessageDelayed(msg, 100);
                    }
                }
            });
            thread.start();
            try {
                // Spaces the thread starts 100 ms apart, so starting N threads takes about N × 100
                // ms before message 2 goes out; 50 files take roughly five seconds.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // InterruptedException clears the interrupt flag, so it is set again here for the
                // check at the top of the loop to see it and stop starting new threads.
                Thread.currentThread().interrupt();
            }
        }

        if (handler != null && allMediaPath.size() != 0) {
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }

    }

    /**
     * Writes the thumbnail for one file under its base name plus ".glk". Returns without writing
     * when getMimeType gives null. A type starting with "image" passes 1 to saveMediaThumbnail, and
     * any other type passes 2.
     */
    public static void makeAlbumThumbnail(Context context, String mediaPath, Handler handler) throws java.io.FileNotFoundException {

        String baseName = TextHelper.getBaseName(mediaPath);
        String thumbnailName = baseName + ".glk";

        String mime = AppUtils2.getMimeType(mediaPath);
        if (mime == null) {
            return;
        }

        if (mime.startsWith("image")) {
            ThumbnailMaker.saveMediaThumbnail(context, mediaPath,
                    thumbnailName, 1);
        } else {
            ThumbnailMaker.saveMediaThumbnail(context, mediaPath,
                    thumbnailName, 2);
        }

    }

    /**
     * Same filtering and messages as makeAlbumThumbnails, but each file is handled in turn on the calling
     * thread, so message 2 follows the last thumbnail.
     */
    public static void makeAlbumThumbnailsInTurn(Context context, ArrayList<FileEntry> mediaEntries, final Handler handler) {

        ArrayList<String> blackList = new ArrayList<>();
        File restore = new File(AppConfig.albumThumbnailDir);
        File[] thumbnailFiles = restore.listFiles();
        if (thumbnailFiles != null) {
            for (int i = 0; i < thumbnailFiles.length; i++) {
                blackList.add(thumbnailFiles[i].getName());
            }
        }

        ArrayList<String> allMediaPath = new ArrayList<>();
        for (FileEntry fe : mediaEntries) {
            String baseName = TextHelper.getBaseName(fe.getPath());
            if (!blackList.contains(baseName + ".glk")) {
                String mime = AppUtils2.getMimeType(fe.getPath());
                File file = new File(fe.getPath());
                if (mime != null && (file.length() != 0)) {
                    allMediaPath.add(fe.getPath());
                }

            }

        }
        if (handler != null && allMediaPath.size() != 0) {
            Message msg = new Message();
            msg.what = 7;
            msg.obj = allMediaPath.size();
            handler.sendMessage(msg);
        }

        // A plain int is enough because only the calling thread counts; starting at 1 makes the
        // first finished file report 1 of the total, then 2, 3 and so on.
        int completedCount = 1;
        for (String mediaPath : allMediaPath) {

            try {
                // Runs on the calling thread, so this method blocks its caller until every
                // thumbnail in the list has been attempted.
                makeAlbumThumbnail(context, mediaPath, handler);
            } catch (java.io.FileNotFoundException e) {
                e.printStackTrace();
            }

            if (handler != null) {
                Resources resources = context.getResources();
                String text = resources.getString(R.string.progress_format);
                text = text.replaceAll("@1", completedCount + "");
                text = text.replaceAll("@2", allMediaPath.size() + "");
                Message msg = new Message();
                msg.what = 8;
                msg.obj = text;
                handler.sendMessageDelayed(msg, 100);
            }
            // Incremented even when makeAlbumThumbnail failed or handler is null, so the number
            // tracks files processed, not thumbnails written.
            completedCount++;
        }

        if (handler != null && allMediaPath.size() != 0) {
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }


    }

    /**
     * Returns at once when isAlbumThumbnailCleanupDue is false. Otherwise, on a background thread, it
     * deletes every file in the restore directory except ".nomedia" whose name no longer equals an
     * existing image's or video's base name plus ".glk".
     */
    public static void clearDummyThumbnails(final Context context) {

        // The preference decides whether a cleanup is due; only a run that gets through the query
        // and deletions below records a new time.
        final AppPreferences appPreferences = new AppPreferences(context);
        if (!appPreferences.isAlbumThumbnailCleanupDue())
            return;

        final String restorePath = AppConfig.albumThumbnailDir;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("gallerylock", "clear DummyAlbumThumbnails started.");
                    ArrayList<FileEntry> mediaEntries = new ArrayList<>();
                    // Both lists start with every thumbnail name except ".nomedia"; names matched
                    // to an existing media file are taken out of deleteList, and whatever remains
                    // is deleted.
                    ArrayList<String> blackList = new ArrayList<>();
                    ArrayList<String> deleteList = new ArrayList<>();

                    File tmpRestore = new File(restorePath);
                    File[] thumbnailFiles = tmpRestore.listFiles();
                    if (thumbnailFiles != null) {

                        for (int i = 0; i < thumbnailFiles.length; i++) {
                            String fileName = thumbnailFiles[i].getName();
                            if (!".nomedia".equals(fileName)) {
                                blackList.add(fileName);
                                deleteList.add(fileName);
                            }
                        }
                    }

                    try {
                        // queryAllMedia rethrows its errors, so a failed MediaStore query deletes
                        // nothing, because the deletions come after it.
                        mediaEntries = queryAllMedia(context);
                        if (mediaEntries != null) {
                            for (FileEntry fe : mediaEntries) {
                                String baseName = TextHelper.getBaseName(fe.getPath());
                                // blackList itself is never changed, so when several media files
                                // share a base name the later removes simply find nothing left to
                                // remove.
                                if (blackList.contains(baseName + ".glk")) {
                                    deleteList.remove(baseName + ".glk");
                                }
                            }
                            for (String n : deleteList) {
                                // The path is joined with "/" onto the same
                                // AppConfig.albumThumbnailDir directory that was listed above.
                                AppUtils2.deleteFileIfExists(context, restorePath + "/" + n);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Rethrown so the outer catch skips markAlbumThumbnailCleanupTime, and the next call
                        // tries again.
                        throw e;
                    }
                    if (appPreferences != null) {
                        appPreferences.markAlbumThumbnailCleanupTime();
                    }
                    Log.e("gallerylock", "clear DummyAlbumThumbnails ended.");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
        t.start();

    }


    /**
     * Adds one collection's rows to albumMap, keyed by bucket display name, so an image bucket and
     * a video bucket with the same name merge into one folder. The first existing, non-empty file
     * of a bucket creates the folder with count 1 and each later one adds 1; a bucket with 3
     * images and 2 videos ends with count 5. Any exception ends the scan of this collection and
     * keeps what albumMap already holds.
     */
    private static void scanMediaBuckets(Context context, Uri uri, HashMap<String, AlbumFolder> albumMap) {

        // The Images column constants are used for both collections; MediaStore gives
        // BUCKET_DISPLAY_NAME and DATA the same column names for videos.
        String[] projection = new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};

        Cursor mCursor = null;
        try {

            mCursor = context.getContentResolver().query(uri, projection, null,
                    null, null);

            while (mCursor != null && mCursor.moveToNext()) {

                String bucketName = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                String path = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));

                File f = new File(path);
                // Rows whose file is gone or empty are neither counted nor allowed to create a
                // folder.
                if ((!f.exists()) || (f.length() == 0))
                    continue;

                if (!albumMap.containsKey(bucketName)) {

                    AlbumFolder albumFolder = new AlbumFolder();
                    albumFolder.setName(bucketName);

                    // The folder path is the parent directory of the first counted file of the
                    // bucket; files with the same bucket name in other directories only raise the
                    // count.
                    String albumPath = TextHelper.getParentPath(path);
                    albumFolder.setPath(albumPath);
                    albumFolder.setCount(1);

                    // Chosen by reference identity with the AppConfig fields, so the cover lookup
                    // runs only when the caller passes those same objects, as storeAlbums does.
                    if (uri == AppConfig.currentImagesUri) {
                        // A second query returns the bucket's rows newest first by DATE_TAKEN, and
                        // the first row becomes the cover; this query does not skip missing or
                        // empty files, so the cover may be a file that was not counted.
                        Cursor iCursor = context.getContentResolver().query(uri, null,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
                                new String[]{bucketName}, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                        if (iCursor != null && iCursor.moveToNext()) {
                            path = iCursor.getString(iCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            albumFolder.setCoverPath(path);
                        }
                        if (iCursor != null) {
                            iCursor.close();
                        }
                    } else if (uri == AppConfig.videosContentUri) {
                        Cursor iCursor = context.getContentResolver().query(uri, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?",
                                new String[]{bucketName}, MediaStore.Video.Media.DATE_TAKEN + " DESC");
                        if (iCursor != null && iCursor.moveToNext()) {
                            path = iCursor.getString(iCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                            albumFolder.setCoverPath(path);
                        }
                        if (iCursor != null) {
                            iCursor.close();
                        }
                    }

                    albumMap.put(bucketName, albumFolder);
                } else {
                    // The folder may have been created by the image scan, so a video in a bucket
                    // that also holds images only adds to the count and keeps the image cover and
                    // path.
                    AlbumFolder albumFolder = albumMap.get(bucketName);
                    int oldCount = albumFolder.getCount();
                    albumFolder.setCount(oldCount + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (mCursor != null) {
                try {
                    mCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Hands each entry to AppUtils2 to move into folder folderId and returns the maps it gives
     * back. getMimeType must start with "image" or "video" to choose the collection, and
     * getName must hold the numeric MediaStore _ID, as queryAllMedia sets it. An entry that fails
     * or matches neither type is left out of the result but still counted in message 1. handler
     * must not be null, because the start and end messages are sent without a check.
     */
    public static List hideEntries(final AppCompatActivity context, ArrayList<FileEntry> mediaEntries, String folderId, final Handler handler) {

        // Not sent for an empty list, although message 2 at the bottom is sent even then.
        if (mediaEntries.size() != 0) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = mediaEntries.size();
            handler.sendMessage(msg);
        }

        // Raw lists: mediaRecord collects the maps returned by AppUtils2 and filePath the Uris
        // handed over, both in entry order.
        List mediaRecord = new ArrayList();
        List filePath = new ArrayList();

        int completedCount = 0;
        for (FileEntry fe : mediaEntries) {
            // Thread.interrupted is static and clears the current thread's interrupt flag as it
            // reads it; on an interrupt a delayed message 2 is queued, and the message 2 after the
            // loop is still sent as well.
            if (Thread.currentThread().interrupted()) {
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(2, 100);
                }
                break;
            }
            try {
                if (fe.getMimeType().startsWith("image")) {
                    // new Long parses the _ID string that queryAllMedia put in the name; a name
                    // that is not a number throws NumberFormatException, and a null mime type
                    // throws too, both caught below.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new Long(fe.getName()));
                    Intent data = new Intent();
                    data.setData(uri);
                    // moveImageToGalleryLock reads the Uri from the Intent's data; whatever map it
                    // returns, null included, is added to the result.
                    Map map = AppUtils2.moveImageToGalleryLock(context, data, folderId, true, handler, true);
                    mediaRecord.add(map);
                    filePath.add(uri);
                } else if (fe.getMimeType().startsWith("video")) {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            new Long(fe.getName()));
                    Intent data = new Intent();
                    data.setData(uri);
                    Map map = AppUtils2.moveVideoToGalleryLock(context, data, folderId, true, handler, true);
                    mediaRecord.add(map);
                    filePath.add(uri);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (handler != null) {
                Message msg = new Message();
                msg.what = 1;
                // Counted after the try, so failed and skipped entries also advance the number;
                // for 4 entries the messages carry 1, 2, 3 and 4.
                completedCount++;
                msg.obj = completedCount;
                handler.sendMessageDelayed(msg, 100);
            }

        }

        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);

        return mediaRecord;

    }

    /**
     * Rebuilds the album table from MediaStore. Images are scanned before videos, so a bucket with
     * both keeps the path and cover set by the image scan. A bucket named "camera" in any letter
     * case goes to the front, and the rest follow in HashMap order, which has no defined sequence.
     */
    public static void storeAlbums(Context context) {
        HashMap<String, AlbumFolder> albumMap = new HashMap<>();
        LinkedList<AlbumFolder> albumFolders = new LinkedList<>();

        scanMediaBuckets(context, AppConfig.currentImagesUri, albumMap);
        scanMediaBuckets(context, AppConfig.videosContentUri, albumMap);

        for (String bName : albumMap.keySet()) {
            AlbumFolder ab = albumMap.get(bName);
            String bucketName = ab.getName();
            // Each matching bucket is put at the front, so if "Camera" and "camera" both exist,
            // the one met last ends up first.
            if ("camera".equals(bucketName.toLowerCase())) {
                albumFolders.addFirst(ab);
            } else {
                albumFolders.add(ab);
            }
        }

        Database albumDatabase = new Database(context);
        try {
            albumDatabase.open();
            // The old rows are cleared before any insert, so finding no buckets leaves the table
            // empty, and an insert failure stops the loop with only the folders inserted before
            // it.
            albumDatabase.clearAlbums();
            albumDatabase.close();

            for (AlbumFolder fd : albumFolders) {
                // The database is opened and closed around each insert; the finally block closes
                // it once more, and any error there is only logged.
                albumDatabase.open();
                albumDatabase.insertAlbum(fd);
                albumDatabase.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                albumDatabase.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Lists every image and then every video, with name set to the _ID, path to the DATA column
     * and mimeType to getMimeType of the path. Unlike queryBucketMedia, it keeps rows whose
     * file is missing or empty. Errors are logged and rethrown.
     */
    public static ArrayList<FileEntry> queryAllMedia(Context context) {
        ArrayList<FileEntry> mediaFileList = new ArrayList<>();
        // The Images column constants also serve the video query below, because the column names
        // match for both collections.
        String[] projection = new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA};

        Cursor mCursor = null;
        try {
            mCursor = context.getContentResolver().query(
                    AppConfig.currentImagesUri, projection, null, null, null);
            while (mCursor != null && mCursor.moveToNext()) {
                String id = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Images.Media._ID));
                String currentPath = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));

                FileEntry o = new FileEntry();
                o.setName(id);
                o.setMimeType(AppUtils2.getMimeType(currentPath));
                o.setPath(currentPath);
                mediaFileList.add(o);
            }

            // add videos
            if (mCursor != null) {
                // The image cursor is closed here before the variable is reused, because the
                // finally block can only close the video cursor.
                mCursor.close();
            }
            mCursor = context.getContentResolver().query(
                    AppConfig.videosContentUri, projection, null, null, null);

            while (mCursor != null && mCursor.moveToNext()) {
                String id = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Video.Media._ID));
                String currentPath = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Video.Media.DATA));
                FileEntry o = new FileEntry();
                o.setName(id);
                o.setMimeType(AppUtils2.getMimeType(currentPath));
                o.setPath(currentPath);
                mediaFileList.add(o);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (mCursor != null) {
                try {
                    mCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return mediaFileList;
    }

    /**
     * Lists the existing, non-empty images and then videos of one bucket name, newest first. The
     * size field holds DATE_TAKEN, not a byte count, and that is the value CountDescComparator
     * orders by. On an error it returns the entries gathered so far, unsorted if the error came
     * before the sort.
     */
    public static ArrayList<FileEntry> queryBucketMedia(Context context, String selectedBucket) {

        ArrayList<FileEntry> mediaFileList = new ArrayList<>();

        String[] projection = new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN};

        Cursor mCursor = null;

        try {
            // query Images
            mCursor = context.getContentResolver().query(
                    AppConfig.currentImagesUri, projection,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
                    new String[]{selectedBucket}, null);
            while (mCursor != null && mCursor.moveToNext()) {
                String id = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Images.Media._ID));
                String currentPath = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                long date = mCursor.getLong(mCursor
                        .getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                FileEntry fileEntry = new FileEntry();
                fileEntry.setName(id);
                fileEntry.setMimeType(AppUtils2.getMimeType(currentPath));
                fileEntry.setPath(currentPath);
                fileEntry.setSize(date);
                // The same existence and length test as in scanMediaBuckets; the entry is built
                // first and a failing row just drops it.
                File file = new File(currentPath);
                if (!file.exists() || (file.length() == 0))
                    continue;
                mediaFileList.add(fileEntry);
            }

            // query Videos
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = context.getContentResolver().query(
                    AppConfig.videosContentUri, projection,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?",
                    new String[]{selectedBucket}, null);

            while (mCursor != null && mCursor.moveToNext()) {
                String id = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Video.Media._ID));
                String currentPath = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Video.Media.DATA));
                long date = mCursor.getLong(mCursor
                        .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                FileEntry fileEntry = new FileEntry();
                fileEntry.setName(id);
                fileEntry.setMimeType(AppUtils2.getMimeType(currentPath));
                fileEntry.setPath(currentPath);
                fileEntry.setSize(date);
                File file = new File(currentPath);
                if (!file.exists() || (file.length() == 0))
                    continue;
                mediaFileList.add(fileEntry);
            }

            // Sorted once after both queries, so images and videos interleave by date.
            Collections.sort(mediaFileList, new CountDescComparator());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                try {
                    mCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return mediaFileList;

    }

    /**
     * Reads the stored albums back through CursorMapper.readAlbums. Returns null rather than an
     * empty list when opening or reading fails, so callers must check for it; the database is
     * closed either way, and errors from closing are ignored.
     */
    public static ArrayList<AlbumFolder> loadAlbumList(Context context) {
        Database albumDatabase = new Database(context);
        ArrayList<AlbumFolder> arrayList = null;
        try {
            albumDatabase.open();
            Cursor c = albumDatabase.queryAlbums();
            arrayList = CursorMapper.readAlbums(context, c);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                albumDatabase.close();
            } catch (Exception e) {
            }
        }
        return arrayList;


    }

    /**
     * Orders entries by getSize descending: sizes 300, 100 and 200 sort as 300, 200, 100. Equal
     * sizes compare as 0, and Collections.sort is stable, so such entries keep their order.
     * queryBucketMedia fills size with DATE_TAKEN, so there the newest entry comes first.
     */
    public static class CountDescComparator implements Comparator<FileEntry> {
        @Override
        public int compare(FileEntry cp1, FileEntry cp2) {

            return compareByCount(cp1, cp2);
        }

        public int compareByCount(FileEntry c1, FileEntry c2) {
            if (c1.getSize() > c2.getSize()) {
                return -1;
            }
            if (c1.getSize() == c2.getSize()) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Starts ChooseAlbumGalleryActivity with the album key in the "folder_id" extra;
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it, and
     * FLAG_ACTIVITY_NO_USER_ACTION keeps the current activity's onUserLeaveHint from being called.
     */
    public static void openAlbumChooser(Context context, String albumKey) {

        Intent intent = new Intent(context, ChooseAlbumGalleryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("folder_id", albumKey);
        context.startActivity(intent);
    }

    /**
     * ContextCompat uses startForegroundService from Android 8.0 on and startService before that,
     * so on newer systems AlbumService is expected to call startForeground soon after it starts.
     */
    public static void startAlbumService(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, AlbumService.class));
    }

    /**
     * Stops AlbumService whether it was started in the foreground or not.
     */
    public static void stopAlbumService(Context context) {
        context.stopService(new Intent(context, AlbumService.class));

    }


}
