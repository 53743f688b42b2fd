/*
 * Walks the app's start path under Robolectric with native graphics. launch loads an intent's
 * component class and runs it through setup. next waits for an activity to finish and returns the
 * intent it started. page reaches the Android WebView inside a shown dialog. The single test
 * chains these from the launcher intent through two activities to a third, whose controller it
 * keeps. It then calls the bridge and image-picker entry points, opens two web pages and pauses
 * that third activity, printing what each step returned instead of asserting it.
 */
package com.renratia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.renratia.blocks.nativebridge.ImagePicker;
import com.renratia.blocks.nativebridge.NativeBridge;
import com.renratia.crosspromo.PromoWebView;
import com.renratia.crosspromo.PromoWebViewJavascriptInterface;
import com.renratia.parents.ParentsWebView;
import com.renratia.xwalk.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: launches the app under Robolectric from the manifest's launcher activity,
 * through the splash to the Unity activity, then plays the game's scripts and a web page once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	/**
	 * Loads the class the intent names by reflection, so the intent must carry an explicit
	 * component, and asSubclass throws ClassCastException if that class is not an Activity.
	 * Robolectric's setup drives it through create, start, postCreate and resume.
	 */
	private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("== " + screen.getSimpleName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/**
	 * Polls up to 100 times, each time 50 ms of real sleep plus one idled second of the main
	 * looper. That lets work handed back from other threads and delayed messages run, taking about
	 * 5 s of wall time at most. Returns null if the activity started nothing.
	 */
	private static Intent next(Activity activity) throws InterruptedException {
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Idles the main looper first, because show posts the dialog onto the UI thread. The cast
	 * fails with ClassCastException unless the dialog's first content child is an
	 * android.webkit.WebView.
	 */
	private static android.webkit.WebView page(WebView webView) {
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = webView.getDialogFragment().getDialog().findViewById(android.R.id.content);
		return (android.webkit.WebView) content.getChildAt(0);
	}

	@Test
	public void run() throws Exception {
		// Routes android.util.Log output, Logging's included, to standard output so the run can be
		// followed.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		// The package manager's launch intent names the manifest's launcher activity, which launch
		// then loads by class name.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity start = launch(launcher).get();
		Intent welcome = next(start);
		// Read after the first activity has finished, so the printed flag shows whether its
		// first-run work set state in ccdata; it also prints false when the key is absent.
		System.out.println("first run flag in ccdata: " + context.getSharedPreferences("ccdata", 0).getBoolean("state", false));
		// Launches the second activity, waits for it to start a third, and keeps that third one's
		// controller so it can be paused at the end.
		ActivityController<? extends Activity> unity = launch(next(launch(welcome).get()));
		Activity game = unity.get();

		System.out.println("== the game's scripts");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 64 by 48 ARGB bitmap compressed to PNG at quality 100. The same bytes are saved
		// to the album, then written as the picked file, and their count sizes the collect buffer.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		System.out.println("SavePngToAlbum: " + NativeBridge.SavePngToAlbum(png.toByteArray()));
		System.out.println("DefaultScreenshotPath: " + NativeBridge.DefaultScreenshotPath());
		System.out.println("WorldsPath: " + NativeBridge.WorldsPath());
		System.out.println("PremadeWorldPath: " + NativeBridge.PremadeWorldPath("castle"));

		System.out.println("LoadImageFromAlbum: " + ImagePicker.LoadImageFromAlbum(game, "Album", "OnImagePicked"));
		// The picker is started for a result, and keeping its intent lets this same request be
		// answered below, since receiveResult matches by intent.
		Intent picker = shadowOf(game).getNextStartedActivityForResult().intent;
		System.out.println("picker opened: " + picker);
		File picture = new File(game.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			png.writeTo(out);
		}
		// Answers the picker with RESULT_OK and a file URI to the PNG in the cache directory, as a
		// gallery would.
		shadowOf(game).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The buffer takes the PNG's own length, the size a small pick is answered with in
		// NativeBridgeTest.
		byte[] buffer = new byte[png.size()];
		System.out.println("CollectImageData: " + ImagePicker.CollectImageData(buffer) + ", " + buffer.length + " bytes");

		PromoWebView promo = new PromoWebView(game);
		promo.show("https://example.com/promo");
		android.webkit.WebView promoPage = page(promo);
		System.out.println("PromoWebView showing: " + promo.getDialogFragment().getDialog().isShowing());
		System.out.println("== the promotion page");
		// A fresh interface object is made only to read the name the bridge is registered under,
		// so the page's instance can be fetched from its shadow.
		String bridgeName = new PromoWebViewJavascriptInterface().getInterfaceName();
		PromoWebViewJavascriptInterface bridge = (PromoWebViewJavascriptInterface) shadowOf(promoPage).getJavascriptInterface(bridgeName);
		// An eventAction carrying analytics and save_to_preferences; getPreferences below prints
		// what the bridge holds after this merge.
		bridge.handleAction("{\"action\":\"eventAction\",\"analytics\":{\"event_name\":\"promo_opened\"},"
				+ "\"save_to_preferences\":{\"seen_promo\":true}}");
		System.out.println("getPreferences: " + bridge.getPreferences());

		ParentsWebView parents = new ParentsWebView(game);
		parents.show("https://example.com/parents");
		android.webkit.WebView parentsPage = page(parents);
		// Looks up the promo bridge's name on the parents page, where WebViewTest expects null.
		System.out.println("ParentsWebView showing: " + parents.getDialogFragment().getDialog().isShowing()
				+ ", bridge: " + shadowOf(parentsPage).getJavascriptInterface(bridgeName));
		System.out.println("== the game goes to the background");
		// Pausing runs each shown dialog fragment's onPause, which dismisses its page and tells
		// Unity it disappeared while ShouldCloseWebViewOnPause is true.
		unity.pause();
	}
}
