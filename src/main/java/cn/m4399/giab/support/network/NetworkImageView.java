/*
 * Volley NetworkImageView that can pass a loaded bitmap through Transformer callbacks before
 * display, and always loads through the application's image loader.
 */
package cn.m4399.giab.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.Res;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {
    public interface Transformer {
        Drawable transform(Drawable drawable);
    }

    /**
     * Set by setImageUrl and kept for every later bitmap until the next call replaces it.
     */
    private Transformer[] mTransformer;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (mTransformer != null) {
            Drawable drawable = null;
            // Each transformer gets a fresh drawable of the original bitmap, so only the last
            // one's result is shown.
            for (Transformer transformer : mTransformer) {
                drawable = transformer.transform(
                        new BitmapDrawable(Res.resource(), bitmap));
            }
            // A null result from the last transformer, or an empty array, falls back to showing
            // the bitmap unchanged.
            if (drawable != null) {
                super.setImageDrawable(drawable);
                return;
            }
        }
        super.setImageBitmap(bitmap);
    }

    public void setImageUrl(String url, Transformer... transformers) {
        // Always uses the app-wide loader from AlContext.
        // Set first: a cached image is delivered within the call below.
        mTransformer = transformers;
        setImageUrl(url, AlContext.imageLoader());
    }
}
