/*
 * Looks up Android resources by name and type in the application package, using the context from
 * AlContext.appContext(), and reads their values. The name-based methods all go through resId,
 * which resolves the name with Resources.getIdentifier. The int overloads skip that lookup and
 * read an ID the caller already holds. An unknown name resolves to 0, and a getter given 0 throws
 * Resources.NotFoundException.
 */
package cn.m4399.giab.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Support for access resource of android application.
 */
public class Res {

    public static int anim(String res) {
        return resId(res, "anim");
    }

    public static int bool(String res) {
        return resId(res, "bool");
    }

    public static int color(String res) {
        return resId(res, "color");
    }

    private static Context context() {
        return AlContext.appContext();
    }

    public static int dimen(String res) {
        return resId(res, "dimen");
    }

    public static int drawable(String res) {
        return resId(res, "drawable");
    }

    public static int id(String res) {
        return resId(res, "id");
    }

    public static int integer(String res) {
        return resId(res, "integer");
    }

    public static int layout(String res) {
        return resId(res, "layout");
    }

    public static int string(String res) {
        return resId(res, "string");
    }

    public static int style(String res) {
        return resId(res, "style");
    }

    /**
     * Resolves a name such as "giab_title" with type "string" against the app's own package; it
     * returns 0 when nothing matches.
     */
    private static int resId(String res, String type) {
        return resource().getIdentifier(res, type, context().getPackageName());
    }

    public static Resources resource() {
        return context().getResources();
    }

    // Application Resources
    public static boolean getBoolean(String res) {
        return resource().getBoolean(resId(res, "bool"));
    }

    public static int getColor(int res) {
        return resource().getColor(res);
    }

    public static int getColor(String res) {
        return resource().getColor(color(res));
    }

    public static int getDimen(int res) {
        // Converts the dimension to whole pixels by truncating, so 10.7px becomes 10.
        return resource().getDimensionPixelOffset(res);
    }

    public static int getDimen(String res) {
        return resource().getDimensionPixelOffset(resId(res, "dimen"));
    }

    public static Drawable getDrawable(int res) {
        return resource().getDrawable(res);
    }

    public static Drawable getDrawable(String res) {
        return resource().getDrawable(drawable(res));
    }

    public static int getInteger(int res) {
        return resource().getInteger(res);
    }

    public static int getInteger(String res) {
        return resource().getInteger(resId(res, "integer"));
    }

    public static String getString(String res) {
        return context().getString(resId(res, "string"));
    }

    /**
     * The format arguments are substituted into the string resource as with String.format, so
     * "%1$d items" with 3 gives "3 items".
     */
    public static String getString(int res, Object... formatArgs) {
        return context().getString(res, formatArgs);
    }

    public static String getString(String res, Object... formatArgs) {
        return context().getString(string(res), formatArgs);
    }

    // user interface
    public static int screenWidth() {
        // Reads the current configuration's display metrics, so width and height swap when the
        // device rotates.
        return resource().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return resource().getDisplayMetrics().heightPixels;
    }
}
