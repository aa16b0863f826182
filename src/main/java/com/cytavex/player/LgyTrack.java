package com.cytavex.player;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One elementary track of the media opened by an LgyPlayer: its type, its index in the player
 * (the number given to selectTrack) and its metadata ("language", "name", ...).
 * Instances are made by the native player (LgyPlayer.getTracks) through the constructor
 * LgyTrack(int index, int type, String[] keys, String[] values), where type is a TrackType ordinal
 * and keys[i] goes with values[i].
 */
public class LgyTrack
{
	/**
	 * Track types. The ordinal is the native type number (LgyPlayer.selectTrack and
	 * getSelectedTrackIndex send it), so the order of the constants must not change.
	 */
	public enum TrackType
	{
		TYPE_VIDEO,
		TYPE_AUDIO,
		TYPE_SUBTITLE
	}

	private final int mIndex;
	private final TrackType mType;
	private final Map<String, String> mMetadatas = new HashMap<String, String>();

	/**
	 * Called from native code. An unknown type number leaves the type null; a null key is
	 * skipped, and arrays of different lengths are read up to the shorter one.
	 */
	public LgyTrack(int index, int type, String[] keys, String[] values)
	{
		mIndex = index;
		mType = (type >= 0 && type < TrackType.values().length) ? TrackType.values()[type] : null;
		if (keys != null && values != null)
		{
			for (int i = 0; i < keys.length && i < values.length; i++)
			{
				if (keys[i] != null)
					mMetadatas.put(keys[i], values[i]);
			}
		}
	}

	public TrackType getType()
	{
		return mType;
	}

	public int getIndex()
	{
		return mIndex;
	}

	/** @return all metadata of the track, read-only */
	public Map<String, String> getMetadatas()
	{
		return Collections.unmodifiableMap(mMetadatas);
	}

	/** @return the value for the key, or null when the track has none */
	public String getMetadata(String key)
	{
		return mMetadatas.get(key);
	}
}
