/*
 * Counts failed attempts reported through ResultCallback in AppPreferences. A result or a failure
 * raises the stored counter, and a success resets it. Once the counter is above 3, each further
 * failure shows a toast and calls setNotiIconTwo instead of counting up. Every failure and every
 * success also calls setTmpTimestamp2.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import app.license.ResultCallback;
import com.meltevel.gallerylocklite.R;

public class AppActionCallback implements ResultCallback {
	Context context;
	private Handler handler;
	private AppPreferences controller;

	public AppActionCallback(Context context, Handler handler) {
		super();
		this.context = context;
		this.controller = new AppPreferences(context);
		this.handler = handler;
	}

	@Override
	public void onResult(ResultCallback.ResultData data) {
		controller.incrementTmpCounter12();
	}

	@Override
	public void onFailure() {

		// 3회를 넘게 실패하면 안내 메시지를 띄운다.
		if (controller.getTmpCounter12() > 3) {

			// The toast is posted through the handler so it runs on that handler's looper thread,
			// not on the thread calling onFailure.
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context,
							context.getResources().getString(R.string.tooManyAttempts),
							Toast.LENGTH_SHORT).show();
				}
			});

			controller.setNotiIconTwo();

		} else {

			controller.incrementTmpCounter12();
		}

		controller.setTmpTimestamp2();
	}

	@Override
	public void onSuccess() {

		controller.setNotiIconOne();
		controller.setTmpTimestamp2();
		controller.resetTmpCounter12();
	}
}
