/*
 * Embeds a SurfaceView and a layout of playback controls, and drives an HSSPlayer through a small
 * state machine (INIT, OPENING, READY, PAUSED, PLAYING) while following an HSSPlaylist. A change
 * of the playlist's current item opens that item on the player. Player, surface, button, slider
 * and playlist callbacks all arrive in the single PlayerEventListener. It first forwards them to
 * any client listener and then updates the controls, mostly through posts to the main thread.
 * PlayerHandler carries the timed work: refreshing progress every 500 ms, hiding controls,
 * re-applying fullscreen flags, showing buffering, and releasing the player a delay after
 * detachment unless the view is attached again. onMeasure fits the surface to the video's aspect
 * ratio, and the player and playlist can be handed from one view instance to another through the
 * retained-state pair of methods.
 */
package com.cytavex.hss.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSLog;
import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.R;
import com.cytavex.hss.data.HSSPlaylist;
import com.cytavex.hss.data.HSSPlaylistItem;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgySubtitle;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.LgySDRMPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * <p>
 * This class is a Viewgroup which extends RelativeLayout The HSSPlayerView
 * automatically displays video with the best aspect ratio possible. ie. it
 * chooses the best photo / letterboxing mode for the parent view. It is a
 * basic, yet ready-to-use replacement for a surfaceview since it manages the
 * whole HSSPlayer.
 * </p>
 * <p>
 * This is a RelativeLayout which contains all the media playback controls:
 * play/pause button, seek bar, time/duration, buffering progress bar.
 * </p>
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HSSPlayerView extends RelativeLayout {
	/**
	 * Package-private so PlayerHandler can reach it. It is created on attach or when an item is
	 * opened, released and nulled by HANDLER_RELEASE, and nulled when handed over in
	 * getRetainNonInstanceStateObject, so every use must allow for null.
	 */
	HSSPlayer player;
	/**
	 * Created lazily by getPlaylist or taken from retained state; in both cases eventListener is
	 * registered on it, which is how item changes reach this view.
	 */
	private HSSPlaylist playlist;
	/**
	 * Compared by reference in onCurrentPlaylistItemChanged, so passing the same item object again
	 * does not reopen it.
	 */
	private HSSPlaylistItem currentItem;
	private LgyPlayer.AdaptiveStreamingListener adaptiveStreamingListener;
	private MediaPlayer.OnPreparedListener preparedListener;
	private String vmxAddress;
	private String vmxCompany;
	private MediaPlayer.OnErrorListener errorListener;
	private MediaPlayer.OnInfoListener infoListener;
	private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;
	private MediaPlayer.OnCompletionListener completionListener;
	private HSSPlayerViewListeners.OnCloseEventListener closeListener;
	private HSSPlayerViewListeners.OnFullscreenListener fullscreenListener;
	private HSSPlayerViewListeners.OnTrackSelectionListener trackSelectionListener;
	/**
	 * Null until the first setState call. play() and pause() act only in the states they test for,
	 * so calls made in null, INIT or OPENING have no effect.
	 */
	private State state;
	/**
	 * Holds the underlying engine object reported by OnPlayerCreated.
	 */
	private Object playerObject;
	/**
	 * savedIndex, fullscreenParent, rootView and savedLayoutParams are filled by goFullscreen and
	 * read by goWindowed, which puts the view back at the same child position with the same
	 * params.
	 */
	private int savedIndex;
	private ViewGroup fullscreenParent;
	private ViewGroup rootView;
	private boolean fullscreen;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onPrepared starts autoplay only while it
	 * is true, and otherwise surfaceCreated starts playback later.
	 */
	private boolean surfaceReady;
	private ViewGroup.LayoutParams savedLayoutParams;
	/**
	 * tracks, audioTracks and subtitleTracks are rebuilt on every onPrepared; the two lists decide
	 * the visibility of the audio and captions buttons and feed TrackAdapter.
	 */
	private LgyTrack[] tracks;
	private ArrayList<LgyTrack> audioTracks;
	private ArrayList<LgyTrack> subtitleTracks;
	/**
	 * Non-null only while a track selection grid is on screen; a grid click, a tap on the overlay
	 * or the back key removes it and clears this field.
	 */
	ViewGroup trackOverlay;
	private boolean debugVisible;
	private LinearLayout debugInfoLayout;
	/**
	 * Keyed by subtitle id. Every show clears the map first, so it holds at most one view at a
	 * time.
	 */
	private HashMap<Integer, TextView> subtitleViews = new HashMap<Integer, TextView>();
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the view,
	 * and the handler keeps only a weak reference back to this view.
	 */
	private PlayerHandler handler = new PlayerHandler(this);
	/**
	 * Read only in OnPlayerCreated, and only applied to a TYPE_LGYSDRMPLAYER engine, so it must be
	 * set before the player creates its engine.
	 */
	private String userAgent;

    // views
    private ViewGroup controlsContainer = null;
	/**
	 * Looked up by id in findControls. Any of them may be null when the layout lacks that id,
	 * which is why they are touched through the null-checking helpers.
	 */
	private View playPauseButton, audioButton, captionsButton, ratioButton,
			fullscreenButton, closeButton, previousButton, nextButton;
	/**
	 * Its maximum is set to 1000, so progress is the position in thousandths of the duration.
	 */
	private SeekBar positionSlider;
	private TextView positionView, durationView, statusView;
	private View bufferingIndicator;
	/**
	 * Created in findControls and added at child index 0 so that every control draws above the
	 * video.
	 */
	SurfaceView surfaceView = null;

	// (customizable) private resources
	private int controlsLayoutId = R.layout.player_layout_default, audioDrawable,
			captionsDrawable, closeDrawable, fullscreenDrawable, windowedDrawable,
			nextDrawable, pauseDrawable, playDrawable, previousDrawable,
			ratioDrawable, seekThumbDrawable, seekBackground, savedUiVisibility,
			trackItemLayout, trackTextColor, trackBackground;

	// internal private states
	private int selectedVideoLevel = 0, scaledWidth = 0,
			scaledHeight = 0;
	/**
	 * Refreshed from the player by updateProgress; positionMs is also rewritten from the slider
	 * while the user drags it.
	 */
	private long selectedBandwidth = 0, positionMs = 0, durationMs = 0;

	// public (modifiable) states
	private boolean autoPlay = true;
	/**
	 * hideDelayMs times both the auto-hide of controls and the re-application of fullscreen flags;
	 * releaseDelayMs is how long a detached view waits before releasing its player.
	 */
	private int hideDelayMs = 3000, releaseDelayMs = 1000;

	/**
	 * One instance serves as the player's listener for every event type, as the surface holder
	 * callback, as the click listener of all buttons, as the slider listener and as the playlist
	 * listener.
	 */
	final class PlayerEventListener implements MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
			MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
			SurfaceHolder.Callback, OnClickListener, SeekBar.OnSeekBarChangeListener,
			HSSPlayer.OnPlayerCreatedListener, HSSPlaylist.HSSPlaylistListener,
			LgyPlayer.AdaptiveStreamingListener, LgyPlayer.OnSubtitleEventListener
	{
		@Override
		public final void OnPlayerCreated(Object player, HSSPlayer.HSSPlayerType type)
		{
			// Keeps the engine object, then passes it the user agent only when it is the
			// TYPE_LGYSDRMPLAYER kind.
			playerObject = player;
			if(type == HSSPlayer.HSSPlayerType.TYPE_LGYSDRMPLAYER)
			{
				((LgySDRMPlayer) player).setParam(LgyPlayer.PARAM_USER_AGENT, userAgent);
			}
		}
		
		@Override
		public final void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Goes through the handler rather than touching views here; the percentage travels in
			// arg1 and HANDLER_UPDATE_BUFFERING toggles the indicator and play button from it.
			handler.sendMessage(handler.obtainMessage(
					PlayerHandler.HANDLER_UPDATE_BUFFERING, percent, 0));
		}

		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			
			// Only logged; the surface size is chosen in onMeasure, not here.
			HSSLog.w("HSSPlayerView", "surface changed: " + width + "x" + height);
		}

		@Override
		public final void onCompletion(MediaPlayer mp) {
			HSSLog.d("HSSPlayerView", "onComplete");

			// The client listener runs first, on the calling thread, before the view changes state
			// or moves to another item.
			if (completionListener != null)
				completionListener.onCompletion(mp);

			// Posted so that the state change and the playlist move, which can open the next item,
			// happen on the handler's thread.
			handler.post(new Runnable() {
				public void run() {
					setState(State.READY);
					// go to the next item or back to the first one
					int currentIndex = playlist.getCurrentIndex();
					int next = playlist.getNextItemIndex();
					// Any next index not greater than the current one restarts at index 0; for
					// example, when the last item ends and getNextItemIndex returns an index that
					// does not move forward, item 0 is selected.
					if (next > currentIndex) {
						playlist.setCurrentItem(next);
					} else {
						playlist.setCurrentItem(0);
					}
				}
			});
		}

		
		@Override
		public final boolean onInfo(MediaPlayer mp, int what, final int extra) {
			// A client listener returning true consumes the event and skips the view's own DRM
			// status display.
			if (infoListener != null
					&& infoListener.onInfo(mp, what, extra) == true) {
				return true;
			}

			// Each known code posts a text change for drmStatusView, which sits in the debug
			// layout; unknown codes change nothing.
			switch (what) {
			case HSSPlayer.INFO_RETRIEVING_LIBRARIES:
				handler.post(new Runnable() {
					public void run() {

						drmStatusView.setText("DRM: personalizing DRM agent");
					}
				});
				break;

			case HSSPlayer.INFO_RETRIEVING_LIBRARIES_DONE:
				handler.post(new Runnable() {
					public void run() {
						drmStatusView.setText(null);
					}
				});
				break;

			case LgySDRMPlayer.INFO_RETRIEVING_LICENSE_STARTED:
				handler.post(new Runnable() {
					public void run() {
						drmStatusView.setText("DRM: retrieving a license");
					}
				});
				break;

			case LgySDRMPlayer.INFO_FOUND_VALID_LICENSE:
				handler.post(new Runnable() {
					public void run() {
						// An end date of zero or less is shown as unlimited; any other value is
						// treated as milliseconds since the epoch, as the Date constructor
						// expects.
						if (player.getLicenseEndDate() <= 0) {
							drmStatusView.setText("DRM: license unlimited");
						} else {
							drmStatusView.setText("DRM: expires on "
									+ new Date(player.getLicenseEndDate()).toString());
						}
					}
				});
				break;

			case LgySDRMPlayer.INFO_NO_VALID_LICENSE:
				handler.post(new Runnable() {
					public void run() {
						drmStatusView.setText("DRM: no license found");
					}
				});
				break;

			case LgySDRMPlayer.INFO_RETRIEVING_LICENSE_FAILED:
				handler.post(new Runnable() {
					public void run() {
						drmStatusView.setText("DRM: license retrieval failed: "
								+ extra);
					}
				});
				break;
			}

			// Reports every info code as handled, known or not.
			return true;
		}

		@Override
		public final boolean onError(MediaPlayer mp, int what, final int extra) {
			
			// As in onInfo, a client listener returning true consumes the error and the status
			// view is left untouched.
			if (errorListener != null
					&& errorListener.onError(mp, what, extra) == true) {
				return true;
			}

			// Every branch shows a string resource in statusView; the default branch formats the
			// what and extra codes into the generic message.
			switch (what) {

			case HSSPlayer.ERROR_ROOTED:
				// Captured into final locals so a posted Runnable shows the view and text resolved
				// at the time of the error.
				final TextView rootedView = statusView;
				final String rootedText = getContext().getString(
						R.string.player_error_rooted);
				if (rootedView != null) {
					// On the main thread the text is set and made visible directly. From other
					// threads both are posted.
					if (Looper.myLooper() == Looper.getMainLooper()) {
						rootedView.setText(rootedText);
						rootedView.setVisibility(View.VISIBLE);
					} else
						post(new Runnable() {
							public void run() {
								rootedView.setText(rootedText);
								rootedView.setVisibility(View.VISIBLE);
							}
						});
				}
				break;

			case HSSPlayer.ERROR_RETRIEVING_LIBRARIES:
				final TextView updateView = statusView;
				final String updateText = getContext().getString(
						R.string.player_error_update_components);
				if (updateView != null) {
					if (Looper.myLooper() == Looper.getMainLooper()) {
						updateView.setText(updateText);
						updateView.setVisibility(View.VISIBLE);
					} else
						post(new Runnable() {
							public void run() {
								updateView.setText(updateText);
								updateView.setVisibility(View.VISIBLE);
							}
						});
				}
				break;
				
			case HSSPlayer.ERROR_TV_OUTPUT_ON:
				final TextView tvOutputView = statusView;
				final String tvOutputText = getContext().getString(
						R.string.player_error_tv_output);
				if (tvOutputView != null) {
					if (Looper.myLooper() == Looper.getMainLooper()) {
						tvOutputView.setText(tvOutputText);
						tvOutputView.setVisibility(View.VISIBLE);
					} else
						post(new Runnable() {
							public void run() {
								tvOutputView.setText(tvOutputText);
								tvOutputView.setVisibility(View.VISIBLE);
							}
						});
				}
				break;

			case HSSPlayer.ERROR_DRM_NO_RIGHTS:
				final TextView drmView = statusView;
				final String drmText = getContext().getString(
						R.string.player_error_drm);
				if (drmView != null) {
					if (Looper.myLooper() == Looper.getMainLooper()) {
						drmView.setText(drmText);
						drmView.setVisibility(View.VISIBLE);
					} else
						post(new Runnable() {
							public void run() {
								drmView.setText(drmText);
								drmView.setVisibility(View.VISIBLE);
							}
						});
				}
				break;

			default:
				final TextView errorView = statusView;
				final String errorText = getContext().getString(
						R.string.player_error_generic, what, extra);
				if (errorView != null) {
					if (Looper.myLooper() == Looper.getMainLooper()) {
						errorView.setText(errorText);
						errorView.setVisibility(View.VISIBLE);
					} else
						post(new Runnable() {
							public void run() {
								errorView.setText(errorText);
								errorView.setVisibility(View.VISIBLE);
							}
						});
				}
				break;
			}
			// Hiding the indicator after any error is what lets the open step in
			// onCurrentPlaylistItemChanged tell that an error was already reported.
			setViewVisibility(bufferingIndicator, View.INVISIBLE);

			return true;
		}

		@Override
		public final void onPrepared(MediaPlayer mp) {
			// The video size and sample aspect ratio are cached for onMeasure; they are read
			// before the client callback runs.
			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();
			sampleAspectRatio = player.getSampleAspectRatio();
	
			if (preparedListener != null) {
				preparedListener.onPrepared(mp);
			}
			tracks = player.getTracks();
			audioTracks = new ArrayList<LgyTrack>();
			subtitleTracks = new ArrayList<LgyTrack>();
			// Tracks of other types are ignored; a null track array leaves both lists empty, so
			// neither selection button is shown.
			if (tracks != null) {
				for (LgyTrack track : tracks) {
					if (track.getType() == LgyTrack.TrackType.TYPE_AUDIO) {
						audioTracks.add(track);
					} else if (track.getType() == LgyTrack.TrackType.TYPE_SUBTITLE) {
						subtitleTracks.add(track);
					}
				}
			}
			
			// Posted to the main thread: hide buffering, enter READY, which reveals the controls
			// for the new tracks, and re-measure with the new video size.
			post(new Runnable() {
				public void run() {
					setViewVisibility(bufferingIndicator, View.INVISIBLE);
					setState(State.READY);
					requestLayout();

					// The item's start position is applied only when it is positive, and before
					// any autoplay starts.
					if (currentItem != null
							&& currentItem.startPosition() > 0
							&& player != null) {
						player.setPosition(currentItem.startPosition());
					}
					
					// Without a surface, playback waits; surfaceCreated then calls play() because
					// the state is READY.
					if (autoPlay && surfaceReady)
						play();
				}
			});
		}

		@Override
		public final void surfaceCreated(SurfaceHolder holder) {
			HSSLog.d(
					"HSSPlayerView",
					"surface created, current state: "
							+ state
							+ ", surfaceHolder: "
							+ holder);

			// Marked before play() can run below, so later onPrepared calls see the surface as
			// available.
			surfaceReady = true;
			
			if (player != null)
				player.setDisplay(holder, 0, 0, 0);
			// A READY state here comes either from onPrepared without a surface or from
			// surfaceDestroyed, so a recreated surface resumes playback; a user-paused view stays
			// PAUSED.
			if (state == State.READY || state == State.PLAYING) {
				play();
			}
		}

		@Override
		public final void surfaceDestroyed(SurfaceHolder holder) {
			HSSLog.d("HSSPlayerView", "surface destroyed");
			
			surfaceReady = false;
			
			// pause() moves PLAYING to PAUSED, then the state is forced to READY so the next
			// surfaceCreated restarts playback.
			if (state == State.PLAYING) {
				pause();
				setState(State.READY);
			}

			// Detaches the display from the destroyed holder.
			if (player != null)
				player.setDisplay(null, 0, 0, 0);
		}

		@Override
		public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Keeps the cached size current so the next onMeasure refits the surface;
			// requestLayout is posted because this callback can arrive off the main thread.
			videoWidth = width;
			videoHeight = height;
			sampleAspectRatio = player.getSampleAspectRatio();
			
			if (videoSizeListener != null)
				videoSizeListener.onVideoSizeChanged(mp, width, height);
				

			post(new Runnable() {
				public void run() {
					requestLayout();
				}
			});
		}

		@Override
		public final void onCurrentPlaylistItemChanged(HSSPlaylistItem item) {

			// A null item stops the player and clears the level and size data; a different item
			// stops the old one and opens the new one; the same item object does nothing.
			if (item == null) {
				// stop playing
				if (state != State.INIT) {
					HSSLog.d("HSSPlayerView",
							"no current item, stopping player");
					// The state returns to INIT only when a player exists to stop.
					if (player != null) {
						player.stop();
						setState(State.INIT);
					}
				}
				currentItem = null;
				// The size and level resets are posted, like the open step, so they run in order
				// with other handler work.
				handler.post(new Runnable() {
					public void run() {
						setViewVisibility(playPauseButton, View.INVISIBLE);
						// -1 marks that no video level has been selected yet for the item.
						selectedVideoLevel = -1;
						selectedBandwidth = 0;
						videoWidth = 0;
						videoHeight = 0;
						scaledWidth = 0;
						scaledHeight = 0;
						drmStatusView.setText(null);
						levelView.setText(null);
					}
				});
				
			} else if (currentItem != item) {
				// The previous item is stopped only when one was open; the first item opens
				// without a stop.
				if (currentItem != null
						&& player != null) {
					player.stop();
					setState(State.INIT);
				}

				// Set before posting, and the Runnable reads the field when it runs, so if several
				// changes arrive first, only the latest item is opened.
				currentItem = item;

				handler.post(new Runnable() {
					public void run() {
						selectedVideoLevel = -1;
						selectedBandwidth = 0;
						videoWidth = 0;
						videoHeight = 0;
						scaledWidth = 0;
						scaledHeight = 0;
						drmStatusView.setText(null);
						levelView.setText(null);
						
						HSSPlaylistItem item = currentItem;
						
						// A player released after detachment, or never created, is recreated here
						// and gets this view's listeners.
						if (player == null) {
							player = new HSSPlayer(getContext());
							attachPlayerListeners(player);
						}

						try {

							// An exception while opening that the player has not reported
							// (a report hides the buffering indicator) is reported below.
							setState(State.OPENING);
							// we have a new item

							setViewEnabled(previousButton,
									item.canSeek());
							// Previous and next are enabled only for items that allow seeking;
							// their visibility is handled separately in onPlaylistChanged.
							setViewEnabled(nextButton, item.canSeek());

							// Stays visible until onPrepared or onError hides it.
							setViewVisibility(bufferingIndicator,
									View.VISIBLE);
							// The bonus DRM time is set before the open call.
							player.setBonusDRMTime(item.getBonusDRMTime());
							// Source precedence: a token wins, then a download id of zero or more,
							// then the stream URL with its license URL; for example a null token
							// and download id -1 open the URL.
							if (item.token() != null) {
								player.openToken(item.token());
							} else if(item.downloadId() >= 0) {
								player.openDownload(item.downloadId());
							} else {
								byte b[] = null;
								// Custom data is passed as bytes only when non-empty, encoded with
								// the platform default charset; otherwise null is passed.
								if(item.licenseCustomData() != null && item.licenseCustomData().length() > 0) b = item.licenseCustomData().getBytes();
								
								player.openStreamURL(item.url(), item.licenseUrl(), b);
							}

						} catch (Exception e) {
							if (bufferingIndicator != null && bufferingIndicator.getVisibility() == View.VISIBLE) {
								// Called on eventListener directly, so a client error listener
								// receives a null MediaPlayer and MEDIA_ERROR_UNKNOWN with extra
								// 0.
								eventListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
							}
						}
					}
				});
			}
		}

		@Override
		public final void onPlaylistChanged() {
			// update controls
			if (playlist.getSize() == 0) {
				setViewVisibility(playPauseButton, View.INVISIBLE);
				setViewVisibility(previousButton, View.INVISIBLE);
				setViewVisibility(nextButton, View.INVISIBLE);
			} else if (currentItem != null) {
				int index = playlist.getCurrentIndex();
				// Previous shows only past the first index and next only before the last; for
				// example, in a 3-item playlist index 0 shows only next and index 2 shows only
				// previous.
				if (index > 0) {
					setViewVisibility(previousButton, View.VISIBLE);
				} else {
					setViewVisibility(previousButton, View.INVISIBLE);
				}
				if (index + 1 < playlist.getSize()) {
					setViewVisibility(nextButton, View.VISIBLE);
				} else {
					setViewVisibility(nextButton, View.INVISIBLE);
				}
			}
		}

		@Override
		public final void onClick(View v) {
			// Buttons are told apart by their layout ids, so a custom layout must reuse these ids
			// for clicks to work.
			if (v.getId() == R.id.playPauseButton) {
				// Any state other than PAUSED leads to pause(), which itself acts only in PLAYING
				// or READY.
				if (state == State.PAUSED) {
					play();
				} else {
					pause();
				}
			} else if (v.getId() == R.id.fullscreenButton) {
				if (fullscreen) {
					goWindowed();
				} else {
					goFullscreen();
				}
			} else if (v.getId() == R.id.ratioButton) {
				// the ratio button has no action
			} else if (v.getId() == R.id.audioButton) {
				// A track selection listener returning true replaces the built-in grid; otherwise
				// an overlay with a grid of audio tracks is built.
				if(trackSelectionListener == null || trackSelectionListener.onAudioTrackSelectorRequested() == false)
				{
					GridView view = new GridView(getContext());
					view.setSelector(new ColorDrawable(0));
					view.setNumColumns(GridView.AUTO_FIT);
					view.setGravity(Gravity.CENTER_HORIZONTAL);
					view.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
					// No empty row for audio, so grid positions equal indexes in audioTracks.
					view.setAdapter(new TrackAdapter(audioTracks, false));
					view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							if(player != null)
							{
								// The item id is the track's own index, from
								// TrackAdapter.getItemId, not the grid position.
								player.selectTrack(LgyTrack.TrackType.TYPE_AUDIO, (int)id);
							}
							removeView(trackOverlay);
							trackOverlay = null;		
						}
					});
					// Maps the player's selected track index to a grid position; for example,
					// tracks with indexes 3 and 4 and a selection of 4 check position 1. With no
					// match, the raw index is used as the position.
					int selectedTrack = player.getSelectedTrackIndex(LgyTrack.TrackType.TYPE_AUDIO);
					int selectedId = selectedTrack;
					for(int i=0;i<audioTracks.size();i++)
					{
						LgyTrack track = audioTracks.get(i);
						if(track.getIndex() == selectedTrack)
						{
							selectedId = i;
							break;
						}
					}
					view.setSelection(selectedId);
					view.setItemChecked(selectedId, true);
					// The overlay fills the view with the configured background and centers the
					// grid; a tap outside the grid closes it.
					trackOverlay = new FrameLayout(getContext());
					trackOverlay.setBackgroundColor(trackBackground);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					trackOverlay.addView(view, params);
					trackOverlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeView(trackOverlay);
							trackOverlay = null;
						}
					});
					// Added last, so it draws over the controls and the video.
					addView(trackOverlay, new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
			} else if (v.getId() == R.id.captionsButton) {
				if(trackSelectionListener == null || trackSelectionListener.onCaptionsTrackSelectorRequested() == false)
				{
					GridView view = new GridView(getContext());
					view.setSelector(new ColorDrawable(0));
					view.setNumColumns(GridView.AUTO_FIT);
					view.setGravity(Gravity.CENTER_HORIZONTAL);
					view.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
					// The captions adapter adds an empty first row whose id is -1, which is what
					// selectTrack receives when the user picks no subtitle.
					view.setAdapter(new TrackAdapter(subtitleTracks, true));
					view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							if(player != null)
							{
								player.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, (int)id);
							}
							removeView(trackOverlay);
							trackOverlay = null;		
						}
					});
					// Same mapping as for audio, shifted by one for the empty row.
					int selectedTrack = player.getSelectedTrackIndex(LgyTrack.TrackType.TYPE_SUBTITLE);
					int selectedId = selectedTrack;
					for(int i=0;i<subtitleTracks.size();i++)
					{
						LgyTrack track = subtitleTracks.get(i);
						// For example, subtitle tracks with indexes 5 and 6 and a selection of 6
						// check position 2.
						if(track.getIndex() == selectedTrack)
						{
							// first row is the "no subtitle" entry
							selectedId = i+1;
							break;
						}
					}
					// When nothing matched and the player reported -1, the empty row at position 0
					// is checked.
					if(selectedId == -1)
					{
						selectedId = 0;
					}
					view.setSelection(selectedId);
					view.setItemChecked(selectedId, true);
					trackOverlay = new FrameLayout(getContext());
					trackOverlay.setBackgroundColor(trackBackground);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					trackOverlay.addView(view, params);
					trackOverlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeView(trackOverlay);
							trackOverlay = null;
						}
					});
					addView(trackOverlay, new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
			} else if (v.getId() == R.id.closeButton) {
				// Without a listener the click does nothing; the button is only visible when a
				// listener is set.
				if(closeListener != null) closeListener.onCloseButtonClicked();
			} else if (v.getId() == R.id.previousButton) {
				// Moves back one index; the button is visible only when the current index is above
				// 0.
				playlist.setCurrentItem(playlist.getCurrentIndex() - 1);
			} else if (v.getId() == R.id.nextButton) {
				playlist.setCurrentItem(playlist.getNextItemIndex());
			}
		}

		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Only user drags change the shown position; the seek waits for onStopTrackingTouch.
			// For example, with a 600000 ms duration, progress 250 gives 150000 ms, shown as
			// 02:30.
			if (fromUser) {
				long newposition = (durationMs * progress) / 1000;
				positionMs = (int) newposition;

				if (positionView != null)
					positionView.setText(formatTime((int) positionMs));
			}
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the auto-hide while the finger is on the slider.
			handler.removeMessages(PlayerHandler.HANDLER_HIDE_CONTROLS);
		}

		@Override
		public final void onStopTrackingTouch(final SeekBar seekBar) {
			// Same thousandths scale as in onProgressChanged.
			long newposition = (durationMs * seekBar.getProgress()) / 1000;
			positionMs = (int) (newposition);

			updateProgress();

			// Subtitles on screen belong to the old position, so they are removed before seeking.
			for (TextView v : subtitleViews.values()) {
				removeView(v);
			}
			subtitleViews.clear();

			player.setPosition((int) newposition);

			// Shows the controls again and restarts the hide timer if playing.
			show();
		}

		@Override
		public void onShowSubtitle(final LgySubtitle subtitle) {
			if(subtitle != null)
			{
				// Posted because subtitle events can come from a player thread; any earlier
				// subtitle is removed before the new one is added.
				post(new Runnable() {
					@Override
					public void run() {
						for (TextView v : subtitleViews.values()) {
							removeView(v);
						}
						subtitleViews.clear();
						TextView v = new TextView(getContext(), null, android.R.style.TextAppearance_Medium);
						v.setText(subtitle.getText());
						v.setGravity(Gravity.CENTER);
						v.setShadowLayer(1, 1, 1, 0xFFCCCCCC);
						v.setTextColor(Color.WHITE);
						RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						l.addRule(RelativeLayout.CENTER_HORIZONTAL);
						// A 15 dp bottom margin turned into pixels; at density 2.0 it is 30 px.
						l.bottomMargin = (int) (15 * getResources().getDisplayMetrics().density);
						// Child index 1 puts the text above the surface at index 0 but below
						// children added after it.
						addView(v, 1, l);
						subtitleViews.put(subtitle.getId(), v);
					}
				});
			}
		}

		@Override
		public void onHideSubtitle(final int id) {
			// Removes every subtitle view whatever the id, because only one is kept.
			post(new Runnable() {
				@Override
				public void run() {
					for (TextView v : subtitleViews.values()) {
						removeView(v);
					}
					subtitleViews.clear();
				}
			});
		}

		@Override
		public void onNewAudioLevelSelected(int bitrate, int bandwidth) {
			// Audio level changes are only forwarded; nothing is shown for them.
			if(adaptiveStreamingListener != null)
				adaptiveStreamingListener.onNewAudioLevelSelected(bitrate, bandwidth);
		}

		@Override
		public void onNewVideoLevelSelected(int bitrate, int bandwidth) {
			// Stored so onMeasure can rebuild the level text when the size changes.
			selectedVideoLevel = bitrate;
			selectedBandwidth = bandwidth;

			// Shows the size, the bandwidth in whole kbps and the level; for example 1280x720 at
			// 2500000 bps gives "1280x720 / 2500kbps (...)".
			final String levelText = String.format("%1$dx%2$d / %3$dkbps (%4$d)", videoWidth, videoHeight, (selectedBandwidth/1000), selectedVideoLevel, scaledWidth, scaledHeight);
			
			if(adaptiveStreamingListener != null)
				adaptiveStreamingListener.onNewVideoLevelSelected(bitrate, bandwidth);
			
			// Posted because levelView must be updated on the handler's thread.
			handler.post(new Runnable() {
				public void run() {
					levelView.setText(levelText);
				}
			});
		}
	}

	/**
	 * The one listener object registered everywhere; detachPlayerListeners and unregisterListener
	 * remove it when the player and playlist change hands.
	 */
	PlayerEventListener eventListener = new PlayerEventListener();

	/**
	 * The three values are zero until a size is known; zero makes onMeasure fall back to a black
	 * 16:9 area.
	 */
	private double sampleAspectRatio = 0.0;
	private int videoWidth = 0;
	private int videoHeight = 0;

	// debug infos

	TextView levelView, drmStatusView, rootStatusView;

	/**
	 * Creates an HSSPlayerView from Java code, using the hssPlayerViewStyle
	 * attribute as default style, and inflates its controls.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public HSSPlayerView(final Context context) {
		// The three-argument constructor does not inflate anything, and onFinishInflate is not
		// called for views built in code, so this constructor inflates the controls itself.
		this(context, null, R.attr.hssPlayerViewStyle);
		
		inflateControls();
	}

	/**
	 * Creates an HSSPlayerView from XML markup. Calls the three-argument
	 * constructor with the hssPlayerViewStyle attribute as default style.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public HSSPlayerView(final Context context, final AttributeSet attrs) {
		// Views inflated from XML get their controls in onFinishInflate.
		this(context, attrs, R.attr.hssPlayerViewStyle);

	}

	/**
	 * Creates an HSSPlayerView from XML markup.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public HSSPlayerView(final Context context, final AttributeSet attrs, final int defStyle) {
		
		super(context, attrs, defStyle);
		
		TypedArray a = null;
		try {


			// Attributes come from the tag, then the defStyle attribute, then the
			// hssPlayerViewStyleDefault style; each read below also has its own default resource.
			a = getContext().obtainStyledAttributes(attrs,
					R.styleable.HSSPlayerView, defStyle,
					R.style.hssPlayerViewStyleDefault);

			controlsLayoutId = a
					.getResourceId(R.styleable.HSSPlayerView_controlsLayout,
							R.layout.player_layout_default);

			audioDrawable = a.getResourceId(
					R.styleable.HSSPlayerView_audioDrawable,
					R.drawable.default_audio);
			captionsDrawable = a.getResourceId(
					R.styleable.HSSPlayerView_captionsDrawable,
					R.drawable.default_captions);
			closeDrawable = a.getResourceId(
					R.styleable.HSSPlayerView_closeDrawable,
					R.drawable.default_close);
			fullscreenDrawable = a.getResourceId(
					R.styleable.HSSPlayerView_fullscreenDrawable,
					R.drawable.default_fullscreen);
			nextDrawable = a.getResourceId(
					R.styleable.HSSPlayerView_nextDrawable,
					R.drawable.default_next);
			pauseDrawable = a.getResourceId(
					R.styleable.HSSPlayerView_pauseDrawable,
					R.drawable.default_pause);
			playDrawable = a.getResourceId(
					R.styleable.HSSPlayerView_playDrawable,
					R.drawable.default_play);
			previousDrawable = a.getResourceId(
					R.styleable.HSSPlayerView_previousDrawable,
					R.drawable.default_previous);
			ratioDrawable = a.getResourceId(
					R.styleable.HSSPlayerView_ratioDrawable,
					R.drawable.default_ratio);
			windowedDrawable = a.getResourceId(
					R.styleable.HSSPlayerView_windowedDrawable,
					R.drawable.default_windowed);
			seekThumbDrawable = a.getResourceId(
					R.styleable.HSSPlayerView_seekThumbDrawable,
					R.drawable.default_seek_thumb);
			seekBackground = a.getResourceId(
					R.styleable.HSSPlayerView_seekBackground,
					R.drawable.default_seek_background);

			trackItemLayout = a.getResourceId(R.styleable.HSSPlayerView_trackSelectionItemLayout, R.layout.default_track_item);
			trackTextColor = a.getResourceId(R.styleable.HSSPlayerView_trackSelectionTextColor, R.color.default_track_selection_color);
			// Unlike trackTextColor, which stays a resource id resolved to a color state list in
			// TrackAdapter, the background is read as a color value.
			trackBackground = a.getColor(R.styleable.HSSPlayerView_trackSelectionBackground, 0xCC000000);

		} catch (Exception e) {
		} finally {
			a.recycle();
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// With false, the view does not pad itself for system window insets, so in fullscreen
			// the video can extend under the system bars.
			setFitsSystemWindows(false);
		}
	}

    /**
     * Expects the array built by getRetainNonInstanceStateObject: player, playlist, state,
     * fullscreen flag, in that order.
     */
    public void setRetainedNonInstanceStateObject(Object retained)
    {
        HSSLog.d("HSSPlayerView","set retained non instance state object");
    	
        if(retained != null)
        {
        	Object[] state = (Object[])retained;

        	player = (HSSPlayer)state[0];
            playlist = (HSSPlaylist)state[1];
            // the previous view gave up the player's and the playlist's events: this view takes them
            attachPlayerListeners(player);
            playlist.registerListener(eventListener);
            
        	this.state = (State)state[2];
        	setState(this.state);
            
            // goFullscreen moves the view into its root, so this needs the view to already have a
            // parent.
            if((Boolean)state[3] == true)
            {
            	goFullscreen();
            }
            
            // Taking the playlist's current item as currentItem makes a later event for the same
            // item object a no-op rather than a reopen.
            currentItem = playlist.getCurrentItem();
            
            // The cached size lets the first onMeasure fit the surface without waiting for a new
            // prepare.
            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();
            sampleAspectRatio = player.getSampleAspectRatio();
        }
    }

    public Object getRetainNonInstanceStateObject()
    {
    	HSSLog.d("HSSPlayerView","get retained non instance state object");

    	// The player and the playlist are handed over in the array, and this view stops hearing
    	// them. The player field is then nulled, so a pending release on this view finds no player
    	// and cannot release the handed-over instance.
    	Object[] object = new Object[4];

    	// The order written here must match the indexes read in setRetainedNonInstanceStateObject.
    	object[0] = player;
    	object[1] = playlist;
    	object[2] = state;
    	object[3] = fullscreen;
  
    	if(player != null)
    	{
    		// Paused and detached from the display before handing over, so the old surface is no
    		// longer used.
    		player.pause();

    		detachPlayerListeners(player);
    		
    		player.setDisplay(null, 0, 0, 0);
    	}
    	if (playlist != null) {
    		playlist.unregisterListener(eventListener);
    	}
    	
    	player = null;
    	
    	return object;
    }
    
	/**
	 * Get the view's playlist
	 * 
	 * @return the HSSPlaylist instance associated with this view
	 */
	public HSSPlaylist getPlaylist() {
		// Lazily created and registered once; later calls return the same instance.
		if (playlist == null) {
			playlist = new HSSPlaylist();
			playlist.registerListener(eventListener);
		}
		return playlist;
	}

	/**
	 * Get the view's HSSPlayer
	 * 
	 * @return the underlying HSSPlayer instance associated with this view
	 */
	public HSSPlayer getPlayer() {

		return player;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children from XML are kept and only looked up; an empty tag gets the configured controls
		// layout.
		if (getChildCount() == 0) {
			HSSLog.d("HSSPlayerView", "onFinishInflate: no children, will load them");
			inflateControls();
		} else {
			HSSLog.d("HSSPlayerView", "onFinishInflate: already have children, will find references");
			findControls();
		}
	}

	/**
	 * Missing views are skipped rather than treated as an error.
	 */
	private static void setClickListenerSafe(final View v, final View.OnClickListener l) {
		if (v != null) {
			v.setOnClickListener(l);
		} 
	}

	private static void setBackgroundResourceSafe(final View v, final int resid) {
		if (v != null) {
			v.setBackgroundResource(resid);
		} 
	}

	private void setViewVisibility(final View v, final int visibility) {
		
		if (v != null) {		
			// Applied at once on the main thread; from any other thread the change is posted, so
			// it lands later.
			if(Looper.myLooper() == Looper.getMainLooper())
				v.setVisibility(visibility);
			else post(new Runnable() {
				public void run() {
					v.setVisibility(visibility);
				}
			});
		} 
	}

	private static void setViewEnabled(final View v, final boolean enabled) {
		if (v != null) {
			v.setEnabled(enabled);
		} 

	}

	/**
	 * With attachToRoot true, the layout's children become children of this view, so findControls
	 * can find them by id.
	 */
	private void inflateControls() {
		// inflate controls view
		LayoutInflater.from(getContext()).inflate(controlsLayoutId, this, true);

		// get subviews
		findControls();
	}

	/**
	 * Each call adds a new SurfaceView and a new debug layout, so it runs once per view, from the
	 * one-argument constructor or from onFinishInflate.
	 */
	private void findControls() {
		// get references to some views
		controlsContainer = (ViewGroup) findViewById(R.id.controlsContainer);

		closeButton = findViewById(R.id.closeButton);
		playPauseButton = findViewById(R.id.playPauseButton);
		fullscreenButton = findViewById(R.id.fullscreenButton);
		ratioButton = findViewById(R.id.ratioButton);
		audioButton = findViewById(R.id.audioButton);
		captionsButton = findViewById(R.id.captionsButton);
		previousButton = findViewById(R.id.previousButton);
		nextButton = findViewById(R.id.nextButton);

		bufferingIndicator = findViewById(R.id.bufferingIndicator);
		positionView = (TextView) findViewById(R.id.positionView);
		durationView = (TextView) findViewById(R.id.durationView);
		statusView = (TextView) findViewById(R.id.statusView);
		positionSlider = (SeekBar) findViewById(R.id.positionSlider);

		// set click listeners
		setClickListenerSafe(closeButton, eventListener);
		setClickListenerSafe(playPauseButton, eventListener);
		setClickListenerSafe(fullscreenButton, eventListener);
		setClickListenerSafe(ratioButton, eventListener);
		setClickListenerSafe(audioButton, eventListener);
		setClickListenerSafe(captionsButton, eventListener);
		setClickListenerSafe(previousButton, eventListener);
		setClickListenerSafe(nextButton, eventListener);

		// slider
		if (positionSlider != null) {
			// 1000 steps give a per-mille scale for positions.
			positionSlider.setMax(1000);
			positionSlider.setOnSeekBarChangeListener(eventListener);
		}

		// set custom drawables
		setBackgroundResourceSafe(closeButton, closeDrawable);
		setBackgroundResourceSafe(playPauseButton, playDrawable);
		setBackgroundResourceSafe(fullscreenButton, fullscreenDrawable);
		setBackgroundResourceSafe(ratioButton, ratioDrawable);
		setBackgroundResourceSafe(audioButton, audioDrawable);
		setBackgroundResourceSafe(captionsButton, captionsDrawable);
		setBackgroundResourceSafe(previousButton, previousDrawable);
		setBackgroundResourceSafe(nextButton, nextDrawable);

		// slider
		if (positionSlider != null) {
			positionSlider.setProgressDrawable(getResources().getDrawable(
					seekBackground));
			positionSlider.setThumb(getResources().getDrawable(seekThumbDrawable));
		}

		// init visibility
		setViewVisibility(bufferingIndicator, View.INVISIBLE);
		setViewVisibility(audioButton, View.INVISIBLE);
		setViewVisibility(durationView, View.INVISIBLE);
		setViewVisibility(captionsButton, View.INVISIBLE);
		setViewVisibility(closeButton, View.INVISIBLE);
		setViewVisibility(nextButton, View.INVISIBLE);
		setViewVisibility(previousButton, View.INVISIBLE);
		setViewVisibility(ratioButton, View.INVISIBLE);
		setViewVisibility(positionSlider, View.INVISIBLE);
		setViewVisibility(positionView, View.INVISIBLE);
		setViewVisibility(statusView, View.INVISIBLE);
		setViewVisibility(playPauseButton, View.INVISIBLE);

		// surface view stuff
		surfaceView = new SurfaceView(getContext());
		// The id lets a custom layout position other views relative to the surface.
		surfaceView.setId(R.id.surfaceView);

		// before Jelly Bean, force an RGBA_8888 surface format
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);

		// listen for frame changes
		surfaceView.getHolder().addCallback(eventListener);
		
		// On API 17 and later a secure surface keeps the video out of screenshots and off
		// non-secure displays.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			surfaceView.setSecure(true);
		}

		// add the surfaceView below other controls
		addView(surfaceView, 0, params);

		// prepare formatter
		timeBuilder = new StringBuilder();
		// The formatter appends to timeBuilder, which formatTime empties before each use.
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
		
		// Skipped in the layout editor; outside it controlsContainer is used without a null check,
		// so the controls layout must provide R.id.controlsContainer.
		if (!this.isInEditMode()) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				controlsContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}

		// prepare debug info layout
		debugInfoLayout = new LinearLayout(getContext());
		debugInfoLayout.setOrientation(LinearLayout.VERTICAL);
		debugInfoLayout.setBackgroundColor(Color.BLACK);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		

		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		lineParams.gravity = Gravity.CENTER_HORIZONTAL;

		rootStatusView = new TextView(getContext());
		rootStatusView.setSingleLine(true);
		rootStatusView.setSelected(true);
		// Without an HSSAgent instance, root and TV output show as allowed and the device as not
		// rooted.
		boolean allowed = HSSAgent.getInstance() != null ? HSSAgent.getInstance().isRootAllowed() : true;
		boolean tvallowed = HSSAgent.getInstance() != null ? HSSAgent.getInstance().isTVOutputAllowed() : true;
		boolean rooted = HSSAgent.getInstance() != null ? HSSAgent.isRooted() : false;
		rootStatusView.setText("root:"+allowed+" / TV out:"+tvallowed+" / rooted:"+rooted);

		drmStatusView = new TextView(getContext());
		drmStatusView.setSingleLine(true);
		drmStatusView.setSelected(true);

		levelView = new TextView(getContext());
		levelView.setSingleLine(true);
		levelView.setSelected(true);

		debugInfoLayout.addView(rootStatusView, lineParams);
		debugInfoLayout.addView(levelView, lineParams);
		debugInfoLayout.addView(drmStatusView, lineParams);

		debugInfoLayout.setVisibility(debugVisible ? View.VISIBLE : View.GONE);
		
		// Index 1 puts the debug panel just above the surface.
		addView(debugInfoLayout, 1, params);

		debugInfoLayout.setVisibility(debugVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Call this method to display debug info
	 * @param show should display debug informations
	 */
	public void showDebugInfos(boolean show)
	{
		// Stored so a debug layout built later takes the same visibility.
		debugVisible = show;

		if(debugInfoLayout != null) debugInfoLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	
	private void attachPlayerListeners(HSSPlayer player) {
		// The VMX values are applied only here, so setVMXServerAddressAndCompanyName must be
		// called before a player is created to affect it.
		if(vmxAddress != null || vmxCompany != null)
		{
			player.setVMXAdressAndCompany(vmxAddress, vmxCompany);
		}
		player.setOnBufferingUpdateListener(eventListener);
		player.setOnCompletionListener(eventListener);
		player.setOnErrorListener(eventListener);
		player.setOnInfoListener(eventListener);
		player.setOnPlayerCreatedListener(eventListener);
		player.setOnPreparedListener(eventListener);
		player.setOnSubtitleEventListener(eventListener);
		player.setOnVideoSizeChangedListener(eventListener);
		player.setAdaptiveStreamingListener(eventListener);
	}

	/**
	 * Used both before a release and before a hand-over, so the player no longer calls into this
	 * view.
	 */
	private static void detachPlayerListeners(HSSPlayer player) {
		player.setOnBufferingUpdateListener(null);
		player.setOnCompletionListener(null);
		player.setOnErrorListener(null);
		player.setOnInfoListener(null);
		player.setOnPlayerCreatedListener(null);
		player.setOnPreparedListener(null);
		player.setOnSubtitleEventListener(null);
		player.setOnVideoSizeChangedListener(null);
		player.setAdaptiveStreamingListener(null);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Both the size from the spec and the video size decide the surface box; for example a
		// 1280x720 video with ratio 1.0 in a 1080x1920 area gives 1080x607, rounded to 1088x608.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (videoWidth != 0 && videoHeight != 0) {
			// With Integer.MAX_VALUE the width/height test below becomes near zero, so the box is
			// always bound by the width.
			if (height == 0)
				height = Integer.MAX_VALUE; // no height at current layout pass

			// The sample aspect ratio stretches the stored width; for example 720x576 at 16/15
			// gives 768/576, about 1.33.
			float aspect = (float) ((float) videoWidth / videoHeight * sampleAspectRatio);

			// Display width after the sample aspect ratio; for example 720 × 4/3 = 960.
			scaledWidth = (int)(videoWidth*sampleAspectRatio); 
			scaledHeight = videoHeight; 
			
			final String levelText = String.format("%1$dx%2$d / %3$dkbps (%4$d)", 
					videoWidth, videoHeight, selectedBandwidth/1000, selectedVideoLevel, scaledWidth, scaledHeight);
			handler.post(new Runnable() {
				@Override
				public void run() {
					levelView.setText(levelText);
				}
			});

			int w = width;
			int h = height;

			// A wider area than the video keeps the height and narrows the width; a taller one
			// keeps the width and lowers the height.
			if ((float) width / (float) height > aspect) {
				w = (int)(height * aspect);
			} else {
				h = (int)(width / aspect);
			}

			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(surfaceView.getLayoutParams().width,
					surfaceView.getLayoutParams().height);
			// Rounds up to the next multiple of 16 by adding 15 and clearing the low four bits;
			// for example 607 + 15 = 622, which becomes 608.
			lp.width = (w + 15) & ~15; // ActualWidth and ActualHeight must be a
										// multiple of 16
			lp.height = (h + 15) & ~15;

			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Before Honeycomb the surface is replaced instead of resized, and only when the size
			// differs; playback is paused and set to READY so the new surface's surfaceCreated
			// starts it again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (lp.width != surfaceView.getLayoutParams().width
						|| lp.height != surfaceView.getLayoutParams().height) {
					post(new Runnable() {
						public void run() {
							if (player != null) {
								player.pause();
								setState(State.READY);

								// destroy surface view
								surfaceView.getHolder().removeCallback(eventListener);
								HSSLog.d("HSSPlayerView", "remove view");
								removeView(surfaceView);

								// create new surface view with the new params
								surfaceView = new SurfaceView(getContext());
								surfaceView.setId(R.id.surfaceView);

								surfaceView.getHolder().addCallback(eventListener);
								HSSLog.d("HSSPlayerView", "add new view");
								addView(surfaceView, 0, lp);
								
								surfaceView.invalidate();
								requestLayout();
							}
						}
					});
				}
			} else {
				// From Honeycomb onward the same SurfaceView is resized in place.
				surfaceView.setLayoutParams(lp);
			}

			// adjust buffering indicator/playback indicator position
			if (controlsContainer != null) {
				// The controls cover the whole view when it matches its parent, otherwise the
				// unrounded video box.
				RelativeLayout.LayoutParams containerLp = (RelativeLayout.LayoutParams) controlsContainer.getLayoutParams();
				containerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
				containerLp.width = getLayoutParams().width == LayoutParams.MATCH_PARENT ? LayoutParams.MATCH_PARENT
						: w;

				containerLp.height = getLayoutParams().height == LayoutParams.MATCH_PARENT ? LayoutParams.MATCH_PARENT
						: h;
				controlsContainer.setLayoutParams(containerLp);
			}

		} else if (width > 0) {
			// displays black 16x9 region
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
			// With no video size, the surface fills the width at 16:9; for example 1280 wide gives
			// 720 high.
			lp.width = width;
			lp.height = width * 9 / 16;
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			surfaceView.setLayoutParams(lp);

			// adjust buffering indicator/playback indicator position
			if (controlsContainer != null) {
				lp = (RelativeLayout.LayoutParams) controlsContainer.getLayoutParams();
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				lp.width = getLayoutParams().width == LayoutParams.MATCH_PARENT ? LayoutParams.MATCH_PARENT
						: width;

				lp.height = getLayoutParams().height == LayoutParams.MATCH_PARENT ? LayoutParams.MATCH_PARENT
						: height;
				controlsContainer.setLayoutParams(lp);
			}
		}

		// adjust debug info width
		RelativeLayout.LayoutParams debugLp = (RelativeLayout.LayoutParams) debugInfoLayout.getLayoutParams();
		// The debug panel takes two thirds of the width; for example 1080 gives 720.
		debugLp.width = (width * 2) / 3;
		debugInfoLayout.setLayoutParams(debugLp);

		// relayout
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Leaves fullscreen mode: puts the view back into its previous parent
	 * and restores the saved system UI visibility.
	 */
	public void goWindowed() {
		if(fullscreen)
		{
			// Cancels a pending re-application of the fullscreen flags.
			handler.removeMessages(PlayerHandler.HANDLER_FULLSCREEN);
			// Pausing and setting READY lets the next surfaceCreated resume playback through
			// play().
			if(state == State.PLAYING) {
				player.pause();
				setState(State.READY);
			}
			// The view goes back to the parent, index and layout params saved by goFullscreen.
			rootView.removeView(this);
			fullscreenParent.addView(this, savedIndex, savedLayoutParams);
			setBackgroundResourceSafe(fullscreenButton, fullscreenDrawable);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// Restores the system UI flags saved on entering fullscreen.
				setSystemUiVisibility(savedUiVisibility);
			}
			this.fullscreen = false;
		}
	}

	/**
	 * Enters fullscreen mode: moves the view to the root view so that it covers the entire window.
	 */
	public void goFullscreen() {
		if(this.fullscreen == false)
		{
			// Set before the view is re-added, so onAttachedToWindow sees it and applies the
			// fullscreen flags.
			this.fullscreen = true;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				savedUiVisibility = getSystemUiVisibility();
			}
			// Parent, root, index and params are saved before removing the view, because they
			// cannot be read afterwards.
			savedLayoutParams = getLayoutParams();
			fullscreenParent = (ViewGroup)getParent();
			rootView = (ViewGroup)getRootView();
			savedIndex = fullscreenParent.indexOfChild(this);
			// Playback is paused and set to READY, so the surface recreated in the new parent
			// restarts it.
			if(state == State.PLAYING) {
				player.pause();
				setState(State.READY);
			}
			fullscreenParent.removeView(this);
			// Added to the root with MATCH_PARENT in both directions so it covers the window.
			rootView.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			setBackgroundResourceSafe(fullscreenButton, windowedDrawable);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// A remove followed by an add, as in the fullscreen moves, detaches and reattaches within
		// releaseDelayMs, so cancelling here keeps the same player.
		handler.removeMessages(PlayerHandler.HANDLER_RELEASE);

		HSSLog.d("HSSPlayerView", "onAttachedToWindow");

		if (fullscreen) {
			applyFullscreenUiFlags();
		}

		// Restores the surface callback removed in onDetachedFromWindow.
		surfaceView.getHolder().addCallback(eventListener);
		
		// A player released after an earlier detach, or never created, is replaced with a new one
		// here.
		if (player == null) {
			
			player = new HSSPlayer(getContext());
			attachPlayerListeners(player);

		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// release the player later unless the view is attached again
		handler.sendEmptyMessageDelayed(PlayerHandler.HANDLER_RELEASE, releaseDelayMs);

		handler.removeMessages(PlayerHandler.HANDLER_FULLSCREEN);

		// The callback is added again on the next attach.
		surfaceView.getHolder().removeCallback(eventListener);
		HSSLog.d("HSSPlayerView", "onDetachedFromWindow");
	}

	private void applyFullscreenUiFlags() {
		// entering fullscreen mode
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The flags build up by API level: low profile first, then navigation hiding from ICS,
			// fullscreen from Jelly Bean and sticky immersive from KitKat.
			int visibility = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// ice cream sandwich and up
				visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			} else {
				visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// jelly bean and up
				visibility = visibility | View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// kitkat and up
				visibility = visibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			setSystemUiVisibility(visibility);
		}

	}

	@Override
	public void onWindowSystemUiVisibilityChanged(int visibility) {
		// called when fullscreen mode changes
		if (fullscreen) {
			// A system UI change while in fullscreen shows the controls and re-applies the
			// fullscreen flags after hideDelayMs.
			show();
			handler.sendEmptyMessageDelayed(
					PlayerHandler.HANDLER_FULLSCREEN, hideDelayMs);
		}
	}

	// other controls management

	public void hide() {
		// Stops the periodic progress refresh while the controls are hidden; show() restarts it.
		controlsContainer.setVisibility(View.GONE);
		handler.removeMessages(PlayerHandler.HANDLER_UPDATE_PROGRESS);
	}

	public void show() {
		// updateProgress reschedules itself, so calling it here restarts the 500 ms refresh cycle.
		updateProgress();
		controlsContainer.setVisibility(View.VISIBLE);
		handler.removeMessages(PlayerHandler.HANDLER_HIDE_CONTROLS);
		// The auto-hide is scheduled only while PLAYING, so paused or ready controls stay visible.
		if (state == State.PLAYING) {
			handler.sendEmptyMessageDelayed(PlayerHandler.HANDLER_HIDE_CONTROLS, hideDelayMs);
		}
	}

	public void play() {
		// Ignored in INIT, OPENING or a null state; the state is set before start so callbacks
		// fired by start see PLAYING.
		if (player != null
				&& (state == State.PAUSED
				|| state == State.READY
				|| state == State.PLAYING)) {
			setState(State.PLAYING);
			player.start();
		}
	}

	public void pause() {
		if (player != null) {
			if (state == State.PLAYING) {
				player.pause();
				setState(State.PAUSED);
			} else if (state == State.READY) {
				setState(State.PAUSED);
			}
		}
	}

	/**
	 * Sets if fullscreen button is displayed
	 * @param show
	 */
	public void showFullscreenButton(boolean show)
	{
		// GONE frees the button's layout space, unlike INVISIBLE.
		if(show) setViewVisibility(fullscreenButton, View.VISIBLE);
		else setViewVisibility(fullscreenButton, View.GONE);
	}
	
	/**
	 * Call this method to set if the Activity should 
	 * start playing as soon as the first surface view 
	 * is ready
	 * @param autoplay true to start auto playback, false to not start playback when the SurfaceView is available
	 */
	public void setAutoPlay(boolean autoplay) {
		// Read in onPrepared and in the OPENING state's choice of button icon, so it applies to
		// items opened after the call.
		autoPlay = autoplay;
	}

	/**
	 * Retrieves if the autoplay mode was set
	 * @return true if player will automatically start playing the first time Surface View 
	 * becomes available
	 */
	public boolean isAutoPlay() {
		return autoPlay;
	}

	/**
	 * Sets the delay before the controls are hidden
	 * @param delay the hide control delay in millis
	 */
	public void setHideDelay(int delay) {
		// Affects timers scheduled after the call; one already pending keeps its delay.
		hideDelayMs = delay;
	}

	/**
	 * gets the control hide delay
	 * @return the delay before controls are automatically hidden
	 */
	public int getHideDelay() {
		return hideDelayMs;
	}

	/**
	 * Set a prepared listener to be called when the media file is ready.
	 * @param listener a OnPreparedListener object
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		// Called after the view has cached the video size and before tracks are collected.
		preparedListener = listener;
	}

	/**
	 * Applied only when attachPlayerListeners runs for a new player.
	 */
	public void setVMXServerAddressAndCompanyName(String address, String company) {
		vmxAddress = address;
		vmxCompany = company;
	}

    public void setUserAgent(String ua)
    {
    	// Takes effect when the player reports its engine in OnPlayerCreated.
    	userAgent = ua;
    }

    /**
	 * Set an error listener that will be called if an error (network, DRM, etc.) occurs
	 * @param listener an OnErrorListener object
	 */
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		// A listener returning true prevents the view's own error message.
		errorListener = listener;
	}
	
	public void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
		// Receives both audio and video level changes after the view has stored the video level.
		adaptiveStreamingListener = listener;
	}

	/**
	 * Set a listener to receive information events related to the player.
	 * @param listener an OnInfoListener object
	 */
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		// A listener returning true prevents the view's own DRM status updates.
		infoListener = listener;
	}

	/**
	 * Set an video size/frame change listener so that you can adapt the wrapping view
	 * @param listener an OnVideoSizeChangedListener
	 */
	public void setOnVideoSizeChangeListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		// Called after the view has stored the new size and before its relayout.
		videoSizeListener = listener;
	}

	/**
	 * Set a media end of stream listener
	 * @param listener an OnCompletionListener
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		// Called on the player's callback thread before the view moves to the next item.
		completionListener = listener;
	}

	public void setOnCloseEventListener(HSSPlayerViewListeners.OnCloseEventListener listener)
	{
		// The close button's visibility follows whether a listener is set.
		closeListener = listener;
		
		if(closeListener != null)
		{
			setViewVisibility(closeButton, View.VISIBLE);
		} else {
			setViewVisibility(closeButton, View.INVISIBLE);
		}
	}
	
	public void setOnFullscreenListener(HSSPlayerViewListeners.OnFullscreenListener listener) {		
		fullscreenListener = listener;
	}

	public void setOnTrackSelectionChangeListener(HSSPlayerViewListeners.OnTrackSelectionListener listener) {
		// Consulted when the audio or captions button is clicked; returning true replaces the
		// built-in selection grid.
		trackSelectionListener = listener;
	}
	
	// private methods and handler

	private StringBuilder timeBuilder;
	/**
	 * Shared by every formatTime call through timeBuilder, so it is only used on one thread.
	 */
	private Formatter timeFormatter;

	private void updateProgress() {

		// Skipped while the slider is pressed so a drag is not overwritten; no refresh is
		// scheduled then, and onStopTrackingTouch calls this again.
		if (player != null
				&& (positionSlider == null || !positionSlider.isPressed())) {
			positionMs = player.getPosition();
			durationMs = player.getDuration();

			// For example, a position of 30000 ms in a 120000 ms duration sets the slider to 250;
			// an unknown or zero duration leaves the slider as it was.
			if (positionSlider != null && durationMs > 0)
				positionSlider.setProgress((int) (1000.0 * positionMs / durationMs));

			if (durationView != null)
				durationView.setText(formatTime((int) durationMs));

			if (positionView != null)
				positionView.setText(formatTime((int) positionMs));

			// Keeps refreshing every 500 ms while a player exists; hide() removes the pending
			// message.
			handler.sendEmptyMessageDelayed(PlayerHandler.HANDLER_UPDATE_PROGRESS, 500);
		}
	}

	private String formatTime(int timeMs) {
		// Hours appear only when non-zero; for example 3725000 ms gives 1:02:05 and 125000 ms
		// gives 02:05.
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// Formatter appends to its builder, so it is emptied first or texts would pile up.
		timeBuilder.setLength(0);
		return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes,
				seconds).toString() : timeFormatter.format("%02d:%02d",
				minutes, seconds).toString();
	}

	private void setState(final State newState) {
		
		// Setting the current state again does nothing, not even a UI refresh.
		if (state != newState) {
			state = newState;
			HSSLog.d("HSSPlayerView", "changestate: " + state);

			// Off the main thread the UI work is posted, and the Runnable reads the field when it
			// runs, so it applies the latest state even after several quick changes.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				post(new Runnable() {
					public void run() {
						applyStateUi(state);
					}
				});
			} else applyStateUi(state);
		}
	}

	/**
	 * Turns a state into control visibility, button icons and keep-screen-on; every branch calls
	 * show().
	 */
	private void applyStateUi(State state) {
		
		switch (state) {
		case INIT:
			// The screen may sleep again once nothing is open.
			surfaceView.getHolder().setKeepScreenOn(false);
			show();
			setViewVisibility(playPauseButton, View.INVISIBLE);
			break;

		case OPENING:
			surfaceView.getHolder().setKeepScreenOn(true);
			surfaceView.setKeepScreenOn(true);

			// The icon is prepared for the expected state but the button stays hidden until READY
			// or PLAYING.
			if (autoPlay) {
				setBackgroundResourceSafe(playPauseButton, pauseDrawable);
			} else {
				setBackgroundResourceSafe(playPauseButton, playDrawable);
			}

			setViewVisibility(playPauseButton, View.INVISIBLE);

			show();
			break;

		case READY:
		case PAUSED:
			show();

			setBackgroundResourceSafe(playPauseButton, playDrawable);
			// The play button is not shown over a visible buffering indicator.
			if (bufferingIndicator == null || bufferingIndicator.getVisibility() != View.VISIBLE)
				setViewVisibility(playPauseButton, View.VISIBLE);

			setViewVisibility(positionView, View.VISIBLE);
			setViewVisibility(durationView, View.VISIBLE);
			setViewVisibility(positionSlider, View.VISIBLE);
			// Captions appear with any subtitle track, but the audio button only with more than
			// one audio track, since one track leaves nothing to choose.
			setViewVisibility(captionsButton, (subtitleTracks != null && subtitleTracks.size() != 0) ? View.VISIBLE : View.INVISIBLE);
			setViewVisibility(audioButton, (audioTracks != null && audioTracks.size() > 1) ? View.VISIBLE : View.INVISIBLE);

			break;

		case PLAYING:
			// Keeps the display awake during playback.
			surfaceView.getHolder().setKeepScreenOn(true);

			setBackgroundResourceSafe(playPauseButton, pauseDrawable);
			if (bufferingIndicator == null || bufferingIndicator.getVisibility() != View.VISIBLE)
				setViewVisibility(playPauseButton, View.VISIBLE);

			show();
			break;
		}
	}

	/**
	 * Static and holding a weak reference, so pending messages do not keep a discarded view
	 * reachable; messages that arrive after the view is collected are dropped.
	 */
	private static final class PlayerHandler extends Handler
	{
		/**
		 * Message codes; each is removed or sent by name elsewhere, so the values only need to
		 * stay distinct.
		 */
		public static final int HANDLER_UPDATE_PROGRESS = 100;
		public static final int HANDLER_HIDE_CONTROLS = 101;
		public static final int HANDLER_RELEASE = 102;
		public static final int HANDLER_FULLSCREEN = 103;
		public static final int HANDLER_UPDATE_BUFFERING = 104;

		public PlayerHandler(HSSPlayerView view) {
			viewRef = new WeakReference<HSSPlayerView>(view);
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);


			HSSPlayerView view = viewRef.get();

			if (view != null) {

				switch (msg.what) {

				case HANDLER_RELEASE:
					// Listeners are removed before release so no late callback reaches the view,
					// and the field is nulled so onAttachedToWindow builds a new player.
					if (view.player != null) {
						detachPlayerListeners(view.player);
						view.player.release();
						view.player = null;
					}
					break;

				case HANDLER_UPDATE_PROGRESS:
					view.updateProgress();
					break;

				case HANDLER_HIDE_CONTROLS:
					view.hide();
					break;

				case HANDLER_FULLSCREEN:
					view.applyFullscreenUiFlags();
					break;

				case HANDLER_UPDATE_BUFFERING:
					// 100 percent or more counts as buffered; for example 40 shows the indicator
					// and hides the play button.
					if (msg.arg1 >= 100) {
						view.setViewVisibility(view.playPauseButton, View.VISIBLE);
						view.setViewVisibility(view.bufferingIndicator, View.INVISIBLE);
					} else {
						view.setViewVisibility(view.bufferingIndicator, View.VISIBLE);
						view.setViewVisibility(view.playPauseButton, View.INVISIBLE);
					}

					break;
				}
			}
		}

		private WeakReference<HSSPlayerView> viewRef;

	}
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		HSSLog.d("HSSPlayerView", "onSaveInstanceState");

		// Only the state enum is added to the super state; the player, playlist and fullscreen
		// flag travel through the retained-state methods instead.
		Parcelable superState = super.onSaveInstanceState();

		// Save the custom values into the state
		return new PlayerViewParcelable(superState, this.state);
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast requires the Parcelable produced by onSaveInstanceState.
		PlayerViewParcelable ss = (PlayerViewParcelable) state;
		
		// restore the saved state only if the view is still in INIT,
		// otherwise keep the current state
		if(this.state == State.INIT)
			this.state = ss.playerState;

		HSSLog.d("HSSPlayerView", "onRestoreInstanceState");

		// The inner super state is handed on, as the superclass expects its own type.
		super.onRestoreInstanceState(ss.getParcelable());
	}
	
	
	// Touch and keyboard
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// An ACTION_DOWN is consumed and shows the controls, so the rest of that gesture is also
		// delivered here; other actions go to the superclass.
		boolean result = true;
		
		if(e.getAction() == MotionEvent.ACTION_DOWN)
		{
			show();
		} else {
			result = super.onTouchEvent(e);
		}
		
		return result;
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
    	// Back closes an open track overlay; in both branches the superclass result is returned.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && trackOverlay != null)
    	{
			removeView(trackOverlay);
			trackOverlay = null;
			return super.onKeyUp(keyCode, event);
    	}
        return super.onKeyUp(keyCode, event);
    }

	/**
	 * Player states enumeration
	 */
	enum State {
		/**
		 * The ordinal is written to the Parcel, so reordering these constants changes how saved
		 * states read back.
		 */
		INIT, OPENING, READY, PAUSED, PLAYING
	}

	/**
	 * Writes the super state, then the state ordinal; CREATOR reads them back in the same order.
	 */
	private static class PlayerViewParcelable implements Parcelable
	{
		private Parcelable parcelable;
		private State playerState;
		
		public PlayerViewParcelable(Parcelable parcelable, State state)
		{
			this.parcelable = parcelable;
			this.playerState = state;
		}

		public final Parcelable getParcelable() {
			return this.parcelable;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeParcelable(parcelable, flags);
			// Stored as the ordinal; createFromParcel maps it back through State.values().
			dest.writeInt(playerState.ordinal()); 
		}

		public static final Parcelable.Creator<PlayerViewParcelable> CREATOR = new Parcelable.Creator() {

			@Override
			public Object createFromParcel(Parcel source) {
				
				Parcelable parcelable = source.readParcelable(null);
				State state = State.values()[source.readInt()];
								
				return new PlayerViewParcelable(parcelable, state);
			}

			@Override
			public Object[] newArray(int size) {
				return new PlayerViewParcelable[size];
			}
			
		};
	}
	
	/**
	 * With withNone, position 0 is an empty row whose item is null and whose id is -1, and every
	 * track moves down by one.
	 */
	private final class TrackAdapter extends BaseAdapter {
		
		private boolean withNone;

        public TrackAdapter(ArrayList<LgyTrack> tracks, boolean none) {
	        trackList = tracks;
	        withNone = none;
	        inflater = LayoutInflater.from(getContext());
        }

		@Override
		public final int getCount() {
			// For example, two tracks with the empty row give a count of 3.
			return withNone ? trackList.size() + 1 : trackList.size();
        }

        @Override
		public final Object getItem(int pos) {
        	return withNone ? 
        			(pos == 0 ? null : trackList.get(pos - 1)) :
        				trackList.get(pos);
        }

        @Override
		public final long getItemId(int pos) {
	        Object o = getItem(pos);
	        // The id is the track's own index, which selectTrack receives in the selection grid's
	        // click handler.
	        return o == null ? -1 : ((LgyTrack) o).getIndex();
        }
        
        @Override
        public final View getView(int pos, View convertView, ViewGroup parent) {
        		// Rows are inflated only when the grid has no view to recycle; the layout's root
        		// must be a TextView.
        		if(convertView == null) {
        			convertView = inflater.inflate(trackItemLayout, parent, false);
        		}
        		
        		TextView view = (TextView) convertView;
        		// A color state list lets the checked row show a different color.
        		view.setTextColor(getResources().getColorStateList(trackTextColor));
        		
        		LgyTrack track = (LgyTrack) getItem(pos);
        		
        		if(track == null)
        			view.setText(R.string.player_track_unselected);
        		else {
	        		// Missing metadata falls back to "und" and "track #" plus the index; for
	        		// example a track of index 3 with neither reads "track #3 (und)".
	        		String lang = track.getMetadatas().get("language");
	        		if(lang == null) lang = "und";
	        		
	        		String name = track.getMetadata("name");
	        		if(name == null) name = "track #" + track.getIndex();
	        		
	        		view.setText(name+" ("+lang+")");
        		}

        		return convertView;
        }

        private ArrayList<LgyTrack> trackList;
		private LayoutInflater inflater;
	}



}
