/*
 * Builds the app's dialogs as static helpers in two styles: show* methods create and display a
 * dialog at once, while create* methods return one for an activity's managed-dialog callbacks,
 * where the ids later passed to dismissDialog or removeDialog must match the ids the activity used
 * to show them. Password recovery runs through several of them: showLockOptions leads to the
 * e-mail code check in showVerifyPasswordDialog or the hint check in showPasswordPrompt. Either
 * success resets the lock preferences to a fixed password; the hint path then offers
 * MainNewActivity with the initPassword extra, while the code path returns to the home screen. The
 * static recoveryCode is shared state: BackupRunnable writes it on a worker thread and the verify
 * dialog reads it on click. Methods that wrap their work in runOnUiThread can be called from
 * background threads.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.gallerylocklite.R;
import app.config.AppInfo;
import app.db.Database;
import app.gallery.model.ScanResult;
import app.gallery.model.UploadTask;

import com.meltevel.gallerylocklite.FolderActivity;
import com.meltevel.gallerylocklite.GalleryActivity;
import com.meltevel.gallerylocklite.MainNewActivity;
import com.meltevel.gallerylocklite.cloud.activity.CloudStorageActivity;
import com.meltevel.gallerylocklite.view.NumberPicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class AppDialogs {

    // "XXXXX" marks that no valid recovery code is pending
    public static String recoveryCode = "";

    /**
     * Asks before copying the plugin APK from the app's assets to storage through
     * AppUtils2.copyAssetToStorage; the copy runs inside the click handler on the UI thread, and
     * Cancel only closes the dialog.
     */
    public static void showPluginInstallPrompt(final Activity activity, final CheckBoxPreference checkboxPreference) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.plugin_install_title)
                .setMessage(R.string.plugin_install_message)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppUtils2.copyAssetToStorage(activity, "GalleryLock_Plugin.apk");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Shows the trial summary from any thread, since all view work is posted with runOnUiThread.
     * While the trial is valid both buttons work: OK runs the callback, Cancel finishes the
     * activity. Once invalid, the expired explanation is appended, the status line is forced
     * visible and OK is greyed and disabled, so the callback can no longer be reached from this
     * dialog.
     */
    public static void showTrialStatus(final Activity activity, final long trialTimeAllowed, final long trialTimeUsed,
                                       final long trialTimeLeft, final boolean trialValid,
                                       final ActionCallback callback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String text = activity.getText(R.string.trial_message).toString() + activity.getText(R.string.trial_message_detail).toString();

                // trial is over: explain why the user cannot proceed
                if (!trialValid) {
                    text += "\n\n" + activity.getText(R.string.trial_expired_message).toString() + "\n";
                    text += activity.getText(R.string.trial_expired_hint).toString();
                }

                View layout = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_plain, null);
                ((TextView) layout.findViewById(R.id.plain_message)).setText(text);

                TextView trialStatus = (TextView) layout.findViewById(R.id.plain_status);
                // Placeholders in trial_status are filled in the order left, allowed, used, and
                // each amount is passed through TextHelper.formatFileSize with true before
                // substitution; changing the argument order would put the wrong value in each
                // slot.
                String status = TextHelper.formatPlaceholders(activity.getText(R.string.trial_status).toString(),
                        TextHelper.formatFileSize(trialTimeLeft, true),
                        TextHelper.formatFileSize(trialTimeAllowed, true),
                        TextHelper.formatFileSize(trialTimeUsed, true));
                trialStatus.setText(status);

                final Dialog d = new Dialog(activity);
                d.setTitle(R.string.trial_title);
                d.setContentView(layout);

                layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        // Finishing the host activity here means declining closes the whole
                        // screen, not just the dialog.
                        activity.finish();
                    }
                });

                TextView okButton = (TextView) layout.findViewById(R.id.btn_ok);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback runs while the dialog is still showing; dismiss follows
                        // whatever it does.
                        callback.onAction();
                        d.dismiss();
                    }
                });

                // disable the ok button once the trial is over
                if (!trialValid) {
                    trialStatus.setVisibility(View.VISIBLE);
                    okButton.setTextColor(activity.getResources().getColor(R.color.disabled_text));
                    okButton.setEnabled(false);
                }

                d.show();
            }
        });
    }

    /**
     * Sends a broadcast carrying only the AppInfo.BROADCAST_ACTION action and no extras once the
     * user confirms; what it triggers is up to the receivers.
     */
    public static void showSendBroadcastConfirm(final Activity activity) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.broadcast_confirm_title)
                .setMessage(R.string.broadcast_confirm_message)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.sendBroadcast(new Intent(AppInfo.BROADCAST_ACTION));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Offers to open settings through AppUtils2.openSettings; the OK handler needs no explicit
     * dismiss because an AlertDialog button closes the dialog after its listener returns.
     */
    public static void showConfirmAction(final Activity activity) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setMessage(R.string.open_settings_message)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppUtils2.openSettings(activity);
                    }
                })
                .setNegativeButton(R.string.button_close, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Recovers access through the saved question and hint answer. The typed answer must equal
     * getPasswordFindHint; on a match pattern mode is turned off, the password is set to a fixed
     * value, counters are cleared, any e-mailed code is voided and showSetPasswordPrompt follows.
     * A wrong answer keeps the dialog open with a shake and a 50 ms vibration.
     */
    public static void showPasswordPrompt(final Context context) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        final AppPreferences prefs = new AppPreferences(context);

        final Dialog d = new Dialog(context);
        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.layout_password_confirm, null);

        TextView tv = (TextView) view.findViewById(R.id.confirm_question);
        tv.setText(prefs.getQuestion(context));

        final Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
        final AppPreferences p = new AppPreferences(context);
        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String given = ((EditText) view.findViewById(R.id.confirm_given)).getText().toString();
                // The empty check comes first, so an empty answer is refused even when the stored
                // hint is empty too; String.equals makes the match exact and case-sensitive, so
                // 'Rex' does not match a stored 'rex'.
                if ("".equals(given) || !p.getPasswordFindHint().equals(given)) {
                    view.findViewById(R.id.confirm_given).startAnimation(shake);
                    vibrator.vibrate(50);
                } else {
                    // fall back to the default password
                    prefs.setUsePattern(false);
                    // The password becomes this fixed literal until the user replaces it through
                    // the prompt opened below; the e-mail code path in showVerifyPasswordDialog
                    // sets the same value.
                    prefs.setPassword("7777");

                    // Counters are cleared and auto-login is set so the reset password is not met
                    // by a leftover failed-unlock or wrong-code count.
                    prefs.resetFailedUnlockCount();
                    prefs.setAutoLogin(true);
                    prefs.resetWrongRecoveryCodeCount();

                    // reset recovery code
                    recoveryCode = "XXXXX";

                    AppDialogs.showSetPasswordPrompt(context);
                }
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d.dismiss();
            }
        });

        d.setTitle(context.getResources().getString(R.string.password_recovery_title));
        d.setContentView(view);
        d.show();
    }

    /**
     * Lists the two recovery routes. The e-mail route needs a saved recovery address: with none, a
     * toast is shown and this dialog stays; with one, this dialog closes before the code dialog
     * opens. The hint route opens showPasswordPrompt on top without closing this dialog, so
     * cancelling that prompt comes back here.
     */
    public static void showLockOptions(final Context context) {
        final Dialog d = new Dialog(context);

        final AppPreferences prefs = new AppPreferences(context);

        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = factory.inflate(R.layout.layout_lock_options, null);

        Button p1 = (Button) layout.findViewById(R.id.lock_options_btn1);
        p1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty saved address blocks the e-mail route; showSetRecoveryHint stores an
                // empty string when its field is saved blank, which ends up here.
                if ("".equals(prefs.getRecoveryEmail())) {
                    AppUtils.showToastResource(context, R.string.recovery_email_missing, true);
                } else {
                    d.dismiss();
                    AppDialogs.showVerifyPasswordDialog(context);
                }
            }
        });

        Button p2 = (Button) layout.findViewById(R.id.lock_options_btn2);
        p2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppDialogs.showPasswordPrompt(context);
            }
        });

        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d.dismiss();
            }
        });

        d.setTitle(context.getResources().getString(R.string.lock_options_title));

        d.setContentView(layout);
        d.show();
    }

    /**
     * Edits the recovery e-mail address, prefilled with the saved one. When locking is disabled or
     * TmpFlag33 is set, a note is appended to the description; createAccountDialog sets that flag
     * when SplitFlag29 allowed its feature.
     */
    public static void showSetRecoveryHint(final Activity activity) {
        final Dialog d = new Dialog(activity);

        final AppPreferences prefs = new AppPreferences(activity);

        LayoutInflater factory = activity.getLayoutInflater();
        final View layout = factory.inflate(R.layout.layout_dialog_edit_email, null);

        TextView textTextView = (TextView) layout.findViewById(R.id.edit_email_desc);
        if (!AppConfig.lockEnabled || prefs.isTmpFlag33()) {
            textTextView.setText(textTextView.getText() + "\n\n(" + activity.getResources().getString(R.string.recovery_email_note) + ")");
        }

        if (!"".equals(prefs.getRecoveryEmail())) {
            ((EditText) layout.findViewById(R.id.edit_email_code)).setText(prefs.getRecoveryEmail());
        }

        layout.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String email = ((TextView) layout.findViewById(R.id.edit_email_code)).getText().toString();
                // Empty input is accepted along with valid addresses, so saving a blank field
                // stores an empty address, which showLockOptions and createAccountDialog treat as
                // no address. Example: 'abc' is refused with a toast and the dialog stays open,
                // while an address that isValidEmail accepts is saved and the dialog closes.
                if (!("".equals(email) || TextHelper.isValidEmail("" + email))) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                } else {
                    prefs.setRecoveryEmail(email);
                    AppUtils2.showToastOnUiThread(activity, R.string.recovery_email_saved, true);

                    d.dismiss();
                }
            }
        });

        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d.dismiss();
            }
        });

        d.setTitle(activity.getResources().getString(R.string.recovery_email_title));

        d.setContentView(layout);
        d.show();
    }

    /**
     * Shows a single OK button that opens MainNewActivity with initPassword set;
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and Android
     * refuses startActivity from a non-Activity context without it. There is no cancel button, but
     * back still closes the dialog without opening the activity.
     */
    public static void showSetPasswordPrompt(final Context context) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        final AppPreferences prefs = new AppPreferences(context);

        AlertDialog d = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.set_new_password)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(context, MainNewActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("initPassword", true);
                        context.startActivity(intent);
                    }
                }).create();
        d.show();
    }

    /**
     * Verifies an e-mailed recovery code. The saved address is shown, Send hands off to
     * BackupListener, which mails a fresh code on a worker thread and stores it in recoveryCode,
     * and Confirm compares the typed text against that field. A match resets the lock as
     * showPasswordPrompt does and goes home after the user acknowledges; a mismatch counts toward
     * a limit that voids the code and leaves.
     */
    public static void showVerifyPasswordDialog(final Context context) {
        final AppPreferences prefs = new AppPreferences(context);

        final AlertDialog d = new AlertDialog.Builder(context)
                .setTitle(R.string.verify_code_title).setNegativeButton(R.string.button_close, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.layout_verify_password, null);

        final EditText input = (EditText) view.findViewById(R.id.verify_password);
        final Button sendBtn = (Button) view.findViewById(R.id.verify_send);
        final Button confirmBtn = (Button) view.findViewById(R.id.btn_confirm);

        TextView text = (TextView) view.findViewById(R.id.verify_text);
        text.setText(prefs.getRecoveryEmail());

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // enable confirm only once at least 4 characters are entered
                String in = TextHelper.nullToEmpty(s.toString());

                // Length is the only gate here; the code itself is checked on click. Example:
                // '123' leaves Confirm disabled, '1234' enables it, and deleting back to three
                // characters disables it again.
                if (in.length() >= 4) {
                    confirmBtn.setEnabled(true);
                } else {
                    confirmBtn.setEnabled(false);
                }

            }
        });

        // A Handler built without a Looper binds to the thread running this method, normally the
        // UI thread, so the status runnable that BackupRunnable posts to it updates the Send
        // button on that thread.
        final Handler progressHandler = new Handler();
        sendBtn.setOnClickListener(new BackupListener(sendBtn, context, prefs, progressHandler));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The input must equal the last generated code exactly, and the sentinel test
                // rejects any match against XXXXX. Example: with no code pending, typing XXXXX
                // passes the length gate and equals recoveryCode, but the third test still sends
                // it down the failure branch.
                if ("".equals(input) || !input.getText().toString().equals(recoveryCode)
                        || "XXXXX".equals(recoveryCode)) {
                    // At the limit the count is not incremented again; the code is voided and the
                    // user is sent home, so a new code must be mailed before another try can
                    // succeed. Below the limit the count grows by one per wrong entry and stays
                    // until a successful recovery clears it.
                    if (prefs.isWrongRecoveryCodeCountAtLeast3()) {
                        AppUtils.showToastResource(context, R.string.wrong_recovery_code, true);

                        recoveryCode = "XXXXX";
                        AppUtils2.goToHomeScreen(context);
                    } else {
                        prefs.incrementWrongRecoveryCodeCount();

                        AppUtils.showToastResource(context, R.string.wrong_recovery_code, true);
                    }
                } else {
                    // fall back to the default password
                    prefs.setUsePattern(false);
                    // Same reset as in showPasswordPrompt, including the fixed password, so both
                    // recovery routes leave the lock preferences in the same state.
                    prefs.setPassword("7777");

                    prefs.resetFailedUnlockCount();
                    prefs.setAutoLogin(true);
                    prefs.resetWrongRecoveryCodeCount();

                    // reset recovery code
                    recoveryCode = "XXXXX";

                    // The verify dialog is dismissed only from the acknowledgement callback, so it
                    // stays behind the alert until OK is pressed, after which
                    // AppUtils2.goToHomeScreen runs.
                    showAlertWithCallback(context, R.string.set_new_password,
                            new ActionCallback() {
                                @Override
                                public void onAction() {
                                    d.dismiss();
                                    AppUtils2.goToHomeScreen(context);
                                }
                            });
                }
            }
        });

        d.setView(view);
        d.show();
    }

    /**
     * Deletes, after confirmation, the regular files directly inside AppConfig.currentPath;
     * subdirectories and their contents are left alone. Deletion runs synchronously in the OK
     * handler, delete results are not checked, and the listener, when given, runs after the loop
     * whatever was removed. The dialog is built in runOnUiThread so callers may be on any thread.
     */
    public static void confirmDeleteAllFiles(final Activity activity,
                                             final CompletionListener listener) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.delete_all_files_message)
                        .setNegativeButton(R.string.button_close, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // remove all files in the current folder
                                for (File file : (new File(AppConfig.currentPath)).listFiles()) {
                                    if (file.isFile()) {
                                        file.delete();
                                    }
                                }

                                if (listener != null) {
                                    listener.onComplete();
                                }
                            }
                        }).create().show();
            }
        });
    }

    /**
     * Works like confirmDeleteAllFiles but filtered by name: the folder argument is a filename
     * prefix within AppConfig.currentPath, not a directory. Example: folder 'Trip' deletes
     * 'Trip_01.jpg' and also 'Trips.png', while 'trip_02.jpg' survives because startsWith is
     * case-sensitive.
     */
    public static void confirmDeleteFilesWithPrefix(final Activity activity, final String folder,
                                                    final CompletionListener listener) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.delete_prefix_files_message)
                        .setNegativeButton(R.string.button_close, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // remove the files whose names start with the prefix
                                for (File file : (new File(AppConfig.currentPath)).listFiles()) {
                                    if (file.isFile() && file.getName().startsWith(folder)) {
                                        file.delete();
                                    }
                                }

                                if (listener != null) {
                                    listener.onComplete();
                                }
                            }
                        }).create().show();
            }
        });
    }

    /**
     * Shows a record's front and back images, titled with its formatted timestamp. Each image is
     * decoded only if its path is an existing regular file, and only then is its container made
     * visible. System.gc runs first as a hint to free memory before up to two bitmaps are decoded,
     * and the dismiss listener detaches both bitmaps from their views.
     */
    public static void showImagePreview(final Context context, final ScanResult record) {
        System.gc();

        View layout = LayoutInflater.from(context).inflate(R.layout.layout_file_detail, null);

        final ImageView view0 = (ImageView) layout.findViewById(R.id.file_detail_0);
        final ImageView view1 = (ImageView) layout.findViewById(R.id.file_detail_1);

        File file0 = new File(record.getFrontFilePath());
        if (file0.exists() && file0.isFile()) {
            view0.setImageBitmap(ThumbnailMaker.loadBitmapFile(context, record.getFrontFilePath()));
            // The front image reveals the container with suffix 1 and the back image the one with
            // suffix 2, while the ImageViews themselves are numbered 0 and 1.
            layout.findViewById(R.id.file_detail_1_layout).setVisibility(View.VISIBLE);
        }

        File file1 = new File(record.getBackFilePath());
        if (file1.exists() && file1.isFile()) {
            view1.setImageBitmap(ThumbnailMaker.loadBitmapFile(context, record.getBackFilePath()));
            layout.findViewById(R.id.file_detail_2_layout).setVisibility(View.VISIBLE);
        }

        AlertDialog d = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(TextHelper.formatFileTimestamp(context, record.getTimestamp())).setView(layout)
                .setNegativeButton(R.string.button_close, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();

        // Clearing both ImageViews on dismiss drops the views' references to the decoded bitmaps
        // once the preview closes.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                view0.setImageBitmap(null);
                view1.setImageBitmap(null);
            }
        });

        d.show();
    }

    /**
     * Two-button warning with a caller-chosen message and labels. Positive runs the callback when
     * given, otherwise dismisses; either way the AlertDialog closes itself after the click, so a
     * callback cannot rely on the dialog staying open.
     */
    public static void showOptionDialog(final Context context, int messageId, int buttonAText, int buttonBText,
                                        final ActionCallback callback) {
        new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.warning)
                .setMessage(messageId)
                .setPositiveButton(buttonAText, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (callback != null) {
                            callback.onAction();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(buttonBText, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Single-OK variant of showOptionDialog; showVerifyPasswordDialog uses it to hold the user on
     * the success message until OK runs its callback.
     */
    public static void showAlertWithCallback(final Context context, int messageId, final ActionCallback callback) {
        new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.warning)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (callback != null) {
                            callback.onAction();
                        } else {
                            dialog.dismiss();
                        }
                    }
                }).create().show();
    }

    /**
     * Resolves the three string resources and forwards to showCustomDialog with -1 for no image,
     * an empty negative label so the layout's own text stays, and no negative callback or dismiss
     * listener.
     */
    public static void showSimpleDialog(Context context, int icon, int titleText, int messageText, int okButton, final ActionCallback onOk) {
        showCustomDialog(context, icon, context.getResources().getString(titleText), context.getResources().getString(messageText), -1, "", context.getResources().getString(okButton), null, onOk, null);
    }

    /**
     * Builds a borderless custom dialog from layout_dialog_custom. The value -1 means no icon or
     * no image, and an empty button text keeps the label from the layout. Both buttons run their
     * callback, if any, and then dismiss, so a given dismiss listener fires after either callback
     * and also when back closes the dialog.
     */
    public static void showCustomDialog(final Context context, int iconRes, String title, String message, int imageRes,
                                        String negativeText, String positiveText, final ActionCallback negativeCallback,
                                        final ActionCallback positiveCallback, DialogInterface.OnDismissListener onDismissListener) {
        final LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.layout_dialog_custom, null);

        // With -1 the icon keeps whatever visibility the layout gives it, whereas the image below
        // is hidden explicitly.
        if (iconRes != -1) {
            ImageView icon = (ImageView) view.findViewById(R.id.custom_icon);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(iconRes);
        }

        ((TextView) view.findViewById(R.id.custom_title)).setText(title);
        ((TextView) view.findViewById(R.id.custom_message)).setText(message);

        ImageView custom_image = (ImageView) view.findViewById(R.id.custom_image1);
        if (imageRes != -1) {
            custom_image.setImageResource(imageRes);
            custom_image.setVisibility(View.VISIBLE);
        } else {
            custom_image.setVisibility(View.GONE);
        }

        final Dialog d = new Dialog(context);

        d.setTitle(title);
        // requestWindowFeature must come before setContentView or Android throws; with
        // FEATURE_NO_TITLE the title set above is not displayed, and the transparent ColorDrawable
        // lets the layout draw its own background.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        d.setContentView(view);

        TextView negative = (TextView) view.findViewById(R.id.btn_cancel);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeCallback != null) {
                    negativeCallback.onAction();
                }
                d.dismiss();
            }
        });

        final TextView positive = (TextView) view.findViewById(R.id.btn_confirm);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveCallback != null) {
                    positiveCallback.onAction();
                }
                d.dismiss();
            }
        });

        // Only the exact empty string keeps the layout's label; a null text is not equal to it and
        // goes to setText, which shows nothing.
        if (!"".equals(positiveText)) {
            positive.setText(positiveText);
        }

        if (!"".equals(negativeText)) {
            negative.setText(negativeText);
        }

        if (onDismissListener != null) {
            d.setOnDismissListener(onDismissListener);
        }
        d.show();
    }

    /**
     * Caller-supplied strings and callbacks with no image and the layout's default negative label,
     * forwarded to showCustomDialog.
     */
    public static void showCustomDialogWithListener(final Context context, int iconRes, String title, String message,
                                                    String positiveText, final ActionCallback negativeCallback,
                                                    final ActionCallback positiveCallback, DialogInterface.OnDismissListener onDismissListener) {
        showCustomDialog(context, iconRes, title, message, -1, "", positiveText, negativeCallback, positiveCallback, onDismissListener);
    }

    /**
     * Builds the create-folder dialog that FolderActivity manages under id 10, which both buttons
     * dismiss. Save checks activity.folders for a folder with the same getFolder name, then
     * rejects an empty name with shake, vibration and toast; otherwise it calls
     * AppUtils2.addSampleFile with the name, dismisses, and reloads the folder list.
     */
    public static AlertDialog createAddFolderDialog(final FolderActivity activity, final ArrayList folders) {
        final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        View layout = activity.getLayoutInflater().inflate(R.layout.layout_create_folder,
                null);
        final EditText folderName = (EditText) layout.findViewById(R.id.create_folder_name);
        folderName.requestFocus();

        final Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
        ((Button) layout.findViewById(R.id.create_folder_btn1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String folderNameText = folderName.getText().toString();

                // The duplicate test is exact and case-sensitive and runs before the empty test.
                // Example: with 'Work' present, 'Work' is refused and 'work' is created; ' ' is
                // not empty after nullToEmpty, so a blank-looking name is accepted.
                boolean isExist = false;
                for (UploadTask f : (ArrayList<UploadTask>) activity.folders) {
                    if (f.getFolder().equals(folderNameText)) {
                        isExist = true;
                        break;
                    }
                }
                if (isExist) {
                    AppUtils2.showShortToast(activity, R.string.folder_exists);
                } else if ("".equals(TextHelper.nullToEmpty(folderNameText))) {
                    folderName.startAnimation(shake);
                    vibrator.vibrate(50);

                    AppUtils2.showShortToast(activity, R.string.name_empty);
                } else {
                    AppUtils2.addSampleFile(activity, folderNameText);

                    AppUtils2.showShortToast(activity, R.string.folder_created);

                    // dismissDialog keeps the managed instance for reuse, unlike the removeDialog
                    // calls in the rename dialogs, so the same dialog object is shown next time.
                    activity.dismissDialog(10);

                    activity.reloadFolders(true);
                }
            }
        });

        ((Button) layout.findViewById(R.id.create_folder_btn2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.dismissDialog(10);
            }
        });

        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.create_folder).setView(layout)
                .setCancelable(true).create();
    }

    /**
     * Managed as id 2: OK opens the store page through AppUtils2, Cancel dismisses id 2.
     */
    public static Dialog createSyncConfirmDialog(final Activity activity) {
        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.update_required_title)
                .setMessage(R.string.sync_upgrade_message)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppUtils2.openGooglePlayPage(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.dismissDialog(2);
                    }
                }).create();
    }

    /**
     * Same shape as createSyncConfirmDialog with a different message, managed as id 3.
     */
    public static Dialog createSyncErrorDialog(final Activity activity) {
        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.update_required_title)
                .setMessage(R.string.extract_upgrade_message)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppUtils2.openGooglePlayPage(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.dismissDialog(3);
                    }
                }).create();
    }

    /**
     * Offers photo or video capture, managed as id 78. Photo is allowed when locking is disabled
     * or TmpFlag40 is set; video only when locking is disabled. Example: lock enabled with
     * TmpFlag40 set takes the photo but shows upgrade notice 3 for video. On success the dialog is
     * removed, not dismissed, so it is built fresh next time.
     */
    public static AlertDialog createCameraOptionsDialog(final GalleryActivity activity) {
        final AppPreferences prefs = new AppPreferences(activity);

        LayoutInflater factory = LayoutInflater.from(activity);
        View view = factory.inflate(R.layout.layout_stay_in, null);
        view.findViewById(R.id.stay_in_title).setVisibility(View.VISIBLE);

        ((Button) view.findViewById(R.id.stay_in_btn_1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.lockEnabled && !prefs.isTmpFlag40()) {
                    activity.showUpgradeNotice(3);
                } else {
                    activity.removeDialog(78);

                    activity.takePhoto();

                    AppUtils2.noOp(activity, ConfigKeys.photoTaken);
                }
            }
        });

        ((Button) view.findViewById(R.id.stay_in_btn_2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.lockEnabled) {
                    activity.showUpgradeNotice(3);
                } else {
                    activity.removeDialog(78);

                    activity.recordVideo();

                    AppUtils2.noOp(activity, ConfigKeys.videoRecorded);
                }
            }
        });

        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setIcon(R.drawable.ic_camera).setTitle(R.string.camera_options_title).setView(view)
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.removeDialog(78);
                    }
                }).create();
    }

    /**
     * Deletes the activity's selected folder after confirmation, managed as id 12; selectedFolder
     * and selectedIndex must point at the same entry when OK is pressed.
     */
    public static AlertDialog createDeleteFolderDialog(final FolderActivity activity) {
        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete_folder_title)
                .setMessage(activity.getResources().getString(R.string.delete_folder_message))
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UploadTask f = activity.selectedFolder;

                        // The same getName value keys the record and file deletion and the three
                        // preference clears below.
                        String folderName = f.getName();

                        // 1. remove the folder's records and files
                        AppUtils2.deleteRecordsAndFiles(activity, folderName);

                        // 2. remove folder from view
                        activity.folders.remove(activity.selectedIndex);
                        // The entry is removed by index and the adapter notified, so the row
                        // disappears without reloading from the database.
                        activity.currentAdapter.notifyDataSetChanged();

                        // 3. delete folder preferences from shared preferences
                        AppPreferences prefs = new AppPreferences(activity);
                        prefs.clearSortOrder(folderName);
                        prefs.clearFilterBy(folderName);
                        prefs.clearListingMode(folderName);

                        Toast.makeText(activity, activity.getResources().getString(R.string.folder_deleted), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.dismissDialog(12);
                    }
                }).create();
    }

    /**
     * Renames the selected folder and, for an existing folder, edits its status with a
     * NumberPicker; managed as id 13. Fields are prefilled at creation, which is why both buttons
     * call removeDialog: the next show rebuilds the dialog for whatever folder is selected then.
     * setCancelable(false) means back does not close it.
     */
    public static AlertDialog createRenameFolderDialog(final FolderActivity activity, final ArrayList folders) {
        final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A folder with an empty name counts as new, and its status row keeps the layout's default
        // visibility.
        final boolean isNew = "".equals(activity.selectedFolder.getName());

        View layout = activity.getLayoutInflater().inflate(R.layout.layout_create_folder,
                null);
        TextView title = (TextView) layout.findViewById(R.id.create_folder_title);
        final EditText folderName = (EditText) layout.findViewById(R.id.create_folder_name);
        title.setText(activity.getResources().getString(R.string.rename_folder_label));
        folderName.setText(activity.selectedFolder.getFolder());
        // The filter is set after the prefilled text, so the existing name is not run through it;
        // only later edits are.
        folderName.setFilters(new InputFilter[]{TextHelper.createApostropheFilter()});

        if (!isNew) {
            layout.findViewById(R.id.create_folder_status_layout).setVisibility(View.VISIBLE);
        }

        final NumberPicker status = (NumberPicker) layout.findViewById(R.id.create_folder_status);
        status.setCurrent(activity.selectedFolder.getStatus());

        final Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
        ((Button) layout.findViewById(R.id.create_folder_btn1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UploadTask srcFolder = activity.selectedFolder;
                String destFolderName = folderName.getText().toString();
                int destFolderStatus = Integer.parseInt(status.getTextValue());

                boolean isExist = false;

                // The duplicate scan over the folders argument runs only when the name changed, so
                // saving the same name with a new status is allowed. Example: 'Work' to 'Work'
                // with status 2 skips the scan and saves; 'Work' to 'Home' while 'Home' exists is
                // refused.
                if (!srcFolder.getFolder().equals(destFolderName)) {
                    for (UploadTask f : (ArrayList<UploadTask>) folders) {
                        if (f.getFolder().equals(destFolderName)) {
                            isExist = true;
                            break;
                        }
                    }
                }

                if (isExist) {
                    AppUtils2.showShortToast(activity, R.string.folder_exists);
                } else if ("".equals(TextHelper.nullToEmpty(destFolderName))) {
                    folderName.startAnimation(shake);
                    vibrator.vibrate(50);

                    AppUtils2.showShortToast(activity, R.string.name_empty);
                } else {
                    srcFolder.setFolder(destFolderName);
                    srcFolder.setStatus(destFolderStatus);

                    // update the db for folder change
                    Database db = new Database(v.getContext());
                    boolean renamed = false;
                    // db.close runs in finally so the database is closed even when open or
                    // updateFolder throws; renamed becomes true only after updateFolder returns.
                    try {
                        db.open();

                        db.updateFolder(srcFolder);
                        renamed = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        db.close();
                    }

                    // The reload below reads the folders back from the db, so a failed update shows the old name.
                    AppUtils2.showShortToast(activity, renamed ? R.string.folder_renamed : R.string.error_request_failed);

                    activity.removeDialog(13);

                    activity.reloadFolders(true);
                }
            }
        });

        ((Button) layout.findViewById(R.id.create_folder_btn2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.removeDialog(13);
            }
        });

        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.rename_folder_title).setView(layout)
                .setCancelable(false).create();
    }

    /**
     * Renames the selected gallery item's hidden file and thumbnail, managed as id 14. Values from
     * selectedItem are copied into finals when the dialog is built, so clicks act on the item
     * selected at creation; removeDialog on both paths forces a rebuild for the next item. The
     * name field takes an alphanumeric filter and the extension is shown as fixed text.
     */
    public static AlertDialog createRenameFileDialog(final GalleryActivity activity) {
        final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        final View layout = LayoutInflater.from(activity).inflate(R.layout.layout_rename_file, null);

        final EditText filename = (EditText) layout.findViewById(R.id.rename_file_name);

        final Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);

        final String id = "" + activity.selectedItem.getRecordId();
        final String oldPath = activity.selectedItem.getParentPath();
        final String oldName = activity.selectedItem.getThumbnailPath();
        final String newSuffix = activity.selectedItem.getThumbnailSuffix();
        final String extension = activity.selectedItem.getFileExtension();
        final String oldFilePath = activity.selectedItem.getFilePath();

        filename.setText(activity.selectedItem.getBaseName());
        filename.setFilters(new InputFilter[]{TextHelper.createAlnumFilter()});

        ((TextView) layout.findViewById(R.id.rename_file_msg)).setText(activity.selectedItem.getFileExtension());

        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.rename_file_title).setView(layout)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String filenameText = filename.getText().toString();
                        if ("".equals(TextHelper.nullToEmpty(filenameText))) {
                            filename.startAnimation(shake);
                            vibrator.vibrate(50);

                            Toast.makeText(activity.getApplicationContext(), R.string.name_empty, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Database db = null;
                            try {
                                // test whether file exist for new name
                                File f1 = new File(AppConfig.thumbnailDir + "/" + filenameText + newSuffix);
                                File f2 = new File(AppConfig.hiddenFilesDir + "/" + filenameText + newSuffix);

                                // A clash in either directory blocks the rename. Example: new base
                                // 'beach' is refused if thumbnailDir or hiddenFilesDir already
                                // holds 'beach' plus the item's thumbnail suffix.
                                if (f1.exists() || f2.exists()) {
                                    Toast.makeText(activity.getApplicationContext(), R.string.file_exists, Toast.LENGTH_SHORT)
                                            .show();
                                    return;
                                }

                                // update db
                                db = new Database(activity);
                                db.open();

                                // The database is updated before the files move: the thumbnail
                                // name becomes base plus suffix and the file path keeps the old
                                // parent and extension. Example: parent '/p', base 'beach',
                                // extension '.jpg' stores '/p/beach.jpg'.
                                db.updateFile(id, filenameText + newSuffix,
                                        oldPath + "/" + filenameText + extension);

                                db.close();

                                // rename file
                                (new File(AppConfig.thumbnailDir + "/" + oldName)).renameTo(new File(AppConfig.thumbnailDir + "/" + filenameText + newSuffix));
                                (new File(AppConfig.hiddenFilesDir + "/" + oldName)).renameTo(new File(AppConfig.hiddenFilesDir + "/" + filenameText + newSuffix));

                                // A new thumbnail is generated from the renamed hidden file: media
                                // type 1 uses the image routine with a .glk name, type 2 the video
                                // routine with .glh, and any other type gets none. A
                                // FileNotFoundException is only logged, so the reload and dialog
                                // removal still follow.
                                String newThumbName = "";

                                if (activity.selectedItem.getMediaType() == 1) {
                                    newThumbName = filenameText + ".glk";
                                    try {
                                        ThumbnailMaker.saveImageThumbnail(activity, AppConfig.hiddenFilesDir + "/" + filenameText + newSuffix, newThumbName);
                                    } catch (FileNotFoundException fnfe) {
                                        fnfe.printStackTrace();
                                    }
                                } else if (activity.selectedItem.getMediaType() == 2) {
                                    newThumbName = filenameText + ".glh";
                                    try {
                                        ThumbnailMaker.saveVideoThumbnail(activity, AppConfig.hiddenFilesDir + "/" + filenameText + newSuffix, newThumbName);
                                    } catch (FileNotFoundException fnfe) {
                                        fnfe.printStackTrace();
                                    }
                                }

                                // remove old thumbnail
                                AppUtils2.dropCachedImages(oldName);

                                activity.reloadItems();

                                activity.removeDialog(14);
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                // try to restore the old record
                                try {
                                    // On any failure the record is written back with the old
                                    // thumbnail name and file path captured at creation; errors
                                    // from that attempt are only logged.
                                    db.updateFile(id, oldName, oldFilePath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.removeDialog(14);
                    }
                }).create();
    }

    /**
     * Confirms turning on a feature behind a CheckBoxPreference, managed as id 96. The box is
     * checked when locking is disabled or SplitFlag29 is set; otherwise the upgrade dialog opens
     * and the box is forced back to unchecked, so this path cannot leave it checked without that
     * condition.
     */
    public static Dialog createToggleDialog(final Activity activity, final CheckBoxPreference checkboxPreference) {
        final AppPreferences prefs = new AppPreferences(activity);

        LayoutInflater factory = LayoutInflater.from(activity);
        View view = factory.inflate(R.layout.layout_toggle, null);

        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.new_feature_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // allow check
                        if (!AppConfig.lockEnabled || prefs.isSplitFlag29()) {
                            checkboxPreference.setChecked(true);

                        } else {// show upgrade
                            AppUtils2.showUpgradeDialog(activity);

                            // set this back to false
                            checkboxPreference.setChecked(false);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.dismissDialog(96);
                    }
                }).create();
    }

    /**
     * Shows the adapter's rows under a fixed title with an empty item listener, so tapping a row
     * triggers nothing; OK dismisses managed id 1.
     */
    public static Dialog createListDialog(final Activity activity, ArrayAdapter adapter) {
        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.list_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.dismissDialog(1);
                    }
                }).create();
    }

    /**
     * Spinner progress dialog that back cannot cancel; it passes false where
     * createProgressDialogWithFlag passes its showPause flag.
     */
    public static ProgressDialog2 createProgressDialog(Activity activity, String title, String message, int max) {
        ProgressDialog2 dialog = new ProgressDialog2(activity, false);

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMax(max);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Builds dialogs for an activity's onCreateDialog by id: 1 is hint-based recovery and 3 the
     * set-new-password prompt; every other id yields null. Both context and activity are taken
     * because the buttons call showDialog and dismissDialog, which belong to the Activity.
     */
    public static Dialog createDialogById(int id, final Context context, final Activity activity) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        final AppPreferences prefs = new AppPreferences(context);

        switch (id) {
            case 1:
                LayoutInflater factory = LayoutInflater.from(context);
                final View dialogView = factory.inflate(R.layout.layout_lan_sync_not_connected, null);

                final Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                final AppPreferences p = new AppPreferences(context);
                ((Button) dialogView.findViewById(R.id.lan_btn1)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String given = ((EditText) dialogView.findViewById(R.id.confirm_given)).getText().toString();
                        if ("".equals(given) || !p.getPasswordFindHint().equals(given)) {
                            dialogView.findViewById(R.id.confirm_given).startAnimation(shake);
                            vibrator.vibrate(50);
                        } else {
                            // Unlike showPasswordPrompt, a correct answer here leaves the reset to
                            // prefs.resetPassword and then shows managed dialog 3, the
                            // set-new-password prompt built by the case below.
                            prefs.resetPassword(v.getContext());

                            activity.showDialog(3);
                        }
                    }
                });

                ((Button) dialogView.findViewById(R.id.lan_btn2)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.dismissDialog(1);
                    }
                });

                return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.password_recovery_title)
                        .setView(dialogView).create();
            // Same dialog as showSetPasswordPrompt, in managed form.
            case 3:
                return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(R.string.set_new_password)
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(context, MainNewActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("initPassword", true);
                                context.startActivity(intent);
                            }
                        }).create();
        }

        return null;
    }

    /**
     * Sends the user to the vendor-specific store page, then finishes the activity. Vendor.vendor
     * picks the page; with any other value no page opens but finish still runs. An exception from
     * either step is swallowed, and since finish comes last, a failed launch leaves the activity
     * open.
     */
    public static Dialog createStoreRedirectDialog(final Activity activity) {
        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setMessage(R.string.store_redirect_message)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            if ("GOOGLE".equals(Vendor.vendor)) {
                                AppUtils2.openAppLockStorePage(activity);
                            } else if ("SKT".equals(Vendor.vendor)) {
                                AppUtils2.openSktAppLockPage(activity);
                            }
                            activity.finish();
                        } catch (Exception ex) {
                        }
                    }
                }).create();
    }

    /**
     * Rating prompt whose message and target page depend on Vendor.vendor. OK opens the page and
     * then marks the poll as never shown, Never marks it without opening anything, and Later only
     * dismisses, leaving the flag untouched.
     */
    public static Dialog createStoreChoiceDialog(final Activity activity, ArrayAdapter adapter) {

        int msg = 0;
        if ("GOOGLE".equals(Vendor.vendor)) {
            msg = R.string.rate_google_message;
        } else if ("SKT".equals(Vendor.vendor)) {
            msg = R.string.rate_skt_message;
        }

        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.rate_title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppPreferences prefs = new AppPreferences(activity);
                        if ("GOOGLE".equals(Vendor.vendor)) {
                            AppUtils2.openMarketPage(activity);
                        } else if ("SKT".equals(Vendor.vendor)) {
                            AppUtils2.openSktRatingPage(activity);
                        }
                        prefs.markPollNeverShown();
                    }
                })
                .setNegativeButton(R.string.rate_never, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        AppPreferences prefs = new AppPreferences(activity);
                        prefs.markPollNeverShown();
                    }
                })
                .setNeutralButton(R.string.rate_later, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Horizontal bar variant whose maximum is the file count, so progress values are on a 0 to
     * numberOfFiles scale; back cannot cancel it.
     */
    public static ProgressDialog2 createProgressDialogWithFlag(Activity activity, String title, String message, int numberOfFiles, boolean showPause) {
        ProgressDialog2 dialog = new ProgressDialog2(activity, showPause);

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(numberOfFiles);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Explains a feature with a message in which each '@' is replaced by the current password;
     * managed as id 8. OK proceeds when locking is disabled or SplitFlag29 is set, and SplitFlag29
     * also sets TmpFlag33, which showSetRecoveryHint reads. Without the plugin, the install prompt
     * opens and the checkbox is left as it was; with it, the plugin launches, the main activity is
     * enabled, the box is checked and, if no recovery address is saved, showSetRecoveryHint opens.
     */
    public static Dialog createAccountDialog(final Activity activity, final CheckBoxPreference checkboxPreference) {
        LayoutInflater factory = LayoutInflater.from(activity);
        View layout = factory.inflate(R.layout.layout_share_option_2, null);
        TextView tv = (TextView) layout.findViewById(R.id.share_2_text);
        AppPreferences prefs = new AppPreferences(activity);
        tv.setText(activity.getResources().getString(R.string.doppelganger_message).replaceAll("@", prefs.getPassword()));

        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.doppelganger_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (!AppConfig.lockEnabled || prefs.isSplitFlag29()) {
                            if (prefs.isSplitFlag29()) {
                                prefs.setTmpFlag33(true);
                            }

                            // check plugin has been installed
                            if (!AppUtils2.isPluginInstalled(activity)) {
                                // install plugin
                                AppDialogs.showPluginInstallPrompt(activity, checkboxPreference);
                            } else {
                                IntentHelper.launchPluginApp(activity);
                                AppUtils2.enableMainActivity(activity);

                                checkboxPreference.setChecked(true);

                                // ask for a recovery e-mail if none is set
                                if ("".equals(prefs.getRecoveryEmail())) {
                                    AppDialogs.showSetRecoveryHint(activity);
                                }
                            }

                        } else {// show upgrade
                            AppUtils2.showUpgradeDialog(activity);

                            // set this back to false
                            checkboxPreference.setChecked(false);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.dismissDialog(8);
                    }
                }).create();
    }

    /**
     * OK only dismisses, while the negative button stores the multi-mode never-shown flag; the
     * dialog closes after either.
     */
    public static Dialog createMultiModeDialog(final Context context) {
        final AppPreferences prefs = new AppPreferences(context);

        LayoutInflater factory = LayoutInflater.from(context);
        View layout = factory.inflate(R.layout.layout_init_multi, null);

        return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(context.getResources().getString(R.string.multi_mode_title))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dont_show_again, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        prefs.setMultiModeNeverShown(true);
                    }
                }).create();
    }

    /**
     * Indeterminate spinner with the loading text; cancelable, so back closes it.
     */
    public static Dialog createLoadingDialog(final Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getResources().getString(R.string.loading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Like createLoadingDialog but built on LoadingDialog with a title, and returned as a plain
     * Dialog.
     */
    public static Dialog createWaitDialog(final Context context) {
        final LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(R.string.please_wait_title);
        dialog.setMessage(context.getResources().getString(R.string.please_wait_message));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Returned as ProgressDialog, so LoadingDialog is a ProgressDialog subtype; the message comes
     * from the caller's resource id.
     */
    public static ProgressDialog createWaitDialogWithMessage(final Context context, int messageRes) {
        final LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(R.string.progress_title);
        dialog.setMessage(context.getResources().getString(messageRes));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Warns before a cloud action. OK sets the activity's cellularConfirmed flag first and then
     * replays the image button's click, so the button's listener runs again with the flag already
     * set; Cancel leaves the flag as it was.
     */
    public static void showCloudConfirmDialog(final CloudStorageActivity activity,
                                              final int messageId, final ImageButton imageButton) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.cloud_warning_title)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.cellularConfirmed = true;
                        imageButton.performClick();

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Prepares a backup and returns its thread without starting it; the dialog's OK starts it, so
     * if the user cancels, the returned thread never runs. The worker calls AppUtils2.createBackup
     * with the chosen root and both handlers, shows the resulting archive's name and folder, and
     * always removes managed dialog 33 on the UI thread afterwards, even after a failure.
     */
    public static Thread startBackupWithDialog(final Activity activity, final UploadTask uploadTask,
                                               final Handler progressHandler, final Handler completeHandler) {
        // The map is shared between the radio listeners, which write sdPath, and the worker, which
        // reads it when it runs, so the root selected when OK is pressed is the one used. It
        // starts at AppConfig.storageRoot for when no button is clicked.
        final HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("sdPath", AppConfig.storageRoot);

        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // createBackup returns the archive path; in the done message '@1' becomes its
                    // file name and '@2' its parent folder.
                    final String zipPath = AppUtils2.createBackup(activity, options.get("sdPath").toString(),
                            uploadTask, progressHandler, completeHandler);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // show dialog
                            String text = activity.getResources().getString(R.string.backup_done_message).replaceAll("@1", TextHelper.getFileName(zipPath)).replaceAll("@2", TextHelper.getParentPath(zipPath));
                            try {
                                AlertDialog d = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setTitle(R.string.backup_done_title).setMessage(text)
                                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                d.show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sits in finally so dialog 33 goes away whether the backup succeeded
                            // or threw; posted to the UI thread because this code runs on the
                            // worker.
                            activity.removeDialog(33);
                        }
                    });
                }
            }
        });

        final AppPreferences prefs = new AppPreferences(activity);
        LayoutInflater factory = LayoutInflater.from(activity);
        View layout = factory.inflate(R.layout.layout_remote_backup, null);

        TextView title = (TextView) layout.findViewById(R.id.remote_title);
        // A non-null task switches the heading to the folder-backup title; with null the layout's
        // default heading stays.
        if (uploadTask != null) {
            title.setText(activity.getResources().getString(R.string.backup_folder_title));
        }

        final TextView backupTo = (TextView) layout.findViewById(R.id.remote_to);
        // The first location line uses AppConfig.backupPath, while a radio click rewrites it as
        // the chosen root plus a fixed backup folder name, so the two texts can differ until a
        // button is clicked.
        backupTo.setText(activity.getResources().getString(R.string.backup_location).replaceAll("@", AppConfig.backupPath));

        LinearLayout layout3 = (LinearLayout) layout.findViewById(R.id.remote_paths);

        // one radio button per available storage path
        String[] storagePaths = AppUtils2.getStoragePaths(activity, false);

        // One radio button is added per path from AppUtils2.getStoragePaths; each click updates
        // both the shown location and the sdPath option.
        RadioGroup group2 = new RadioGroup(activity);
        for (int j = 0; j < storagePaths.length; j++) {
            RadioButton rb1 = new RadioButton(activity);
            rb1.setText(storagePaths[j]);
            rb1.setTextColor(activity.getResources().getColor(R.color.radio_text));
            rb1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // set backup location
                    String key = ((RadioButton) v).getText().toString();
                    String text = activity.getResources().getString(R.string.backup_location).replaceAll("@",
                            key + "/GalleryLockBackup");
                    backupTo.setText(text);

                    options.put("sdPath", key);
                }
            });
            group2.addView(rb1);
        }
        layout3.addView(group2);

        // select from saved settings
        for (int j = 0; j < group2.getChildCount(); j++) {
            RadioButton rb = (RadioButton) group2.getChildAt(j);
            // The button whose text equals AppConfig.storageRoot is pre-checked; check only marks
            // it and does not fire its click listener, which matches the default already placed in
            // the options map.
            if (AppConfig.storageRoot.equals(rb.getText())) {
                group2.check(rb.getId());
            }
        }

        final AlertDialog d = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setIcon(R.drawable.ic_backup).setTitle(R.string.backup_title).setView(layout)
                .setCancelable(true).create();

        // Set up click listeners for the buttons
        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        TextView positive = (TextView) layout.findViewById(R.id.btn_ok);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With locking enabled and TmpFlag37 unset, the upgrade dialog opens and the
                // thread stays unstarted. Otherwise the thread starts and the dialog closes, which
                // matters because a Thread can be started only once.
                if (AppConfig.lockEnabled && !prefs.isTmpFlag37()) {
                    AppUtils2.showUpgradeDialog(activity);
                } else {
                    thread.start();

                    AppUtils2.noOp(activity, ConfigKeys.backupStarted);

                    d.dismiss();
                }
            }
        });

        d.show();

        return thread;
    }

    /**
     * Single-OK alert for a caller's message under the cloud warning title.
     */
    public static void showErrorMessage(final Activity activity, int messageId) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.cloud_warning_title)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Posts to the UI thread, then shows a titled alert whose OK runs the callback, if any, before
     * dismissing.
     */
    public static void showConfirmDialog(final Activity activity, final int titleId, final int messageId, final ActionCallback callback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(titleId)
                        .setMessage(messageId)
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (callback != null) {
                                    callback.onAction();
                                }

                                dialog.dismiss();
                            }
                        }).create().show();
            }
        });
    }

    /**
     * Shows caller text in a TextView built in code, with 15 sp text and 45 px padding on each
     * side, from any thread. OK runs positiveCallback or, without one, dismisses. A Cancel button
     * is added only when negativeCallback is given, and it dismisses before calling it.
     */
    public static void showMessageDialog(final Activity activity, final String titleText, final String messageText,
                                         final ActionCallback negativeCallback, final ActionCallback positiveCallback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // determine message to be shown
                TextView tv = new TextView(activity);
                tv.setText(messageText);
                tv.setTextSize(15);
                tv.setPadding(45, 45, 45, 45);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setTitle(titleText);
                builder.setView(tv);
                builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // check if need next step
                        if (positiveCallback != null) {
                            positiveCallback.onAction();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });

                if (negativeCallback != null) {
                    builder.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // check if need next step
                            if (negativeCallback != null) {
                                negativeCallback.onAction();
                            }
                        }
                    });
                }

                AlertDialog d = builder.create();
                d.show();
            }
        });
    }

}
