/*
 * Controls VideoPlayerActivity by starting it with intents from the activity held in Settings.
 * Each command becomes an intent whose action names it. Seek also carries its value under
 * ExtraValue.
 */
package com.pelberix.keyos.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class VideoPlayer
{
	static void sendAction(String action)
	{
		Intent intent = createAction(action);
		sendIntent(intent);
	}

	/**
	 * value is in seconds; the activity multiplies it by 1000.
	 */
	static void sendAction(String action, int value)
	{
		Intent intent = createAction(action);
		intent.putExtra(VideoPlayerActivity.ExtraValue, value);
		sendIntent(intent);
	}

	static Intent createIntent()
	{
		Context context = Settings.getContext();
		return new Intent(context, VideoPlayerActivity.class);
	}

	static Intent createAction(String action)
	{
		Intent intent = createIntent();
		intent.setAction(action);

		return intent;
	}

	static void sendIntent(Intent intent)
	{
		Activity activity = Settings.getActivity();

		activity.startActivity(intent);
	}

	/**
	 * This intent has no action, so processIntent ignores it and the activity only opens.
	 */
	public static void prepare()
	{
		Activity activity = Settings.getActivity();
		Context context = activity.getApplicationContext();
		Intent intent = new Intent(context, VideoPlayerActivity.class);

		sendIntent(intent);
	}

	public static void play()
	{
		sendAction(VideoPlayerActivity.ActionPlay);
	}

	public static void pause()
	{
		sendAction(VideoPlayerActivity.ActionPause);
	}

	public static void seek(int position)
	{
		sendAction(VideoPlayerActivity.ActionSeek, position);
	}

	public static void stop()
	{
		sendAction(VideoPlayerActivity.ActionStop);
	}
}
