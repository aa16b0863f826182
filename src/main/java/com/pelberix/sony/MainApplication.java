/*
 * Sets up the application process. It reads the build's DEBUG flag into MassiveUtil.DEBUG and
 * registers Localytics lifecycle callbacks for the app's activities. It then turns Localytics
 * logging on only in debug builds and leaves push enabled.
 */
package com.pelberix.sony;

import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.pelberix.android.util.MassiveUtil;
import com.pelberix.keyos.player.VideoPlayerApplication;

public class MainApplication extends VideoPlayerApplication
{
	@Override
	public void onCreate() {
		super.onCreate();
		MassiveUtil.DEBUG = (Boolean) MassiveUtil.getBuildConfigValue(this, "DEBUG");

		LocalyticsActivityLifecycleCallbacks callback = new LocalyticsActivityLifecycleCallbacks(this);
		this.registerActivityLifecycleCallbacks(callback);

		Localytics.setLoggingEnabled(MassiveUtil.DEBUG);
		Localytics.setPushDisabled(false);

	}
}
