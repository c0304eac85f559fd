/*
 * Holds one Volley RequestQueue and one ImageLoader per process, built lazily by getInstance; the
 * loader sends its requests through that queue and keeps recently loaded bitmaps in a small
 * in-memory cache keyed by URL.
 */
package com.allera.vsportoframework.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Single Volley request queue and image loader for the application, created on first use.
 */
public class VolleyQueue {

    private static VolleyQueue sInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private VolleyQueue(Context context) {
        // The application context keeps the queue from holding whichever activity first called
        // getInstance.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // With LruCache's default size of one per entry, this keeps at most 20 bitmaps and
            // evicts the least recently used.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so two threads cannot both build an instance; the context counts only on the
     * first call and is ignored afterwards.
     */
    public static synchronized VolleyQueue getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleyQueue(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
