/*
 * Defines the playback contract shared by NativePlayerWrapper and SdrmPlayerWrapper. It covers
 * lifecycle calls (open, start, pause, stop, reset, release), position and size queries, track
 * selection, listener registration and DRM or license setup. The concrete methods at the end are
 * aliases that forward to abstract methods under other names, so subclasses implement only the
 * abstract set. Both implementations in this package answer with sentinels once their player is
 * released.
 */
package com.cytavex.hss;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;
import com.cytavex.splayer.SPlayerVerimatrixHandler;

abstract class PlayerWrapper
{
	public abstract int pause();

	public abstract long getPosition();

	public abstract boolean setPosition(long val);
	
	public abstract boolean isPlaying();

	public abstract void release();

	public abstract long getDuration();

	public abstract int getVideoWidth();

	public abstract int getVideoHeight();
	
	public abstract double getPictureAspectRatio();
	
	public abstract double getSampleAspectRatio();
	
	public abstract LgyTrack[] getTracks();

	public abstract boolean selectTrack(LgyTrack.TrackType type, int index);
	
	public abstract int getSelectedTrackIndex(LgyTrack.TrackType trackType);

	/**
	 * An implementation may ignore width, height and backgroundColor; NativePlayerWrapper uses
	 * only the holder.
	 */
	public abstract void setDisplay(SurfaceHolder holder, int width, int height, int backgroundColor);
	
	public abstract void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener);

	public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener);

	public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener);
	
	public abstract void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener);
	
	public abstract void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener);
	
	public abstract void setExtraInfoListener(LgyPlayer.ExtraInfoListener extraInfoListener);

	public abstract void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener);

	public abstract void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener);

	public abstract void setCustomDRMCredentialsHandler(LgyDRMHandler drmCustomHandler);

	public abstract void setIOCallback(int io_callback);
	
	/**
	 * Returns an int status; both implementations use 0 or the engine's result for success and -1
	 * when no player is left.
	 */
	public abstract int open(String filename);
	
	public abstract int stop();
	
	public abstract void setCustomDataAndURLForLicenses(byte[] customData, String licenseUrl);
	
	public abstract void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener);
	
	public abstract int start();
	
	/**
	 * Exposes the underlying engine as a plain Object. It may be null after release(), and callers
	 * must know the concrete type before casting.
	 */
	public abstract Object getPlayer();
	
	public abstract void reset();
	
	public abstract long getLicenseEndDate();
	
	public abstract String getLicenseMessage();
	
	public abstract void setScreenOnWhilePlaying(boolean screenOn);

	public abstract void setModuleHandler(SPlayerModuleInitHandler moduleHandler);
	
	public abstract void setVerimatrixHandler(SPlayerVerimatrixHandler verimatrixHandler);
	
	// the names HSSPlayer calls
	public boolean seekTo(long val) { return setPosition(val); }
	/**
	 * Each alias only delegates, so overriding the abstract target also changes what the alias
	 * does.
	 */
	public void setDrmHandler(LgyDRMHandler handler) { setCustomDRMCredentialsHandler(handler); }
	public void setIoCallback(int io_callback) { setIOCallback(io_callback); }
	public void setLicenseData(byte[] customData, String licenseUrl) { setCustomDataAndURLForLicenses(customData, licenseUrl); }
	public void setModuleInitHandler(SPlayerModuleInitHandler handler) { setModuleHandler(handler); }

}
