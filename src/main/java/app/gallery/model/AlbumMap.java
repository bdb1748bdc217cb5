/*
 * Keeps a string-to-string map, filled by joining each incoming list of strings with commas, and
 * looks entries up by key.
 */
package app.gallery.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlbumMap {

    private Map items;
    private String rootPath;

    {
        this.rootPath = "";
        this.items = new HashMap();
    }

    public void setRootPath(String path) {
        this.rootPath = path;
    }

    /**
     * Returns null when the key was never stored.
     */
    public String getItem(String key) {
        return ((String) this.items.get(key));
    }

    public void putJoinedItems(Map map) {
        if (map == null) {
            return;
        }
        // Each entry's list is joined in iteration order, so ["a","b","c"] becomes "a,b,c". A
        // one-item list gets no comma, an empty list stores "", and an existing key is
        // overwritten.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String joined = "";
            int i = 0;
            String key = (String) entry.getKey();
            for (String value : (List<String>) entry.getValue()) {
                if (i > 0) {
                    value = "," + value;
                }
                joined = joined + value;
                i++;
            }
            this.items.put(key, joined);
        }
    }
}
