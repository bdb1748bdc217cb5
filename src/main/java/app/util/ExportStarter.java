/*
 * Starts an export: it shows a wait dialog on the activity, then runs ExportTask on a new thread,
 * which reads the activity, root path, handler and preferences held in these fields.
 */
package app.util;

import android.app.Activity;
import android.os.Handler;

import com.meltevel.gallerylocklite.BaseActivity;
import com.meltevel.gallerylocklite.R;

class ExportStarter implements ActionCallback {
	final Activity activity;
	final String rootPath;
	final Handler handler;
	final AppPreferences controller;

	ExportStarter(Activity activity, String rootPath, Handler handler,
			AppPreferences controller) {
		super();
		this.activity = activity;
		this.rootPath = rootPath;
		this.handler = handler;
		this.controller = controller;
	}

	@Override
	public void onAction() {

		BaseActivity.showWaitDialog(activity,
				R.string.exportStarted);

		new Thread(new ExportTask(this)).start();
	}
}
