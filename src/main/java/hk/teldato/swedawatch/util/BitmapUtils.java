/*
 * Decodes an image file at full size and, for the micro kind only, crops it to a small square.
 */
package hk.teldato.swedawatch.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * Thumbnails of image files.
 */
public class BitmapUtils {

	/**
	 * MICRO_KIND gives the 96 px square crop that ThumbnailUtils gives videos; other kinds give the
	 * decoded image. Returns null when the file cannot be decoded.
	 */
	public static Bitmap createImageThumbnail(String path, int kind) {
		// Decodes the whole file with no sampling, so the full-size bitmap is held in memory
		// before any crop.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
			// OPTIONS_RECYCLE_INPUT recycles the full-size bitmap, so only the returned thumbnail
			// stays usable.
			return ThumbnailUtils.extractThumbnail(bitmap, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}
}
