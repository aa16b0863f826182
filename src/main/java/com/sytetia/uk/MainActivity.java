/*
 * Cordova activity that opens the app's configured launch page once created.
 */
package com.sytetia.uk;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called after the base onCreate, so the activity is set up before loading.
        loadUrl(launchUrl);
    }
}
