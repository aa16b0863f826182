package org.crosswalk.engine;

import android.content.Context;

import org.apache.cordova.engine.SystemWebView;

/**
 * Stand-in for Crosswalk's XWalkCordovaView (an XWalkView in the real plugin), the view of
 * XWalkWebViewEngine: Android's WebView as Cordova uses it.
 */
public class XWalkCordovaView extends SystemWebView {

    public XWalkCordovaView(Context context) {
        super(context);
    }

    /**
     * Sets the user agent of the pages loaded from now on; null restores the default one.
     */
    public void setUserAgentString(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }
}
