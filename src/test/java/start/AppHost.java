/*
 * Runs the app once, outside the test run, and prints what started. It starts the HSS server on a
 * fresh temporary folder and asks the package manager for the launch intent. It then builds that
 * activity through its lifecycle with the intent and prints the application class, the activity
 * class and the loaded URL. The server is stopped in finally, whether or not startup succeeds.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.hss.StandInHssServer;

/**
 * The README's start: runs the app in its host, Robolectric, against the stand-in HSS server. Robolectric creates the
 * manifest's application; this starts the manifest's launcher activity as Android does, prints what it loaded and exits.
 * Not a test (its name keeps it out of the test run): `mvn -o -q test -Dtest=AppHost`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        StandInHssServer server = StandInHssServer.start(data);
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application created: " + app.getClass().getName());
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher class name comes from the manifest, so it is loaded by name and cast;
            // the cast cannot be checked, hence the suppression.
            Class<? extends Activity> launcher =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            CordovaActivity activity = (CordovaActivity) Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("Launcher activity started: " + activity.getClass().getName());
            // The web view field is read by reflection, as JsBridge does, to get the URL the start
            // page loaded.
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            System.out.println("Start page loaded: " + ((CordovaWebView) appView.get(activity)).getUrl());
        } finally {
            server.stop();
        }
    }
}
