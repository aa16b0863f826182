/*
 * Shows that the UserAgent plugin's set and reset actions are posted to the main looper. When exec
 * is called from a separate thread, it returns with the user agent unchanged and no result queued.
 * Only after the main looper idles do the new value and the OK answer appear. reset brings back
 * the value read before any change.
 */
package com.pelberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytetia.uk.Sytetia;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.crosswalk.engine.XWalkCordovaView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The UserAgent plugin sets and resets the web view's user agent on the UI thread, then answers. */
@RunWith(RobolectricTestRunner.class)
public class UserAgentPluginTest {

    @Test
    public void setAndResetApplyOnTheUiThreadBeforeSuccess() throws Exception {
        JsBridge js = new JsBridge(Robolectric.buildActivity(Sytetia.class).setup().get());
        XWalkCordovaView view = (XWalkCordovaView) js.appView.getView();
        String original = view.getSettings().getUserAgentString();

        String set = execFromJsThread(js, "set", "Sytetia-TV/2.1");
        // The JS thread's call returned; the UI thread has not run the change yet, so no answer either.
        assertEquals(original, view.getSettings().getUserAgentString());
        assertTrue(js.results(set).isEmpty());
        // Runs the posted task; the new setting and the OK answer show up together after it.
        ShadowLooper.idleMainLooper();
        assertEquals("Sytetia-TV/2.1", view.getSettings().getUserAgentString());
        assertEquals(List.of("S01 sOK"), js.results(set));

        String reset = execFromJsThread(js, "reset");
        ShadowLooper.idleMainLooper();
        assertEquals(original, view.getSettings().getUserAgentString());
        assertEquals(List.of("S01 sOK"), js.results(reset));
    }

    /** The page's exec arrives on the web view's JavaScript thread, not the UI thread. */
    static String execFromJsThread(JsBridge js, String action, Object... args) throws Exception {
        AtomicReference<Object> id = new AtomicReference<>();
        // A lambda can't throw checked exceptions, so exec's failure is carried back through the
        // same reference as the id and rethrown after join.
        Thread jsThread = new Thread(() -> {
            try {
                id.set(js.exec("UserAgent", action, args));
            } catch (Exception e) {
                id.set(e);
            }
        });
        jsThread.start();
        // join also makes the other thread's writes, including the bridge's decoded results,
        // visible to the test thread before results is read.
        jsThread.join();
        if (id.get() instanceof Exception) throw (Exception) id.get();
        return (String) id.get();
    }
}
