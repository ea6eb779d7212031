package com.be.commotion.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that crop, scale and encode bitmaps for avatars, artwork and social posts.
 */
public class ImageUtility {

	/**
	 * Longest side, in pixels, of the copy compressImage makes for social upload.
	 */
	private static final int SHARE_MAX_SIZE = 1024;
	private static final int SHARE_JPEG_QUALITY = 75;

	/**
	 * @return A square copy, cut from the middle of the image, showing only its inscribed circle;
	 *         null when the bitmap is null
	 */
	public static Bitmap createCirclularBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, centerCropPaint(bitmap, size, size));
		return output;
	}

	/**
	 * Scales the image to fill width by height (cropping what overflows) and rounds the chosen
	 * corners. Sizes are in dp.
	 * @return The rounded copy; null when the bitmap is null
	 */
	public static Bitmap getRoundedBitmap(Context context, Bitmap bitmap, int radius, int width, int height,
			boolean roundTopLeft, boolean roundTopRight, boolean roundBottomLeft, boolean roundBottomRight) {
		if (bitmap == null) {
			return null;
		}
		float density = context.getResources().getDisplayMetrics().density;
		int w = Math.round(width * density);
		int h = Math.round(height * density);
		float r = radius * density;
		float tl = roundTopLeft ? r : 0, tr = roundTopRight ? r : 0;
		float bl = roundBottomLeft ? r : 0, br = roundBottomRight ? r : 0;

		Path path = new Path();
		// Radii go clockwise from the top left corner, an x and y pair for each.
		path.addRoundRect(new RectF(0, 0, w, h), new float[] {tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);

		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(output).drawPath(path, centerCropPaint(bitmap, w, h));
		return output;
	}

	/**
	 * A paint whose shader draws the bitmap scaled to cover width by height, centred.
	 */
	private static Paint centerCropPaint(Bitmap bitmap, int width, int height) {
		float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);

		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(shader);
		return paint;
	}

	/**
	 * Decodes an image no larger than needed: the bounds are read first, then the image is decoded
	 * at the largest power-of-two reduction that keeps it at least reqWidth by reqHeight. 0 leaves
	 * that side unlimited.
	 * @throws IOException If the content cannot be opened
	 */
	public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight)
			throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(context, uri, options);

		int sampleSize = 1;
		if (reqWidth > 0 || reqHeight > 0) {
			while (options.outWidth / (sampleSize * 2) >= reqWidth
					&& options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return decode(context, uri, options);
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	/**
	 * @return A copy at most SHARE_MAX_SIZE pixels on its longest side that went through JPEG
	 *         compression; the scaled image itself if it cannot be decoded back
	 */
	public static Bitmap compressImage(Bitmap image) {
		Bitmap scaled = image;
		int longest = Math.max(image.getWidth(), image.getHeight());
		if (longest > SHARE_MAX_SIZE) {
			float scale = SHARE_MAX_SIZE / (float) longest;
			scaled = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale),
					Math.round(image.getHeight() * scale), true);
		}
		byte[] jpeg = toJpeg(scaled, SHARE_JPEG_QUALITY);
		Bitmap compressed = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		return compressed != null ? compressed : scaled;
	}

	/**
	 * @return The image encoded as a JPEG at full quality
	 */
	public static byte[] getBytes(Bitmap image) {
		return toJpeg(image, 100);
	}

	private static byte[] toJpeg(Bitmap image, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}
}
