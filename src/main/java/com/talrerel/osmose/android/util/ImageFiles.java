package com.talrerel.osmose.android.util;

import android.graphics.Bitmap;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility class to save images to files.
 */
public final class ImageFiles {
	/**
	 * Saves a Pixmap in a file.
	 * @param pixmap the rendered image to save
	 * @param directory where to save the rendered image
	 * @param name how the rendered image will be named
	 * @param flip flag to reverse the pixmap vertically prior to saving
	 * @return the file where the pixmap is saved or null if anything went wrong
	 */
	public static File savePixmap(final Pixmap pixmap, final File directory, final String name, final boolean flip) {
		if (pixmap == null || directory == null || name == null) {
			return null;
		}
		// A missing directory is created along with all its parents. If that fails, nothing is
		// written and null is returned.
		if (!directory.exists() && !directory.mkdirs()) {
			return null;
		}
		File file = new File(directory + "/" + name);
		try {
			final int w = pixmap.getWidth();
			final int h = pixmap.getHeight();
			// One entry per pixel, w * h. flip only changes the row order; columns keep their
			// order. For example, with flip and h = 4, source row 0 lands in row 3.
			final int[] colors = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Worked example: 0x11223344 becomes 0xFF112233. The alpha byte 0x44 is
					// dropped.
					final int pixel = pixmap.getPixel(x, y);
					// RGBA8888 pixel to opaque ARGB
					colors[((flip ? h - y - 1 : y) * w) + x] = 0xFF000000
							| ((pixel & 0xff000000) >>> 24) << 16
							| ((pixel & 0x00ff0000) >>> 16) << 8
							| ((pixel & 0x0000ff00) >>> 8);
				}
			}
			final Bitmap bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
			// JPEG at quality 85. write(false) overwrites any existing file of the same name
			// instead of appending to it.
			final OutputStream out = new FileHandle(file).write(false);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
			bitmap.recycle();
			if (!file.exists()) {
				file = null;
			}
		} catch (Exception e) {
			// Any failure during conversion or writing is printed and reported as a null result.
			e.printStackTrace();
			file = null;
		}
		return file;
	}

	/**
	 * Saves a Bitmap in a file.
	 * @param bitmap the rendered image to save
	 * @param file where to save the rendered image
	 * @return true if the bitmap has been saved
	 */
	public static boolean saveBitmap(final Bitmap bitmap, final File file) {
		if (bitmap == null || file == null) {
			return false;
		}
		final File directory = file.getParentFile();
		// Only the immediate parent is created here (mkdir, not mkdirs), so a deeper missing path
		// makes this return false.
		if (!directory.exists() && !directory.mkdir()) {
			return false;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);

			// false is also returned when compress reports failure. The stream is closed in every
			// case.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
