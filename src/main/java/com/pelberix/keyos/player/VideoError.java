/*
 * String error codes that MediaPlayerListener passes to ToHaxe.dispatchError; each value equals
 * its constant's name.
 */
package com.pelberix.keyos.player;

public class VideoError
{
	public final static String PLAYBACK_ABORTED = "PLAYBACK_ABORTED";
	public final static String NETWORK_ERROR = "NETWORK_ERROR";
	public final static String DECODE_ERROR = "DECODE_ERROR";
	public final static String UNSUPPORTED_FORMAT = "UNSUPPORTED_FORMAT";
	public final static String UNKNOWN_ERROR = "UNKNOWN_ERROR";
}
