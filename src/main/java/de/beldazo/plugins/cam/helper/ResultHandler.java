/*
 * Reports plugin outcomes to a Cordova callback, either directly or, when the host activity is the
 * photo-taking activity, by also setting that activity's result and closing it. The constructor
 * stores the callback, web view and activity and picks the mode once, and every success or fail
 * call then branches on that stored mode.
 */
package de.beldazo.plugins.cam.helper;

import android.app.Activity;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class ResultHandler {
	
	String PLUGIN_TAG = "";
    CallbackContext callBack = null;
    CordovaWebView webView = null;
    Activity activity = null;
    boolean isNewMode = false;

    public ResultHandler(CallbackContext callBack, CordovaWebView webView, Activity activity) {
        PLUGIN_TAG = Properties.getInstance().getPluginTag();
        this.callBack = callBack;
        this.webView = webView;
        this.activity = activity;

        // The mode is on only when the activity's local class name, trimmed, equals this exact
        // name ignoring case.
        if (activity.getLocalClassName().trim().equalsIgnoreCase("de.beldazo.plugins.cam.TakePhotoActivity")) isNewMode = true;
    }

    public void success(final String value){
        if (isNewMode) {
            // Queued on the UI thread so the result is set, the callback answered and the activity
            // finished in that order.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.setResult(Activity.RESULT_OK);
                    callBack.success(value);
                    activity.finish();
                }
            });
        }
        else {
            callBack.success(value);
        }
    }

    public void success(final JSONObject value){
        if (isNewMode) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.setResult(Activity.RESULT_OK);
                    callBack.success(value);
                    activity.finish();
                }
            });
        }
        else {
            callBack.success(value);
        }
    }

    /**
     * The code is logged in both modes, and in new mode the activity closes with RESULT_CANCELED.
     */
    public void fail(final int code){
        Log.e(PLUGIN_TAG, "Error Code: " + code);
        if (isNewMode) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.setResult(Activity.RESULT_CANCELED);
                    callBack.error(code);
                    activity.finish();
                }
            });
        }
        else {
            callBack.error(code);
        }
    }

}
