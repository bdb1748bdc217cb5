package com.meltevel.gallerylocklite.util;

/**
 * The app's device administrator (settings' device_admin): while it is active the app cannot be
 * uninstalled without first turning it off. Its policies are in res/xml/device_admin.xml.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
