/*
 * Drives the Unity activity through Robolectric lifecycles and checks what reached its player
 * through messages logged under the UnityPlayer tag. It covers lifecycle forwarding to listeners,
 * immersive mode, back-key routing, activity-result observation, holding the player paused and a
 * Session event flushed on pause. Each test starts from an activity that createActivity has
 * created and started but not resumed.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renratia.plugin.Tracker;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class RenraTiaNativeActivityTest {
	private ActivityController<RenraTiaNativeActivity> controller;
	private RenraTiaNativeActivity activity;

	@Before
	public void createActivity() {
		controller = Robolectric.buildActivity(RenraTiaNativeActivity.class).create().start();
		activity = controller.get();
	}

	/**
	 * Collects only the message text logged under a tag, in order, so whole sequences compare
	 * directly with List.of.
	 */
	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void showsUnityPlayerAndPassesLifecycleToListeners() {
		final List<String> heard = new ArrayList<String>();
		activity.addLifecycleEventListener(new RenraTiaNativeActivity.LifecycleEventListener() {
			public void onActivityResume() { heard.add("resume"); }
			public void onActivityPause() { heard.add("pause"); }
			public void onActivityDestroy() { heard.add("destroy"); }
		});
		// With no permanent menu key reported, the resumed window is expected to carry the sticky
		// immersive flag.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		controller.resume();
		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(activity.getUnityPlayer(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
				& View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		// Stopping and destroying too lets the listener hear destroy and the player log quit.
		controller.pause().stop().destroy();

		assertEquals(List.of("resume", "pause", "destroy"), heard);
		assertEquals(List.of("init gles_mode=1", "resume", "pause", "quit"), logs("UnityPlayer"));
	}

	@Test
	public void backKeyReachesPlayerOnlyWhenListenerDeclines() {
		// A one-element array so the anonymous listener reads a value the test can flip between
		// the two key presses.
		final boolean[] handles = { true };
		activity.setBackButtonListener(new RenraTiaNativeActivity.BackButtonListener() {
			public boolean onBackButtonPressed() { return handles[0]; }
		});
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// While the listener returns true the key is consumed, and the player logs nothing beyond
		// its init.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertEquals(List.of("init gles_mode=1"), logs("UnityPlayer"));

		handles[0] = false;
		// Once declined, the key goes on to the player, which logs its key code; KEYCODE_BACK is
		// 4.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertEquals(List.of("init gles_mode=1", "onKeyUp 4"), logs("UnityPlayer"));
	}

	@Test
	public void activityResultReachesObserver() {
		final List<Object> seen = new ArrayList<Object>();
		activity.setActivityObserver(new ActivityObserver() {
			public void onActivityResult(Activity from, int requestCode, int resultCode, Intent data) {
				seen.add(from);
				seen.add(requestCode);
				seen.add(resultCode);
			}
		});
		Intent request = new Intent(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(request, 7);
		// receiveResult matches on the request intent, so it must be the same object passed to
		// startActivityForResult.
		org.robolectric.Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
		assertEquals(List.of(activity, 7, Activity.RESULT_OK), seen);
	}

	@Test
	public void pauseUnityHoldsPlayerPausedAcrossResume() {
		// Paused before the first resume, the player stays paused: resume adds nothing to its log
		// until resumeUnity.
		activity.pauseUnity();
		controller.resume();
		assertEquals(List.of("init gles_mode=1", "pause"), logs("UnityPlayer"));
		activity.resumeUnity();
		assertEquals(List.of("init gles_mode=1", "pause", "resume"), logs("UnityPlayer"));
	}

	@Test
	public void sessionIsTrackedAndFlushedOnPause() {
		// Flushing first and clearing the log drops anything queued earlier, so exactly one send
		// is left to count after the pause.
		Tracker.sendCachedData();
		ShadowLog.clear();
		controller.resume().pause();
		List<String> sent = logs("MixpanelAPI");
		assertEquals(1, sent.size());
		// The length is matched loosely because it depends on elapsed time.
		assertTrue(sent.get(0), sent.get(0).matches(
				"send \\{\"event\":\"Session\",\"properties\":\\{\"length\":[0-9.]+,\"token\":\"renratia-project-token\"}}"));
	}
}
