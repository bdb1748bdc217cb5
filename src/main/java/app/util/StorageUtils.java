/*
 * Reads storage and heap figures: whether external storage is mounted, how much heap is in use in
 * megabytes, and how many bytes are free on a volume through StatFs. Both free-space methods check
 * the mount state first and return -1 when external storage is not mounted.
 */
package app.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public abstract class StorageUtils {

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean externalStorageMounted = false;
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            externalStorageMounted = true;
        }
        return externalStorageMounted;
    }


    public static int usedMemoryMb() {// The amount of memory used for
                                              // allocated objects, in megabytes.
        int usedMB = (int) ((Runtime.getRuntime().totalMemory() - Runtime
                .getRuntime().freeMemory()) / (1024L * 1024L));
        return usedMB;
    }
    
    /**
     * Free space on the volume holding AppConfig.storageRoot, or -1 when external storage is not
     * mounted. Computed in long, e.g. 1,000 blocks of 4096 bytes give 4,096,000.
     */
    public static long availableExternalStorageBytes() {
        if (isExternalStorageMounted()) {

            File path = new File(AppConfig.storageRoot);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;

        }
 
        return -1;
    }
    
    /**
     * Works like availableExternalStorageBytes but for any path. It still returns -1 when external
     * storage is unmounted, even if parentPath is on another volume.
     */
    public static long availableBytesAt(String parentPath) {
        if (isExternalStorageMounted()) {

            File path = new File(parentPath);
            // StatFs throws IllegalArgumentException when the path cannot be queried, for example
            // when it does not exist.
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;

        }
 
        return -1;
    }
      
  public static void noOp() {

  }

}
