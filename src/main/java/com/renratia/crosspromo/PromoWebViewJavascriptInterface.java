/*
 * Bridges script in the promo page to native behavior through the annotated entry points.
 * handleAction parses the page's JSON string and dispatches on its "action" field to the close,
 * link, event, video or store handler. Every handler reaches eventAction, directly or via
 * urlExternalAction, which tracks analytics and then merges any "save_to_preferences" object into
 * a Base64-encoded JSON blob in the app's private SharedPreferences; getPreferences reads that
 * blob back for the page. Activity, package manager and dialog access all go through the bound
 * webView.
 */
package com.renratia.crosspromo;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.renratia.Logging;
import com.renratia.plugin.AndroidDeviceInfo;
import com.renratia.plugin.Mixpanel;
import com.renratia.utils.UnityMessenger;
import com.renratia.xwalk.WebViewDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class PromoWebViewJavascriptInterface implements Serializable {
    private static final long serialVersionUID = 465489766L;
    /**
     * Returned by getInterfaceName and used as the Unity object name when closeWebView sends its
     * disappear callback.
     */
    protected static final String INTERFACE_NAME = "TocaGrowTool";

    /**
     * Preference key holding the Base64 text of the merged JSON, in the preferences file named
     * after the app's package.
     */
    private static final String growToolWebClientPreferencesKey = "growToolWebClientPreferences";

    /**
     * JSON field names read from action data: web_url by urlExternalAction, googleplay_url and
     * kindle_url by determinePlatform.
     */
    private static final String webUrl = "web_url";
    private static final String googleplayUrl = "googleplay_url";
    private static final String kindleUrl = "kindle_url";
    private static final String itunesUrl = "itunes_url";
    
    private static final String LOG_TAG = "WebView JavaScript Interface";

    /**
     * Supplies the activity for preferences, package lookups and startActivity, and the dialog
     * fragment that closeWebView dismisses.
     */
    protected PromoWebView webView;

    public PromoWebViewJavascriptInterface(PromoWebView webView) {
        this.webView = webView;
    }

    /**
     * Leaves webView null; only closeWebView checks for that, so the other handlers need the
     * one-argument constructor.
     */
    public PromoWebViewJavascriptInterface() {
    }

    public String getInterfaceName() {
        return INTERFACE_NAME;
    }
    
    /*
     * Gets the web client preferences from player preferences.
     */
    public String getWebClientPreferences() {
        // Opens the same private preferences file, named after the package, that
        // saveWebClientPreferences writes to.
        Logging.log(LOG_TAG, "WebViewJavascriptInterface -> getWebClientPreferences();");
        
        // Check player preferences
        SharedPreferences playerPrefs = webView.getActivity().getSharedPreferences(
            webView.getActivity().getPackageName(),
            Context.MODE_PRIVATE
        );
        
        // The preferences.
        Map<String, ?> values = playerPrefs.getAll();
        
        // Dump the prefs for debug
        for(Map.Entry<String, ?> entry : values.entrySet()){
            System.out.println(entry.getKey()+"/"+entry.getValue());
        }
        
        // Check for the growToolWebClientPreferencesKey value.
        // If it exists, decode it from Base64
        String jsonValueString = playerPrefs.getString (growToolWebClientPreferencesKey, "");
        
        // A missing key yields "" from getString, which is returned as is rather than decoded;
        // callers treat "" as "nothing stored".
        if(!jsonValueString.equalsIgnoreCase("")) {
            // Decoding uses the platform default charset, matching the getBytes call used when
            // saving.
            jsonValueString = new String(Base64.decode(jsonValueString, Base64.DEFAULT));
        }
        
        return jsonValueString;
    }
    
    /*
     * Saves the web client preferences in the player preferences
     */
    public void saveWebClientPreferences(JSONObject jsonData) {
        Logging.log(LOG_TAG, "Checking for web client preferences...");
        // isNull is true both when the key is absent and when it holds JSON null, so either case
        // skips saving entirely.
        if (!jsonData.isNull("save_to_preferences")) {
            try {
                Logging.log(LOG_TAG, "Has data.");
                // Reads the current stored JSON so new values are merged into it instead of
                // replacing it.
                String webClientPrefsDiskValue = getWebClientPreferences();
                
                // Collecion of the information we want to save
                ArrayList<JSONObject> jsonValuesToMerge = new ArrayList<JSONObject>();
                
                if (!webClientPrefsDiskValue.isEmpty()) {
                    // check if we read something from the disk
                    Logging.log(LOG_TAG, "Adding web client prefs from disk to collection");
                    // Throws JSONException if the stored text is not a JSON object; the catch
                    // below then aborts the save and leaves the stored value unchanged.
                    jsonValuesToMerge.add(new JSONObject(webClientPrefsDiskValue));
                } else {
                    Logging.log(LOG_TAG, "Web client prefs does not exist on the device");
                }
                
                // Get the value 
                JSONObject webPreferences = jsonData.getJSONObject("save_to_preferences");
                // Add the preferences from the action data we recevied
                Logging.log(LOG_TAG, "Adding the save_to_preferences value to the collection");
                jsonValuesToMerge.add(webPreferences);
                
                // Merged json
                JSONObject mergedJson = new JSONObject();
                // We merge the disk precerences and the new ones. 
                Logging.log(LOG_TAG, "Merging the current and the new values.");
                // Disk values are copied first and new values second, so a key present in both
                // takes the new value; the merge is shallow, so nested objects are replaced whole.
                // Example: disk {"a":1,"b":2} plus new {"b":3} gives {"a":1,"b":3}.
                for (JSONObject obj : jsonValuesToMerge) {
                    Iterator<String> keys = obj.keys();
                    while ( keys.hasNext() ){
                        String key = keys.next();
                        mergedJson.put( key, obj.get(key) );
                     }   
                }
                
                String jsonTrackString = mergedJson.toString();
                Logging.log(LOG_TAG, "The json string:\n" + jsonTrackString);
                byte[] bytesToStore = Base64.encode(jsonTrackString.getBytes(), Base64.DEFAULT);
                String stringToStore =  new String(bytesToStore);
                Logging.log(LOG_TAG, "Storing to player preferences");
                
                // Player Prefs 
                SharedPreferences playerPrefs = webView.getActivity().getSharedPreferences(
                    webView.getActivity().getPackageName(),
                    Context.MODE_PRIVATE
                );
                
                // create the editor with the file prefs
                SharedPreferences.Editor editor = playerPrefs.edit();
                // save the webclient prefs key with the combined prefs.
                editor.putString(growToolWebClientPreferencesKey, stringToStore);
                // save the changes
                Logging.log(LOG_TAG, "Committing the changes.");
                // commit writes synchronously before returning, so a following
                // getWebClientPreferences sees the merged value.
                editor.commit();
            } catch (JSONException ex) {
                Logging.logErrorWithException(LOG_TAG, "Invalid JSON format for server preferences. Expected type: json dictionary", ex);
            }
        } else {
            Logging.log(LOG_TAG, "No data to be saved. Skipping WebClientPreferences.");
        }
    }

    /**
     * Tracks and saves the action data first, then dismisses the dialog, then tells Unity with the
     * disappear callback name and an empty message.
     */
    public void closeWebView(JSONObject jsonData) {
        Logging.logError(LOG_TAG, "closeWebView");
        eventAction(jsonData);
        if (webView != null) {
            webView.getDialogFragment().dismiss();
        }
        Logging.log(LOG_TAG, "Sending a message to Unity as " + INTERFACE_NAME + ".InvokeOnWebViewDidDisappear()");
        UnityMessenger.sendMessage(INTERFACE_NAME, PromoWebView.CALLBACK_DID_DISAPPEAR_METHOD, "");
    }

    /**
     * Tracking and preference saving happen before the link is opened, whether or not opening
     * succeeds.
     */
    public void urlExternalAction(JSONObject jsonData) {
        eventAction(jsonData);
        // get url from json data
        String weblinkstring = "";
        
        try {
            // If web_url is missing, the exception is logged and the empty string is used for the
            // steps below.
            weblinkstring = jsonData.getString(webUrl);
        } catch (JSONException ex) {
            Logging.logErrorWithException(LOG_TAG, "JSONException", ex);
        }                            

        if (weblinkstring.toLowerCase().startsWith("com.")) {
            // This is a package name: launch the app
            Intent launchIntent = webView.getActivity().getPackageManager().getLaunchIntentForPackage(weblinkstring);
            
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, so nothing starts.
            if (launchIntent != null) {
                webView.getActivity().startActivity(launchIntent);
            } else {
                Logging.logError(LOG_TAG, "The package " + weblinkstring + " cannot be launched.");
            }
        } else {
    	    // Open the link in default browser.
    	    Intent weblinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(weblinkstring));
    	    // ActivityNotFoundException is thrown when no installed app can handle the parsed URI;
    	    // it is logged instead of propagated.
    	    try {
    	        webView.getActivity().startActivity(weblinkIntent);
    	    } catch (ActivityNotFoundException ex) {
    	        Logging.logErrorWithException(LOG_TAG, "The link " + weblinkstring + " cannot be opened.", ex);
    	    }
        }
    }
    
    /**
     * Tracks the "analytics" object when present and then always saves preferences, because the
     * save call sits outside the try. A missing event_name throws inside the try, which skips
     * tracking but not saving.
     */
    public void eventAction(JSONObject jsonData) {
        if (!jsonData.isNull("analytics")) {
            try {
                JSONObject analyticsJson = jsonData.getJSONObject("analytics");
                
                String eventName = analyticsJson.getString("event_name");
                
                if (!eventName.isEmpty() && eventName != null) {
                    // Without event_properties the event is tracked by name alone; otherwise that
                    // object is passed as the event's properties.
                    if (analyticsJson.isNull("event_properties")) {
                        Mixpanel.trackEvent(analyticsJson.getString("event_name"));
                    } else {
                        JSONObject properties = analyticsJson.getJSONObject("event_properties");
                        
                        Mixpanel.trackEventWithPropertiesJSONObject(eventName, properties);
                    }
                } else {
                    Logging.logError(LOG_TAG, "Error in analytics. Json could not be parsed.");
                }
            } catch (JSONException ex) {
                Logging.logErrorWithException(LOG_TAG, "JSONException", ex);
            }
        } else {
            Logging.log(LOG_TAG, "No analytics data. Skip tracking.");
        }
        // Save the preferences
        saveWebClientPreferences(jsonData);
    }

    /**
     * Video actions need no native playback here; they only track and save.
     */
    public void videoAction(JSONObject jsonData) {
        eventAction(jsonData);
    }
    
    public void openStoreAction(JSONObject jsonData) {
        // May be null, in which case the first app able to open the store URL is used.
        String expectedStorePackage = AndroidDeviceInfo.getAppStoreName(webView.getActivity());
        Logging.log(LOG_TAG, "Expected store: " + expectedStorePackage);
        boolean foundStore = false;
        
        // get url from json data
        String storelinkstring = "";
        
        try {
            // A missing store_url leaves "", and the same query and fallback below still run.
            storelinkstring = jsonData.getString("store_url");
            Logging.log(LOG_TAG, "Store url: " + storelinkstring);
        } catch (JSONException ex) {
            Logging.logErrorWithException(LOG_TAG, "JSONException", ex);
        }                            
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storelinkstring));
        // The flags start the store in its own task and reset that task if it already exists.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PackageManager pm = webView.getActivity().getPackageManager();
        // Lists every activity able to handle the view intent for the store URL.
        List<ResolveInfo> appsThatCanOpen = pm.queryIntentActivities(browserIntent, 0);
        
        // Stops at the first match: with no expected store, the first handler; otherwise the first
        // whose package name starts with the expected prefix. Setting the component pins the
        // intent to that app.
        for (ResolveInfo app : appsThatCanOpen) {
            Logging.log(LOG_TAG, "Found applications: " + app.activityInfo.applicationInfo.packageName); 
            if (expectedStorePackage == null) {
                ComponentName cn = new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name);
                browserIntent.setComponent(cn);
                foundStore = true;
                break;
            } else {
                if (app.activityInfo.applicationInfo.packageName.startsWith(expectedStorePackage)) {
                    Logging.log(LOG_TAG, "Using: " + app.activityInfo.applicationInfo.packageName); 
                    ComponentName cn = new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name);
                    browserIntent.setComponent(cn);
                    foundStore = true;
                    break;
                }
            }
        }
        
        // urlExternalAction tracks the event itself, so it is tracked once either way.
        if(foundStore) {
            // Tracking is done here only for the found-store path, before the store is started.
            eventAction(jsonData);
            webView.getActivity().startActivity(browserIntent);
        } else {
            // The fallback reads web_url rather than store_url, so the page's web link is opened
            // when no matching store is found.
            urlExternalAction(jsonData);
        }
    }
    
    /**
     * Lets page script detect that the native bridge is present; the value is the string "true".
     */
    @JavascriptInterface
    public String isNativeAvailable() {
        return "true";
    }
    
    @JavascriptInterface
    public void homeButtonIsAvailable(String data) {
        // Clears a static flag on WebViewDialogFragment, so it holds process-wide; the data
        // argument is not used.
        WebViewDialogFragment.ShouldCloseWebViewOnPause = false;
    }

    @JavascriptInterface
    public String getPreferences() {
        // Gives the page the decoded JSON text, or "" when nothing has been saved.
        return getWebClientPreferences();
    }

    /**
     * googleplay_url is checked first, so data with both URLs gives GooglePlay; neither gives
     * Unknown. Only these three values come from this method.
     */
    public Platform determinePlatform(JSONObject jsonData) {
        Platform p = Platform.Unknown;
        if (!jsonData.isNull(googleplayUrl)) {
            p = Platform.GooglePlay;
        } else if (!jsonData.isNull(kindleUrl)) {
            p = Platform.Kindle;
        }
        
        return p;
    }
    
    /**
     * getStorePackageName maps each value to a store package name; Unknown and Nabi map to "".
     */
    public enum Platform { Unknown, GooglePlay, Kindle, KindleFreeTime, Nabi, AmazonTeal }


    public String getStorePackageName(Platform store) {
        String storePkg = "";
        
        switch (store) {
            case GooglePlay:
                storePkg = "com.android.vending";
                break;
            case Kindle:
            case KindleFreeTime:
            case AmazonTeal:
                // The three Amazon-family platforms share one store package.
                storePkg = "com.amazon.venezia";
                break;
            default:
                storePkg = "";
                break;
        }
        return storePkg;
    }

    /**
     * Matching on "action" ignores case. A missing "action" or malformed JSON is logged via the
     * catch, and "Action handled." is logged either way.
     */
    @JavascriptInterface
    public void handleAction(String data) {
        Logging.log(LOG_TAG, "handleAction json data: " + data);
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(data);
            String actionString = jsonData.getString("action");
        
            // we have to parse the json file
            if (actionString.equalsIgnoreCase("closeAction")) {
                Logging.log(LOG_TAG, "closeAction was called: " + data);
                closeWebView(jsonData);
            } else if (actionString.equalsIgnoreCase("linkAction")) {
                Logging.log(LOG_TAG, "linkAction was called: " + data);
                urlExternalAction(jsonData);
            } else if (actionString.equalsIgnoreCase("eventAction")) {
                Logging.log(LOG_TAG, "eventAction was called: " + data);
                eventAction(jsonData);
            } else if (actionString.equalsIgnoreCase("videoAction")) {
                Logging.log(LOG_TAG, "videoAction was called: " + data);
                videoAction(jsonData);
            }  else if (actionString.equalsIgnoreCase("storeAction")) {
                openStoreAction(jsonData);
            }  else {
                Logging.log(LOG_TAG, "Invalid action");
            }
        } catch (JSONException ex) {
            Logging.logErrorWithException(LOG_TAG, "JSONException", ex);
        }
        Logging.log(LOG_TAG, "Action handled.");
    }
    
    // this enum indicates the possible actions fired by the webclient
    public enum ActionType {
        actionTypeClose,
        actionTypeEvent,
        actionTypeLink,
        actionTypeStore,
        actionTypeVideo,
        /**
         * Produced by getActionType for "prefsAction".
         */
        actionTypePrefs,
        actionTypeOther,
        actionTypeInvalid
    } 
    
    /**
     * Uses the same case-insensitive names as handleAction plus "prefsAction". A missing "action"
     * leaves "" and gives actionTypeInvalid; any other non-empty name gives actionTypeOther.
     * Example: "LinkAction" gives actionTypeLink.
     */
    public ActionType getActionType(JSONObject jsonData) {
        
        String actionString = "";
        try {
            actionString = jsonData.getString("action");
        } catch (JSONException ex) {
            Logging.logErrorWithException(LOG_TAG, "JSONException", ex);
        }

        ActionType actionType = ActionType.actionTypeInvalid;
        if (!actionString.equalsIgnoreCase("")) {
            if (actionString.equalsIgnoreCase("closeAction")) {
                actionType = ActionType.actionTypeClose;
            } else if (actionString.equalsIgnoreCase("linkAction")) {
                actionType = ActionType.actionTypeLink;
            } else if (actionString.equalsIgnoreCase("eventAction")) {
                actionType = ActionType.actionTypeEvent;
            } else if (actionString.equalsIgnoreCase("videoAction")) {
                actionType = ActionType.actionTypeVideo;
            }  else if (actionString.equalsIgnoreCase("storeAction")) {
                actionType = ActionType.actionTypeStore;
            } else if (actionString.equalsIgnoreCase("prefsAction")) {
                actionType = ActionType.actionTypePrefs;
            } else {
                actionType = ActionType.actionTypeOther;
            }
        } 
        
        return actionType;
    }
}
