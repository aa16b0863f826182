/*
 * Drives a native video player from JavaScript. prepare copies the title, start position, video
 * URL and licence URL into the static Settings, hooks the shared listener into ToHaxe and then
 * prepares the player. play, pause, seek and stop pass straight through to VideoPlayer. Three
 * listener actions give their callback context to that same static listener, which is how player
 * events get back to the page.
 */
package com.pelberix.plugin.videoplayer;

import android.app.Activity;

import com.pelberix.keyos.player.Settings;
import com.pelberix.keyos.player.VideoPlayer;
import com.pelberix.videoplayer.event.ToHaxe;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlayer extends CordovaPlugin {

    static final String Protocol_SetIntEventListener = "setIntEventListener";
    static final String Protocol_SetEventListener = "setEventListener";
    static final String Protocol_SetErrorListener = "setErrorListener";

    public static final String ModuleName = "Videoplayer";

    public static final String ActionPrepare = "prepare";
    public static final String ActionPlay = "play";
    public static final String ActionPause = "pause";
    public static final String ActionSeek = "seek";
    public static final String ActionStop = "stop";

    /**
     * Static, so every instance of the plugin shares one listener and the callbacks registered on
     * it.
     */
    static final VideoPlayerListener listener = new VideoPlayerListener();

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result = false;

        // Only the listener actions depend on this; without a callback context they match no
        // branch and execute returns false.
        boolean hasCallback = callbackContext != null;

        if(action.equals(ActionPrepare))
        {
            // Arguments are positional: [title, start position, video URL, licence URL], and the
            // start position is read with getInt, so a non-numeric value throws JSONException.
            String title = args.getString(0);
            int startPos = args.getInt(1);
            String videoUrl = args.getString(2);
            String licenseUrl = args.getString(3);

            Activity activity = cordova.getActivity();
            // Every Settings value, including the activity, is written before VideoPlayer.prepare
            // is called.
            Settings.setActivity(activity);
            Settings.setStartPosition(startPos);
            Settings.setSource(videoUrl);
            Settings.setLicenseUrl(licenseUrl);
            Settings.setTitle(title);

            ToHaxe.setListener(listener);

            VideoPlayer.prepare();
            result = true;
        }
        else if(action.equals(ActionPlay)) {
            // The transport actions neither check their arguments nor use the callback, so their
            // only answer is the returned true.
            VideoPlayer.play();
            result = true;
        }else if(action.equals(ActionPause)) {
            VideoPlayer.pause();
            result = true;
        }else if(action.equals(ActionSeek)) {
            // The seek target is the first argument, read with getInt.
            int seekPos = args.getInt(0);
            VideoPlayer.seek(seekPos);
            result = true;
        }else if(action.equals(ActionStop)) {
            VideoPlayer.stop();
            result = true;
        }
        else if(action.equals(Protocol_SetIntEventListener) && hasCallback)
        {
            listener.setIntEventListener(callbackContext);
            result = true;
        }
        else if(action.equals(Protocol_SetEventListener) && hasCallback)
        {
            listener.setEventListener(callbackContext);
            result = true;
        }
        else if(action.equals(Protocol_SetErrorListener) && hasCallback)
        {
            listener.setErrorListener(callbackContext);
            result = true;
        }

        return result;
    }
}
