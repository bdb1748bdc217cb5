package app.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.meltevel.gallerylocklite.R;
import com.meltevel.gallerylocklite.cloud.activity.CloudPurchaseAddonActivity;
import com.meltevel.gallerylocklite.cloud.activity.CloudSettingActivity;
import com.meltevel.gallerylocklite.cloud.activity.CloudStorageActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.cloud.standin.BillingStandIn;
import app.gallery.model.UploadTask;
import app.util.AppPreferences;

/**
 * The clouds' names and icons, the screens between them, the add-on purchase state per cloud
 * (1 Dropbox, 2 Google Drive) and the comparison of the remote folders with the local ones.
 */
public class CloudUtils {
	/** Clouds whose free-count banner was already taken down after the add-on was bought. */
	private static final HashSet<Integer> bannerChecked = new HashSet<Integer>();

	public static String getCloudName(Context context, int cloud) {
		return context.getString(cloud == 1 ? R.string.cloud_name_dropbox : R.string.cloud_name_drive);
	}

	public static String getTitle(Context context, int cloud) {
		return getCloudName(context, cloud);
	}

	public static int getCloudIcon(Context context, int cloud) {
		return cloud == 1 ? R.drawable.dropbox_icon : R.drawable.google_drive_icon;
	}

	public static int getIconRes(Context context, int cloud) {
		return getCloudIcon(context, cloud);
	}

	/** The name of the cloud in use. */
	public static String getAccountLabel(Context context) {
		return getCloudName(context, new AppPreferences(context).getCurrentCloud());
	}

	public static void startCloudStorage(Activity activity) {
		activity.startActivity(new Intent(activity, CloudStorageActivity.class));
	}

	/** The cloud settings: account, log out, add-on. */
	public static void showInfo(Activity activity) {
		activity.startActivity(new Intent(activity, CloudSettingActivity.class));
	}

	public static void openPurchasePage(Activity activity) {
		activity.startActivity(new Intent(activity, CloudPurchaseAddonActivity.class));
	}

	// ---- the add-on ----

	/** The add-on of a cloud; another one is sold to those who can upgrade the app. */
	public static String getPurchaseSku(Context context, int cloud, boolean upgradeAvailable) {
		return "cloud_addon_" + (cloud == 1 ? "dropbox" : "drive") + (upgradeAvailable ? "_upgrade" : "");
	}

	public static boolean isCloudReady(Context context) {
		return BillingStandIn.isReady();
	}

	/** The sku is an add-on of this cloud and billing says it is owned. */
	public static boolean isPurchaseValid(Context context, int cloud, String sku) {
		if (!getPurchaseSku(context, cloud, false).equals(sku) && !getPurchaseSku(context, cloud, true).equals(sku)) {
			return false;
		}
		return BillingStandIn.isOwned(context, sku);
	}

	/** Transfers to this cloud are unlimited. */
	public static boolean isAddonPurchased(Context context, int cloud) {
		return isPurchaseValid(context, cloud, getPurchaseSku(context, cloud, false))
				|| isPurchaseValid(context, cloud, getPurchaseSku(context, cloud, true));
	}

	public static boolean isStorageBannerDismissed(Context context, int cloud) {
		return isAddonPurchased(context, cloud);
	}

	/** The add-on is owned and the banner is still to be taken down. */
	public static boolean needsStorageCheck(Context context, int cloud) {
		synchronized (bannerChecked) {
			return !bannerChecked.contains(cloud) && isAddonPurchased(context, cloud);
		}
	}

	public static void resetStorageCheck(int cloud) {
		synchronized (bannerChecked) {
			bannerChecked.add(cloud);
		}
	}

	// ---- remote folders against local ones ----

	/**
	 * Local folders whose name a remote folder has only in another case: the cloud takes them for
	 * one folder.
	 */
	public static ArrayList findConflicts(Context context, ArrayList remote, ArrayList local, Handler progress) {
		ArrayList conflicts = new ArrayList();
		for (Iterator i = local.iterator(); i.hasNext(); ) {
			String name = ((UploadTask) i.next()).getFolder();
			if (!containsName(remote, name, false) && containsName(remote, name, true)) {
				conflicts.add(name);
			}
		}
		return conflicts;
	}

	/**
	 * Creates on the cloud each local folder it lacks; the names it could not create. The
	 * progress handler gets message 1 with the count out of 10000.
	 */
	public static ArrayList findFailed(Context context, ArrayList remote, ArrayList local, CloudService manager, Handler progress) {
		ArrayList failed = new ArrayList();
		int n = 0;
		for (Iterator i = local.iterator(); i.hasNext(); ) {
			String name = ((UploadTask) i.next()).getFolder();
			if (!containsName(remote, name, true) && !manager.createFolder(name)) {
				failed.add(name);
			}
			n++;
			if (progress != null) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = Integer.valueOf(n * 10000 / local.size());
				progress.sendMessage(msg);
			}
		}
		return failed;
	}

	private static boolean containsName(ArrayList folders, String name, boolean ignoreCase) {
		for (Iterator i = folders.iterator(); i.hasNext(); ) {
			String remoteName = ((UploadTask) i.next()).getFolder();
			if (ignoreCase ? remoteName.equalsIgnoreCase(name) : remoteName.equals(name)) {
				return true;
			}
		}
		return false;
	}
}
