/*
 * Tests the game's native bridge on a running Unity activity, with native graphics for real bitmap
 * decoding. SavePngToAlbum should write bytes under the public Pictures folder and broadcast a
 * media scan, and the path helpers should resolve under the files directory. The image picker
 * answers Unity with a JSON of width, height and size, and CollectImageData then fills a buffer of
 * that size. Answers reach Unity as messages logged under the Unity tag, which pick parses.
 */
package com.renratia.blocks.nativebridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.renratia.activity.RenraTiaNativeActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeBridgeTest {
	private RenraTiaNativeActivity activity;

	@Before
	public void startUnityActivity() {
		activity = Robolectric.buildActivity(RenraTiaNativeActivity.class).setup().get();
	}

	@Test
	public void savesPngUnderPicturesAndGivesPaths() throws Exception {
		// Only the 4-byte PNG signature, not a whole image, showing that saving copies the bytes
		// as given.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		assertTrue(NativeBridge.SavePngToAlbum(png));
		// Takes the first subfolder of Pictures as the album, which must then hold exactly one
		// file.
		File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0];
		File[] saved = album.listFiles();
		assertEquals(1, saved.length);
		assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication())
				.getBroadcastIntents().get(0).getAction());

		String files = activity.getFilesDir().getAbsolutePath();
		assertEquals(files + "/default_screenshot.png", NativeBridge.DefaultScreenshotPath());
		assertEquals(files + "/Worlds", NativeBridge.WorldsPath());
		assertEquals(files + "/PremadeWorlds/castle", NativeBridge.PremadeWorldPath("castle"));
	}

	/**
	 * Clears the log so the first Unity message is this pick's answer. That message is logged as
	 * receiver.method(message), and the JSON is cut from between the parentheses.
	 */
	private JSONObject pick(int resultCode, Intent data) throws Exception {
		ShadowLog.clear();
		assertTrue(ImagePicker.LoadImageFromAlbum(activity, "Album", "OnImagePicked"));
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(activity).receiveResult(picker, resultCode, data);
		String message = ShadowLog.getLogsForTag("Unity").get(0).msg;
		assertTrue(message, message.startsWith("Album.OnImagePicked("));
		return new JSONObject(message.substring("Album.OnImagePicked(".length(), message.length() - 1));
	}

	/**
	 * Writes a blank ARGB PNG of the given size into the cache directory and returns an intent
	 * carrying its file URI, as a picker's result would.
	 */
	private Intent pictureOf(int width, int height) throws Exception {
		File file = new File(activity.getCacheDir(), width + "x" + height + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return new Intent().setData(Uri.fromFile(file));
	}

	@Test
	public void smallPickAnswersItsSizeAndCollectsItsBytes() throws Exception {
		Intent picked = pictureOf(300, 200);
		JSONObject answer = pick(Activity.RESULT_OK, picked);
		byte[] file = Files.readAllBytes(new File(picked.getData().getPath()).toPath());
		assertEquals(300, answer.getInt("width"));
		assertEquals(200, answer.getInt("height"));
		// A picture this small is answered at its file's own size, so its bytes pass through
		// unchanged.
		assertEquals(file.length, answer.getInt("size"));

		// A buffer one byte short of the answered size is refused.
		assertFalse(ImagePicker.CollectImageData(new byte[file.length - 1]));
		// A provider may hand the file on a piece at a time.
		shadowOf(activity.getContentResolver()).registerInputStream(picked.getData(),
				new FilterInputStream(new ByteArrayInputStream(file)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Hands back at most 100 bytes per read, so CollectImageData must keep
						// reading until the buffer is full.
						return super.read(b, off, Math.min(len, 100));
					}
				});
		byte[] buffer = new byte[file.length];
		assertTrue(ImagePicker.CollectImageData(buffer));
		assertArrayEquals(file, buffer);
	}

	@Test
	public void largePickIsScaledAndReencodedAsPng() throws Exception {
		JSONObject answer = pick(Activity.RESULT_OK, pictureOf(1400, 1400));
		// 1400 by 1400 comes back as 700 by 700, and size now counts re-encoded bytes rather than
		// the file's.
		assertEquals(700, answer.getInt("width"));
		assertEquals(700, answer.getInt("height"));
		byte[] buffer = new byte[answer.getInt("size")];
		assertTrue(ImagePicker.CollectImageData(buffer));
		Bitmap collected = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		assertEquals(700, collected.getWidth());
		// The collected bytes start with the PNG signature, showing the scaled picture was
		// re-encoded as PNG.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(buffer, 4));
	}

	@Test
	public void cancelledOrUndecodablePickAnswersZeros() throws Exception {
		// A cancelled pick with no data answers all zeros.
		JSONObject answer = pick(Activity.RESULT_CANCELED, null);
		assertEquals("{\"width\":0,\"height\":0,\"size\":0}", answer.toString());

		// A damaged picture: its size can be read, its pixels cannot.
		Intent damaged = pictureOf(1400, 1400);
		File file = new File(damaged.getData().getPath());
		byte[] png = Files.readAllBytes(file.toPath());
		// Overwrites the middle of the file with 0xFF, leaving the first 100 bytes and the last 20
		// intact.
		Arrays.fill(png, 100, png.length - 20, (byte) 0xFF);
		Files.write(file.toPath(), png);
		answer = pick(Activity.RESULT_OK, damaged);
		assertEquals("{\"width\":0,\"height\":0,\"size\":0}", answer.toString());
		// Collecting then fails even for a one-byte buffer.
		assertFalse(ImagePicker.CollectImageData(new byte[1]));
	}
}
