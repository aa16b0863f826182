/*
 * Turns player callbacks into ToHaxe events and error codes. The constructor stores the view in a
 * static field and registers this object on both the view and its underlying HSSPlayer. It then
 * sends the duration once and starts a one-second position poll on a Handler. videoView and player
 * are static, so the static helpers read whichever listener was constructed last. On completion it
 * sends events, asks VideoPlayer to stop and cancels the poll.
 */
package com.pelberix.keyos.player;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Handler;

import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.views.HSSPlayerView;
import com.pelberix.videoplayer.event.ToHaxe;

public class MediaPlayerListener//
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener//
{
	static HSSPlayerView videoView;
	static HSSPlayer player;

	/**
	 * new Handler() binds to the looper of the thread that builds the listener, so the poll runs
	 * on that thread.
	 */
	final Handler handler = new Handler();
	final Runnable onEverySecond = new Runnable()
	{
		// Last second that was sent; starts at 0.
		int prevPos;

		@Override
		public void run()
		{
			if (videoView != null)
			{
				// Milliseconds are truncated to whole seconds, so 2500 becomes 2.
				int pos = ((int) player.getPosition()) / 1000;

				if (prevPos != pos)
				{
					// Second 0 is never sent, so only changes to a nonzero second go out; for
					// example, moving from 0 to 1 sends 1.
					if (pos != 0)
					{
						ToHaxe.dispatchIntEvent(VideoPlayerEvent.ON_VIDEO_POSITION, pos);
						prevPos = pos;
					}
				}

				// Reschedules only while videoView is non-null; otherwise the loop ends.
				handler.postDelayed(this, 1000);
			}
		}
	};


	public MediaPlayerListener(HSSPlayerView video)
	{
		videoView = video;
		addListeners();
	}

	public void addListeners()
	{
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnInfoListener(this);

        // The helper calls below read this static field, so it must be set before they run.
        player = videoView.getPlayer();

		player.setOnBufferingUpdateListener(this);
		player.setOnInfoListener(this);
		player.setOnVideoSizeChangedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		videoWidth();
		videoDuration();
		videoPosition();
	}

	@Override
	@SuppressLint("InlinedApi")
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		switch (what)
		{
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			ToHaxe.dispatchEvent(VideoPlayerEvent.BUFFER_EMPTY);
			break;

		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			ToHaxe.dispatchEvent(VideoPlayerEvent.BUFFER_FULL);
			break;

		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			ToHaxe.dispatchIntEvent(VideoPlayerEvent.ON_METADATAS, -1);
			break;

		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			ToHaxe.dispatchEvent(VideoPlayerEvent.PLAYBACK_STARTED);
			break;
		}

		// Under MediaPlayer's contract, false means the info was not handled.
		return false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// A server-died error is classified by what, and all other errors by extra; for example,
		// what=MEDIA_ERROR_UNKNOWN with extra=MEDIA_ERROR_IO sends DECODE_ERROR.
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
		{
			ToHaxe.dispatchError(VideoError.NETWORK_ERROR);
		}
		else
		{
			switch (extra)
			{
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				ToHaxe.dispatchError(VideoError.UNSUPPORTED_FORMAT);
				break;

			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				ToHaxe.dispatchError(VideoError.DECODE_ERROR);
				break;
			case MediaPlayer.MEDIA_ERROR_IO:
				ToHaxe.dispatchError(VideoError.DECODE_ERROR);
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				ToHaxe.dispatchError(VideoError.NETWORK_ERROR);
				break;
			default:
				ToHaxe.dispatchError(VideoError.UNKNOWN_ERROR);
				break;
			}
		}
		
		// Under MediaPlayer's contract, returning false leads to onCompletion being called after
		// an error.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		ToHaxe.dispatchEvent(VideoPlayerEvent.PLAYBACK_COMPLETED);
		// -1 tells the receiver that playback has ended.
		ToHaxe.dispatchIntEvent(VideoPlayerEvent.ON_VIDEO_POSITION, -1);
		// stop sends ActionStop to VideoPlayerActivity, which dispatches PLAYBACK_STOPPED through
		// onBackPressed.
		VideoPlayer.stop();
		handler.removeCallbacks(onEverySecond);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		ToHaxe.dispatchIntEvent(VideoPlayerEvent.BUFFER_UPDATE, percent);
	}
	
	static void videoWidth()
	{
		player.getVideoWidth();
		player.getVideoHeight();
	}

	static void videoDuration()
	{
		// Milliseconds are truncated to seconds, so 90500 becomes 90.
		int duration = ((int) player.getDuration()) / 1000;
		ToHaxe.dispatchIntEvent(VideoPlayerEvent.ON_VIDEO_DURATION, duration);
	}

	static void bufferFull()
	{
		ToHaxe.dispatchEvent(VideoPlayerEvent.BUFFER_FULL);
	}

	void videoPosition()
	{
		handler.postDelayed(onEverySecond, 1000);
	}
}
