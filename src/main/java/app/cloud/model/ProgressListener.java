package app.cloud.model;

import com.meltevel.gallerylocklite.cloud.ProgressItem;

/** Progress of one file transfer. */
public interface ProgressListener {
	void onProgress(ProgressItem item);
}
