/*
 * Volley ImageLoader whose image requests send extra headers set through addExtraHeaders. Decoded
 * bitmaps are kept in an in-memory LRU cache bounded by their byte size, up to 8 MiB.
 * makeImageRequest builds an ImageRequest decoding to RGB_565 and sends its result or error back
 * to ImageLoader's handlers under the cache key that ImageLoader passed in.
 */
package cn.m4399.giab.support.network;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * Image loader for handing custom headers.
 *
 * @see com.android.volley.toolbox.NetworkImageView
 */
public class NetworkImageLoader extends ImageLoader {
    private static class BitmapCache extends LruCache<String, Bitmap>
            implements ImageLoader.ImageCache {
        /**
         * Budget in bytes, 8 MiB, compared against the sum of sizeOf over the cached entries.
         */
        private static final int DEFAULT_CACHE_SIZE = 1024 * 1024 * 8;

        BitmapCache() {
            super(DEFAULT_CACHE_SIZE);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Bytes per row times rows, e.g. a 100x100 RGB_565 bitmap is 200 * 100 = 20000 bytes.
            return value.getRowBytes() * value.getHeight();
        }
    }

    /**
     * Null until the first addExtraHeaders; shared by every later request from this loader.
     */
    private Map<String, String> mExtraHeaders;

    public NetworkImageLoader(RequestQueue queue) {
        super(queue, new BitmapCache());
    }

    public NetworkImageLoader addExtraHeaders(String key, String value) {
        if (mExtraHeaders == null) {
            mExtraHeaders = new HashMap<>();
        }

        // A repeated key replaces the earlier value.
        mExtraHeaders.put(key, value);
        return this;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                           ImageView.ScaleType scaleType, final String cacheKey) {
        return new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight,
                scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        }) {
            // Add custom headers
            @Override
            public Map<String, String> getHeaders() {
                if (mExtraHeaders != null) {
                    // Read when Volley performs the request, so headers added before then are
                    // included; the copy keeps later changes out of the map Volley holds.
                    return new HashMap<>(mExtraHeaders);
                }
                return new HashMap<>();
            }
        };
    }

    void removeExtraHeaders() {
        // Later requests send no extra headers until addExtraHeaders is called again.
        mExtraHeaders = null;
    }
}
