/*
 * Wraps the HockeyApp login, update, crash and feedback managers around one shared activity and
 * one application identifier, both held in static fields. initialize must run first: it stores and
 * validates both values and throws IllegalArgumentException if the activity is null or the
 * identifier is not exactly 32 characters. The other public methods read those fields directly.
 * Only checkForCrashes validates them again before registering. forceCrash throws an exception on
 * a background thread, and only in debug builds.
 */
package com.pelberix;

import android.app.Activity;

import hockeyapp.massive.com.hockeyapp.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.FeedbackManager;
import net.hockeyapp.android.LoginManager;
import net.hockeyapp.android.UpdateManager;

public class HockeyApp
{
	/**
	 * Shared by every method; null until initialize or setCordovaActivity runs.
	 */
	static Activity cordovaActivity;
	static String applicationIdentifier;

	/**
	 * The identifier is stored and checked first, so a bad identifier throws before the activity
	 * is stored; checkSettings then checks both again.
	 */
	public static void initialize(final String applicationIdentifier, Activity cordovaActivity)
	{
		HockeyApp.setApplicationIdentifier(applicationIdentifier);
		HockeyApp.setCordovaActivity(cordovaActivity);
		HockeyApp.checkSettings();
	}
	
	static void setCordovaActivity(Activity cordovaActivity)
	{
		HockeyApp.cordovaActivity = cordovaActivity;
		HockeyApp.checkActivity();
	}

	static void setApplicationIdentifier(final String applicationIdentifier)
	{
		HockeyApp.applicationIdentifier = applicationIdentifier;
		HockeyApp.checkApplicationId();
	}

	public static void login(final String applicationSecret)
	{
		// Registers in email/password mode, then verifies the login against the intent that
		// started the activity.
		LoginManager.register(cordovaActivity, applicationIdentifier, applicationSecret, LoginManager.LOGIN_MODE_EMAIL_PASSWORD, cordovaActivity.getClass());
		LoginManager.verifyLogin(cordovaActivity, cordovaActivity.getIntent());
	}

	public static void checkForUpdate()
	{
		UpdateManager.register(cordovaActivity, applicationIdentifier);
	}

	public static void checkForCrashes()
	{
		// Calling this before initialize throws IllegalArgumentException here.
		HockeyApp.checkSettings();
		CrashManager.register(cordovaActivity, applicationIdentifier);
	}

	public static void sendFeedback()
	{
		FeedbackManager.register(cordovaActivity, applicationIdentifier, null);
		FeedbackManager.showFeedbackActivity(cordovaActivity);
	}

	public static boolean forceCrash()
	{
		// Stays false in non-debug builds, where nothing happens.
		boolean result = false;

		if (BuildConfig.DEBUG)
		{
			// The exception is thrown on the new thread, so this method still returns true.
			new Thread(GenerateCrashRunnable).start();
			result = true;
		}

		return result;
	}

	static final Runnable GenerateCrashRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String formattedDate = df.format(c.getTime());

			// Crashes the debug build of the app on purpose.
			throw new RuntimeException("Test crash at " + formattedDate);
		}
	};

	static void checkSettings()
	{
		HockeyApp.checkActivity();
		HockeyApp.checkApplicationId();
	}

	static void checkActivity()
	{
		if (cordovaActivity == null)
		{
			throw new IllegalArgumentException();
		}
	}

	static void checkApplicationId()
	{
		// Accepts only non-null identifiers of exactly 32 characters; a 31-character string
		// throws.
		if (applicationIdentifier == null || applicationIdentifier.equals("") || applicationIdentifier.length() != 32)
		{
			throw new IllegalArgumentException();
		}
	}
}
