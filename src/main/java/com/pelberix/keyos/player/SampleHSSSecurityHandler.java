/*
 * Keeps one handler per process, and later initialize calls leave the first one in place. Holding
 * the application context rather than the caller's keeps an Activity from being held alive.
 */
package com.pelberix.keyos.player;

import android.content.Context;

import com.cytavex.hss.handlers.HSSSecurityHandler;

/**
 * The app's security handler for the HSS SDK, one per process, made by the first initialize.
 * getInstance returns null until then.
 */
public class SampleHSSSecurityHandler implements HSSSecurityHandler
{
	static SampleHSSSecurityHandler instance;

	final Context context;

	SampleHSSSecurityHandler(Context context)
	{
		this.context = context;
	}

	public static void initialize(Context context)
	{
		if (instance == null)
			instance = new SampleHSSSecurityHandler(context.getApplicationContext());
	}

	public static SampleHSSSecurityHandler getInstance()
	{
		return instance;
	}
}
