package app.cloud.model;

import android.content.Context;

import com.meltevel.gallerylocklite.cloud.ParcelableList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Lists of files to transfer, one per folder and named with it. The cloud screen fills one list
 * per folder (reset, add, get); the transfer service keeps the lists it was given in order
 * (add, poll, removeByName, complete).
 */
public class TransferQueue {
	private final LinkedHashMap<String, ParcelableList> byFolder = new LinkedHashMap<String, ParcelableList>();
	private final LinkedList<ParcelableList> waiting = new LinkedList<ParcelableList>();
	private final HashSet<String> sending = new HashSet<String>();

	public TransferQueue() {
	}

	public TransferQueue(Context context) {
	}

	public synchronized void reset(String folder) {
		byFolder.remove(folder);
	}

	public synchronized void add(String folder, DownloadRecord record) {
		ParcelableList list = byFolder.get(folder);
		if (list == null) {
			list = new ParcelableList();
			list.setName(folder);
			byFolder.put(folder, list);
		}
		list.add(record);
	}

	/** The folder's list, or null when nothing is to be transferred. */
	public synchronized ParcelableList get(String folder) {
		return byFolder.get(folder);
	}

	/** False when a list of that folder is already waiting or being sent. */
	public synchronized boolean add(ParcelableList list) {
		if (sending.contains(list.getName())) {
			return false;
		}
		for (ParcelableList l : waiting) {
			if (l.getName().equals(list.getName())) {
				return false;
			}
		}
		waiting.add(list);
		return true;
	}

	/** The next waiting list, taken off the queue, or null. */
	public synchronized ParcelableList poll() {
		ParcelableList list = waiting.poll();
		if (list != null) {
			sending.add(list.getName());
		}
		return list;
	}

	public synchronized void removeByName(String name) {
		for (Iterator<ParcelableList> i = waiting.iterator(); i.hasNext(); ) {
			if (i.next().getName().equals(name)) {
				i.remove();
			}
		}
	}

	/** A polled list has been sent. */
	public synchronized void complete(ParcelableList list) {
		sending.remove(list.getName());
	}
}
