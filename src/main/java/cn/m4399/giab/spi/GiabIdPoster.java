package cn.m4399.giab.spi;

import android.app.Activity;

/**
 * Posts the user's real-name (id card) information in the caller's own way.
 */
public interface GiabIdPoster {
    void doPost(Activity activity);
}
