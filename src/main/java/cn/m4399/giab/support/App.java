/*
 * Reads package metadata through the package manager of the AlContext application context, and can
 * end the process. Lookups that miss log an error and give null; version and versionCode turn
 * failures into an empty string or -1.
 */
package cn.m4399.giab.support;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class App {

    public static ApplicationInfo applicationInfo() {
        return AlContext.appContext().getApplicationInfo();
    }

    /**
     * Finishes the activity only if it is still alive, then kills the own process whether or not
     * it was finished.
     */
    public static void forceQuit(Activity context) {
        if (AlChecker.isActivityValid(context)) {
            context.finish();
        }

        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True unless this app's package name is the game center package.
     */
    public static boolean notGameBox() {
        return !AlChecker.GAME_CENTER_PKG_NAME.equals(applicationInfo().packageName);
    }

    private static PackageInfo packageInfo() {
        return packageInfo(AlContext.appContext().getPackageName());
    }

    /**
     * Get app current version number.
     *
     * @return the version number.
     */
    public static String version() {
        // Returns "" when the package info is missing or the lookup throws.
        try {
            PackageInfo info = packageInfo();
            if (info != null) {
                return info.versionName;
            }
        } catch (Exception e) {
            AlLog.e("Get app version failed: %s", e.getMessage());
        }
        return "";
    }

    public static long versionCode() {
        // versionCode is an int field widened to long; -1 means the lookup failed.
        try {
            PackageInfo info = packageInfo();
            if (info != null) {
                return info.versionCode;
            }
        } catch (Exception e) {
            AlLog.e("Get app version failed: %s", e.getMessage());
        }
        return -1;
    }

    /**
     * AlChecker uses this to test installation: null means not installed, after an error log.
     */
    static ApplicationInfo applicationInfo(String name) {
        try {
            PackageManager pm = AlContext.appContext().getPackageManager();
            return pm.getApplicationInfo(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.e("Package '%s' not found, %s", name, e.getMessage());
            return null;
        }
    }

    public static PackageInfo packageInfo(String pkg) {
        try {
            PackageManager pm = AlContext.appContext().getPackageManager();
            return pm.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.e("Package '%s' not found, %s", pkg, e.getMessage());
            return null;
        }
    }
}
