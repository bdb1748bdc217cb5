package app.gallery.model;

import app.util.TextHelper;

/**
 * Plain holder for one file listing. Every string field starts as "" rather than null.
 */
public class FileEntry {
    private String encryptedPath = "";
    private boolean selected = false;
    private long size = 0;
    private String name = "";
    private String path = "";

    /**
     * Reads the field set by setEncryptedPath; there is no separate field holding a decrypted
     * path.
     */
    public String getDecryptedPath() {
        return TextHelper.nullToEmpty(this.encryptedPath);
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

    public void setEncryptedPath(String encryptedPath) {
        this.encryptedPath = encryptedPath;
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

    @Override
    public String toString() {
        // Pipe-separated in the order name, path, encryptedPath, size.
        return this.name + "|" + this.path + "|" + this.encryptedPath + "|" + this.size;
    }
}
