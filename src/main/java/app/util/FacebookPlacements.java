/*
 * Hands out ad placement ids in rotation, so that no id is reused within 20 seconds. The static
 * placementTimes map links each id to the last time it was handed out and is filled on the first
 * call. Each call copies the map into a TreeMap ordered by TextHelper.ValueComparator over
 * placementTimes. It then returns the first id whose stamp is old enough and restamps that id.
 */
package app.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class FacebookPlacements {
  private static Map placementTimes;

  // Returns a placement id that has not been handed out in the last 20 seconds, or null
  public static String nextPlacementId() {

    // Lazy setup: every id starts with a stamp of 0, so all of them can be handed out on the first
    // call.
    if (placementTimes == null) {
      placementTimes = new HashMap();
      String[] placementIds;
      int i = (placementIds = "FACEBOOK_PLACEMENT_ID_1,FACEBOOK_PLACEMENT_ID_2,FACEBOOK_PLACEMENT_ID_3,FACEBOOK_PLACEMENT_ID_4,FACEBOOK_PLACEMENT_ID_5,FACEBOOK_PLACEMENT_ID_6,FACEBOOK_PLACEMENT_ID_7"
          .split(",")).length;
      for (int j = 0; j < i; j++) {
        String newStr = placementIds[j];
        placementTimes.put(newStr, Long.valueOf(0L));
        Log.i("gallerylock", "Facebook placement init:" + newStr);
      }
    }
    TreeMap treeMap = new TreeMap(
        new TextHelper.ValueComparator(placementTimes));
    treeMap.putAll(placementTimes);

    for (Map.Entry entry : (Set<Map.Entry>) treeMap.entrySet()) {
      String placementId = (String) entry.getKey();
      // The 20000 is in milliseconds. An id stamped at 1,000 ms can be handed out again only once
      // the clock passes 21,000 ms.
      if (((Long) entry.getValue()).longValue() + 20000L < System.currentTimeMillis()) {
        Log.i("gallerylock", "====>Facebook placement id:" + placementId);
        placementTimes.put(placementId, Long.valueOf(System.currentTimeMillis()));
        return placementId;
      }
    }
    // Reached when every id was handed out within the last 20 seconds.
    return null;
  }
}
