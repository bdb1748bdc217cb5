package app.cloud;

import java.util.HashMap;

/**
 * The transfer service's per-folder progress: how many files a folder's list holds and how many
 * of them are done.
 */
public class TransferCounter {
	private final HashMap<String, int[]> counts = new HashMap<String, int[]>();

	/** A list of size files starts for the folder. */
	public synchronized void begin(String name, int size) {
		counts.put(name, new int[]{size, 0});
	}

	public synchronized int getTotal(String name) {
		int[] c = counts.get(name);
		return c == null ? 0 : c[0];
	}

	public synchronized int getDone(String name) {
		int[] c = counts.get(name);
		return c == null ? 0 : c[1];
	}

	/** One more file of the folder is done: the new count of done files. */
	public synchronized int markDone(String name) {
		int[] c = counts.get(name);
		if (c == null) {
			return 0;
		}
		c[1]++;
		return c[1];
	}

	public synchronized void finish(String name) {
		counts.remove(name);
	}
}
