/*
 * Holds one file's name, path, MIME type, size and selection flag, all starting as empty or zero,
 * and renders them as one pipe-separated line.
 */
package app.gallery.model;

import app.util.TextHelper;

public class FileEntry {
    private String mimeType = "";
    /**
     * Stays false until setSelected(true) is called.
     */
    private boolean selected = false;
    private long size = 0;
    private String name = "";
    private String path = "";

    /**
     * The MIME type set by setMimeType, or "" when it was set to null.
     */
    public String getMimeType() {
        return TextHelper.nullToEmpty(this.mimeType);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getSize() {
        return this.size;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Uses the raw field, so a null MIME type prints as "null" here, while getMimeType returns "".
     */
    @Override
    public String toString() {
        // Pipe-separated in the order name, path, mimeType, size.
        return this.name + "|" + this.path + "|" + this.mimeType + "|" + this.size;
    }
}
