package app.cloud.model;

/** Progress of a remote listing: 100, 200... per page read, -1 at the end. */
public interface ProgressCallback {
	void onProgress(int value);
}
