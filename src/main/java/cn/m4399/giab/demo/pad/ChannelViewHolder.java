/*
 * Row holder for a channel: setItems finds the icon and name views once per inflated row, and
 * useModel fills them on each bind, loading the icon through one Volley ImageLoader that all rows
 * share, backed by an LRU bitmap cache.
 */
package cn.m4399.giab.demo.pad;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.widget.TextView;

import cn.m4399.giab.api.GiabModel;
import cn.m4399.giab.demo.R;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

public class ChannelViewHolder {
    NetworkImageView ivIcon;
    TextView tvName;

    /**
     * Shared by all holders: the first use builds its request queue and 8 MiB cache.
     */
    private static ImageLoader sImageLoader;

    void setItems(View convertView) {
        ivIcon = convertView.findViewById(R.id.channel_icon);
        tvName = convertView.findViewById(R.id.channel_name);
    }

    void useModel(int position, GiabModel.Channel channel) {
        // Built lazily from the first bound row's context and kept in the static field from then
        // on.
        if (null == sImageLoader) {
            sImageLoader = new ImageLoader(Volley.newRequestQueue(ivIcon.getContext()),
                    new BitmapCache());
        }

        ivIcon.setImageUrl(channel.iconUrl, sImageLoader);
        tvName.setText(channel.name);
    }

    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        private final static int DEFAULT_CACHE_SIZE = (8 << 20);

        BitmapCache() {
            super(DEFAULT_CACHE_SIZE);
        }

        /**
         * Weighs entries in bytes: a 100 by 100 ARGB_8888 bitmap is 400 * 100 = 40,000, so about
         * 209 such icons fit before eviction.
         */
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            //noinspection ConstantConditions
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
