/*
 * Fetches splash images by URL and keeps a PNG copy in the app's private files directory, named by
 * the URL's last path segment. getSplash checks the directory, decodes the stored file when
 * present, and otherwise downloads the image and stores it. Every step does blocking I/O on the
 * calling thread and reports failures only by logging and returning null.
 */
package com.be.commotion.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class SplashCache {

    private static final String TAG = "SplashCache";

    private static SplashCache sSplashCache;

    private Context mContext;

    public static SplashCache getInstance(Context context){
        if(sSplashCache == null){
            sSplashCache = new SplashCache(context);
        }
        return sSplashCache;
    }

    private SplashCache(Context context){
        mContext = context.getApplicationContext();
    }

    /**
     * Takes everything after the last slash, so "img/splash.png" gives "splash.png". With no slash
     * the whole string is used, and URLs ending in the same segment share one file.
     */
    private String getFilenameFromUrl(String splashUrl) {
        return splashUrl.substring(splashUrl.lastIndexOf("/") + 1);
    }

    /**
     * Scans every file name in the directory rather than checking one path; any exception while
     * listing is logged and counts as not cached.
     */
    private boolean isCached(String splashUrl) {
        boolean found = false;
        try {
            String file = getFilenameFromUrl(splashUrl);
            File[] storedImages = mContext.getFilesDir().listFiles();
            for (File image : storedImages) {
                String fileName = image.getName();
                if (fileName.equals(file)) {
                    found = true;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "isCached", e);
        }
        return found;
    }

    private void cacheSplash(String splashUrl, Bitmap splashImage) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect and the stored file keeps
            // every pixel.
            splashImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            String file = getFilenameFromUrl(splashUrl);
            // MODE_PRIVATE replaces any existing file of that name.
            FileOutputStream writeStream = mContext.openFileOutput(file, Context.MODE_PRIVATE);
            writeStream.write(stream.toByteArray());
            writeStream.close();
        }
        catch(Exception e){
            Log.e(TAG, "Failed to save splash screen to cache", e);
        }
    }

    private Bitmap fetchSplashCache(String splashUrl) {
        Bitmap bitmap = null;

        try {
            String file = getFilenameFromUrl(splashUrl);
            File f = new File(mContext.getFilesDir(), file);
            bitmap = BitmapFactory.decodeFile(f.getPath());
        }
        catch (Exception e) {
            Log.e(TAG, "fetchSplashCache", e);
        }

        return bitmap;
    }

    private Bitmap fetchSplash(String splashUrl) {
        URL url;
        Bitmap bitmap = null;

        try {
            url = new URL(splashUrl);
            URLConnection conn = url.openConnection();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to retrieve splash from url", e);
        }

        return bitmap;
    }

    /**
     * A cached file that fails to decode falls through to a fresh download, which then overwrites
     * it.
     */
    public Bitmap getSplash(String splashUrl) {
        Bitmap retrievedImage;

        boolean cachedSplash = isCached(splashUrl);
        if (cachedSplash) {
            retrievedImage = fetchSplashCache(splashUrl);
            if (retrievedImage != null) {
                Log.d(TAG, "Retrieved splash screen from cache");
                return retrievedImage;
            }
        }

        retrievedImage = fetchSplash(splashUrl);
        cacheSplash(splashUrl, retrievedImage);

        return retrievedImage;
    }
}
