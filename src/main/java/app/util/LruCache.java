/*
 * A size-bounded, access-ordered map from String keys to objects, shared through one lazily built
 * instance that holds 2000 entries. Every public method synchronizes on the instance. evictOldest
 * can also shed the least recently used third of the entries when memory use passes
 * AppConfig.cacheMemoryLimitMb.
 */
package app.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache {


    private int maxSize;
    private LinkedHashMap map;

    public LruCache(int capacity) {

        this.maxSize = capacity;

        // Sized so the map does not rehash before it reaches maxSize: for 2000, ceil(2000 / 0.75)
        // + 1 = 2668.
        int initialCapacity = (int) Math.ceil(capacity / (float) 0.75) + 1;
        float loadFactor = 0.75f;
        // Access order makes get and put move a key to the end, so iteration starts at the least
        // recently used key.
        boolean accessOrder = true;

        map = new LinkedHashMap(initialCapacity, loadFactor, accessOrder) {

            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // Called after each put; once the size exceeds maxSize the eldest entry is
                // dropped, so the map holds at most maxSize entries.
                return size() > maxSize;
            }

        };

    }

    public static LruCache getInstance() {
        return CacheHolder.instance;
    }

    // Drops the oldest third of the entries when forced or when memory use exceeds the limit.
    public synchronized void evictOldest(boolean clearAll, boolean doGC) {

        if (!clearAll && StorageUtils.usedMemoryMb() <= AppConfig.cacheMemoryLimitMb)
            return;

        int currentSize = map.size();
        // A third, rounded down: 10 entries remove 3, and fewer than 3 entries remove nothing.
        int sliceSize = currentSize / 3;
        if (sliceSize == 0)
            return;

        // Keys are copied first because removing from the map while iterating its key set would
        // throw ConcurrentModificationException.
        String[] keys = new String[sliceSize];
        Iterator it = map.keySet().iterator();
        int count = 0;

        while (it.hasNext()) {
            Object key = it.next();
            keys[count] = (String) key;

            if (++count == sliceSize)
                break;
        }

        for (int i = 0; i < sliceSize; i++) {
            String key = keys[i];
            if (key != null) {
                try {
                    map.remove(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (doGC)
            System.gc();

        StorageUtils.noOp();
    }


    public synchronized void clear() {
        map.clear();
        System.gc();
    }

    public synchronized boolean contains(String key) {
        return map.containsKey(key);
    }

    public synchronized Object get(String key) {
        return map.get(key);
    }

    public synchronized void put(String key, Object value) {
        map.put(key, value);
    }

    public synchronized void remove(String key) {
        map.remove(key);
    }

    /**
     * The instance is built when getInstance first touches this holder, and JVM class
     * initialization makes that happen once across threads.
     */
    private static abstract class CacheHolder {
        static final LruCache instance = new LruCache(2000);
    }

}
