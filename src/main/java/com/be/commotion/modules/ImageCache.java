/*
 * Loads bitmaps by URL, keeping decoded images in an in-memory LRU cache sized to an eighth of the
 * VM heap and fetching misses through a Volley request queue. One instance is created on the first
 * getImageCache call. getImage answers from the cache right away; otherwise it queues a request
 * that stores the result under the requested URL and then fires the callback. A 301 or 302 error
 * reroutes to followImageRedirect, and other failures fall back to the caller's default image when
 * one is given.
 */
package com.be.commotion.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.net.HttpURLConnection;

public class ImageCache {

    private static final String TAG = "ImageCache";

    /**
     * Process-wide instance, created lazily by getImageCache.
     */
    private static ImageCache sImageCache;

    private Context mContext;
    private LruCache<String, Bitmap> mLruCache;
    private RequestQueue mRequestQueue;

    public static ImageCache getImageCache(Context context) {
        if (sImageCache == null) {
            sImageCache = new ImageCache(context);
        }
        return sImageCache;
    }

    private ImageCache(Context context) {
        mContext = context.getApplicationContext();
        // Both getters create their object only while the field is null, so these calls fill the
        // fields once and later calls reuse them.
        mRequestQueue = getRequestQueue();
        mLruCache = getLruCache();
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    private LruCache<String, Bitmap> getLruCache() {
        if (mLruCache == null) {
            // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception.
            // Stored in kilobytes as LruCache takes an int in its constructor.
            final long maxMemory = Runtime.getRuntime().maxMemory() / 1024;

            // Use 1/8th of the available memory for this memory cache.
            final long cacheSize = maxMemory / 8;

            // Budget example: with a 256 MB heap, maxMemory is 262144 KB and the cache holds 32768
            // KB. A 150x150 ARGB_8888 bitmap is 90000 bytes, counted as 87 KB, so about 376 such
            // images fit before the least recently used are evicted.
            mLruCache = new LruCache<String, Bitmap>((int)cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
        return mLruCache;
    }

    /**
     * Only 301 and 302 count; other 3xx codes take the ordinary failure path.
     */
    private boolean isRedirect(int statusCode) {
        return (statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                statusCode == HttpURLConnection.HTTP_MOVED_TEMP);
    }

    /**
     * Caches the result under the original URL, not the redirect target, so later lookups of
     * imageUrl hit the cache. A failure here calls back with the default image, if there is one.
     */
    private void followImageRedirect(final String imageUrl, final String redirect, final Bitmap defaultImage, final OnImageRetrievedCallback onImageRetrievedCallback) {
        // Decodes within the same 150x150 ARGB_8888 limits as getImage's request. The target is
        // fetched once: if it errors, even with another redirect, this listener does not follow it
        // further and goes straight to the default image.
        ImageRequest redirectFollower = new ImageRequest(redirect, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                mLruCache.put(imageUrl, response);
                onImageRetrievedCallback.onImageRetrieved(response);
            }
        }, 150, 150, ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Failed to retrieve image from url " + imageUrl, error.getCause());
                if (defaultImage != null) {
                    mLruCache.put(imageUrl, defaultImage);
                    onImageRetrievedCallback.onImageRetrieved(defaultImage);
                }
            }
        });
        getRequestQueue().add(redirectFollower);
    }

    /**
     * Does nothing for null, empty or literal "null" URLs, so the callback never fires for them.
     * On a cache hit the callback runs before this method returns; otherwise it runs later from
     * the queue. Without a default image, a failed load also never calls back.
     */
    public synchronized void getImage(final String imageUrl, final Bitmap defaultImage, final OnImageRetrievedCallback onImageRetrievedCallback) {
        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equalsIgnoreCase("null")) {
            LruCache<String, Bitmap> cache = getLruCache();
            Bitmap image = cache.get(imageUrl);
            if (image != null) {
                // Serve the image from the memory cache
                onImageRetrievedCallback.onImageRetrieved(image);
            } else {
                // Otherwise, request it from the network

                ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // A null bitmap is neither cached nor reported, so no callback fires for
                        // it.
                        if (response != null) {
                            mLruCache.put(imageUrl, response);
                            onImageRetrievedCallback.onImageRetrieved(response);
                        }
                    }
                }, 150, 150, ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // Just in case, check for a redirect response
                        if (error.networkResponse != null) {
                            // Reads the target from the error response's Location header and
                            // returns early, skipping the default-image fallback unless the
                            // redirected load fails too.
                            if (isRedirect(error.networkResponse.statusCode)) {
                                Log.d(TAG, "Following redirect!");
                                String rdir = error.networkResponse.headers.get("Location");
                                followImageRedirect(imageUrl, rdir, defaultImage, onImageRetrievedCallback);
                                return;
                            }
                        }
                        Log.e(TAG, "Failed to retrieve image from url " + imageUrl, error.getCause());

                        // Caching the default under the URL means later getImage calls for that
                        // URL are served the default from memory, without a new network attempt,
                        // until it is evicted.
                        if (defaultImage != null) {
                            mLruCache.put(imageUrl, defaultImage);
                            onImageRetrievedCallback.onImageRetrieved(defaultImage);
                        }
                    }
                });

                getRequestQueue().add(imageRequest);
            }
        }
    }

    /**
     * Same as passing a null default, so a failed load produces no callback.
     */
    public synchronized void getImage(String imageUrl, OnImageRetrievedCallback onImageRetrievedCallback) {
        getImage(imageUrl, null, onImageRetrievedCallback);
    }

    /**
     * Receives the cached, downloaded or default bitmap; each getImage call invokes it at most
     * once.
     */
    public interface OnImageRetrievedCallback {
        public void onImageRetrieved(Bitmap image);
    }
}
