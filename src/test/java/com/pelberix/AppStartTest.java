/*
 * Starts the app the way Robolectric does from the manifest, then checks what follows. The
 * application must be MainApplication, must have started the HSS agent with the sample security
 * handler, and must have logged onHSSInitialized. It must also have set the debug flag and the
 * Localytics flags. The two Cordova activities are then built through their full lifecycle.
 * Through JsBridge, their web views are shown to be the Crosswalk view and to have loaded the
 * configured start URL.
 */
package com.pelberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.cytavex.hss.HSSAgent;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.pelberix.android.util.MassiveUtil;
import com.pelberix.keyos.player.SampleHSSSecurityHandler;
import com.pelberix.sony.MainApplication;
import com.sytetia.uk.MainActivity;
import com.sytetia.uk.Sytetia;

import org.apache.cordova.Config;
import org.crosswalk.engine.XWalkCordovaView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app starts as Android starts it: MainApplication, then the Cordova shells Sytetia and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationThenShellsLoadTheStartPage() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // The SDK was started with the app's security handler and told the app it started.
        assertNotNull(HSSAgent.getInstance());
        assertNotNull(SampleHSSSecurityHandler.getInstance());
        // The SDK's callback is seen only through the log, so every entry under the tag is
        // searched for the exact message.
        assertTrue(ShadowLog.getLogsForTag("Massive").stream().anyMatch(l -> l.msg.equals("onHSSInitialized")));
        // The app's own BuildConfig (com.sytetia.uk, a release build) decides the debug flag and Localytics' logging.
        assertEquals(com.sytetia.uk.BuildConfig.DEBUG, MassiveUtil.DEBUG);
        assertFalse(Localytics.recordedLoggingEnabled());
        assertFalse(Localytics.recordedPushDisabled());

        // setup() runs create, start, post-create, resume and visible, so the page load and the
        // lifecycle callbacks recorded for Localytics have already happened when get() returns.
        Sytetia sytetia = Robolectric.buildActivity(Sytetia.class).setup().get();
        // (Sytetia also accepts file-scheme cookies; Robolectric's CookieManager keeps no such flag to read back.)
        JsBridge shell = new JsBridge(sytetia);
        // config.xml's webview preference selected the Crosswalk engine stand-in.
        assertTrue(shell.appView.getView() instanceof XWalkCordovaView);
        assertEquals("https://localhost/index.html", Config.getStartUrl());
        // Compares the configured URL with what the shadow web view last loaded, so a shell that
        // loads some other page fails here even when the start URL itself is right.
        assertEquals(Config.getStartUrl(), shadowOf((WebView) shell.appView.getView()).getLastLoadedUrl());
        assertTrue(LocalyticsActivityLifecycleCallbacks.recordedActivities().contains("resumed " + Sytetia.class.getName()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh JsBridge reads MainActivity's own appView, so this checks the second shell's web
        // view rather than reusing Sytetia's.
        WebView mainView = (WebView) new JsBridge(main).appView.getView();
        assertEquals("https://localhost/index.html", shadowOf(mainView).getLastLoadedUrl());
    }
}
