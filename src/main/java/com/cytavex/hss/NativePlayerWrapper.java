/*
 * Adapts the platform MediaPlayer to the PlayerWrapper contract. Most calls forward to mediaPlayer
 * while it is non-null and otherwise return a sentinel such as -1, 0, false or null. Once
 * release() clears the field, each call that touches the player takes that sentinel path, because
 * nothing creates a new MediaPlayer. Features with no MediaPlayer counterpart (tracks, DRM,
 * subtitles, IO callbacks, license data, module handlers) are empty methods or return fixed
 * values. Playback follows MediaPlayer's order: register listeners, call open() (data source plus
 * prepareAsync), wait for the prepared callback, then call start().
 */
package com.cytavex.hss;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;
import com.cytavex.splayer.SPlayerVerimatrixHandler;

final class NativePlayerWrapper extends PlayerWrapper {

	/**
	 * Set by the constructor and cleared only by release(), so a null value means the wrapper has
	 * been released for good.
	 */
	private MediaPlayer	mediaPlayer	= null;

	public NativePlayerWrapper() {
		mediaPlayer = new MediaPlayer();
	}

	@Override
	public final int pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			return 0;
		}
		// -1 here and in start() and stop() means the wrapper was already released.
		return -1;
	}

	@Override
	public final long getPosition() {
		// Returns -1 when released, whereas SdrmPlayerWrapper returns 0 in the same case.
		return (mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1);
	}
	
	@Override
	public final boolean setPosition(long position) {
		if (mediaPlayer != null)
		{
			// MediaPlayer.seekTo takes an int, so the long position is narrowed before the call.
			mediaPlayer.seekTo((int) position);
			return true;
		}
		return false;
	}

	@Override
	public final boolean isPlaying() {
		return (mediaPlayer != null ? mediaPlayer.isPlaying() : false);
	}

	@Override
	public final void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Clearing the field makes a second release() a no-op and turns later calls into their
			// sentinel results.
			mediaPlayer = null;
		}
	}

	@Override
	public final long getDuration() {
		return (mediaPlayer != null ? mediaPlayer.getDuration() : 0);
	}

	@Override
	public final int getVideoWidth() {
		return (mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0);
	}

	@Override
	public final int getVideoHeight() {
		return (mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0);
	}
	
	@Override
	public final double getPictureAspectRatio() {
		// A fixed 16:9 ratio (about 1.778) is reported whatever the stream's real size; the real
		// size comes from getVideoWidth and getVideoHeight.
		return 16. / 9;
	}
	
	@Override
	public final double getSampleAspectRatio() {
		// Square pixels are assumed, so the sample ratio is always 1.
		return 1;
	}

	@Override
	public final LgyTrack[] getTracks() {
		// No track list is available, so callers of getTracks must handle null.
		return null;
	}

	@Override
	public final boolean selectTrack(LgyTrack.TrackType type, int track_id) {
		return false;
	}

	@Override
	public final int getSelectedTrackIndex(LgyTrack.TrackType type) {
		return -1;
	}

	/**
	 * Only the holder is passed on; width, height and background color are ignored.
	 */
	@Override
	public final void setDisplay(SurfaceHolder holder, int width, int height, int backgroundColor) {
		if (mediaPlayer != null)
			mediaPlayer.setDisplay(holder);
	}

	@Override
	public final void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
		if (mediaPlayer != null)
			mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
	}

	@Override
	public final void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
		if (mediaPlayer != null)
			mediaPlayer.setOnPreparedListener(onPreparedListener);
	}

	@Override
	public final void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		if (mediaPlayer != null)
			mediaPlayer.setOnCompletionListener(onCompletionListener);
	}

	@Override
	public final void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
		if (mediaPlayer != null)
			mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
	}

	@Override
    public final void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
		if (mediaPlayer != null)
			mediaPlayer.setOnInfoListener(onInfoListener);
    }

	@Override
	public final void setExtraInfoListener(LgyPlayer.ExtraInfoListener extraInfoListener) {
		// not supported
	}

	@Override
	public final void setOnErrorListener(final MediaPlayer.OnErrorListener onErrorListener) {
		if (mediaPlayer != null)
			mediaPlayer.setOnErrorListener(onErrorListener);
	}

	@Override
	public final void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener) {
		// not supported
	}

	@Override
	public final void setCustomDRMCredentialsHandler(LgyDRMHandler handler) {
		// not supported
	}

	@Override
	public final void setIOCallback(int io_callback) {
		// not supported
	}

	@Override
	public final int open(String filename) {
		// -1 is returned both when the wrapper is released and when the data source is rejected.
		int ret = -1;
		if (mediaPlayer != null) {
			HSSLog.d("NativePlayerWrapper", "opening "+filename+" with native player");
			try {
				// If setDataSource throws, the stack trace is printed and the method returns -1
				// without preparing.
				mediaPlayer.setDataSource(filename);
			} catch (Exception e) {
				e.printStackTrace();
				return ret;
			}
			
			HSSLog.d("NativePlayerWrapper", "prepare native player async");
			// prepareAsync returns before preparation finishes. Readiness arrives through the
			// OnPreparedListener set by setOnPreparedListener, so start() should wait for that
			// callback.
			mediaPlayer.prepareAsync();
			// 0 means only that preparation was requested. Later failures are reported through the
			// OnErrorListener, not through this value.
			ret = 0;
		}
		
		return ret;
	}

	@Override
	public final int stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			return 0;
		}
		return -1;
	}

	@Override
	public final void setCustomDataAndURLForLicenses(byte[] customData, String licenseUrl) {
		// not supported
		
	}

	@Override
	public final void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
		// not supported
	}
	
	@Override
	public final int start() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
			return 0;
		}
		return -1;
	}
	
	@Override
	public final Object getPlayer() {
		// Returns the MediaPlayer, or null after release(), so callers that cast the result must
		// check for null.
		return mediaPlayer;
	}
	
	@Override
	public final void reset() {
		// MediaPlayer.reset returns the player to its idle state, so open() can be called again
		// with a new source.
		if (mediaPlayer != null)
			mediaPlayer.reset();
	}
	
	@Override
	public final long getLicenseEndDate() {
		// There is no license, so the end date is 0 and the message is null.
		return 0;
	}
	
	@Override
	public final String getLicenseMessage() {
		return null;
	}
	
	@Override
	public final void setScreenOnWhilePlaying(boolean screenOn) {
		if (mediaPlayer != null)
			mediaPlayer.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public final void setModuleHandler(SPlayerModuleInitHandler moduleHandler) {
		// not supported
	}

	@Override
	public final void setVerimatrixHandler(SPlayerVerimatrixHandler verimatrixHandler) {
		// not supported
		
	}
}
