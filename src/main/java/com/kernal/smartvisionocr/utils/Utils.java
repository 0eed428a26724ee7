/*
 * Helpers for the OCR engine's files on external storage: the storage root, unique time-stamped
 * picture names, and a copy of bundled asset files into androidWT/smartVisition under that root.
 */
package com.kernal.smartvisionocr.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/** The engine's files ship in this assets folder. */
	private static final String ASSET_DIR = "smartVisition";

	/**
	 * The last time handed out by pictureName, so that names stay strictly increasing.
	 */
	private static long lastPictureTime;

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** A new name on every call, from the time to the millisecond. */
	public static synchronized String pictureName() {
		// Two calls in the same millisecond t get t and t+1, so names differ even when the clock
		// stands still or steps back.
		long time = Math.max(System.currentTimeMillis(), lastPictureTime + 1);
		lastPictureTime = time;
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time));
	}

	/** Copies the engine's data files to getSDPath()/androidWT/smartVisition/ where missing. */
	public static void copyFile(Context context) {
		File dir = new File(getSDPath() + "/androidWT/smartVisition/");
		try {
			String[] names = context.getAssets().list(ASSET_DIR);
			if (names == null) {
				return;
			}
			dir.mkdirs();
			for (String name : names) {
				File target = new File(dir, name);
				// Existing files are kept, so a later copy never overwrites a file that is already
				// there.
				if (target.exists()) {
					continue;
				}
				try (InputStream in = context.getAssets().open(ASSET_DIR + "/" + name);
					 OutputStream out = new FileOutputStream(target)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				}
			}
		} catch (IOException e) {
			// An IOException stops the copy of any remaining files; files already written stay in
			// place.
			e.printStackTrace();
		}
	}
}
