/*
 * Holds one scan's name, front and back image paths, group, type, suffix and timestamp, all
 * starting as empty or zero, and builds a key from the timestamp, type and suffix.
 */
package app.gallery.model;

public class ScanResult {
    private String name;
    private String frontFilePath;
    private String backFilePath;
    private String scanGroup;
    private String suffix;
    private long timestamp;
    private String scanType;

    {
        this.name = "";
        this.frontFilePath = "";
        this.backFilePath = "";
        this.timestamp = 0;
        this.scanGroup = "";
        this.scanType = "";
        this.suffix = "";
    }

    public String getBackFilePath() {
        return this.backFilePath;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public String getCompositeKey() {
        // Joins the three parts with underscores: timestamp 42, type "id" and suffix "jpg" give
        // "42_id_jpg", and the defaults give "0__". Two results with the same timestamp, type and
        // suffix share a key.
        return getTimestamp() + "_" + getScanType() + "_" + getSuffix();
    }

    public String getFrontFilePath() {
        return this.frontFilePath;
    }

    public String getScanType() {
        return this.scanType;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getName() {
        return this.name;
    }

    public void setBackFilePath(String backFilePath) {
        this.backFilePath = backFilePath;
    }

    public void setScanGroup(String scanGroup) {
        this.scanGroup = scanGroup;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setFrontFilePath(String frontFilePath) {
        this.frontFilePath = frontFilePath;
    }

    public void setScanType(String scanType) {
        this.scanType = scanType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Only the two file paths appear, for example "frontFilePath:/a.jpg,backFilePath:" when no
        // back path is set.
        return "frontFilePath:" + this.frontFilePath + ",backFilePath:" + this.backFilePath;
    }
}
