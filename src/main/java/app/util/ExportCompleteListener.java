/*
 * Runs when an export finishes. It loads all items, sets each record's stored path in Database to
 * the controller's SD root plus the file name, and then shows the exportDone message; an update
 * that throws is printed and the loop goes on.
 */
package app.util;

import app.db.Database;
import app.gallery.model.MediaRecord;
import com.meltevel.gallerylocklite.R;

import java.util.List;

class ExportCompleteListener implements CompletionListener {
	final ExportTask task;

	ExportCompleteListener(ExportTask task) {
		this.task = task;
	}

	@Override
	public void onComplete() {
		List<MediaRecord> items = AppUtils2.loadItems(task.starter.activity);
		Database db = new Database(task.starter.activity);
		db.open();
		for (MediaRecord item : items) {
			String newPath = task.starter.controller.getSdRoot() + "/"
					+ item.getFileName();
			try {
				db.updatePath(item.getRecordId() + "", newPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.close();
		AppDialogs.showErrorMessage(task.starter.activity, R.string.exportDone);
	}

}
