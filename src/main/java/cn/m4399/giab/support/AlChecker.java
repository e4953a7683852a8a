/*
 * Static checks on the running environment: whether intents resolve, activities are still alive,
 * packages are installed, a network is up and runtime permissions are granted. Each check that
 * needs a Context reads the one held by AlContext, so AlContext.init must run first. Installation
 * checks go through App.applicationInfo, which logs an error and gives null for a missing package.
 */
package cn.m4399.giab.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

public class AlChecker {
    public static final String PKG_WECHAT = "com.tencent.mm";
    public static final String PKG_MOBILE_QQ = "com.tencent.mobileqq";
    public static final String GAME_CENTER_PKG_NAME = "com.m4399.gamecenter";
    private static final String SINA_PACKAGE = "com.sina.weibo";

    /**
     * The intent is limited to pkg, so only that package's activities count; a null or empty
     * action returns false without any query.
     */
    public static boolean isActionSupported(String action, String pkg) {
        if (!TextUtils.isEmpty(action)) {
            Intent checker = new Intent(action);
            checker.setPackage(pkg);
            return isIntentSupported(checker);
        }

        return false;
    }

    /**
     * Gives false for non-Activity contexts such as the application context, and also for null,
     * because instanceof is false on null.
     */
    public static boolean isActivityValid(Context activity) {
        return activity instanceof Activity && !((Activity) activity).isFinishing();
    }

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    private static boolean isAppInstalled(String name) {
        return App.applicationInfo(name) != null;
    }

    public static boolean isGameBoxInstalled() {
        return isAppInstalled(GAME_CENTER_PKG_NAME);
    }

    /**
     * True when the package manager finds an activity that can handle the intent.
     */
    public static boolean isIntentSupported(Intent intent) {
        return intent.resolveActivity(AlContext.appContext().getPackageManager()) != null;
    }

    /**
     * isAvailable reports whether connectivity is possible, not whether a remote host can be
     * reached.
     */
    public static boolean isNetworkValid() {
        ConnectivityManager conn = (ConnectivityManager) AlContext.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return false;
        }

        NetworkInfo info = conn.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Below Android M, permissions are granted at install time, so this returns true; from M on,
     * any denied permission gives false, and an empty list gives true.
     */
    static boolean isPermissionGranted(String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(AlContext.appContext(), permission)
                        == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isQQInstalled() {
        return isAppInstalled(PKG_MOBILE_QQ);
    }

    public static boolean isWechatInstalled() {
        return isAppInstalled(PKG_WECHAT);
    }
}
