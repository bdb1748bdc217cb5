/*
 * Builds the settings screen from the settings preference XML and wires each preference to an
 * action: password, pattern and hint dialogs, backup, music-folder and missing-file scans,
 * storage-root changes, wallpaper choice, and locale and device-admin toggles. Long jobs run on
 * plain threads. They report back through Handlers that show, update and remove managed dialogs,
 * which onCreateDialog builds by integer id. Shared fields such as progressMax, progressCount,
 * missingCount and selectedPath carry values between a click listener, its worker thread and the
 * dialog that is built later. onStart syncs the device-admin box and registers the media-scanner
 * receiver, and onStop unregisters it, interrupts the backup thread and calls
 * AppUtils2.finishAllActivities.
 */
package com.meltevel.gallerylocklite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.meltevel.gallerylocklite.pattern.ChooseLockPatternExampleActivity;
import com.meltevel.gallerylocklite.pattern.LockSettings;
import com.meltevel.gallerylocklite.util.DeviceAdminReceiver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;


import app.util.ActionCallback;
import app.util.AppConfig;
import app.util.AppDialogs;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.CompletionListener;
import app.util.ProgressDialogHelper;
import app.util.Vendor;

/**
 * Deprecation warnings are suppressed because the screen relies on PreferenceActivity's preference
 * inflation and on the managed-dialog calls showDialog, dismissDialog and removeDialog.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
    /**
     * Holds the same object as this; the password dialog builder takes it as its context.
     */
    private Context activityContext;
    boolean paused = false;
    private AppPreferences prefs;
    /**
     * These Handlers are created on the main thread, so worker threads can post to them and have
     * dialog changes run there.
     */
    private Handler recoverHandler;
    private Handler backupHandler;
    private Handler backupSecondHandler;
    private Handler syncHandler;
    private Handler folderHandler;
    /**
     * onStart uses these two fields to make the device-admin checkbox match whether
     * DeviceAdminReceiver is currently an active admin.
     */
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private CheckBoxPreference deviceAdminPreference;

    @SuppressWarnings("unused")
    private final int defaultMode = 1;
    @SuppressWarnings("unused")
    private int progressStep = 1;
    /**
     * onStart connects this client and onStop disconnects it, each only when the field is
     * non-null.
     */
    protected GoogleApiClient apiClient;
    /**
     * Holds the thread returned when a backup starts. The cancel buttons of both backup progress
     * dialogs and onStop interrupt it. The interrupt only sets the thread's flag, so the backup
     * stops only at points where it checks for interruption.
     */
    private Thread backgroundThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity is in front, so the screen does not turn off
        // during scans or backups started from here.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AppUtils2.appendProTitle(this);
        activityContext = this;
        this.prefs = new AppPreferences(this);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, DeviceAdminReceiver.class);

        AppUtils2.initPaths(this.prefs);
        AppUtils2.initLayoutSizes(this);

        // The preference hierarchy must be inflated before any findPreference call below. Each key
        // used later must exist in that XML, or the cast or the listener call on the null result
        // throws.
        addPreferencesFromResource(R.xml.settings);
        setContentView(R.layout.activity_settings);
        // refreshTitle looks up R.id.title in the content view, so it has to run after
        // setContentView.
        this.refreshTitle();

        // The backup listener and the dialog code read these handler fields when they run, so the
        // fields must be filled before any click can reach them.
        this.createHandlers();

        // Each message either advances the bar or closes it. Once progressCount has reached
        // progressMax, both counters go back to 1 and 0 and the dialog is dismissed and removed.
        // Otherwise the count and the bar each grow by one. With progressMax 2: the first message
        // finds 1 >= 2 false and moves to 2, and the second finds 2 >= 2 and closes the dialog.
        this.progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (progressCount >= progressMax) {
                    progressCount = 1;
                    progressMax = 0;
                    // dismissDialog throws when the dialog was never shown through showDialog. The
                    // failure is swallowed, and because the counters were reset first they stay
                    // reset either way.
                    try {
                        SettingsActivity.this.dismissDialog(progressDialogId);
                        SettingsActivity.this.removeDialog(progressDialogId);
                    } catch (Exception e) {
                        // Ignore
                    }
                } else {
                    progressCount++;
                    progressDialog.incrementProgressBy(1);
                }
            }
        };

        // Message codes for the scan dialog: what 0 shows dialog 82, what 1 removes it, and what 2
        // replaces its message with the "path" string from the message's data bundle, so the
        // dialog can show the path the scan is on.
        this.scanHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        SettingsActivity.this.showDialog(82);
                        break;
                    case 1:
                        SettingsActivity.this.removeDialog(82);
                        break;
                    case 2:
                        // messageDialog points at whichever of dialogs 82 and 83 was created most
                        // recently, so the path text goes to that dialog.
                        messageDialog.setMessage(msg.getData().getString("path"));
                        break;
                }
            }
        };

        // Uses the same three message codes as scanHandler, but for dialog 83. It is handed to the
        // mp3 folder scan started from the musicbar screen.
        this.folderHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        SettingsActivity.this.showDialog(83);
                        break;
                    case 1:
                        SettingsActivity.this.removeDialog(83);
                        break;
                    case 2:
                        messageDialog.setMessage(msg.getData().getString("path"));
                        break;
                }
            }
        };

        findPreference("backup")
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            Preference arg0) {
                        // The returned thread is kept so both backup dialogs' cancel listeners and
                        // onStop can interrupt it.
                        backgroundThread = AppDialogs.startBackupWithDialog(SettingsActivity.this, null, backupHandler,
                                backupSecondHandler);
                        // Returning false tells the framework the click was not consumed, so the
                        // preference's default click behaviour still runs.
                        return false;
                    }
                });

        // Used by the pattern checkbox listener and by the summary below to check whether a
        // pattern is already saved.
        final LockSettings lockSettings = new LockSettings(getContentResolver(), this);
        ((CheckBoxPreference) findPreference("use_pattern"))
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The chooser opens only when the box is being ticked and no pattern is
                        // saved yet. Returning true stores the new value whatever happens in the
                        // chooser.
                        if (("" + newValue).equals("true") && !lockSettings.savedPatternExists()) {
                            Intent intent = new Intent(preference.getContext(), ChooseLockPatternExampleActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        return true;
                    }
                });
        Preference pref = findPreference("pattern");
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(
                    Preference preference) {
                Intent intent = new Intent(preference.getContext(), ChooseLockPatternExampleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                return false;
            }
        });
        // The summary is prefixed rather than replaced, so the XML summary text stays after the
        // set or not-set label. It is computed once, so it does not change if a pattern is saved
        // while this screen stays open.
        if (lockSettings.savedPatternExists()) {
            pref.setSummary(getResources().getString(
                    R.string.pattern_set) + " " + pref.getSummary());
        } else {
            pref.setSummary(getResources().getString(
                    R.string.pattern_not_set) + " " + pref.getSummary());
        }
        findPreference("pwd")
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showPasswordDialog();
                        return false;
                    }
                });
        findPreference("password_find_email")
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppDialogs.showSetRecoveryHint(SettingsActivity.this);
                        return false;
                    }
                });
        findPreference("password_find_hint")
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        preference.getContext();
                        showPasswordHintDialog();

                        return false;
                    }
                });
        ((EditTextPreference) findPreference("slideshow_seconds")).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

        this.deviceAdminPreference = (CheckBoxPreference) findPreference("device_admin");
        // Ticking returns false, so the framework never ticks the box itself. The dialog's first
        // callback does nothing, and the second asks the system to make DeviceAdminReceiver an
        // admin. onStart later sets the box from the real admin state when the activity returns to
        // the front. Unticking removes the admin and returns true so the box clears at once.
        this.deviceAdminPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object value) {
                if (("" + value).equals("true")) {
                    AppDialogs.showMessageDialog(SettingsActivity.this,getString(R.string.device_admin_title),
                            getString(R.string.device_admin_message), new ActionCallback() {
                                @Override
                                public void onAction() {
                                }
                            },
                            new ActionCallback() {
                                @Override
                                public void onAction() {
                                    String settingName = getResources().getString(R.string.device_admin_description);
                                    AppUtils2.requestDeviceAdmin(SettingsActivity.this, DeviceAdminReceiver.class, settingName);
                                }
                            });

                    return false;
                } else {
                    AppUtils2.removeDeviceAdmin(SettingsActivity.this, DeviceAdminReceiver.class);
                    return true;
                }
            }
        });

        ((PreferenceScreen) findPreference("musicbar")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The folder scan runs on a new thread and reports through folderHandler, which
                // shows, updates and removes dialog 83. Its results replace the choices of the
                // mp3_path list.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> entries = new ArrayList<String>();
                        ArrayList<String> values = new ArrayList<String>();
                        Map<String, Integer> album;
                        // A failed scan is handled like a scan that found nothing, so only the
                        // direct-entry choice is offered.
                        try {
                            album = AppUtils2.scanMp3Folders(SettingsActivity.this, folderHandler);
                        } catch (IOException e) {
                            e.printStackTrace();
                            album = null;
                        }

                        if (album != null) {
                            Set<String> keySet = album.keySet();
                            for (String key : keySet) {
                                // Each label shows the folder and its song count, while the stored
                                // value is the bare key. A key /sdcard/Music with 12 gives the
                                // label "/sdcard/Music (12 songs)" and the value "/sdcard/Music".
                                entries.add(key + " (" + album.get(key) + " songs)");
                                values.add(key);
                            }
                        }

                        // The direct-entry choice always comes last. Its value "direct_enter" is
                        // what the mp3_path change listener tests for.
                        entries.add(getResources().getString(R.string.direct_enter));
                        values.add("direct_enter");

                        mp3PathPreference.setEntries(entries
                                .toArray(new String[entries.size()]));
                        // Sizing by entries.size() is correct here because both lists grow
                        // together and end with the same length.
                        mp3PathPreference.setEntryValues(values
                                .toArray(new String[entries.size()]));
                    }
                }).start();

                // Returning false lets the musicbar screen open as usual while its list fills in
                // the background.
                return false;
            }
        });

        // Media-scanner broadcasts carry a file: data URI. A filter that declares actions but no
        // data scheme would not match them, so the scheme is added.
        intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");

        ((PreferenceScreen) findPreference("media_scan")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils2.scanMediaFiles(SettingsActivity.this.getApplication());

                return false;
            }
        });

        PreferenceScreen findMissingPref = (PreferenceScreen) findPreference("find_missing");
        // The "@" marker in the XML summary is replaced with the app's display name.
        findMissingPref.setSummary(findMissingPref.getSummary().toString()
                .replaceAll("@", AppConfig.displayName));
        findMissingPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // onCreateDialog case 31 starts the missing-file scan and returns no dialog.
                // Nothing is cached for that id, so each click starts a new scan.
                SettingsActivity.this.showDialog(31);

                return false;
            }
        });

        ((ListPreference) findPreference("choose_wallpaper"))
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        // Value "1" saves the current system wallpaper bitmap and accepts the
                        // value. Value "2" opens the image picker with request code 1 and returns
                        // false, so that choice is stored only by onActivityResult after a
                        // successful pick. Any other value is accepted with no further work.
                        if ("1".equals(value)) {
                            Bitmap bitmap = ((BitmapDrawable) getWallpaper()).getBitmap();
                            AppUtils2.saveWallpapers(SettingsActivity.this, bitmap, "", false);
                        } else if ("2".equals(value)) {
                            Intent i = new Intent(Intent.ACTION_PICK);
                            i.setType("vnd.android.cursor.dir/image");
                            i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(i, 1);
                            return false;
                        }
                        return true;
                    }
                });

        Locale locale = getResources().getConfiguration().locale;
        CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("use_en_locale");
        // The box is removed only when no origin locale is saved and the current language is en or
        // ko. Both tests need an empty saved origin, so after switching to English (which saves
        // the origin) the box stays visible even though the language is then en.
        if (("".equals(this.prefs.getOriginLocale()) && "en".equals(locale.getLanguage()))
                || ("".equals(this.prefs.getOriginLocale()) && "ko".equals(locale.getLanguage()))) {
            PreferenceCategory category = (PreferenceCategory) findPreference("advanced_options");
            category.removePreference(findPreference("use_en_locale"));
        } else {
            checkbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    boolean useEnglish = Boolean.parseBoolean(value + "");
                    AppPreferences preferences = new AppPreferences(SettingsActivity.this);

                    // Turning English on saves the current locale first so that turning it off can
                    // restore it. On the way back, the saved value is cleared only after
                    // applySavedLocale has run.
                    if (useEnglish) {
                        preferences.saveOriginLocale(SettingsActivity.this);
                        AppUtils2.applyEnglishLocale(SettingsActivity.this);
                    } else {
                        AppUtils2.applySavedLocale(SettingsActivity.this);
                        preferences.clearOriginLocale(SettingsActivity.this);
                    }
                    return true;
                }
            });
        }
        PreferenceScreen familyAppPref = (PreferenceScreen) findPreference("family_app");
        // The store link is wired only for the two vendor values tested. For any other vendor the
        // entry stays on screen but disabled, unless the check further down removes it.
        if ("GOOGLE".equals(Vendor.vendor) || "SKT".equals(Vendor.vendor)) {
            familyAppPref
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppUtils2.openAppLockMarketPage(SettingsActivity.this.getApplication());
                            return false;
                        }
                    });
        } else {
            familyAppPref.setShouldDisableView(true);
            familyAppPref.setEnabled(false);
        }

        ((PreferenceScreen) findPreference("goto_watchdog")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils2.startWatchDog(SettingsActivity.this.getApplication());
                return false;
            }
        });

        final CheckBoxPreference fakePopupPreference = (CheckBoxPreference) findPreference("use_fake_popup");

        // Returning false means the framework never changes this box. Turning it on shows dialog
        // 96, which is built with this preference. Turning it off unchecks the box directly, and
        // that also persists the false value.
        fakePopupPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(
                    Preference preference, Object value) {
                boolean useFakePopup = Boolean.parseBoolean(value + "");
                if (useFakePopup) {
                    SettingsActivity.this.showDialog(96);
                } else {
                    fakePopupPreference.setChecked(false);
                }
                return false;
            }
        });

        final CheckBoxPreference stealthPreference = (CheckBoxPreference) findPreference("stealth_mode");

        // Turning it on goes through dialog 8, which ticks the box itself.
        stealthPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(
                    Preference preference, Object value) {
                if (Boolean.parseBoolean(value + "")) {
                    SettingsActivity.this.showDialog(8);
                } else {
                    stealthPreference.setChecked(false);
                }
                return false;
            }
        });

        // Stealth mode is removed from the main screen when ads are allowed or the device has no
        // telephony feature.
        if (this.prefs.isAdAllowed() || !AppUtils2.hasTelephony(this)) {
            ((PreferenceScreen) findPreference("setting_main")).removePreference(findPreference("stealth_mode"));
        }

        // The family-app entry is removed when AppUtils2.isAppLockInstalled returns true or the
        // family-app flag is off. This overrides the vendor setup above.
        if (AppUtils2.isAppLockInstalled(this) || !AppConfig.familyAppEnabled) {
            ((PreferenceScreen) findPreference("setting_main")).removePreference(findPreference("family_app"));
        }

        findPreference("password_screen").setIcon(
                R.drawable.ic_password);
        findPreference("advanced_screen").setIcon(
                R.drawable.ic_advanced);
        findPreference("musicbar").setIcon(
                R.drawable.ic_musicbar);
        findPreference("slideshow").setIcon(
                R.drawable.ic_slideshow);
        findPreference("goto_watchdog").setIcon(
                R.drawable.ic_watchdog);

        // The cloud screen is looked up with a null check, so its icon is set only when the key is
        // found.
        Preference cloudPref = findPreference("cloud_screen");
        if (cloudPref != null) {
            cloudPref.setIcon(R.drawable.ic_cloud);
        }

        sdRootPreference = (ListPreference) findPreference("choose_sdroot");
        // Entries and values are the same list of storage paths, so the value the listener
        // receives is the displayed path itself.
        sdRootPreference.setEntries(AppUtils2.getStoragePaths(this, true));
        sdRootPreference.setEntryValues(AppUtils2.getStoragePaths(this, true));
        sdRootPreference
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        // A value with no "/" counts as the direct-entry choice and opens a text
                        // dialog; a path value goes straight to confirmation. Both routes return
                        // false, so the stored value changes only when dialog 32's OK action
                        // finishes and onComplete calls setValue.
                        if (("" + value).indexOf("/") == -1) {
                            final View textEntryView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dialog_sdroot_path, null);
                            AlertDialog inputAlert = new AlertDialog.Builder(SettingsActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(R.string.direct_enter)
                                    .setView(textEntryView)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    String inPath = "" + ((EditText) textEntryView.findViewById(R.id.sdroot_path)).getText();
                                                    File folder = new File(inPath);
                                                    // The typed folder must exist and pass
                                                    // canCreateDirectory. Otherwise a toast is shown and
                                                    // nothing else happens, because the button has
                                                    // already closed the input dialog.
                                                    if (!folder.exists() || !AppUtils2.canCreateDirectory(folder.getAbsolutePath())) {
                                                        Toast.makeText(getApplicationContext(),
                                                                getResources().getString(R.string.folder_not_found),
                                                                Toast.LENGTH_LONG).show();
                                                        return;
                                                    }
                                                    // Entering the current root is ignored, so no
                                                    // confirmation dialog appears.
                                                    if (inPath.equals(prefs.getSdRoot())) {
                                                        return;
                                                    } else {
                                                        // Dialog 32 builds its message from selectedPath and
                                                        // its OK action reads it, so the field is set before
                                                        // showDialog.
                                                        selectedPath = inPath + "";
                                                        SettingsActivity.this.showDialog(32);
                                                    }
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            }).create();
                            inputAlert.show();
                        } else {
                            if (value.equals(prefs.getSdRoot())) {
                                return false;
                            } else {
                                selectedPath = value + "";
                                SettingsActivity.this.showDialog(32);
                            }
                        }
                        return false;
                    }
                });
        // After getting the current root as its default, the storage-root list is removed from
        // advanced_options, so it is not shown on this screen.
        sdRootPreference.setDefaultValue(this.prefs.getSdRoot());
        PreferenceCategory category = (PreferenceCategory) findPreference("advanced_options");
        category.removePreference(sdRootPreference);

        this.mp3PathPreference = (ListPreference) findPreference("mp3_path");
        // Until the musicbar scan refills it, the music list offers only the direct-entry choice.
        this.mp3PathPreference.setEntries(new String[]{getResources().getString(R.string.direct_enter)});
        this.mp3PathPreference.setEntryValues(new String[]{"direct_enter"});
        this.mp3PathPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // Returning false keeps the "direct_enter" value from ever being stored. A typed
                // folder is saved through prefs.setMp3Path instead.
                if ("direct_enter".equals(value)) {
                    final View textEntryView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dialog_mp3_path, null);
                    AlertDialog inputAlert = new AlertDialog.Builder(SettingsActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.mp3_path_title)
                            .setView(textEntryView)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            String inPath = "" + ((EditText) textEntryView.findViewById(R.id.mp3_path)).getText();
                                            File folder = new File(inPath);
                                            // Only existence is checked here. A missing folder
                                            // shows a toast and leaves the stored path unchanged.
                                            if (!folder.exists()) {
                                                Toast.makeText(getApplicationContext(),
                                                        getResources().getString(R.string.folder_not_found),
                                                        Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            // The path is saved before the rescan runs. It goes
                                            // through AppPreferences, not through the
                                            // ListPreference's own value.
                                            prefs.setMp3Path(inPath);
                                            AppUtils2.rescanMusicFolder(SettingsActivity.this);
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                    inputAlert.show();
                    return false;
                } else {
                    // Picking the current path changes nothing. For a new path, rescanMusicFolder
                    // runs before the framework stores the value accepted by returning true.
                    if (value.equals(SettingsActivity.this.prefs.getMp3Path())) {
                        return false;
                    }
                    AppUtils2.rescanMusicFolder(SettingsActivity.this);
                }
                return true;
            }
        });
        // Uses the path saved in AppPreferences as the list's default.
        this.mp3PathPreference.setDefaultValue(this.prefs.getMp3Path());

        this.setupBackButton();
    }

    /**
     * Builds the progress-dialog handlers through ProgressDialogHelper. The recover and sync
     * handlers come from newCancelableHandler. The two backup handlers also get a click listener
     * that interrupts backgroundThread.
     */
    private void createHandlers() {
        this.recoverHandler = new ProgressDialogHelper().newCancelableHandler(this, "recover", R.string.recover_title,
                R.string.recover_message, true);

        this.backupHandler = new ProgressDialogHelper().newHandlerWithListener(this, "backup", R.string.backup_title,
                R.string.backup_message, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is read when the button is clicked, so the listener interrupts
                        // the backup thread started most recently. A null field means no backup
                        // has started on this screen.
                        if (backgroundThread != null) {
                            backgroundThread.interrupt();
                        }
                    }
                }
        );

        this.backupSecondHandler = new ProgressDialogHelper().newHandlerWithListener(this, "backup2", R.string.backup_second_title,
                                R.string.backup_message, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (backgroundThread != null) {
                                    backgroundThread.interrupt();
                                }
                            }
                        }
        );

        this.syncHandler = new ProgressDialogHelper().newCancelableHandler(this, "backup2", R.string.progress_title,
                R.string.progress_message, true);


    }

    /**
     * The dialog uses its own OK and Cancel views instead of AlertDialog buttons, so a failed
     * check leaves it open. It is not cancelable, so back does not close it.
     */
    private void showPasswordDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this.activityContext)
                .create();

        final View layout = getLayoutInflater().inflate(R.layout.dialog_password,
                null);

        TextView passwordEdit = null;
        TextView confirmEdit = null;

        passwordEdit = (EditText) layout.findViewById(R.id.password);
        confirmEdit = (EditText) layout.findViewById(R.id.password_confirm);

        // The password field is filled with the stored password and the confirm field starts
        // empty, so saving always needs the value typed again. Both fields take digits only and
        // mask them.
        passwordEdit.setText(this.prefs.getPassword());
        passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        confirmEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        layout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer passwordEdit and confirmEdit are reassigned locals that a listener
                // cannot capture, so the fields are looked up again here.
                EditText passwordEdit = (EditText) layout
                        .findViewById(R.id.password);
                EditText confirmEdit = (EditText) layout
                        .findViewById(R.id.password_confirm);
                String password = passwordEdit.getText().toString();
                String confirm = confirmEdit.getText().toString();
                // The checks run in order: empty password, empty confirm, then mismatch. Each
                // failure shows a toast and returns, keeping the dialog open. With "1234" and
                // "1243" both empty checks pass and the mismatch toast is shown.
                if ("".equals(password)) {
                    Toast.makeText(SettingsActivity.this,
                            getResources().getString(R.string.input_required),
                            Toast.LENGTH_SHORT).show();
                    passwordEdit.requestFocus();
                    return;
                }
                if ("".equals(confirm)) {
                    Toast.makeText(SettingsActivity.this,
                            getResources().getString(R.string.input_required),
                            Toast.LENGTH_SHORT).show();
                    confirmEdit.requestFocus();
                    return;
                }

                if (!password.equals(confirm)) {
                    Toast.makeText(SettingsActivity.this,
                            getResources().getString(R.string.password_mismatch),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The password is saved before the dialog closes and before the recovery step
                // below.
                prefs.setPassword(password);
                dialog.dismiss();

                // When getRecoveryEmail is empty, the recovery hint setup follows. Otherwise a saved
                // toast is shown.
                if ("".equals(prefs.getRecoveryEmail())) {
                    AppDialogs.showSetRecoveryHint(SettingsActivity.this);
                } else {
                    AppUtils2.showToastOnUiThread(
                            SettingsActivity.this,
                            R.string.saved, true);
                }
            }
        });

        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setTitle(getResources().getString(R.string.password_dialog_title));
        dialog.setView(layout);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows a plain Dialog with the question and hint fields filled from preferences. Both fields
     * must be non-empty before either one is saved.
     */
    private void showPasswordHintDialog() {
        final Dialog dialog = new Dialog(this);

        final View layout = getLayoutInflater().inflate(R.layout.dialog_password_hint, null);

        // When getQuestion returns the same text as R.string.saved, the question field is left as
        // the layout defines it.
        if (!this.prefs.getQuestion(this).equals(getResources().getString(R.string.saved))) {
            ((EditText) layout.findViewById(R.id.question)).setText(this.prefs.getQuestion(this));
        }

        ((EditText) layout.findViewById(R.id.hint))
                .setText(this.prefs.getPasswordFindHint());
        layout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText questionEdit = (EditText) layout
                        .findViewById(R.id.question);
                String question = questionEdit.getText().toString();
                if ("".equals(question)) {
                    Toast.makeText(SettingsActivity.this,
                            getResources().getString(R.string.input_required),
                            Toast.LENGTH_SHORT).show();
                    questionEdit.requestFocus();
                    return;
                }
                EditText hintEdit = (EditText) layout.findViewById(R.id.hint);
                String hint = hintEdit.getText().toString();

                if ("".equals(hint)) {
                    Toast.makeText(SettingsActivity.this,
                            getResources().getString(R.string.input_required),
                            Toast.LENGTH_SHORT).show();
                    hintEdit.requestFocus();
                    return;
                }

                // Question and hint are saved together, and only after both checks pass.
                prefs.setQuestion(question);
                prefs.setPasswordFindHint(hint);
                AppUtils2.showToastOnUiThread(
                        SettingsActivity.this,
                        R.string.saved, true);

                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setTitle(getResources().getString(R.string.hint_dialog_title));
        dialog.setContentView(layout);
        dialog.show();
    }


    private void setupBackButton() {
        View backButton = this.findViewById(R.id.btn_back);

        // The back view is looked up with a null check, so a layout without it gets no listener.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithTransition();
                }
            });
        }
    }

    /**
     * finish runs before overridePendingTransition, which is the order the platform needs for the
     * exit animation to apply.
     */
    protected void finishWithTransition() {
        this.finish();
        this.applyExitTransition();
    }

    public void refreshTitle() {
        TextView textView = (TextView) this.findViewById(R.id.title);
        textView.setText(getResources().getString(R.string.settings_title));
    }

    /**
     * The id of the progress dialog that progressHandler closes.
     */
    protected static final int progressDialogId = 4;

    /**
     * Builds managed dialogs by id. The activity caches each built dialog until removeDialog is
     * called, so values read here stay as they were at first build. Case 31 starts a scan instead
     * of returning a dialog, and any id that ends with null falls through to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The bar maximum is read from progressMax when the dialog is built. Because managed
            // dialogs are reused until removed, removeDialog(progressDialogId) in progressHandler is what lets a
            // later build pick up a new maximum.
            case SettingsActivity.progressDialogId:
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setTitle(getResources().getString(
                        R.string.progress_title));
                this.progressDialog.setMessage(getResources().getString(
                        R.string.progress_message));
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                this.progressDialog.setMax(this.progressMax);
                this.progressDialog.setCancelable(false);
                dialog = this.progressDialog;
                break;
            // This dialog can be cancelled, and cancelling removes it, so the next showDialog(82)
            // builds a fresh one starting at "/".
            case 82:
                this.messageDialog = new AlertDialog.Builder(this).create();
                this.messageDialog.setTitle(getResources().getString(
                        R.string.scan_title));
                this.messageDialog.setMessage("/");
                this.messageDialog.setCancelable(true);
                this.messageDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        SettingsActivity.this.removeDialog(82);
                    }
                });
                dialog = this.messageDialog;
                break;
            // This dialog cannot be cancelled by the user, so in practice folderHandler's what 1
            // is what closes it.
            case 83:
                this.messageDialog = new AlertDialog.Builder(this).create();
                this.messageDialog.setTitle(getResources().getString(
                        R.string.folder_scan_title));
                this.messageDialog.setMessage("/");
                this.messageDialog.setCancelable(false);
                this.messageDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        SettingsActivity.this.removeDialog(83);
                    }
                });
                dialog = this.messageDialog;
                break;
            // The message uses missingCount as it is when this dialog is created. Removing dialog 34
            // after recovery or cancel lets the next scan rebuild it with the new count.
            case 34:
                // With missingCount 5 the message is the found text, a space, 5, a newline and the
                // prompt, with each "@" replaced by the display name.
                String message = getResources().getString(R.string.missing_found) + " " + missingCount
                        + "\n" + getResources().getString(R.string.missing_recover_prompt);
                message = message.replaceAll("@", AppConfig.displayName);

                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.find_missing_title).setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("deprecation")
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // With nothing missing, OK only removes the dialog.
                                        if (missingCount == 0) {
                                            removeDialog(34);
                                            return;
                                        }

                                        // The recover handler gets what 0 with the count as obj.
                                        // Then the recovery scan (second argument true) runs on a
                                        // new thread, reports to recoverHandler and is followed by
                                        // scanMediaFiles.
                                        removeDialog(31);
                                        Message msg = new Message();
                                        msg.what = 0;
                                        msg.obj = missingCount;
                                        recoverHandler.sendMessage(msg);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    AppUtils2.scanMissingFiles(SettingsActivity.this, true,
                                                            null, recoverHandler);
                                                    AppUtils2.scanMediaFiles(SettingsActivity.this);

                                                    // Both outcomes post their toast and removeDialog
                                                    // back to the main thread. Each is wrapped so that a
                                                    // failure there is only logged.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                Toast.makeText(
                                                                        SettingsActivity.this,
                                                                        getResources().getString(
                                                                                R.string.recover_complete),
                                                                        Toast.LENGTH_SHORT)
                                                                        .show();
                                                                SettingsActivity.this
                                                                        .removeDialog(34);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } catch (final Exception e) {
                                                    e.printStackTrace();
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                Toast.makeText(
                                                                        SettingsActivity.this,
                                                                        getResources()
                                                                                .getString(
                                                                                        R.string.recover_error)
                                                                                + ":"
                                                                                + e.getMessage(),
                                                                        Toast.LENGTH_SHORT).show();
                                                                SettingsActivity.this
                                                                        .removeDialog(34);
                                                            } catch (Exception e2) {
                                                                e2.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Dismissing and then removing drops the cached dialog, so
                                        // the next scan's dialog shows the new count.
                                        SettingsActivity.this.dismissDialog(34);
                                        SettingsActivity.this.removeDialog(34);
                                    }
                                }).create();
                break;
            case 8:
                // Dialogs 8 and 96 are built by AppDialogs, and each is passed its own checkbox
                // preference.
                dialog = AppDialogs.createAccountDialog(this, (CheckBoxPreference) findPreference("stealth_mode"));
                break;
            case 96:
                dialog = AppDialogs.createToggleDialog(this, (CheckBoxPreference) findPreference("use_fake_popup"));
                break;
            // Resets missingCount, then scans on a new thread with the first flag false.
            // scanHandler drives the path dialog and progressHandler drives the bar. The returned
            // count goes into missingCount and dialog 34 is shown from the main thread. If the
            // scan throws, only a stack trace is printed and dialog 34 is not shown.
            case 31:
                missingCount = 0;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            missingCount = AppUtils2.scanMissingFiles(SettingsActivity.this, false, scanHandler,
                                    progressHandler);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SettingsActivity.this.showDialog(34);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            case 32:
                // The message starts with the chosen path and is followed by the change-root text.
                String message2 = selectedPath + getResources().getString(R.string.change_sdroot_message);

                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.change_sdroot_title).setMessage(message2)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("deprecation")
                                    public void onClick(
                                            DialogInterface dialog, int whichButton) {
                                        // OK shows a wait dialog and then changes the root on a
                                        // new thread, reporting to syncHandler. onComplete writes
                                        // selectedPath into the list preference, and that is the
                                        // only place the storage-root value is set. Cancel only
                                        // closes the dialog.
                                        BaseActivity.showWaitDialog(SettingsActivity.this,
                                                R.string.changing_sdroot);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppUtils2.changeSdRootPath(SettingsActivity.this,
                                                        selectedPath, syncHandler,
                                                        new CompletionListener() {
                                                            @Override
                                                            public void onComplete() {
                                                                sdRootPreference
                                                                        .setValue(selectedPath);
                                                            }
                                                        });
                                            }
                                        }).start();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int whichButton) {
                                    }
                                }).create();
                break;
            default:
                break;
        }

        // Ids not handled above, and case 31, fall back to the superclass.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private AlertDialog messageDialog;
    private ProgressDialog progressDialog;
    private ProgressDialog loadingDialog;
    /**
     * The bar maximum read when dialog progressDialogId is built; progressHandler resets it to 0
     * when the bar completes.
     */
    private int progressMax = 0;
    private Handler progressHandler;
    /**
     * Starts at 1 and is set back to 1 by progressHandler; the handler compares it with
     * progressMax on each message.
     */
    private int progressCount = 1;
    /**
     * Written by the case-31 scan thread and read by dialog 34's message and OK action.
     */
    private int missingCount = 0;
    private Handler scanHandler;
    /**
     * The path waiting for confirmation. The storage-root listener writes it, and dialog 32's
     * message and OK action read it.
     */
    private String selectedPath = "";
    /**
     * Set in onCreate. The musicbar scan thread replaces its entries and values.
     */
    private ListPreference mp3PathPreference;
    private ListPreference sdRootPreference;

    /**
     * Every key returns false, so no event is reported as consumed. For back, finishWithTransition
     * has already finished the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finishWithTransition();
        }
        return false;
    }

    protected void applyExitTransition() {
        this.overridePendingTransition(R.anim.close_enter,
                R.anim.close_exit);
    }

    /**
     * Handles only the image picker started with request code 1 by the wallpaper preference. The
     * picked content URI is queried for its "_data" column to get a file path, and a null or empty
     * cursor leaves the path empty. Then the wallpaper is saved from that path, choice "2" is
     * stored and a toast is shown. An exception at any step is logged and the remaining steps are
     * skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A null result intent or null data throws here, and the outer catch handles
                    // it.
                    Uri uri = Uri.parse(resultData.getData().toString());
                    String path = "";
                    Cursor cursor = getContentResolver().query(uri, null, null,
                            null, null);
                    if (cursor == null || cursor.getCount() == 0) {
                        path = "";
                    } else {
                        try {
                            // Moves from before the first row to the first row, whose "_data"
                            // value is read.
                            cursor.moveToNext();
                            path = cursor.getString(cursor.getColumnIndex("_data"));
                        } catch (Exception e) {
                            // On a failed read the cursor is closed here before the exception is
                            // rethrown, because the rethrow skips the close below.
                            cursor.close();
                            throw e;
                        }
                    }
                    try {
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception ex) {
                        // Ignore
                    }

                    // Passes a null bitmap with the path and true, the reverse of the
                    // system-wallpaper route, which passes a bitmap, an empty path and false.
                    AppUtils2.saveWallpapers(this, null, path, true);
                    this.prefs.setWallpaperChoice("2");
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.wallpaper_changed),
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Adds this activity to the shared BaseActivity.openActivities list, at most once.
        if (!BaseActivity.openActivities.contains(this)) {
            BaseActivity.openActivities.add(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The admin checkbox listener returns false when ticking, so this sync is what ticks the
        // box after the system grants admin and the screen returns to the front.
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            deviceAdminPreference.setChecked(false);
        } else {
            deviceAdminPreference.setChecked(true);
        }
        if (this.apiClient != null) {
            apiClient.connect();
        }
        // Registered in every onStart and unregistered in every onStop. The receiver is exported
        // because the scanner broadcasts come from the system.
        registerReceiver(mediaScanReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Called on every onStop, whatever caused the stop.
        AppUtils2.finishAllActivities(this);

        // Interrupts a running backup when the screen stops.
        if (this.backgroundThread != null) {
            this.backgroundThread.interrupt();
        }

        try {
            if (this.apiClient != null) {
                this.apiClient.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hides the loading dialog only when it exists and is showing; failures are logged.
        this.hideLoadingDialog();

        // unregisterReceiver throws when the receiver is not registered, so that failure is logged
        // rather than ending the stop.
        try {
            if (this.mediaScanReceiver != null) {
                this.unregisterReceiver(this.mediaScanReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void hideLoadingDialog() {
        try {
            // Uses hide rather than dismiss, so the dialog object is kept.
            if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
                this.loadingDialog.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once in onCreate and reused by every registration in onStart.
     */
    private IntentFilter intentFilter;
    /**
     * Shows a short toast when the media scanner starts or finishes and ignores any other action.
     * It uses the application context for the toast.
     */
    private final BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                Toast.makeText(SettingsActivity.this.getApplicationContext(),
                        getResources().getString(R.string.media_scan_started), Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                Toast.makeText(SettingsActivity.this.getApplicationContext(),
                        getResources().getString(R.string.media_scan_finished), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
