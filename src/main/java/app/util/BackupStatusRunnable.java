package app.util;

import com.meltevel.gallerylocklite.R;

class BackupStatusRunnable implements Runnable {

    final BackupRunnable runnable;

    BackupStatusRunnable(BackupRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // restore the send button text and let another code be requested
        runnable.listener.sendBtn.setText(runnable.listener.context.getResources().getString(R.string.send_code));
        runnable.listener.sendBtn.setEnabled(true);
    }
}
