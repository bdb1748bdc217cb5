/*
 * Small Android helpers: a fixed consent JSON, a Uri for a file path chosen by SDK level, the
 * app's own version code, and long toasts that fall back to the main thread when they cannot be
 * made on the current one.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUtils {

    /**
     * Builds a fresh object on each call, with "gdpr_consent_available" set to true and "gdpr" to
     * the string "0"; a JSONException is only logged, and the keys already set are kept.
     */
    public static JSONObject gdprConsentJson() {
        JSONObject extras = new JSONObject();
        try {
            extras.put("gdpr_consent_available", true);
            extras.put("gdpr", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extras;
    }

    /* If under Android 7.0, use:
     * Uri uri = Uri.fromFile(file);
     * If equal or greater than 7.0, use FileProvider below.
     * FileProvider.getUriForFile(Context,String,File)
     * */
    public static Uri toContentUri(Context context, String contentPath) {
        File file = new File(contentPath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".fileprovider", which must match a
            // FileProvider declared in the manifest; getUriForFile throws IllegalArgumentException
            // for a file outside that provider's configured paths.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static int getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo packageInfo = null;
        // Stays -1 when the lookup throws NameNotFoundException, so -1 tells callers that no
        // version was read.
        int versionCode = -1;
        try {
            packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;

    }

    public static void showToastResource(final Context context,
                                         final int resId, final boolean shouldCentered) {
        try {
            Toast toast = Toast.makeText(context,
                    context.getResources().getString(resId), Toast.LENGTH_LONG);
            if (shouldCentered)
                toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
            // Toast.makeText throws on a thread without a Looper, so the toast is retried on the
            // main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context,
                            context.getResources().getString(resId),
                            Toast.LENGTH_LONG);
                    if (shouldCentered)
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            });
        }

    }

    public static void showToastMessage(final Context context, final String msg,
                                        final boolean shouldCentered) {
        try {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            if (shouldCentered)
                toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
            // The same main-thread fallback as in showToastResource, here for a text that is
            // already resolved.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                    if (shouldCentered)
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            });
        }

    }


    /**
     * Shortcut for showToastMessage with centering turned on.
     */
    public static void showCenteredToast(Context context, String msg) {
        showToastMessage(context, msg, true);
    }

}
