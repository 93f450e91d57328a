/*
 * Downscales an image from a content uri to a JPEG file in two decodes. The first reads only the
 * bounds; the second decodes with a power-of-two sample size and, if the result is still too
 * large, scales it exactly to the limit.
 */
package evnedor.android.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * Writes the image at uri to file as a JPEG whose longer side is at most max pixels.
	 * Returns false when uri holds no image the platform decodes.
	 */
	public static boolean scaleMaxSize(ContentResolver resolver, Uri uri, File file, int max) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode returns no bitmap; a width or height that stays at or below 0 means
		// there is no decodable image.
		decode(resolver, uri, options);
		if ((options.outWidth <= 0) || (options.outHeight <= 0)) {
			return false;
		}
		int longer = Math.max(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size while the result stays at least max. For example, with a longer
		// side of 4000 and max 1000, a size of 2 gives 2000 and 4 gives 1000, while 8 would give
		// 500, so the sample size is 4.
		while (longer / (options.inSampleSize * 2) >= max) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(resolver, uri, options);
		if (bitmap == null) {
			return false;
		}
		longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > max) {
			// Keeps the aspect ratio using integer math, and never goes below 1 pixel.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * max / longer), Math.max(1, bitmap.getHeight() * max / longer), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		try (OutputStream out = new FileOutputStream(file)) {
			// Quality 90. The bitmap is recycled whether compress succeeds or throws.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			bitmap.recycle();
		}
	}

	private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
		try (InputStream in = resolver.openInputStream(uri)) {
			// A null stream from the resolver counts as no image.
			return in == null ? null : BitmapFactory.decodeStream(in, null, options);
		}
	}
}
