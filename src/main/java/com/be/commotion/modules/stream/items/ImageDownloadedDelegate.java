package com.be.commotion.modules.stream.items;

import android.graphics.Bitmap;

/**
 * Callback for a finished image download; the URL is passed back so one delegate can tell several
 * requests apart.
 */
public interface ImageDownloadedDelegate {
    /**
     * Called when the image at the provided URL is downloaded.
     *
     * @param url   The URL of the downloaded image.
     * @param image The downloaded image.
     */
    void imageDownloaded(String url, Bitmap image);
}
