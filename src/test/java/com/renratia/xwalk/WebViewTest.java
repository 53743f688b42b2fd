/*
 * Tests the game's web pages under Robolectric on a running Unity activity. showPromo opens the
 * promo page and idles the UI thread so the posted show runs. It then checks the dialog, the
 * loaded URL and the will-appear message, and returns the bridge registered under UNITY_RECEIVER.
 * Tests drive that bridge with JSON actions for closing, analytics merged into preferences, store
 * links, unopenable links and the pause rule. The parents page is checked for having no bridge and
 * closing on back. Setup resets the static close-on-pause flag and clears the log.
 */
package com.renratia.xwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;

import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.crosspromo.PromoWebView;
import com.renratia.crosspromo.PromoWebViewJavascriptInterface;
import com.renratia.parents.ParentsWebView;
import com.renratia.plugin.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private ActivityController<RenraTiaNativeActivity> controller;
	private RenraTiaNativeActivity activity;

	@Before
	public void startUnityActivity() {
		controller = Robolectric.buildActivity(RenraTiaNativeActivity.class).setup();
		activity = controller.get();
		WebViewDialogFragment.ShouldCloseWebViewOnPause = true;
		ShadowLog.clear();
	}

	/**
	 * Clears the log after reading, so each call sees only messages logged since the previous one.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		ShadowLog.clear();
		return messages;
	}

	/**
	 * The page is the first child of the dialog's content. Its shadow gives the last loaded URL
	 * and the registered interfaces.
	 */
	private static ShadowWebView page(WebView webView) {
		ViewGroup content = webView.getDialogFragment().getDialog().findViewById(android.R.id.content);
		return shadowOf((android.webkit.WebView) content.getChildAt(0));
	}

	/**
	 * Kept in a field so tests can reach the dialog, since showPromo returns only the bridge.
	 */
	private PromoWebView promo;

	private PromoWebViewJavascriptInterface showPromo() {
		promo = new PromoWebView(activity);
		promo.show("file:///promo.html");
		ShadowLooper.idleMainLooper();
		assertTrue(promo.getDialogFragment().getDialog().isShowing());
		assertEquals("file:///promo.html", page(promo).getLastLoadedUrl());
		// Unity messages are logged as receiver.method(message), here with an empty message.
		assertEquals(List.of(WebView.UNITY_RECEIVER + ".InvokeOnPromoWebViewWillAppear()"), logs("Unity"));
		return (PromoWebViewJavascriptInterface) page(promo).getJavascriptInterface(WebView.UNITY_RECEIVER);
	}

	@Test
	public void promoPageClosesThroughItsBridge() {
		PromoWebViewJavascriptInterface bridge = showPromo();
		// isNativeAvailable answers the string "true", not a boolean.
		assertEquals("true", bridge.isNativeAvailable());
		// Held before closing, since getDialog may no longer return it afterwards.
		Dialog dialog = promo.getDialogFragment().getDialog();
		bridge.handleAction("{\"action\":\"closeAction\"}");
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals(List.of(WebView.UNITY_RECEIVER + ".InvokeOnPromoWebViewDidDisappear()"), logs("Unity"));
	}

	@Test
	public void eventActionsTrackAndMergePreferences() throws Exception {
		PromoWebViewJavascriptInterface bridge = showPromo();
		// Flushing before the actions, then discarding that flush's log lines below, leaves the
		// second flush sending only promo_seen.
		Tracker.sendCachedData();
		bridge.handleAction("{\"action\":\"eventAction\",\"analytics\":{\"event_name\":\"promo_seen\","
				+ "\"event_properties\":{\"slot\":2}},\"save_to_preferences\":{\"seen\":true}}");
		// A second event with only save_to_preferences tracks nothing. It merges into the stored
		// preferences rather than replacing them, so seen stays beside level.
		bridge.handleAction("{\"action\":\"eventAction\",\"save_to_preferences\":{\"level\":\"3\"}}");
		JSONObject preferences = new JSONObject(bridge.getPreferences());
		assertTrue(preferences.getBoolean("seen"));
		assertEquals("3", preferences.getString("level"));
		logs("MixpanelAPI");
		Tracker.sendCachedData();
		// event_properties become the event's properties, with the project token added.
		assertEquals(List.of("send {\"event\":\"promo_seen\",\"properties\":{\"slot\":2,\"token\":\"renratia-project-token\"}}"),
				logs("MixpanelAPI"));
	}

	@Test
	public void storeActionOpensInstallingStore() {
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		// The installer is set to the second of two stores that both handle market links, so the
		// chosen store must follow the installer rather than the first match.
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		for (String store : new String[] { "com.android.vending", "com.amazon.venezia" }) {
			ComponentName storeActivity = new ComponentName(store, store + ".Store");
			packages.addActivityIfNotPresent(storeActivity);
			packages.addIntentFilterForActivity(storeActivity, market);
		}
		showPromo().handleAction("{\"action\":\"storeAction\",\"store_url\":\"market://details?id=game\"}");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.amazon.venezia.Store", started.getComponent().getClassName());
		assertEquals("market://details?id=game", started.getDataString());
	}

	@Test
	public void linkThatNoAppOpensIsLogged() {
		// With checkActivities on, starting an activity that nothing resolves throws, which the
		// bridge must catch and log.
		shadowOf(activity.getApplication()).checkActivities(true);
		showPromo().handleAction("{\"action\":\"linkAction\",\"web_url\":\"game://level/3\"}");
		assertTrue(logs("WebView JavaScript Interface").contains("The link game://level/3 cannot be opened."));
	}

	@Test
	public void pauseClosesPageUnlessHomeButtonIsAvailable() {
		PromoWebViewJavascriptInterface bridge = showPromo();
		// homeButtonIsAvailable clears ShouldCloseWebViewOnPause, so a pause and resume leave the
		// page open and Unity hears nothing.
		bridge.homeButtonIsAvailable("");
		controller.pause().resume();
		assertTrue(promo.getDialogFragment().getDialog().isShowing());
		assertEquals(List.of(), logs("Unity"));

		// The flag is static, so it is set back by hand to show that a pause closes the page
		// again.
		WebViewDialogFragment.ShouldCloseWebViewOnPause = true;
		Dialog dialog = promo.getDialogFragment().getDialog();
		controller.pause();
		assertFalse(dialog.isShowing());
		assertEquals(List.of(WebView.UNITY_RECEIVER + ".InvokeOnPromoWebViewDidDisappear()"), logs("Unity"));
	}

	@Test
	public void parentsPageHasNoBridgeAndBackClosesIt() {
		ParentsWebView parents = new ParentsWebView(activity);
		parents.show("file:///parents.html");
		ShadowLooper.idleMainLooper();
		assertEquals("file:///parents.html", page(parents).getLastLoadedUrl());
		// The parents page has no bridge, so nothing is registered under that name.
		assertNull(page(parents).getJavascriptInterface(WebView.UNITY_RECEIVER));
		assertEquals(List.of(WebView.UNITY_RECEIVER + ".InvokeParentsOnWebViewWillAppear()"), logs("Unity"));

		Dialog dialog = parents.getDialogFragment().getDialog();
		// Back on the dialog cancels it, and onCancel sends the did-disappear message.
		dialog.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals(List.of(WebView.UNITY_RECEIVER + ".InvokeOnParentsWebViewDidDisappear()"), logs("Unity"));
	}
}
