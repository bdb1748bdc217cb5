/*
 * Handles the Send button of the e-mail code dialog: it shows the sending label and disables the
 * button so repeated taps cannot start parallel sends, then runs BackupRunnable on a new thread,
 * passing itself so the worker reaches the context, preferences, handler and button.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.meltevel.gallerylocklite.R;

class BackupListener implements View.OnClickListener {

    final Button sendBtn;
    final Context context;
    final AppPreferences prefs;
    final Handler progressHandler;

    BackupListener(Button sendBtn, Context context, AppPreferences prefs, Handler progressHandler) {
        this.sendBtn = sendBtn;
        this.context = context;
        this.prefs = prefs;
        this.progressHandler = progressHandler;
    }

    @Override
    public void onClick(View v) {
        // show the progress text while sending
        sendBtn.setText(context.getResources().getString(R.string.sending));
        sendBtn.setEnabled(false);
        new Thread(new BackupRunnable(this)).start();
    }
}
