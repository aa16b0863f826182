/*
 * Adapts LgySDRMPlayer to the PlayerWrapper contract by forwarding nearly every call. The
 * constructor builds the player from a context, a name and license bytes. release() clears the
 * field, and from then on every guarded call returns a sentinel. Unlike NativePlayerWrapper, this
 * wrapper passes DRM, license, track, subtitle and module settings through to the player. It also
 * differs on released state and reset: getPosition returns 0 rather than -1, and reset() calls
 * stop().
 */
package com.cytavex.hss;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.LgySDRMPlayer;
import com.cytavex.splayer.SPlayerModuleInitHandler;
import com.cytavex.splayer.SPlayerVerimatrixHandler;

final class SdrmPlayerWrapper extends PlayerWrapper {

	/**
	 * Non-null from construction until release(); no method recreates it.
	 */
	private LgySDRMPlayer	player	= null;

	public SdrmPlayerWrapper(Context ctx, String name, byte[] license) {
		// The player is built immediately, so listeners and handlers can be set right after
		// construction and before open().
		player = new LgySDRMPlayer(ctx, name, license);
	}

	@Override
	public final int pause() {
		return player != null ? player.pause() : -1;
	}

	@Override
	public final long getPosition() {
		// Returns 0 when released, not -1 as in NativePlayerWrapper, so callers cannot tell a
		// released player from position zero.
		return player != null ? player.getPosition() : 0;
	}

	@Override
	public final boolean setPosition(long position) {
		return player != null ? player.setPosition(position) : false;
	}

	@Override
	public final boolean isPlaying() {
		return player != null ? player.isPlaying() : false;
	}

	@Override
	public final void release() {
		if (player != null)
			player.release();
		// The field is cleared outside the null check, so repeated release() calls are harmless.
		player = null;
	}

	@Override
	public final long getDuration() {
		return player != null ? player.getDuration() : 0;
	}

	@Override
	public final int getVideoWidth() {
		return player != null ? player.getVideoWidth() : 0;
	}

	@Override
	public final int getVideoHeight() {
		return player != null ? player.getVideoHeight() : 0;
	}

	@Override
	public final LgyTrack[] getTracks() {
		return (player != null ? player.getTracks() : null);
	}

	@Override
	public final boolean selectTrack(LgyTrack.TrackType type, int track_id) {
		return (player != null ? player.selectTrack(type, track_id) : false);
	}

	@Override
	public final int getSelectedTrackIndex(LgyTrack.TrackType type) {
		return (player != null ? player.getSelectedTrackIndex(type) : -1);
	}

	@Override
	public final void setDisplay(SurfaceHolder holder, int width, int height, int backgroundColor) {
		// All four arguments are forwarded here, unlike the native wrapper, which keeps only the
		// holder.
		if (player != null)
			player.setDisplay(holder, width, height, backgroundColor);
	}

	@Override
	public final void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
		if (player != null)
			player.setOnBufferingUpdateListener(onBufferingUpdateListener);
	}

	@Override
	public final void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
		if (player != null)
			player.setOnPreparedListener(onPreparedListener);
	}

	@Override
	public final void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		if (player != null)
			player.setOnCompletionListener(onCompletionListener);
	}

	@Override
	public final void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
		if (player != null)
			player.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
	}

	@Override
	public final void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
		if (player != null)
			player.setOnInfoListener(onInfoListener);
	}

	@Override
	public final void setExtraInfoListener(LgyPlayer.ExtraInfoListener extraInfoListener) {
		if (player != null)
			player.setExtraInfoListener(extraInfoListener);
	}

	@Override
	public final void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
		if (player != null)
			player.setOnErrorListener(onErrorListener);
	}

	@Override
	public final void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener) {
		if (player != null)
			player.setOnSubtitleEventListener(listener);
	}

	@Override
	public final void setCustomDRMCredentialsHandler(LgyDRMHandler handler) {
		if (player != null)
			player.setCustomDRMCredentialsHandler(handler);
	}

	@Override
	public final void setIOCallback(int io_callback) {
		if (player != null)
			player.setIOCallback(io_callback);
	}
	
	@Override
	public final double getPictureAspectRatio() {
		// When released, this falls back to the same fixed 16/9 ratio the native wrapper always
		// reports; getSampleAspectRatio falls back to 1 in the same way.
		return (player != null ? player.getPictureAspectRatio() : 16. / 9);
	}
	
	@Override
	public final double getSampleAspectRatio() {
		return (player != null ? player.getSampleAspectRatio() : 1);
	}

	@Override
	public final int open(String filename) {
		// The second argument to open is always false, and -1 is returned when the wrapper is
		// released.
		return (player != null ? player.open(filename, false) : -1);
	}

	@Override
	public final int stop() {
		return (player != null ? player.stop() : -1);
	}

	@Override
	public final void setCustomDataAndURLForLicenses(byte[] customData, String licReq) {
		if (player != null)
			player.setCustomDataAndURLForLicenses(customData, licReq);
	}

	@Override
	public final void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
		if (player != null)
			player.setAdaptiveStreamingListener(listener);
	}

	@Override
	public final int start() {
		return (player != null ? player.start() : -1);
	}
	
	@Override
	public final Object getPlayer() {
		// Returns the LgySDRMPlayer, or null after release().
		return player;
	}
	
	@Override
	public final void reset() {
		// reset() is carried out by stop(), and stop's return value is dropped;
		// NativePlayerWrapper calls MediaPlayer.reset instead.
		if (player != null)
			player.stop();
	}
	
	@Override
	public final long getLicenseEndDate() {
		// Returns 0 when released; getLicenseMessage returns null in that case.
		return (player != null ? player.getLicenseEndDate() : 0);
	}
	
	@Override
	public final String getLicenseMessage() {
		return (player != null ? player.getLicenseMessage() : null);
	}
	
	@Override
	public final void setScreenOnWhilePlaying(boolean screenOn) {
		if (player != null)
			player.setScreenOnWhilePlaying(screenOn);
	}
	
	@Override
	public final void setModuleHandler(SPlayerModuleInitHandler moduleHandler) {
		if (player != null)
			player.setModuleHandler(moduleHandler);
		
	}
	
	@Override
	public final void setVerimatrixHandler(SPlayerVerimatrixHandler verimatrixHandler) {
		if (player != null)
			player.setVerimatrixHandler(verimatrixHandler);
		
	}
}
