/*
 * Hosts a Unity player inside a NativeActivity and keeps the game fullscreen. onCreate builds the
 * player, sets up the window and makes the player's view the content. The Android lifecycle, key,
 * focus and configuration callbacks are passed on to the player, the Adjust SDK, the tracker and
 * any registered listeners. Two listener sets and one back-button listener are held here and
 * notified at fixed points in each callback. Immersive mode is set again on resume, on focus gain
 * and whenever the system shows its bars.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.renratia.Logging;
import com.renratia.plugin.Tracker;
import com.renratia.tracking.AnalyticsSessionTracker;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

public class RenraTiaNativeActivity extends NativeActivity implements
		ObservableActivity, SessionTrackedActivity {

	private static final String TAG = RenraTiaNativeActivity.class
			.getSimpleName();

	protected UnityPlayer mUnityPlayer;
	private Set<LifecycleEventListener> lifeCycleEventListeners;
	private Set<UIChangeListener> uiChangeListeners;
	private BackButtonListener backButtonListener;

	protected ActivityObserver mObserver;

	/**
	 * Set by pauseUnity and resumeUnity, and read by onResume, so a player paused through
	 * pauseUnity stays paused when the activity itself resumes.
	 */
	private boolean shouldResumeUnity = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The player is built before super.onCreate, so it exists before any setup below reads its
		// settings.
		mUnityPlayer = new UnityPlayer(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Logging.log(TAG, "Setting up Android Window.");
		// Passing null removes the activity's own claim on the window surface, so the surface is
		// left to the Unity view that becomes the content.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);
		getWindow().setBackgroundDrawableResource(android.R.color.white);
		Logging.log(TAG, "Done setting up Android Window.");
		boolean hideStatusBar = mUnityPlayer.getSettings().getBoolean(
				"hide_status_bar", true);

		// Below Jelly Bean the status bar is hidden with the window flag; from Jelly Bean on,
		// getSystemUIFlags does it through system UI visibility.
		if (hideStatusBar && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			Logging.log(TAG, "Fullscreen is on....");
		}

		// Setup Unity Player
		int gles_mode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(gles_mode, false);

		View playerView = mUnityPlayer.getView();
		playerView.setBackgroundColor(getResources().getColor(
				android.R.color.white));
		playerView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(playerView);
		playerView.requestFocus();

		// callLifeCycleListeners returns early while this set is null, so lifecycle events before
		// this point reach no one.
		lifeCycleEventListeners = new HashSet<LifecycleEventListener>();
		SetupUiChangeListener();

		AnalyticsSessionTracker.init(this);
	}

	public UnityPlayer getUnityPlayer() {
		return mUnityPlayer;
	}

	/**
	 * The set is created by SetupUiChangeListener in onCreate, so this and removeUIChangeListener
	 * need onCreate to have run first.
	 */
	public void addUIChangeListener(UIChangeListener listener) {
		uiChangeListeners.add(listener);
	}

	public void removeUIChangeListener(UIChangeListener listener) {
		uiChangeListeners.remove(listener);
	}

	public void addLifecycleEventListener(LifecycleEventListener listener) {
		lifeCycleEventListeners.add(listener);
	}

	public void removeLifecycleEventListener(LifecycleEventListener listener) {
		lifeCycleEventListeners.remove(listener);
	}

	public void setBackButtonListener(BackButtonListener listener) {
		backButtonListener = listener;
	}

	@Override
	protected void onDestroy() {
		// Listeners hear about the destroy before the framework teardown and before the player
		// quits.
		callLifeCycleListeners(LifecycleEventListener.DESTROY);
		super.onDestroy();
		mUnityPlayer.quit();
	}

	@Override
	protected void onPause() {
		Logging.log(TAG, "onPause -> Current rotation: "
				+ ViewUtil.getScreenOrientationLog(this));
		callLifeCycleListeners(LifecycleEventListener.PAUSE);
		if (Adjust.isEnabled()) {
			Adjust.onPause();
		}
		// A failure in sending cached data is caught and logged, so the pause still reaches the
		// player and super.onPause.
		try {
			Tracker.sendCachedData();		
		} catch(Exception e) {
			Log.i("spx", " spxed "+e.getMessage()+" \n ");
		}

		mUnityPlayer.pause();
		// When the activity is finishing, the player is shut down here already, before onDestroy.
		if (isFinishing())
			mUnityPlayer.quit();
		super.onPause();
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onResume() {
		Logging.log(TAG, "onResume()");
		Adjust.onResume();
		callLifeCycleListeners(LifecycleEventListener.RESUME);
		super.onResume();
		// Immersive mode is not forced here, so enableImmersive still skips devices with a
		// permanent menu key.
		enableImmersive(false);
		if (shouldResumeUnity) {
			mUnityPlayer.resume();
		}
	}

	public void pauseUnity() {
		shouldResumeUnity = false;
		mUnityPlayer.pause();
	}

	public void resumeUnity() {
		shouldResumeUnity = true;
		mUnityPlayer.resume();
	}

	public void enableImmersiveDelayed(final boolean forceImmersive,
			long milliSeconds) {

		Logging.log(TAG, "enableImmersiveDelayed(" + milliSeconds + ")");
		// The Handler binds to the calling thread's Looper, so the caller must have one;
		// runOnUiThread then makes sure enableImmersive runs on the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				RenraTiaNativeActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Logging.log(TAG, "onUITHREAD: immersive -> GO!");
						enableImmersive(forceImmersive);
					}
				});
			}
		}, milliSeconds);
	}

	public void enableImmersive(boolean forceImmersive) {
		Logging.log(TAG, "enableImmersive called.");

		// Example: on API 19 with no hardware menu key and forceImmersive false, the flags are
		// applied; on the same device with a menu key, only a log line is written.
		if (forceImmersive
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !ViewConfiguration
						.get(this).hasPermanentMenuKey())) {
			Logging.log(TAG, "Adding system ui flags to decor view.");
			View decorView = getWindow().getDecorView();

			decorView.setSystemUiVisibility(getSystemUIFlags());
		} else {

			Logging.log(TAG, "Device has permanent menu key.");

		}
	}

	@SuppressLint("InlinedApi")
	private int getSystemUIFlags() {
		// Below API 16 only HIDE_NAVIGATION is set. API 16 to 18 get the layout and hide flags,
		// and API 19 and up also get IMMERSIVE_STICKY, so the bars hide again after a swipe.
		int flags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Logging.log(TAG, "Going immersive below KitKat.");
				flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN;
			} else {
				Logging.log(TAG, "Going immersive, KitKat and up.");
				flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
		} else {
			flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		return flags;
	}

	private void callLifeCycleListeners(int event) {
		// Guards against events that arrive before onCreate has created the set.
		if (lifeCycleEventListeners == null
				|| lifeCycleEventListeners.size() == 0) {
			return;
		}

		for (LifecycleEventListener listener : lifeCycleEventListeners) {
			if (listener == null) {
				continue;
			}
			// Events are matched against the PAUSE, RESUME and DESTROY constants; any other value
			// notifies no one.
			switch (event) {
			case LifecycleEventListener.PAUSE:
				listener.onActivityPause();
				break;
			case LifecycleEventListener.RESUME:
				listener.onActivityResume();
				break;
			case LifecycleEventListener.DESTROY:
				listener.onActivityDestroy();
				break;
			default:
				break;
			}
		}
	}

	private void SetupUiChangeListener() {
		uiChangeListeners = new HashSet<UIChangeListener>();
		final View decorView = getWindow().getDecorView();
		decorView
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						Logging.log(TAG, "onSystemUiVisibilityChange("
								+ visibility + ")");
						// Registered listeners get the raw visibility bits before immersive mode
						// is set again.
						for (UIChangeListener listener : uiChangeListeners) {
							if (listener == null) {
								continue;
							}
							listener.uiChanged(visibility);
						}

						// A cleared FULLSCREEN bit means the system bars came back; on KitKat and
						// up the flags are applied again so they hide.
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
								&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							Logging.log(TAG, "updating system ui visibility");
							decorView.setSystemUiVisibility(getSystemUIFlags());
						}
					}
				});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		Logging.log(TAG, "onConfigurationChanged");
		// Listeners see the new configuration before the framework and the Unity player do.
		if (uiChangeListeners.size() > 0) {
			for (UIChangeListener listener : uiChangeListeners) {
				Logging.log(TAG,
						"onConfigurationChanged -> Passing on conf change to listener...");
				listener.configurationChanged(newConfig);
			}
		}
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Logging.log(TAG, "onWindowFocusChanged(" + hasFocus + ")");
		if (hasFocus) {
			Logging.log(TAG, "enableImmesive from onWindowFocusChanged.");
			enableImmersive(false);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Logging.log(TAG, "Calling it again....");
				}
			}, 1500);

		}
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		return mUnityPlayer.onKeyDown(pKeyCode, pEvent);
	}

	@Override
	public boolean onKeyUp(int pKeyCode, KeyEvent pEvent) {
		// handle back button if supported by current scene
		if (pKeyCode == KeyEvent.KEYCODE_BACK && backButtonListener != null) {
			if (backButtonListener.onBackButtonPressed()) {
				return true;
			}
		}
		return mUnityPlayer.onKeyUp(pKeyCode, pEvent);
	}

	@Override
	public void onBackPressed() {
		Logging.log(TAG, "onBackPressed()");
		// With a listener set, the default back handling, which finishes the activity, is never
		// run.
		if (backButtonListener != null) {
			backButtonListener.onBackButtonPressed();
		} else {
			super.onBackPressed();
		}
	}

	public static interface UIChangeListener {
		public void uiChanged(int visibility);

		public void configurationChanged(Configuration conf);
	}

	public static interface LifecycleEventListener {
		/**
		 * These values are the event codes that callLifeCycleListeners switches on.
		 */
		public static final int PAUSE = 2;
		public static final int RESUME = 1;
		public static final int DESTROY = 3;

		public void onActivityPause();

		public void onActivityResume();

		public void onActivityDestroy();
	}

	public static interface BackButtonListener {
		/**
		 * Tell Android Activity that back button has been handled (and should
		 * not trigger normal activity close
		 * 
		 * @return True if the back button has been implemented in current
		 *         scene
		 */
		public boolean onBackButtonPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// The observer is optional; with none set, results reach only the superclass.
		if (mObserver != null) {
			mObserver.onActivityResult(this, requestCode, resultCode, data);
		}

	}

	@Override
	public void setActivityObserver(ActivityObserver observer) {
		mObserver = observer;
	}

}
