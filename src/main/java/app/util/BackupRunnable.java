/*
 * Runs on the thread BackupListener starts. It generates a code and stores it in
 * AppDialogs.recoveryCode before mailing, so the verify dialog compares against it even if sending
 * fails, formats subject and body with the code, mails it to the saved recovery address and toasts
 * the outcome. Finally it posts BackupStatusRunnable to the listener's handler so the button is
 * restored on that handler's thread.
 */
package app.util;

import com.meltevel.gallerylocklite.R;

class BackupRunnable implements Runnable {

    final BackupListener listener;

    BackupRunnable(BackupListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // generate a new recovery code and keep it for verification
        AppDialogs.recoveryCode = AppUtils2.generateRandomCode();
        String mailSubject = listener.context.getResources().getString(R.string.recovery_mail_subject);
        String mailBody = TextHelper.formatResource(listener.context, R.string.recovery_mail_body,
                new String[]{AppDialogs.recoveryCode});

        // send the code to the saved address and report the result
        boolean remoteSuccess = AppUtils2.sendMail(listener.context, mailSubject, mailBody, listener.prefs.getRecoveryEmail());
        if (remoteSuccess) {
            AppUtils.showToastMessage(listener.context, TextHelper.formatResource(listener.context, R.string.recovery_code_sent,
                    new String[]{listener.prefs.getRecoveryEmail()}), true);
        } else {
            AppUtils.showToastResource(listener.context, R.string.recovery_code_send_failed, true);
        }

        listener.progressHandler.post(new BackupStatusRunnable(this));
    }
}
