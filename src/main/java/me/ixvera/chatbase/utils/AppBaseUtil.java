/*
 * Gives the app a device id that stays the same across runs and its version name, opens the system
 * installer on an APK, and adds a home-screen shortcut only once. getDeviceId and installShortCut
 * share one private preferences file, PREFS, which holds the generated id under "deviceId" and the
 * done flag under "shortcut". Every method works through a Context, so none of them needs a
 * running Activity.
 */
package me.ixvera.chatbase.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.util.UUID;

import me.ixvera.chatbase.BaseApplication;

public class AppBaseUtil {

    /**
     * Name of the preferences file behind both keys; renaming it loses the stored id and makes the
     * shortcut be added again.
     */
    private static final String PREFS = "AppBaseUtil";

    /**
     * The device's ANDROID_ID, or else an id made once and kept in the app's preferences. It is
     * the login key, so it must not change between runs.
     */
    public static synchronized String getDeviceId() {
        Context context = BaseApplication.getAppContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // 9774d56d682e549c is the ANDROID_ID that many devices share.
        if (id != null && id.length() > 0 && !"9774d56d682e549c".equals(id)) {
            return id;
        }
        // Only reached when ANDROID_ID is null, empty or the shared value; the method is
        // synchronized so two first calls can't each store a different UUID.
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = sp.getString("deviceId", null);
        if (id == null) {
            // A random UUID with its four dashes removed gives 32 hex digits; commit() writes
            // synchronously, so the id is on disk before it is returned.
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("deviceId", id).commit();
        }
        return id;
    }

    /**
     * The app's versionName.
     */
    public static String getVersion() {
        Context context = BaseApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package gives an empty string, never null.
            return "";
        }
    }

    /**
     * Opens the system installer on the APK.
     */
    public static void installApk(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Puts a launcher shortcut to the app on the home screen, once per install.
     */
    public static void installShortCut(Context context, int iconRes) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp.getBoolean("shortcut", false)) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent nothing is sent and the flag stays unset, so a later call tries
        // again.
        if (launch == null) {
            return;
        }
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconRes));
        shortcut.putExtra("duplicate", false);
        context.sendBroadcast(shortcut);
        // The flag is set only after the broadcast is sent; whether a launcher acted on it is not
        // known here.
        sp.edit().putBoolean("shortcut", true).commit();
    }
}
