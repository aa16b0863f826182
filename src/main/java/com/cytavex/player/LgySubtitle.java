package com.cytavex.player;

/**
 * One subtitle cue shown by an LgyPlayer: its id (the one later given to onHideSubtitle) and its
 * text. Instances are made by the native player (LgyPlayer.getCurrentSubtitle) through the
 * constructor LgySubtitle(int id, String text).
 */
public class LgySubtitle
{
	private final int mId;
	private final String mText;

	public LgySubtitle(int id, String text)
	{
		mId = id;
		mText = text;
	}

	public int getId()
	{
		return mId;
	}

	public String getText()
	{
		return mText;
	}
}
