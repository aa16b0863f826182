package org.crosswalk.engine;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Stand-in for the Crosswalk web view engine of cordova-plugin-crosswalk-webview (its xwalk
 * library is not served). Selected by config.xml's "webview" preference: Cordova creates it by
 * reflection with (Context, CordovaPreferences). It is Cordova's engine over Android's WebView,
 * whose view is an XWalkCordovaView.
 */
public class XWalkWebViewEngine extends SystemWebViewEngine {

    public XWalkWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new XWalkCordovaView(context), preferences);
    }
}
