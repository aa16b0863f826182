/*
 * Forwards trace messages unchanged to the app's helper, so player code logs under the same
 * Massive tag.
 */
package com.pelberix.videoplayer.util;

/**
 * The player's name for the app's helper: the code is in com.pelberix.android.util.MassiveUtil.
 */
public class MassiveUtil
{
	public static void trace(String message)
	{
		com.pelberix.android.util.MassiveUtil.trace(message);
	}
}
