/*
 * Exposes an empty static initialize hook that holds no state.
 */
package com.pelberix.keyos.player;

public class KeyOs
{

	public static void initialize()
	{

	}
}
