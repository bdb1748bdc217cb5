package app.cloud.dropbox;

/**
 * Stand-in for the Dropbox client's upload progress listener: onProgress is called at most once
 * per interval with the bytes sent so far and the bytes sent within the last interval.
 */
public abstract class TransferListener {
	public long getIntervalMillis() {
		return 500;
	}

	public abstract void onProgress(long bytesSent, long bytesSentWithinInterval);
}
