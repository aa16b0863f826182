/*
 * Implements ToHaxe.Listener for the Cordova plugin: each player callback is wrapped in a
 * PluginResult and sent through whichever CallbackContext was last stored for its kind. Calling a
 * setter again replaces the stored context, so only the latest JavaScript callback gets later
 * events.
 */
package com.pelberix.plugin.videoplayer;

import com.pelberix.videoplayer.event.ToHaxe;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the player's events to the JavaScript callbacks registered through CordovaPlayer. Every
 * result is kept, so one callback receives all later events of its kind:
 * - event listener: the event name, as a string;
 * - int event listener: a JSON object {"event": name, "value": int};
 * - error listener: the error name, as a string.
 * An event whose kind has no registered callback is dropped.
 */
public class VideoPlayerListener implements ToHaxe.Listener {

    /**
     * volatile, so a context set on one thread is seen by events dispatched on another.
     */
    private volatile CallbackContext eventCallback;
    private volatile CallbackContext intEventCallback;
    private volatile CallbackContext errorCallback;

    public void setEventListener(CallbackContext callbackContext) {
        eventCallback = callbackContext;
    }

    public void setIntEventListener(CallbackContext callbackContext) {
        intEventCallback = callbackContext;
    }

    public void setErrorListener(CallbackContext callbackContext) {
        errorCallback = callbackContext;
    }

    @Override
    public void onEvent(String event) {
        send(eventCallback, new PluginResult(PluginResult.Status.OK, event));
    }

    @Override
    public void onIntEvent(String event, int value) {
        JSONObject message = new JSONObject();
        try {
            message.put("event", event);
            message.put("value", value);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, neither of which occurs here.
            throw new IllegalStateException(e);
        }
        // The JSON object carries the name and the number together, so the JavaScript side
        // receives both in one message.
        send(intEventCallback, new PluginResult(PluginResult.Status.OK, message));
    }

    @Override
    public void onError(String error) {
        send(errorCallback, new PluginResult(PluginResult.Status.OK, error));
    }

    /**
     * Each field is read once, at the call, so the null check and the send always use the same
     * context even if a setter runs meanwhile.
     */
    static void send(CallbackContext callbackContext, PluginResult result) {
        if (callbackContext != null) {
            // Without keepCallback, Cordova releases the JavaScript callback after the first
            // result, and every later event would be lost.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }
}
