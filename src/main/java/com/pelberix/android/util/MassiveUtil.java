/*
 * Gives the app one place for its debug switch and for debug logging under the tag Massive.
 * getBuildConfigValue reads a BuildConfig constant by reflection, so this code can ask for the
 * app's values without depending on the app's generated class.
 */
package com.pelberix.android.util;

import android.content.Context;
import android.util.Log;

/**
 * The app's shared helpers: its debug flag, read from the app's own BuildConfig, and the debug
 * trace. com.pelberix.videoplayer.util.MassiveUtil delegates its trace here.
 */
public class MassiveUtil
{
	static final String TAG = "Massive";

	/**
	 * Set by the application at start from its BuildConfig.DEBUG.
	 */
	public static boolean DEBUG;

	/**
	 * The value of the static field fieldName in the app's generated BuildConfig class (the one in
	 * the context's package), or null when that class or field does not exist.
	 */
	public static Object getBuildConfigValue(Context context, String fieldName)
	{
		try
		{
			// The class is looked up by the runtime package name; when that differs from the Java
			// package BuildConfig was generated in, forName fails and null comes back.
			Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
			return buildConfig.getField(fieldName).get(null);
		}
		catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e)
		{
			return null;
		}
	}

	public static void trace(String message)
	{
		Log.d(TAG, message);
	}
}
