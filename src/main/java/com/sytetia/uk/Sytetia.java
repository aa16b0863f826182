package com.sytetia.uk;

import android.os.Bundle;
import android.webkit.CookieManager;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class Sytetia extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Enable cookies for local files, before init makes the web view
        CookieManager.setAcceptFileSchemeCookies(true);
        super.init();
        // Cookies are enabled before the start page loads, so its first requests can already use
        // them.
        super.loadUrl(Config.getStartUrl());
    }
}
