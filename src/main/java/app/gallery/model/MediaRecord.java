/*
 * Holds the metadata of one gallery media file: values stored through setters, plus path helpers
 * that cut the file name, parent folder, base name and a four-character extension out of filePath.
 * getMimeType keeps the stored type when it names an image or video, and otherwise derives one
 * from the file name. Every string field starts as "" and recordId as -1, so the helpers work on
 * empty strings rather than null until a setter stores null.
 */
package app.gallery.model;

import java.io.Serializable;

import app.util.AppUtils2;
import app.util.FileLogger;

public class MediaRecord implements Serializable {
    private String mimeType;
    private String album;
    private String duration;
    private String resolution;
    private Object attachment;
    private String checksum;

    private String displayName;
    private String folderName;
    private String filePath;
    private String thumbnailPath;
    private String dateTaken;
    private String remoteId;

    private long lastModified;
    /**
     * The initializer does not set this field, so it is 0 until setMediaType is called.
     */
    private int mediaType;
    private int recordId;
    private String previewPath;

    {
        this.recordId = -1;
        this.displayName = "";
        this.thumbnailPath = "";
        this.filePath = "";
        this.mimeType = "";
        this.folderName = "";
        this.dateTaken = "";
        this.resolution = "";
        this.duration = "";
        this.remoteId = "";
        this.lastModified = 0;
        this.album = "";
        this.previewPath = "";
        this.checksum = "";
        this.attachment = null;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public String getRemoteId() {
        return this.remoteId;
    }

    public String getThumbnailSuffix() {
        // Returns the last four characters of thumbnailPath, so "/t/a.png" gives ".png". A path
        // shorter than four characters, including the default "", throws
        // StringIndexOutOfBoundsException.
        return this.thumbnailPath.substring(this.thumbnailPath.length() - 4, this.thumbnailPath.length());
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public String getDateTaken() {
        return this.dateTaken;
    }

    public String getPreviewPath() {
        return this.previewPath;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public int getMediaType() {
        return this.mediaType;
    }

    public String getFolderName() {
        return this.folderName;
    }

    public String getFileExtension() {
        // Returns the last four characters of the file name, so "photo.jpg" gives ".jpg" while
        // "clip.jpeg" gives "jpeg". Names under four characters throw.
        return getFileName().substring(getFileName().length() - 4, getFileName().length());
    }

    public String getFileName() {
        // Returns the text after the last '/', so "/sd/pics/photo.jpg" gives "photo.jpg". With no
        // '/', lastIndexOf is -1 and the whole path is returned.
        return this.filePath.substring(this.filePath.lastIndexOf("/") + 1, this.filePath.length());
    }

    public String getBaseName() {
        // Returns the file name minus its last four characters, so "photo.jpg" gives "photo".
        // Joined with getFileExtension, the two parts always make up the full file name again.
        return getFileName().substring(0, getFileName().length() - 4);
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getMimeType() {
        // The stored type is lowercased first, so "IMAGE/PNG" is kept as "image/png".
        String mime = this.mimeType;
        if (mime != null) {
            mime = mime.toLowerCase();
        }
        // A type such as "application/pdf" fails both prefix checks and is replaced by the lookup.
        // If the lookup throws, the exception is printed and logged, and the lowercased stored
        // value is returned instead.
        try {
            // Fall back to the type derived from the file name when none is stored
            if (mime == null || "".equals(mime) || !mime.startsWith("image") && !mime.startsWith("video")) {
                mime = AppUtils2.getMimeType(getFileName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(this, "getOrgMimeType()" + FileLogger.stackTraceToString(e.fillInStackTrace()));
        }
        return mime;
    }

    public String getParentPath() {
        // Returns everything before the last '/', so "/sd/pics/photo.jpg" gives "/sd/pics". A path
        // without '/' makes the end index -1 and throws.
        return this.filePath.substring(0, this.filePath.lastIndexOf("/"));
    }

    public String getAlbum() {
        return this.album;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public String getDuration() {
        return this.duration;
    }

    public String getResolution() {
        return this.resolution;
    }

    public Object getAttachment() {
        return this.attachment;
    }

    @Override
    public String toString() {
        // Builds one newline-terminated, pipe-separated line in which mediaType appears both as
        // the sixth field and as the last.
        return this.recordId + "|" + this.thumbnailPath + "|" + this.filePath + "|" + this.mimeType + "|" + this.folderName + "|" + this.mediaType + "|" + this.dateTaken + "|" + this.lastModified + "|" + this.mediaType + "\n";
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setDateTaken(String dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
