package app.gallery.model;

/**
 * One album of the device (a MediaStore bucket): its name, the directory of its files, how many
 * files it holds and its newest file (the cover).
 */
public class AlbumFolder {
    private String name = "";
    private String path = "";
    private int count;
    private String coverPath = "";

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCoverPath() {
        return this.coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }
}
