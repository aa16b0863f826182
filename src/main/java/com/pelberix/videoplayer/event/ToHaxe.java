/*
 * Lets the player report events without knowing its host. The dispatch methods forward to the
 * static listener field, which setListener sets, and a later setListener replaces the previous
 * listener.
 */
package com.pelberix.videoplayer.event;

/**
 * Static bridge that carries the player's events, int events and errors to the one listener the
 * host set. Before a listener is set, events are dropped.
 */
public class ToHaxe
{
	/**
	 * What the host implements to receive the player's events.
	 */
	public interface Listener
	{
		void onEvent(String event);

		void onIntEvent(String event, int value);

		void onError(String error);
	}

	static Listener listener;

	public static void setListener(Listener value)
	{
		listener = value;
	}

	public static void dispatchEvent(String event)
	{
		// Copying the field into a local means a listener cleared between the check and the call
		// cannot cause a NullPointerException.
		Listener target = listener;
		if (target != null)
			target.onEvent(event);
	}

	public static void dispatchIntEvent(String event, int value)
	{
		Listener target = listener;
		if (target != null)
			target.onIntEvent(event, value);
	}

	public static void dispatchError(String error)
	{
		Listener target = listener;
		if (target != null)
			target.onError(error);
	}
}
