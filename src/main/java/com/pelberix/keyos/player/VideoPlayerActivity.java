/*
 * Full-screen player screen driven by intents from VideoPlayer. onCreate sets up the view from
 * Settings and handles the launching intent; later commands arrive through onNewIntent.
 * processIntent maps the action strings to play, pause, stop or seek. A MediaPlayerListener is
 * created once the view is attached, because it needs the view's player. play builds a playlist
 * item from the source, licence URL and start position in Settings.
 */
package com.pelberix.keyos.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.data.HSSPlaylist;
import com.cytavex.hss.data.HSSPlaylistItem;
import com.cytavex.hss.views.HSSPlayerView;
import com.cytavex.player.LgyPlayer;
import com.pelberix.videoplayer.event.ToHaxe;
import com.pelberix.android.util.MassiveUtil;

public class VideoPlayerActivity extends FragmentActivity //
		implements LgyPlayer.AdaptiveStreamingListener, View.OnAttachStateChangeListener//
{
	static public String ActionPlay = "ActionPlay";
	static public String ActionPause = "ActionPause";
	static public String ActionSeek = "ActionSeek";
	static public String ActionStop = "ActionStop";
	static public String ExtraValue = "value";

	HSSPlayer player;
	HSSPlayerView playerView;
	MediaPlayerListener listener;
	HSSPlaylistItem item;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		playerView = findViewById(R.id.playerView);
		// Hands the view whatever was retained across a configuration change, or null when nothing
		// was.
		playerView.setRetainedNonInstanceStateObject(getLastCustomNonConfigurationInstance());
		playerView.goFullscreen();
		playerView.showDebugInfos(Settings.getDebug());
		playerView.showFullscreenButton(false);
		playerView.setAdaptiveStreamingListener(this);
		playerView.addOnAttachStateChangeListener(this);
		
		// The launching intent may have no action (see VideoPlayer.prepare), in which case nothing
		// is done.
		processIntent(getIntent());
	}

	@Override
	public void onViewAttachedToWindow(View v)
	{
		// A new listener is made on each attach, and it overwrites MediaPlayerListener's static
		// view and player.
		player = playerView.getPlayer();
        listener = new MediaPlayerListener(playerView);
	}

	@Override
	public void onViewDetachedFromWindow(View v)
	{

	}

	@Override
	public void onBackPressed()
	{
		MassiveUtil.trace("onBackPressed");
		// Dispatched before super finishes the activity, so the receiver is told on every back
		// press and every stop.
		ToHaxe.dispatchEvent(VideoPlayerEvent.PLAYBACK_STOPPED);
		super.onBackPressed();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// onNewIntent looks the view up again before the next play, pause or seek.
		playerView = null;
		item = null;
	}

	public void play()
	{
		String source = Settings.getSource();
		String licenseUrl = Settings.getLicenceUrl();
		item = HSSPlaylistItem.createWithUrls(source, licenseUrl, null);
		// Seconds are truncated to milliseconds, so a start of 12.7 becomes 12000.
		item.setStartPosition(((int) Settings.getStartingPosition()) * 1000);
		HSSPlaylist playlist = playerView.getPlaylist();
		playlist.addItem(item);
	}

	public void pause()
	{
		playerView.pause();
	}

	public void seek(int position)
	{
		// Seconds are converted to milliseconds, so 30 becomes 30000.
		playerView.getPlayer().setPosition(position * 1000);
	}

	public void stop()
	{
		MassiveUtil.trace("stop");
        // Reuses the back path, so stop also dispatches PLAYBACK_STOPPED.
        onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// onStop clears playerView, so it is looked up again here.
		if (playerView == null)
			playerView = findViewById(R.id.playerView);
		processIntent(intent);
	}

	void processIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (action != null)
			{
				if (action.equals(ActionPlay))
					play();
				else if (action.equals(ActionPause))
					pause();
				else if (action.equals(ActionStop))
					stop();
				else if (action.equals(ActionSeek))
				{
					// A missing extra defaults to 0, which seeks to the start.
					int position = intent.getIntExtra(ExtraValue, 0);
					seek(position);
				}
			}
		}
	}

	@Override
	public void onNewVideoLevelSelected(int level, int bandwidth)
	{
		// Integer division by 1024, so 2048000 prints 2000.
		MassiveUtil.trace("Now using bandwidth " + bandwidth / 1024 + "kpbs for video");
	}

	@Override
	public void onNewAudioLevelSelected(int level, int bandwidth)
	{
		MassiveUtil.trace("Now using bandwidth " + bandwidth / 1024 + "kpbs for audio");
	}
}
