/*
 * Runnable that fetches a song stream item's artwork on a worker thread, caches the bitmap on the
 * item so later runs skip the download, and hands it to a delegate keyed by the item's identifying
 * UUID.
 */
package com.be.commotion.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.be.commotion.modules.stream.items.ImageDownloadedDelegate;
import com.be.commotion.modules.stream.items.StreamItemSong;

public class SongArtworkRunnable implements Runnable {
	
	private Context context;
    private String url;	
    private ImageDownloadedDelegate callback;
    private StreamItemSong item;
	
	public SongArtworkRunnable(Context context, String url,	ImageDownloadedDelegate callback, StreamItemSong item) {
		this.context = context;
        this.url = url;	
        this.callback = callback;
        this.item = item;
	}

	@Override
    public void run() {
		// reuse the cached bitmap if the artwork was already downloaded
		if ( item.artworkBitmap != null ) {
			// isProcessingArtwork is cleared only when a delegate is present to receive the image.
			if ( callback != null ) {
				item.isProcessingArtwork = false;
				callback.imageDownloaded(item.identifyingUuid, item.artworkBitmap);
			}
			return;
		}

		// The download address comes from the item itself.
		String cloudinaryUrl = item.getProcessedArtworkUrl();

		Bitmap bitmap = HttpClientHelper.downloadImage(cloudinaryUrl);

		// On a failed download nothing is cached, isProcessingArtwork is left as it was and the
		// delegate is not called.
		if (bitmap != null) {
			item.artworkBitmap = bitmap;
			if ( callback != null ) {
				item.isProcessingArtwork = false;
				callback.imageDownloaded(item.identifyingUuid, bitmap);
			}
		}
	}
}
