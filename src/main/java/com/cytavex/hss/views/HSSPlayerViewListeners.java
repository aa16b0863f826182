package com.cytavex.hss.views;

/**
 * The listeners an application can give an HSSPlayerView.
 */
public final class HSSPlayerViewListeners {

	private HSSPlayerViewListeners() {
	}

	/** Told when the view's close button is clicked (the button shows only with a listener). */
	public interface OnCloseEventListener {
		void onCloseButtonClicked();
	}

	/** Kept by the view for its full screen mode. */
	public interface OnFullscreenListener {
	}

	/**
	 * Asked when the audio or captions button is clicked: true means the listener shows its own
	 * selector, false lets the view show its built-in track list.
	 */
	public interface OnTrackSelectionListener {
		boolean onAudioTrackSelectorRequested();

		boolean onCaptionsTrackSelectorRequested();
	}
}
