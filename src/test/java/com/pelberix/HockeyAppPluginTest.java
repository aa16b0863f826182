/*
 * Drives the HockeyApp plugin through JsBridge in the order a page would. It calls initialize with
 * a too-short id, then a valid initialize, installs the crash handler, forces a crash, queues the
 * update check, and finally opens login and feedback. Much of the plugin's work lands on other
 * threads or as started activities, so each step waits on its visible effect. These effects are
 * the default uncaught handler being replaced, the crash reaching the handler set earlier, a saved
 * stacktrace file, a held task and a started screen.
 */
package com.pelberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sytetia.uk.Sytetia;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.hockeyapp.android.ExceptionHandler;
import net.hockeyapp.android.FeedbackActivity;
import net.hockeyapp.android.LoginActivity;
import net.hockeyapp.android.utils.AsyncTaskUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testsupport.Await;

/** The HockeyApp plugin, called as the page calls it, drives the real HockeySDK 5.2.0. */
@RunWith(RobolectricTestRunner.class)
public class HockeyAppPluginTest {

    @Test
    public void pluginDrivesHockeySdk() throws Exception {
        Sytetia activity = Robolectric.buildActivity(Sytetia.class).setup().get();
        JsBridge js = new JsBridge(activity);

        // A 4-character id: HockeyApp's check throws, and Cordova answers with the exception's (null) message.
        assertEquals(List.of("F09 N"), js.results(js.exec("HockeyApp", "initialize", "a1b2")));
        // "F09 N" reads, in JsBridge's format, as failure, keep flag 0, status 9 and a null
        // payload; the log must also hold the IllegalArgumentException behind it.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.throwable instanceof IllegalArgumentException));
        // A valid call is no invalid action: nothing comes back.
        assertEquals(List.of(), js.results(js.exec("HockeyApp", "initialize", "0123456789abcdef0123456789abcdef")));

        // Android's own handler of uncaught exceptions (it ends the process), which HockeySDK's handler passes on to.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Installed before checkForCrash so that this is the default HockeySDK's handler finds;
        // the AtomicReference carries the crash back from the thread that threw it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        js.exec("HockeyApp", "checkForCrash");
        Await.until("crash handler", () -> Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        // Debug build of the HockeyApp library: the crash happens, and HockeySDK saves it for the next start.
        js.exec("HockeyApp", "forceCrash");
        Await.until("crash", () -> crash.get() != null);
        assertTrue(crash.get().getMessage().startsWith("Test crash at "));
        File[] saved = activity.getFilesDir().listFiles((d, n) -> n.endsWith(".stacktrace"));
        // The forced crash is the only one in this fresh files directory, so exactly one
        // stacktrace file is expected, and its text must contain the crash message.
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8).contains(crash.get().getMessage()));

        // The update check is a task to HockeyApp's server; it is held here, so nothing is sent.
        List<Runnable> held = new ArrayList<>();
        // Every task HockeySDK submits is added to the list instead of running; the executor is
        // reset right after so later steps run normally, leaving one held task for the update
        // check.
        AsyncTaskUtils.setCustomExecutor(held::add);
        js.exec("HockeyApp", "checkForUpdate");
        AsyncTaskUtils.setCustomExecutor(null);
        assertEquals(1, held.size());

        // Nobody logged in yet: HockeySDK asks for the login.
        String login = js.exec("HockeyApp", "login", "f00dfeedf00dfeedf00dfeedf00dfeed");
        Await.until("login screen", () -> opened(activity, LoginActivity.class));
        String feedback = js.exec("HockeyApp", "feedback");
        Await.until("feedback screen", () -> opened(activity, FeedbackActivity.class));
        assertEquals(List.of(), js.results(login));
        assertEquals(List.of(), js.results(feedback));
    }

    /**
     * Takes started intents off the activity's queue until one names the given screen; intents
     * passed over are consumed, so a later call won't see them. It returns false once the queue is
     * empty, letting Await poll again.
     */
    static boolean opened(Sytetia activity, Class<?> screen) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return true;
        }
        return false;
    }
}
