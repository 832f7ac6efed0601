/*
 * Static helpers for decoding, scaling, rotating, compressing and saving bitmaps, and for mapping
 * between content URIs, MediaStore rows and file paths. openScaledImageStream chains three of
 * them: fromFileName picks the format, decodeScaledBitmap decodes with EXIF rotation and
 * out-of-memory retries, and compressToStream encodes into memory. The saveBitmap overloads all
 * funnel into the seven-argument version, which writes the file and can register it in MediaStore.
 * No state is kept between calls.
 */
package net.galnoren.android.media;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.SinLogger;
import net.galnoren.android.log.DebugLog;
import net.galnoren.text.DateUtils;
import net.galnoren.text.FirstNonNull;
import net.galnoren.text.TextUtils;

public final class ImageUtils {

	/**
	 * Bundles each format's encoder setting, MIME type and file extension so that save and
	 * compress calls stay consistent.
	 */
	public static enum ImageFormat {
		JPEG(CompressFormat.JPEG, "image/jpeg", ".jpg"),
		PNG(CompressFormat.PNG, "image/png", ".png");

		public final CompressFormat compressFormat;
		public final String mimeType;
		public final String extension;

		ImageFormat(CompressFormat compressFormat, String mimeType, String extension) {
			this.compressFormat = compressFormat;
			this.mimeType = mimeType;
			this.extension = extension;
		}

		/**
		 * Lowercases with an English locale, so "photo.PNG" is treated as PNG; any name not
		 * matching the PNG pattern, such as "a.gif", falls back to JPEG.
		 */
		public static ImageFormat fromFileName(String filename) {
			if (TextUtils.matchesPattern(filename.toLowerCase(Locale.ENGLISH), ".*\\.png(:.+)?", 0)) {
				return PNG;
			}
			return JPEG;
		}
	}

