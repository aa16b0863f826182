/*
 * Sets up device state the SDK reads. This is the ANDROID_ID in Robolectric's secure settings and
 * two static flags of HSSPlayer that are set by reflection.
 */
package testsupport;

import android.provider.Settings;

import com.cytavex.hss.HSSPlayer;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/** The device as the SDK sees it: its id, and the native libraries HSSPlayer takes as verified and loaded. */
public final class Device {
    private Device() {}

    /** Gives the device an id (Settings.Secure.ANDROID_ID), which the SDK hashes into its fingerprint and keys. */
    public static void setId(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /**
     * Sets HSSPlayer's own flags that tell lgyhss (sHssLibLoaded) and lgyplayer/lgysplayer (sLibsChecked) were verified
     * and loaded; true starts behind NativeLibraryLoader's check, false leaves the check in force.
     */
    public static void playerLibrariesLoaded(boolean loaded) throws Exception {
        for (String flag : new String[] {"sHssLibLoaded", "sLibsChecked"}) {
            Field f = HSSPlayer.class.getDeclaredField(flag);
            f.setAccessible(true);
            // The target is null because both fields are static; they always get the same value.
            f.setBoolean(null, loaded);
        }
    }
}
