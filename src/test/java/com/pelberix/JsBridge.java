/*
 * Plays the page's side of the Cordova bridge for tests. The constructor reads the activity's web
 * view by reflection, runs the gap_init prompt through the shadow chrome client to get the secret,
 * and takes the registered _cordovaNative interface. exec and results both pass that secret. Every
 * string the native side returns goes through decode into one map keyed by callback id, so results
 * picked up while polling for one id stay kept for the others. Both calls are synchronized because
 * exec may come from a thread other than the test's.
 */
package com.pelberix;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;

/**
 * Calls plugins as cordova.js does in the page: prompt("gap_init:0") through the web view's chrome client gives
 * the bridge secret (polling mode), _cordovaNative.exec runs an action and returns the queued results,
 * retrieveJsMessages polls later ones. Results are kept per callback id, each as the wire message without its
 * id: "S" or "F", keep flag 0/1, status, space, payload ("sText", "N", or JSON), e.g. "S11 sPLAYBACK_STARTED".
 */
final class JsBridge {
    final CordovaWebView appView;
    private final ExposedJsApi api;
    private final int secret;
    private final Map<String, List<String>> results = new HashMap<>();
    private int nextId;

    JsBridge(CordovaActivity activity) throws Exception {
        java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        WebView view = (WebView) appView.getView();
        JsPromptResult prompt = new JsPromptResult(r -> { });
        // The prompt's answer carries the bridge secret as a decimal string, parsed on the next
        // line; every later exec and poll must present it.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, appView.getUrl(), "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        api = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    /** Runs service.action(args) as the page would; returns the callback id. */
    synchronized String exec(String service, String action, Object... args) throws Exception {
        // Ids are the service name plus a shared counter, e.g. Localytics1, then Videoplayer2, so
        // every call's results stay apart.
        String id = service + (++nextId);
        decode(api.exec(secret, service, action, id, new JSONArray(Arrays.asList(args)).toString()));
        return id;
    }

    /** What reached the callback so far, after polling the queue. */
    synchronized List<String> results(String callbackId) throws Exception {
        String polled;
        // Polls until the queue answers null or empty, decoding each batch; exec's immediate reply
        // was already decoded when it returned.
        while ((polled = api.retrieveJsMessages(secret, false)) != null && !polled.isEmpty()) {
            decode(polled);
        }
        return results.getOrDefault(callbackId, new ArrayList<>());
    }

    private void decode(String encoded) {
        int i = 0;
        // Each message is its length, a space, then the message. For example, "19 S01 Localytics1
        // sOK" gives space 2 and end 3+19=22, and stores "S01 sOK" under Localytics1. Decoding
        // stops at the string's end or at a leading '*'.
        while (encoded != null && i < encoded.length() && encoded.charAt(i) != '*') {
            int space = encoded.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(encoded.substring(i, space));
            String message = encoded.substring(space + 1, end);
            String[] parts = message.split(" ", 3);
            results.computeIfAbsent(parts[1], k -> new ArrayList<>()).add(parts[0] + " " + parts[2]);
            i = end;
        }
    }
}
