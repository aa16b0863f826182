/*
 * Keeps the item list and the current index together, and only its methods change them. addItem
 * appends; when nothing is current it goes through setCurrentItem, so the first item opens at
 * once, and otherwise it only reports a list change. Every notification loops over a copy of the
 * listener list, so a listener may register or unregister during its callback. The class does no
 * locking of its own.
 */
package com.cytavex.hss.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of items to play, with a current item. Listeners (the HSSPlayerView) hear when
 * the current item changes, which opens it, and when the list changes. Adding the first item of
 * an empty list (or of a list with no current item) makes it the current item.
 */
public class HSSPlaylist {

	/**
	 * Listener of a playlist. Both are called on the thread that changed the playlist.
	 */
	public interface HSSPlaylistListener {
		/** @param item the new current item, or null when there is none any more */
		void onCurrentPlaylistItemChanged(HSSPlaylistItem item);

		void onPlaylistChanged();
	}

	private final List<HSSPlaylistItem> items = new ArrayList<HSSPlaylistItem>();
	private final List<HSSPlaylistListener> listeners = new ArrayList<HSSPlaylistListener>();
	/**
	 * -1 means no current item; otherwise it is always a valid index, since items are never
	 * removed.
	 */
	private int currentIndex = -1;

	public HSSPlaylist() {
	}

	public void registerListener(HSSPlaylistListener l) {
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void unregisterListener(HSSPlaylistListener l) {
		listeners.remove(l);
	}

	/**
	 * Appends the item. When no item is current, it becomes the current item.
	 */
	public void addItem(HSSPlaylistItem item) {
		items.add(item);
		// Example: adding A to an empty list makes index 0 current, and listeners hear A, then a
		// list change. Adding B next only reports a list change.
		if (currentIndex < 0) {
			setCurrentItem(items.size() - 1);
		} else {
			for (HSSPlaylistListener l : new ArrayList<HSSPlaylistListener>(listeners)) {
				l.onPlaylistChanged();
			}
		}
	}

	public int getSize() {
		return items.size();
	}

	/** @return the index of the current item, -1 when there is none */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** @return the current item, or null */
	public HSSPlaylistItem getCurrentItem() {
		return currentIndex >= 0 ? items.get(currentIndex) : null;
	}

	/** @return the index after the current one, or -1 when the current item is the last one */
	public int getNextItemIndex() {
		// Example: with 3 items, current 1 gives 2 and current 2 gives -1. With no current item
		// and a non-empty list it gives 0.
		return currentIndex + 1 < items.size() ? currentIndex + 1 : -1;
	}

	/**
	 * Makes the item at index the current one; an index outside the list leaves no current item.
	 * Listeners hear the new current item (null for none), then that the playlist changed.
	 */
	public void setCurrentItem(int index) {
		// Listeners are notified even when the index is unchanged, so setting the same index again
		// makes them hear the same item again.
		currentIndex = (index >= 0 && index < items.size()) ? index : -1;
		HSSPlaylistItem item = getCurrentItem();
		for (HSSPlaylistListener l : new ArrayList<HSSPlaylistListener>(listeners)) {
			l.onCurrentPlaylistItemChanged(item);
		}
		for (HSSPlaylistListener l : new ArrayList<HSSPlaylistListener>(listeners)) {
			l.onPlaylistChanged();
		}
	}
}
