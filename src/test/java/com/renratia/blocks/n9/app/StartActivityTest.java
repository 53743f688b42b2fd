/*
 * Checks the start path under Robolectric. On a first run StartActivity unpacks its archives into
 * app data and external storage, sets the ccdata state flag and opens WelcomeActivity. A failed
 * unpack leaves the flag false, so the next start tries again. WelcomeActivity's countdown, or a
 * tap, then opens RenraTiaNativeActivity once. The @After hook removes the unpacked file and its
 * folder so each test sees a first run.
 */
package com.renratia.blocks.n9.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renratia.activity.RenraTiaNativeActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	/**
	 * Path of one unpacked entry; its contents prove the data archive was written.
	 */
	private final File dataFile = new File("/data/data/com.renratia.blocks.n9/data/first.txt");

	@After
	public void removeUnpackedData() {
		dataFile.delete();
		// Removes the folder only if the file was its last entry, because File.delete leaves a
		// non-empty directory in place.
		dataFile.getParentFile().delete();
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, about 5 s, idling the main looper each time so the
	 * UI-thread handoff can run. It then returns the intent the finished activity started.
	 */
	private static Intent startFromLauncher() throws InterruptedException {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The archives unpack on a thread of their own, which then hands back to the UI thread.
		for (int i = 0; i < 100 && !start.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(start.isFinishing());
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void firstRunUnpacksArchivesThenLaterRunsGoStraightOn() throws Exception {
		Intent next = startFromLauncher();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("unpacked data\n", new String(Files.readAllBytes(dataFile.toPath())));
		File obb = new File(Environment.getExternalStorageDirectory(), "obb/first.txt");
		assertEquals("unpacked obb\n", new String(Files.readAllBytes(obb.toPath())));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("ccdata", Context.MODE_PRIVATE)
				.getBoolean("state", false));

		// With the flag set, a second start must not unpack again. The deleted file stays absent,
		// and the activity finishes within setup, with no polling needed.
		dataFile.delete();
		Activity second = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(second.isFinishing());
		assertEquals(WelcomeActivity.class.getName(),
				shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertFalse(dataFile.exists());
	}

	@Test
	public void failedUnpackIsTriedAgainOnNextStart() throws Exception {
		// A file where the archive's folder goes keeps its entry from being written.
		File folder = dataFile.getParentFile();
		// Creates the parent chain, then a plain file named like the archive's folder, so writing
		// first.txt inside it fails.
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		startFromLauncher();
		SharedPreferences ccdata = RuntimeEnvironment.getApplication().getSharedPreferences("ccdata", Context.MODE_PRIVATE);
		// A failed unpack leaves state false rather than marking the run done.
		assertFalse(ccdata.getBoolean("state", false));

		// Removing the blocking file lets the next start redo the unpack and set the flag.
		folder.delete();
		startFromLauncher();
		assertEquals("unpacked data\n", new String(Files.readAllBytes(dataFile.toPath())));
		assertTrue(ccdata.getBoolean("state", false));
	}

	@Test
	public void countdownOpensPstartActivityAtZero() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TextView countDown = (TextView) findCountDown(welcome);
		// Counting down from 3s, two idled seconds show 1s with nothing started. The third second
		// reaches 0s, starts the activity and finishes the splash.
		assertEquals("3s", countDown.getText().toString());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("1s", countDown.getText().toString());
		assertNull(shadowOf(welcome).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("0s", countDown.getText().toString());
		assertEquals(RenraTiaNativeActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void tapOpensPstartActivityAtOnce() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		findCountDown(welcome).performClick();
		assertEquals(RenraTiaNativeActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		// Idling past the full three seconds shows the tap cancelled the countdown, since no
		// second start is queued.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	/**
	 * Relies on the layout: content's first child is WelcomeActivity's RelativeLayout, whose first
	 * child is the countdown view.
	 */
	private static View findCountDown(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}
}
