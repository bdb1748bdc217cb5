package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Loads thumbnail files on its own thread and hands each result to the LoadListener, together
 * with the target, position and data given to loadImage. Decoded bitmaps are kept in
 * LruCache.getInstance() under their path; every callback gets its own mutable copy, so callers
 * may draw on it. A newer request for the same target replaces an older one still queued.
 */
public class ImageLoader extends Thread {

	public interface LoadListener {
		void onLoadSucceeded(Object target, int position, Object data, Bitmap bitmap);

		void onLoadFailed(Object target, int position, Object data, Bitmap bitmap);
	}

	private static class Request {
		String path;
		Object target;
		int position;
		Object data;
	}

	private final LoadListener listener;
	private final LinkedList<Request> queue = new LinkedList<Request>();
	private final HashMap<Object, Request> latest = new HashMap<Object, Request>();

	public ImageLoader(LoadListener listener) {
		this.listener = listener;
		setDaemon(true);
	}

	public void loadImage(Context context, String path, Object target, int position, Object data) {
		Request request = new Request();
		request.path = path;
		request.target = target;
		request.position = position;
		request.data = data;
		synchronized (queue) {
			if (target != null) {
				Request old = latest.put(target, request);
				if (old != null) {
					queue.remove(old);
				}
			}
			queue.addLast(request);
			queue.notifyAll();
		}
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			Request request;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				request = queue.removeFirst();
				if (request.target != null && latest.get(request.target) == request) {
					latest.remove(request.target);
				}
			}
			Bitmap bitmap = load(request.path);
			if (bitmap != null) {
				listener.onLoadSucceeded(request.target, request.position, request.data, bitmap);
			} else {
				listener.onLoadFailed(request.target, request.position, request.data, null);
			}
		}
	}

	private Bitmap load(String path) {
		try {
			LruCache cache = LruCache.getInstance();
			Bitmap cached = (Bitmap) cache.get(path);
			if (cached == null || cached.isRecycled()) {
				cached = BitmapFactory.decodeFile(path);
				if (cached == null) {
					return null;
				}
				cache.put(path, cached);
				cache.evictOldest(false, false);
			}
			return cached.copy(Bitmap.Config.ARGB_8888, true);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
}
