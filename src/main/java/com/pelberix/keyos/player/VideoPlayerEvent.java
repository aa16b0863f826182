/*
 * Event name strings that MediaPlayerListener and VideoPlayerActivity dispatch through ToHaxe.
 * Most values equal their constant's name, but ON_VIDEO_DURATION and ON_VIDEO_POSITION drop the
 * ON_ prefix, so the receiver must match on the values.
 */
package com.pelberix.keyos.player;

public class VideoPlayerEvent
{
	public final static String PLAYBACK_STARTED = "PLAYBACK_STARTED";
	public final static String PLAYBACK_PAUSED = "PLAYBACK_PAUSED";
	public final static String PLAYBACK_COMPLETED = "PLAYBACK_COMPLETED";
	public final static String PLAYBACK_STOPPED = "PLAYBACK_STOPPED";
	public final static String SEEKING_STARTED = "SEEKING_STARTED";
	public final static String SEEKING_STOPPED = "SEEKING_STOPPED";
	public final static String BUFFER_EMPTY = "BUFFER_EMPTY";
	public final static String BUFFER_UPDATE = "BUFFER_UPDATE";
	public final static String BUFFER_FULL = "BUFFER_FULL";
	public final static String ON_VIDEO_DURATION = "VIDEO_DURATION";
	public final static String METADATA_LOADED = "METADATA_LOADED";
	public final static String VOLUME_CHANGED = "VOLUME_CHANGED";
	public final static String SEEKTO = "SEEKTO";
	public final static String ON_METADATAS = "ON_METADATAS";
	/**
	 * Sent with the position in whole seconds, or with -1 on completion.
	 */
	public final static String ON_VIDEO_POSITION = "VIDEO_POSITION";
	
}
