package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Localytics SDK's activity lifecycle callbacks (com.localytics.android, not
 * served here). Where the SDK opens and closes sessions, this records each callback as
 * "<callback> <activity class>" (for example "resumed com.sytetia.uk.Sytetia"); a run reads them
 * back through recordedActivities().
 */
public class LocalyticsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final List<String> seen = new ArrayList<>();

    /**
     * The context is ignored, and every instance writes to one static list that is never cleared.
     */
    public LocalyticsActivityLifecycleCallbacks(Context context) {
    }

    private static synchronized void record(String callback, Activity activity) {
        seen.add(callback + " " + activity.getClass().getName());
    }

    public static synchronized List<String> recordedActivities() {
        return new ArrayList<>(seen);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        record("created", activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        record("started", activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        record("resumed", activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        record("paused", activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        record("stopped", activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        record("destroyed", activity);
    }
}
