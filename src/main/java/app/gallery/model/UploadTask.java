/*
 * Carries the state of one upload job: what is uploaded (name, folder, path, media type), how it
 * runs (task id, priority, thread count) and how far it got (progress, transferred, file and skip
 * counts, status, pause and cancel flags, error text and a ProgressItem). It only stores values,
 * and callers read and update them through plain getters and setters. Classes in the same package
 * can also reach the package-private counters directly.
 */
package app.gallery.model;

import android.graphics.drawable.Drawable;

import com.meltevel.gallerylocklite.cloud.ProgressItem;

import java.io.Serializable;

public class UploadTask implements Serializable {

    private String name, folder, path, errorMessage;
    private int mediaType, status;

    private Drawable thumbnail;

    /**
     * The instance initializer below runs before this body even though it appears later in the
     * file. A new task therefore starts with taskId -1, priority 1, threads 1, mediaType 1, status
     * 0 and empty strings.
     */
    public UploadTask() {
        name = "";
        folder = "";
        path = "";
        mediaType = 1;
        status = 0;
        errorMessage = "";

    }

    public void setTaskId(int id) {
        this.taskId = id;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    public int getProgress() {
        return progress;
    }

    public int getTransferred() {
        return transferred;
    }

    /**
     * These fields are package-private, unlike the fields above, so code in app.gallery.model can
     * read and write them without the accessors.
     */
    int taskId;
    int progress;
    int transferred;
    int fileCount;
    int skipCount;

    int priority;
    int threads;
    /**
     * Stays null until setProgressItem is called, so getProgressItem can return null.
     */
    ProgressItem progressItem;
    boolean paused;
    boolean cancelled;

    {
        taskId = -1;
        progress = 0;
        transferred = 0;
        fileCount = 0;
        skipCount = 0;
        priority = 1;
        threads = 1;
        progressItem = null;
        paused = false;
        cancelled = false;
    }

    public Drawable getThumbnail() {
        return thumbnail;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getFolder() {
        return folder;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getMediaType() {
        return mediaType;
    }

    public ProgressItem getProgressItem() {
        return progressItem;
    }

    public int getTaskId() {
        return taskId;
    }

    public int getThreads() {
        return threads;
    }

    public int getStatus() {
        return status;
    }

    public int getPriority() {
        return priority;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTransferred(int transferred) {
        this.transferred = transferred;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public String toString() {
        // Fields are read through the getters, and an unset thumbnail prints as "null".
        return getName() + "|"
                + getFolder() + "|"
                + getPath() + "|"
                + getThumbnail() + "|"
                + getMediaType() + "\n";
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }


    public void setProgressItem(ProgressItem progressItem) {
        this.progressItem = progressItem;
    }


}
