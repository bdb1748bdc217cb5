/*
 * Static helpers that build raw, mutable ArrayLists, either empty or holding the given objects in
 * order.
 */
package com.meltevel.gallerylocklite.pattern;

import java.util.ArrayList;
import java.util.Collections;

public abstract class CollectionUtils {
	// Returns a mutable collection
    public static ArrayList createEmptyList() {
        return new ArrayList();
    }

	// Returns a mutable collection
    public static ArrayList createListOf(Object... objects) {
        // For 20 objects: 20 * 110 / 100 + 5 = 27 slots.
        final int capacity = (objects.length * 110) / 100 + 5; // 10% headroom + 5
        
        ArrayList result = new ArrayList(capacity);
        Collections.addAll(result, objects);
        
        return result;
    }
}
