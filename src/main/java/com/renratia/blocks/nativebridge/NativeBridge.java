/*
 * Helps the Unity side with files. It saves PNG bytes with a timestamped name, first to a
 * subfolder of the public Pictures directory and, if that fails, to the app's internal files
 * directory. After a save it asks the media scanner to index the file. It also builds path strings
 * under the internal files directory of UnityPlayer.currentActivity. These helpers create no
 * files.
 */
package com.renratia.blocks.nativebridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NativeBridge {
	private static final String TAG = NativeBridge.class.getSimpleName();

	static enum Storage {
		INTERNAL, EXTERNAL
	};

	public static boolean SavePngToAlbum (byte[] data) {
		final Context context = UnityPlayer.currentActivity;
		// "hh" in this pattern is the 12-hour clock hour, and milliseconds are included in the
		// name.
		String finalFilename = "blocks_" + new SimpleDateFormat("yyyyMMdd_hhmmssSSS").format(new Date()) + ".png";
		String path = save(context, data, finalFilename, Storage.EXTERNAL);
		if (path == null) {
			path = save(context, data, finalFilename, Storage.INTERNAL);
		}
		if (path != null) {
			// Returns true only when a save worked and the scan broadcast was sent. The broadcast
			// goes out even for an internal-storage path.
			return alertAndroidMediaGallery(context, path);
		}
		return false;
	}

	private static String save(Context context, byte[] data, String finalFilename, Storage storage) {
		String path = null;
		FileOutputStream out = null;
		try {
			final File dir = getDirectory(context, storage);
			// The mkdirs results in getDirectory are not checked, so a directory that could not be
			// made is caught here and yields a null path.
			if (dir != null && dir.exists()) {
				File file = new File(dir, finalFilename);
				out = new FileOutputStream(file);
				out.write(data);
				out.flush();
				out.close();
				// The path is set only after the write, flush and close succeed. Any exception
				// leaves it null, which signals the caller to try the other storage.
				path = file.getAbsolutePath();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while writing to file.", e);
		} finally {
			// This close only matters when the write threw before the close in the try block.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {

				}
			}
		}

		return path;
	}

	private static boolean alertAndroidMediaGallery(Context context, String imagePath) {
		try {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(new File(imagePath));
			intent.setData(uri);
			context.getApplicationContext().sendBroadcast(intent);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Exception while alerting android media gallery.", e);
		}
		return false;
	}

	private static File getDirectory(Context context, Storage storage) {
		switch (storage) {
		case INTERNAL:
			return context.getFilesDir();
		case EXTERNAL:
			File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			directory.mkdirs();
			// Each call makes sure both Pictures and its subfolder exist.
			directory = new File(directory, "Toca Blocks");
			directory.mkdirs();
			return directory;
		}
		return null;
	}
	public static String DefaultScreenshotPath() {
		final Context context = UnityPlayer.currentActivity;
		// The path is just concatenated, and nothing checks whether the file exists.
		return ( context.getFilesDir().getAbsolutePath() + "/default_screenshot.png" ); 
	}
	public static String WorldsPath() {
		final Context context = UnityPlayer.currentActivity;
		return ( context.getFilesDir().getAbsolutePath() + "/Worlds" ); 
	}
	public static String PremadeWorldPath(String worldName) {
		final Context context = UnityPlayer.currentActivity;
		// worldName is appended unchanged, so any separators in it become part of the path.
		return ( context.getFilesDir().getAbsolutePath() + "/PremadeWorlds/" + worldName); 
	}
	
}
