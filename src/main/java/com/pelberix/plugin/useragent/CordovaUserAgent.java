/*
 * Sets or resets the user-agent string of the Crosswalk web view when JavaScript asks. The change
 * is made on the UI thread, and success is reported only once it has been applied.
 */
package com.pelberix.plugin.useragent;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.crosswalk.engine.XWalkCordovaView;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaUserAgent extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        boolean result = false;

        Activity activity = cordova.getActivity();
        // The cast requires the Crosswalk engine; any other web view type throws
        // ClassCastException here.
        final XWalkCordovaView xwalkView = ((XWalkCordovaView) webView.getView());

        if(action.equals("set"))
        {
            final String value = args.getString(0);
            setUserAgent(callbackContext, xwalkView, activity, value);
            result = true;
        }
        else if(action.equals("reset"))
        {
            // Reset passes null as the new user-agent string.
            setUserAgent(callbackContext, xwalkView, activity, null);
            result = true;
        }

        return result;
    }

    public static void setUserAgent(final CallbackContext callbackContext, final XWalkCordovaView xwalkView, Activity activity, final String value) {
        Runnable userAgentSettingsTask = new Runnable() {

            @Override
            public void run() {
                xwalkView.setUserAgentString(value);
                callbackContext.success();

            }
        };
        // The view is changed on the UI thread, so success reaches JavaScript after execute has
        // already returned true.
        activity.runOnUiThread(userAgentSettingsTask);
    }
}
