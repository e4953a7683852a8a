package cn.m4399.giab.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabConfig;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.App;

/**
 * Here are some utils which use the correct theme of recharge plugin that you
 * have added in the SDK.
 */
public class GiabTheme {
    /**
     * Get the proper style that the Activity can apply.
     *
     * @return The style ID.
     */
    public static int appearance() {
        int styleId;
        // A missing plugin instance falls back to the default style, so this can be called before
        // the plugin is set up.
        Giab giab = ApiRecharge.singleton().giab();
        // Theme 1 is the orange appearance
        if (giab == null || giab.config().theme() != GiabConfig.Theme_Orange) {
            styleId = R.style.Giab_Appearance_Default;
        } else {
            styleId = R.style.Giab_Appearance_Orange;
        }
        return styleId;
    }

    /**
     * Use a light status bar (dark status bar icons) on M and above.
     *
     * @param window The window to make the change.
     */
    public static void applyOnWindow(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setSystemUiVisibility replaces the whole flag set on the decor view. Any system UI
            // flags set earlier are cleared, not combined.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Get resource id of attribute drawable from the appearance style.
     *
     * @param context    To find the id.
     * @param attrId     The attribute that stands for the drawable.
     * @param defaultRes The resource id if cannot be found by attribute.
     * @return A valid resource id.
     */
    public static int attrDrawable(Context context, int attrId, int defaultRes) {
        // The attribute is resolved against the appearance style rather than the context's own
        // theme. The result therefore follows the configured theme whatever the context carries.
        TypedArray typedArray = context.obtainStyledAttributes(appearance(), new int[]{attrId});
        int id = typedArray.getResourceId(0, defaultRes);
        // The array is recycled only after the id has been copied out of it.
        typedArray.recycle();
        return id;
    }

    /**
     * Get the drawable of background of hsp page wiil be displayed when
     * switching between pages.
     *
     * @return The drawable.
     */
    public static Drawable hspDrawable() {
        Context context = AlContext.appContext();

        // Uses the application context, so no activity is needed.
        TypedArray array = context.obtainStyledAttributes(appearance(), new int[]{R.attr.hsb_drawable});
        int id = array.getResourceId(0, R.drawable.hsb_drawable_default);
        Drawable drawable = context.getResources().getDrawable(id);
        array.recycle();
        return drawable;
    }

    /**
     * Inflate a new view with the right theme.
     *
     * @param context Usually an activity.
     * @return A valid layout inflater.
     */
    public static LayoutInflater newLayoutInflater(Context context) {
        // The clone keeps the caller's inflater but resolves theme attributes through the
        // appearance style laid over the caller's context.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, GiabTheme.appearance());
        return LayoutInflater.from(context).cloneInContext(wrapper);
    }

    /**
     * Get the primary color of recharge plugin.
     *
     * @param context To obtain color in xml.
     * @return A valid color value.
     */
    public static int primaryColor(Context context) {
        // primary_color_green default
        TypedArray typedArray = context.obtainStyledAttributes(appearance(), new int[]{R.attr.primary_color});
        // Falls back to the green color when the style defines no primary_color.
        int id = typedArray.getResourceId(0, R.color.primary_color_green);

        int color = context.getResources().getColor(id);
        typedArray.recycle();
        return color;
    }

    /**
     * Start other activities with anything valid.
     *
     * @param activity To start other intents implicitly or explicitly.
     * @param intent   To start other activities.
     * @return True if succeed without any exceptions.
     */
    public static boolean startActivity(Activity activity, Intent intent) {
        try {
            // Any failure, such as no activity matching an implicit intent, is logged and reported
            // as false instead of thrown.
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Start other activities with anything valid.
     *
     * @param activity    To start other intents implicitly or explicitly.
     * @param intent      To start other activities.
     * @param requestCode For the result, usually greater than 0 and unique.
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            GiabConfig giabConfig = ApiRecharge.singleton().giab().config();
            if (giabConfig != null && App.notGameBox()) {
                // The transition override must follow the start call to apply to that launch. It
                // is skipped when there is no config or when running in the game box.
                activity.overridePendingTransition(giabConfig.startEnterAnim(), giabConfig.startExitAnim());
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets no result either way.
            e.printStackTrace();
        }
    }
}
