// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.IOException;

public class ImageUtils {

	/**
	 * Decodes the image at path, sampled down to about reqWidth x reqHeight. With fitSize the
	 * result is also scaled to fit that size; with rotate it is turned as its EXIF orientation
	 * says. Returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight, boolean fitSize, boolean rotate) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int rotation = rotate ? getExifRotation(path) : 0;
		if (rotation == 90 || rotation == 270) {
			int width = reqWidth;
			reqWidth = reqHeight;
			reqHeight = width;
		}
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		if (rotation != 0) {
			matrix.postRotate(rotation);
		}
		if (fitSize && reqWidth > 0 && reqHeight > 0) {
			float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
			matrix.postScale(scale, scale);
		}
		if (matrix.isIdentity()) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The display name of the picked content, or null.
	 */
	public static String getNameFile(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getLastPathSegment();
		}
		return queryString(context, uri, OpenableColumns.DISPLAY_NAME);
	}

	/**
	 * The file system path of the picked image, or null.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		return queryString(context, uri, MediaStore.Images.Media.DATA);
	}

	private static String queryString(Context context, Uri uri, String column) {
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			AppLog.e("Cannot read " + column + " of " + uri, e);
		}
		return null;
	}

	private static int getExifRotation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
