package app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Builds main-thread Handlers that own a ProgressDialog2 and drive it by the progress protocol of
 * the workers: 0 or 7 (obj = Integer total) show the dialog with that maximum, 1 (obj = Integer
 * 1-based count) sets the progress and closes the dialog at the total, 8 (obj = String) sets the
 * text, 2 closes it.
 */
public class ProgressDialogHelper {

	public Handler newHandler(Activity activity, String key, int titleRes, int messageRes) {
		return newHandlerWithListener(activity, key, titleRes, messageRes, false, null);
	}

	public Handler newCancelableHandler(Activity activity, String key, int titleRes, int messageRes, boolean showExtras) {
		return newHandlerWithListener(activity, key, titleRes, messageRes, showExtras, null);
	}

	public Handler newHandlerWithListener(final Activity activity, final String key, final int titleRes,
			final int messageRes, final boolean showExtras, final DialogInterface.OnClickListener cancelListener) {
		return new Handler(Looper.getMainLooper()) {
			private ProgressDialog2 dialog;
			private int total;

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
				case 7:
					close();
					total = msg.obj instanceof Integer ? (Integer) msg.obj : 0;
					if (activity.isFinishing()) {
						return;
					}
					dialog = AppDialogs.createProgressDialogWithFlag(activity, activity.getString(titleRes),
							activity.getString(messageRes), total, showExtras);
					if (cancelListener != null) {
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), cancelListener);
					}
					dialog.show();
					break;
				case 1:
					int count = msg.obj instanceof Integer ? (Integer) msg.obj : 0;
					if (dialog != null) {
						dialog.setProgress(count);
					}
					if (count >= total) {
						close();
					}
					break;
				case 8:
					if (dialog != null && msg.obj != null) {
						dialog.setMessage(msg.obj.toString());
					}
					break;
				case 2:
					close();
					break;
				default:
					break;
				}
			}

			private void close() {
				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog = null;
				}
			}
		};
	}
}
