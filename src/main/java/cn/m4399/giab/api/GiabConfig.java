package cn.m4399.giab.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.m4399.giab.R;
import cn.m4399.giab.provider.GiabProvider;

/**
 * The configurations for third part to config plugin.
 */
public final class GiabConfig {
    /**
     * Only the value is stored. theme(int) accepts any int, not just these constants.
     */
    public static final int Theme_Default = 0;
    public static final int Theme_Orange = 1;
    private Context appContext;
    private boolean debuggable = false;
    private boolean ignoreSSLError = false;
    private boolean showPayProtocol = true;

    private int themeId = Theme_Default;
    /**
     * By default the screen slides in from the right on start and slides out to the right on
     * finish. The other screen is not animated.
     */
    private int startEnterAnim = R.anim.slide_in_right;
    private int startExitAnim = R.anim.fragment_no_anim;
    private int finishEnterAnim = R.anim.fragment_no_anim;
    private int finishExitAnim = R.anim.slide_out_right;
    /**
     * This is a style resource, unlike the four animation resources above.
     */
    private int dialogAnim = R.style.Giab_Anim_Slide;

    private Redirect redirect;

    /**
     * A new config starts as a copy of the provider's current one, so callers only set what
     * differs. When the provider has no config yet, the field defaults above apply. Every new
     * field must also be added to this copy list, or new configs will silently reset it.
     */
    public GiabConfig() {
        GiabConfig config = GiabProvider.get().giabConfig();
        // Copy the settings of the provider's current config, if any.
        if (config != null) {
            appContext = config.appContext;
            debuggable = config.debuggable;
            ignoreSSLError = config.ignoreSSLError;
            showPayProtocol = config.showPayProtocol;
            themeId = config.themeId;
            startEnterAnim = config.startEnterAnim;
            startExitAnim = config.startExitAnim;
            finishEnterAnim = config.finishEnterAnim;
            finishExitAnim = config.finishExitAnim;
            dialogAnim = config.dialogAnim;
            // Only the reference is copied. Both configs share one Redirect instance, so changing
            // it through either config affects the other.
            redirect = config.redirect;
        }
    }

    /**
     * Configure the application context.
     *
     * @param context The application context.
     * @return this config.
     */
    public GiabConfig appContext(Context context) {
        this.appContext = context;
        return this;
    }

    /**
     * Configure if debuggable.
     *
     * @param debuggable If debuggable.
     * @return this config.
     */
    public GiabConfig debuggable(boolean debuggable) {
        this.debuggable = debuggable;
        return this;
    }

    /**
     * Configure the redirection.
     *
     * @param redirect The redirection to be performed.
     * @return this config.
     */
    public GiabConfig redirect(Redirect redirect) {
        this.redirect = redirect;
        return this;
    }

    /**
     * Configure whether SSL errors are ignored.
     *
     * @param set Set `true` to ignore the SSL error.
     * @return this config.
     */
    public GiabConfig ignoreSslError(boolean set) {
        this.ignoreSSLError = set;
        return this;
    }

    /**
     * Configure whether the pay protocol is shown.
     *
     * @param show `true` to show the pay protocol.
     * @return this config.
     */
    public GiabConfig showPayProtocol(boolean show) {
        showPayProtocol = show;
        return this;
    }

    /**
     * Customize UI theme in the recharge center.
     *
     * @return this config.
     */
    public GiabConfig theme(int theme) {
        // The value is not checked against Theme_Default or Theme_Orange.
        themeId = theme;
        return this;
    }

    /**
     * Set the enter animation used when starting.
     */
    public GiabConfig startEnterAnim(int animRes) {
        // Resource ids are stored as given. An invalid id only shows up when the animation is
        // used.
        startEnterAnim = animRes;
        return this;
    }

    /**
     * Set the exit animation used when starting.
     */
    public GiabConfig startExitAnim(int animRes) {
        startExitAnim = animRes;
        return this;
    }

    /**
     * Set the enter animation used when finishing.
     */
    public GiabConfig finishEnterAnim(int animRes) {
        finishEnterAnim = animRes;
        return this;
    }

    /**
     * Set the exit animation used when finishing.
     */
    public GiabConfig finishExitAnim(int animRes) {
        finishExitAnim = animRes;
        return this;
    }

    /**
     * Set the animation style for dialogs.
     */
    public GiabConfig dialogAnim(int animStyleRes) {
        dialogAnim = animStyleRes;
        return this;
    }

    public Context appContext() {
        return appContext;
    }

    public boolean debuggable() {
        return debuggable;
    }

    public Redirect redirect() {
        return redirect;
    }

    public boolean ignoreSSLError() {
        return ignoreSSLError;
    }

    public boolean showPayProtocol() {
        return showPayProtocol;
    }

    public int theme() {
        return themeId;
    }

    public int startEnterAnim() {
        return startEnterAnim;
    }

    public int startExitAnim() {
        return startExitAnim;
    }

    public int finishEnterAnim() {
        return finishEnterAnim;
    }

    public int finishExitAnim() {
        return finishExitAnim;
    }

    public int dialogAnim() {
        return dialogAnim;
    }

    @Override
    public String toString() {
        return "GiabConfig{" +
            "appContext=" + appContext +
            ", debuggable=" + debuggable +
            ", ignoreSSLError=" + ignoreSSLError +
            ", showPayProtocol=" + showPayProtocol +
            ", themeId=" + themeId +
            ", startEnterAnim=" + startEnterAnim +
            ", startExitAnim=" + startExitAnim +
            ", finishEnterAnim=" + finishEnterAnim +
            ", finishExitAnim=" + finishExitAnim +
            ", dialogAnim=" + dialogAnim +
            ", redirect=" + redirect +
            '}';
    }

    /**
     * Code to be executed with an activity.
     */
    public interface Executable {
        /**
         * @param activity The activity to execute with.
         */
        void execute(Activity activity);
    }

    /**
     * A redirection described by a name, an intent and an executable.
     */
    public static class Redirect {
        private String name;
        private Intent intent;
        private Executable executable;

        public Redirect name(String name) {
            this.name = name;
            return this;
        }

        public Redirect intent(Intent intent) {
            this.intent = intent;
            return this;
        }

        public Redirect executable(Executable executable) {
            this.executable = executable;
            return this;
        }

        public String name() {
            return name;
        }

        public Intent intent() {
            return intent;
        }

        public Executable executable() {
            return executable;
        }

        @Override
        public String toString() {
            return "Redirect{" +
                "name='" + name + '\'' +
                ", intent=" + intent +
                ", runnable=" + executable +
                '}';
        }
    }
}
