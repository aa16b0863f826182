/*
 * Bridges JavaScript calls from a Cordova page to the Localytics SDK. execute matches the action
 * name, checks the argument count with checkArgs, reads typed values from the JSON array and
 * passes them to one static Localytics call, then reports success or error through the callback.
 * Lifecycle hooks keep the SDK tied to the host activity. onResume points in-app messages at the
 * activity and hands the current intent to test mode, while onNewIntent stores each new intent on
 * the activity so the next onResume sees it.
 */
package com.pelberix.localytics;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.localytics.android.Localytics;
import com.pelberix.android.util.MassiveUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MassiveLocalytics extends CordovaPlugin {


    static String ActionInit = "init";
    static String ActionTagScreen = "tagScreen";
    static String ActionSetLoggingEnabled = "setLoggingEnabled";
    static String ActionSetCustomDimension = "setCustomDimension";
    static String ActionRegisterPush = "registerPush";
    static String ActionSetCustomerId = "setCustomerId";
    static String ActionSetValue = "setValue";
    static String ActionResume = "setValue";
    static String ActionTagEvent = "tagEvent";

    /**
     * Requires exactly count arguments; on a mismatch it sends an error such as "Invalid arguments
     * count 2 should be : 3" and returns false. Each branch in execute calls it only after the
     * action name matches, so the error goes out just for the action that was requested.
     */
    static boolean checkArgs(CallbackContext callbackContext, JSONArray args, int count)
    {
        int length = args.length();
        boolean valid = length == count;
        if (!valid)
            callbackContext.error("Invalid arguments count " + length + " should be : " + count);

        return valid;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stays false unless a branch sets it, so a count mismatch returns false after the error
        // has already been sent.
        boolean result = false;
        // Expects [name, attributes object or null, customer value increase]; an empty name sends
        // an error and nothing is tagged.
        if (action.equals(ActionTagEvent) && checkArgs(callbackContext, args, 3))
        {
            String name = args.getString(0);
            if(name != null && name.length() > 0) {
                JSONObject attributesJson = null;
                if(!args.isNull(1))
                    attributesJson = args.getJSONObject(1);

                // Left null when the attributes argument is JSON null or an empty object, so
                // Localytics gets no attribute map. Otherwise every key is copied with its value
                // read through getString, so {"plan":"gold"} becomes plan -> gold.
                HashMap<String, String> attributes = null;
                if(attributesJson != null && attributesJson.length() > 0)
                {
                    attributes = new HashMap<>();
                    Iterator<?> keys = attributesJson.keys();
                    while( keys.hasNext() ) {
                        String key = (String) keys.next();
                        String value = attributesJson.getString(key);
                        attributes.put(key, value);
                    }
                }
                int customerValueIncrease = args.getInt(2);
                Localytics.tagEvent(name, attributes, customerValueIncrease);
                callbackContext.success();
            }
            else
            {
                callbackContext.error("Expected non-empty name argument.");
            }
        }
        else if (action.equals(ActionTagScreen) && checkArgs(callbackContext, args, 1))
        {
            String name = args.getString(0);
            Localytics.tagScreen(name);
            callbackContext.success();
            result = true;
        }
        else if (action.equals(ActionSetCustomerId) && checkArgs(callbackContext,args,1))
        {
            String customerId = args.getString(0);
            Localytics.setCustomerId(customerId);
            callbackContext.success();
            result = true;
        }
        else if (action.equals(ActionSetValue) && checkArgs(callbackContext,args,2))
        {
            // The first argument is the identifier key and the second its value, both handed to
            // setIdentifier.
            String profileAttributeName = args.getString(0);
            String value = args.getString(1);
            Localytics.setIdentifier(profileAttributeName, value);
            callbackContext.success();
            result = true;
        }
        else if (action.equals(ActionRegisterPush) && checkArgs(callbackContext,args,1))
        {
            String senderId = args.getString(0);
            Localytics.registerPush(senderId);
            callbackContext.success();
            result = true;
        }
        else if (action.equals(ActionSetCustomDimension) && checkArgs(callbackContext,args,2))
        {
            // The dimension index is read with getInt, so a non-numeric first argument makes
            // execute throw JSONException.
            int dimension = args.getInt(0);
            String value = args.getString(1);
            Localytics.setCustomDimension(dimension,value);
            callbackContext.success();
            result = true;
        }
        else if (action.equals(ActionSetLoggingEnabled) && checkArgs(callbackContext,args,1))
        {
            boolean enabled = args.getBoolean(0);
            Localytics.setLoggingEnabled(enabled);
            callbackContext.success();
            result = true;
        }
        else if (action.equals("setCustomerEmail") && checkArgs(callbackContext,args,1))
        {
            // The four customer-profile actions from here on are matched by literal strings rather
            // than by the Action constants, and each takes one string argument.
            String value = args.getString(0);
            Localytics.setCustomerEmail(value);
            callbackContext.success();
            result = true;
        }
        else if (action.equals("setCustomerFirstName") && checkArgs(callbackContext,args,1))
        {
            String value = args.getString(0);
            Localytics.setCustomerFirstName(value);
            callbackContext.success();
            result = true;
        }
        else if (action.equals("setCustomerLastName") && checkArgs(callbackContext,args,1))
        {
            String value = args.getString(0);
            Localytics.setCustomerLastName(value);
            callbackContext.success();
            result = true;
        }
        else if (action.equals("setCustomerFullName") && checkArgs(callbackContext,args,1))
        {
            String value = args.getString(0);
            Localytics.setCustomerFullName(value);
            callbackContext.success();
            result = true;
        }



        return result;
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        //Set in app message display activity when the activity is resumed
        Activity activity = cordova.getActivity();
        // In-app messages need a FragmentActivity, so other activity types skip this step. When
        // MassiveUtil.DEBUG is false the display activity is cleared right after being set, so it
        // stays set only in debug builds.
        if (activity instanceof FragmentActivity) {
            Localytics.setInAppMessageDisplayActivity((FragmentActivity) activity);
            if (!MassiveUtil.DEBUG)
                Localytics.clearInAppMessageDisplayActivity();
        }

        // Reads the activity's current intent, which onNewIntent keeps up to date, so test-mode
        // intents that arrive while the app is running are also seen.
        Localytics.handleTestMode(activity.getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the activity's intent lets the following onResume pass the newest intent to
        // handleTestMode; without it, getIntent would keep returning the launch intent.
        cordova.getActivity().setIntent(intent);
    }


}
