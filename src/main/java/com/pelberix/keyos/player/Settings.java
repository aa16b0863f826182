/*
 * Process-wide static store for playback options and the host activity; setters write it, and
 * VideoPlayer and VideoPlayerActivity read it. No value is validated. Unset strings stay null and
 * unset booleans stay false, except that allowDimming starts true. setActivity must run before
 * getContext or getActivity is used.
 */
package com.pelberix.keyos.player;

import android.app.Activity;
import android.content.Context;

public class Settings
{
	static Activity activity;
	static boolean allowAirPlay;
	static String licenseUrl;
	static String title;
	static boolean autoPlay;
	static boolean loop;
	static boolean debug;
	static String source;
	static boolean allowDimming = true;
	/**
	 * Seconds; VideoPlayerActivity truncates it to int and multiplies by 1000, so 12.7 becomes
	 * 12000 ms.
	 */
	static float startPosition = 0.0f;

    public static float getStartingPosition()
    {
        return startPosition;
    }

    public static void setStartPosition(float value)
    {
        startPosition = value;
    }

	public static void setActivity(Activity instance)
	{
		activity = instance;
	}

	public static Context getContext()
	{
		// Throws NullPointerException if setActivity has not been called.
		return activity.getApplicationContext();
	}

	public static Activity getActivity()
	{
		return activity;
	}

	public static boolean getAllowDimming()
	{
		return allowDimming;
	}

	public static void setAllowDimming(boolean mode)
	{
		allowDimming = mode;
	}

	public static String getTitle()
	{
		return title;
	}

	public static void setTitle(String value)
	{
		title = value;
	}

	public static String getSource()
	{
		return source;
	}

	public static void setSource(String value)
	{
		source = value;
	}

	public static String getLicenceUrl()
	{
		return licenseUrl;
	}

	public static void setLicenseUrl(String value)
	{
		licenseUrl = value;
	}

	public static boolean getAutoPlay()
	{
		return autoPlay;
	}

	public static void setAutoPlay(boolean value)
	{
		autoPlay = value;
	}

	public static boolean getLoop()
	{
		return loop;
	}

	public static void setLoop(boolean value)
	{
		loop = value;
	}

	public static boolean getAllowAirPlay()
	{
		return allowAirPlay;
	}

	public static void setAllowAirPlay(boolean value)
	{
		allowAirPlay = value;
	}

    public static void setDebug(boolean value)
    {
        debug = value;
    }

    public static boolean getDebug()
    {
        return debug;
    }
}
