/*
 * Maps Cordova actions onto static HockeyApp calls for setup, update and crash checks, a forced
 * crash, login and feedback. Only initialize checks its argument count and passes the current
 * activity along. No branch uses the callback, so the returned boolean is the only signal that
 * goes back to JavaScript.
 */
package com.pelberix.plugin.hockeyapp;

import android.app.Activity;

import com.pelberix.HockeyApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaHockeyApp extends CordovaPlugin {
    public static String ActionInitialize = "initialize";
    public static String ActionCheckForUpdate = "checkForUpdate";
    public static String ActionCheckForCrash = "checkForCrash";
    public static String ActionForceCrash = "forceCrash";
    public static String ActionLogin = "login";
    public static String ActionFeedback = "feedback";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;

        int length = args.length();

        Activity activity = cordova.getActivity();

        // With any argument count other than one, initialize matches no branch and execute returns
        // false.
        if (action.equals(ActionInitialize) && length == 1)
        {
            String appId = args.getString(0);
            HockeyApp.initialize(appId, activity);
            result = true;
        }
        else
        if (action.equals(ActionCheckForUpdate))
        {
            HockeyApp.checkForUpdate();
            result = true;
        }
        else
        if (action.equals(ActionCheckForCrash))
        {
            HockeyApp.checkForCrashes();
            result = true;
        }
        else
        if (action.equals(ActionForceCrash))
        {
            HockeyApp.forceCrash();
            result = true;
        }else
        if (action.equals(ActionLogin))
        {
            // There is no count check here, so a call with no arguments makes getString throw
            // JSONException out of execute.
            String appSecret = args.getString(0);
            HockeyApp.login(appSecret);
            result = true;
        }
        else
        if (action.equals(ActionFeedback))
        {
            HockeyApp.sendFeedback();
            result = true;
        }

        return result;
    }
}
