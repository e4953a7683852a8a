package cn.m4399.giab.demo.giab;

import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.demo.SettingActivity;

/**
 * The test apps offered by the settings screen. Keys and unions are made-up test values.
 */
public class GiabApps {
    /**
     * Indexed by the entry values of key_default_app: "0" a normal game (SE), "1" the game box
     * (PAD), whose union is the only one the pad mode accepts.
     */
    private static final GiabApps[] APPS = {
            new GiabApps(new GiabApp("120088", "30012", "演示游戏", "wx0123456789abcdef")),
            new GiabApps(new GiabApp("120099", "43998", "演示游戏盒", "wxfedcba9876543210"))
    };

    public final GiabApp app;

    private GiabApps(GiabApp app) {
        this.app = app;
    }

    /**
     * The app chosen in settings, the normal game until one is chosen.
     */
    public static GiabApps current() {
        return APPS[Integer.parseInt(GiabPref.get(SettingActivity.KEY_DEFAULT_APP, "0"))];
    }
}