	public static Bitmap bytesToBitmap(byte[] bytes) {
		// BitmapFactory returns null when the bytes cannot be decoded.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static byte[] bitmapToPng(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayStream = null;
		try {
			byteArrayStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(CompressFormat.PNG, 100, byteArrayStream);
			return byteArrayStream.toByteArray();
		} finally {
			if (byteArrayStream != null) {
				try {
					byteArrayStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A file that cannot be read, and any orientation other than the three plain rotations
	 * (including mirrored ones), yields 0.
	 */
	public static int getExifRotation(String imagePath) {
		ExifInterface exif;
		try {
			exif = new ExifInterface(imagePath);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:	return 270;
		}
		return 0;
	}

	/**
	 * Only callable on API 10 or later; decodeScaledBitmap checks the SDK level before calling it.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static void preferQualityOverSpeed(Options o) {
		o.inPreferQualityOverSpeed = true;
	}

	/**
	 * First reads only the bounds and sets an integer sample size of max(w/maxW, h/maxH). It then
	 * decodes, rotates by the EXIF angle and scales down to fit the box, swapping width and height
	 * for 90 and 270 degrees. For example, 4000x3000 into 1600x1600 gives a sample size of 2, a
	 * 2000x1500 decode and a ratio of 0.8, so 1600x1200. On OutOfMemoryError the box shrinks by
	 * 0.9 (int truncation: 1600 becomes 1440, then 1296) for up to 5 attempts.
	 */
	public static Bitmap decodeScaledBitmap(String pathname, int maxWidth, int maxHeight, boolean highQuality) {
		final int RETRY_COUNT = 5;
		final double RETRY_MULTIPLY = 0.9;

		// rotation taken from the EXIF orientation
		int rotateDegree = ImageUtils.getExifRotation(pathname);

		for (int retry = 0; retry < RETRY_COUNT; retry++) {
			if (0 < retry) {
				maxWidth *= RETRY_MULTIPLY;
				maxHeight *= RETRY_MULTIPLY;
			}
			Bitmap original = null;
			Bitmap resized = null;
			try {
				// get basic information of bitmap object
				Options options  = new Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pathname, options);
				// Both limits must be at least 1, or the integer division throws
				// ArithmeticException, which is not caught here.
				int scale = Math.max(options.outWidth / maxWidth, options.outHeight / maxHeight);
				if (1 < scale) options.inSampleSize = scale;
				options.inJustDecodeBounds = false;
				if (highQuality) {
					options.inPreferredConfig = Config.ARGB_8888;
					if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD_MR1)) {
						preferQualityOverSpeed(options);
					}
				} else {
					options.inPreferredConfig = Config.RGB_565;
				}

				original = BitmapFactory.decodeFile(pathname, options);
				if (null != original) {
					// resize for save memory
					int bitmapWidth = original.getWidth();
					int bitmapHeight = original.getHeight();

					boolean swapped = 90 == rotateDegree || 270 == rotateDegree;
					float widthRatio = ((float) maxWidth) / (swapped ? bitmapHeight : bitmapWidth);
					float heightRatio = ((float) maxHeight) / (swapped ? bitmapWidth : bitmapHeight);
					float ratio = Math.min(widthRatio, heightRatio);

					Matrix matrix = new Matrix();
					if (0 != rotateDegree) matrix.preRotate(rotateDegree);
					// Scales only downward; an image already inside the box keeps its size.
					if (1f > ratio) matrix.postScale(ratio, ratio);
					// createBitmap can hand back the source bitmap itself, which is why the
					// finally block recycles original only when it differs from resized.
					resized = Bitmap.createBitmap(original, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
					return resized;
				}
				// A failed decode returns at once without retrying; only out-of-memory errors
				// loop.
				return null;
			} catch (OutOfMemoryError e) {
				// nop
			} finally {
				if (original != null) {
					if (original != resized) {
						original.recycle();
						original = null;
					}
				}
			}
			DebugLog.warn("imageUtils", "error resize: " + maxWidth + ":" + maxHeight);
		}
		return null;
	}

	/**
	 * The whole encoded image is held in memory, first in the output buffer and then in the input
	 * stream's array.
	 */
	public static InputStream compressToStream(ImageFormat imageFormat, int quality, Bitmap bitmap) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		bitmap.compress(imageFormat.compressFormat, quality, byteStream);
		return new ByteArrayInputStream(byteStream.toByteArray());
	}

	/**
	 * For PNG, each dimension is capped at 1600 and quality is forced to 100; JPEG uses the
	 * caller's limits and quality. Returns null when decoding fails.
	 */
	public static InputStream openScaledImageStream(String pathname, final int maxWidth, final int maxHeight, int quality) {
		// 画像フォーマットをファイル名でチェック
		ImageFormat imageFormat = ImageFormat.fromFileName(pathname);
		// PNG の場合は最良のロスレス設定を行い解像度を制限
		int maxWidthLimit = maxWidth, maxHeightLimit = maxHeight;
		if (CompressFormat.PNG == imageFormat.compressFormat) {
			final int LIMIT_SIZE = 1600;
			if (LIMIT_SIZE < maxWidthLimit) maxWidthLimit = LIMIT_SIZE;
			if (LIMIT_SIZE < maxHeightLimit) maxHeightLimit = LIMIT_SIZE;
			quality = 100;
		}

		// decode
		Bitmap bitmap = decodeScaledBitmap(pathname, maxWidthLimit, maxHeightLimit, true);
		if (bitmap == null) {
			return null;
		}

		// compress
		return compressToStream(imageFormat, quality, bitmap);
	}

	public static String getFilePathFromUri(Context context, Uri uri) {
		// file:// の uri はそのままパスとして使う
		if (uri.toString().startsWith("file://")) {
			return uri.getPath();
		}

    String[] projection = {"_data"};
    Cursor cursor = null;
    try {
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor == null) return null;
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex(projection[0]));
			}
    } catch (Exception e) {
    	SinLogger.info(e.getMessage());
    } finally {
    	if (cursor != null) cursor.close();
    }
    return null;
	}

	/**
	 * Returns null when the query gives no cursor or no row, or when the stored path no longer
	 * exists on disk.
	 */
	public static String getFilePathFromIntent(Context context, Intent data) {
		Uri u = data.getData();
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cur = context.getContentResolver().query(u, proj, null, null, null);
		if (cur == null) return null;
		try {
			if (!cur.moveToFirst()) return null;
			File file = new File(cur.getString(0));
			return file.exists() ? file.getPath() : null;
		} finally {
			cur.close();
		}
	}

	/**
	 * Finds the image row whose DATA column equals the path and builds its content URI by
	 * appending the row _ID; id 42 gives EXTERNAL_CONTENT_URI + "/42".
	 */
	public static Uri findMediaStoreUri(Context context, String filePath) {
		Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = context.getContentResolver().query(mediaUri, null, MediaStore.Images.ImageColumns.DATA + " = ?", new String[] { filePath }, null);
		if (cursor == null) return null;
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				return Uri.parse(mediaUri.toString() + "/" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	public static Uri getAlbumArtUri(Context context, long albumArtId) {
		return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumArtId);
	}

	/**
	 * The candidates for the file name are, in order, fixedName and then a yyyyMMdd_HHmmss
	 * timestamp plus the format's extension. When isMediaScan is set, a MediaStore row is inserted
	 * with all three timestamps set to the same now. A positive toastMessage is a string resource
	 * formatted with the saved path. Returns null when the directory is unavailable or the file
	 * cannot be opened.
	 */
	public static Uri saveBitmap(Context context, ImageFormat format, Bitmap bitmap, String subDir, String fixedName, int toastMessage, boolean isMediaScan) {
		File downloadDir = AppUtils.getExternalDir(context, subDir);
		if (downloadDir == null) return null;

		String saveFileName = FirstNonNull.firstNonNull(new String[] {
			fixedName,
			DateUtils.format("yyyyMMdd_HHmmss", new Date()) + format.extension
		});

		FileOutputStream fileOutputStream = null;
		try {
			File file = new File(downloadDir, saveFileName);
			fileOutputStream = new FileOutputStream(file);
			bitmap.compress(format.compressFormat, 100, fileOutputStream);

			// register media
			if (isMediaScan) {
				long now = System.currentTimeMillis();
				ContentValues values = new ContentValues();
				values.put("date_added", now);
				values.put("datetaken", now);
				values.put("date_modified", now);
				values.put("mime_type", format.mimeType);
				values.put("_data", file.getPath());
				values.put("title", saveFileName);
				values.put("_display_name", saveFileName);
				context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
			}

			// show toast with saved path
			if (toastMessage > 0) {
				DialogUtils.showToast(context, context.getString(toastMessage, file.getPath()));
			}
			return Uri.fromFile(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static Uri saveBitmap(Context context, ImageFormat format, Bitmap bitmap, String subDir, int toastMessage) {
		// Passes a null fixed name and always registers the file in MediaStore.
		return saveBitmap(context, format, bitmap, subDir, null, toastMessage, true);
	}

	public static Uri saveBitmapByFormat(Context context, String subDir, String pathName, Bitmap bitmap, int toastMessage) {
		ImageFormat imageFormat = ImageFormat.fromFileName(pathName);
		return saveBitmap(context, imageFormat, bitmap, subDir, toastMessage);
	}

	/**
	 * Inserts a MediaStore row for a timestamped .jpg path without writing any file, and returns
	 * the inserted content URI, or null when no external directory is available.
	 */
	public static Uri createImageUri(Context context, String subDir) {
		// make filename
		File downloadDir = AppUtils.getExternalDir(context, subDir);
		if (downloadDir == null) return null;
		long now = System.currentTimeMillis();
		String saveFileName = DateUtils.format("yyyyMMdd_HHmmss", new Date(now)) + ".jpg";
		File file = new File(downloadDir, saveFileName);

		// generate content values
		ContentValues values = new ContentValues();
		values.put("mime_type", "image/jpeg");
		values.put("_data", file.getPath());
		values.put("title", saveFileName);
		values.put("_display_name", saveFileName);
		values.put("datetaken", now);

		// make media uri
		return context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
	}

	public static Drawable toDrawable(Context context, Bitmap image) {
		if (null == image) return null;
		return new BitmapDrawable(context.getResources(), image);
	}

	public static Drawable loadDrawable(Context context, int resId) {
		return context.getResources().getDrawable(resId);
	}

	public static Bitmap toBitmap(Drawable drawable) {
		if (null == drawable) return null;
		// Any drawable that is not a BitmapDrawable makes this cast throw ClassCastException.
		return ((BitmapDrawable) drawable).getBitmap();
	}

	public static Drawable fitDrawable(Context context, Drawable drawable) {
		// Drawables at least 128 px wide are returned unchanged; narrower ones are rewrapped as
		// BitmapDrawables with this context's resources, which applies their density.
		if (128 <= drawable.getIntrinsicWidth()) {
			return drawable;
		}
		return toDrawable(context, toBitmap(drawable));
	}
}
