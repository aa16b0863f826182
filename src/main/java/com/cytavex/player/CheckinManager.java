package com.cytavex.player;

import android.content.Context;
import android.util.Log;

/**
 * Records the use of the player products: LgyPlayer and LgySDRMPlayer report every open here, with
 * the client name the native library gives and the product's version and build. One instance per
 * process, bound to the application context.
 */
public class CheckinManager
{
	/** The products that report their use. */
	public enum LgyProduct
	{
		LGY_PLAYER,
		LGY_SDRM_PLAYER
	}

	private static final String TAG = "CheckinManager";
	private static CheckinManager sInstance = null;

	private final Context mContext;

	private CheckinManager(Context context)
	{
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized CheckinManager getInstance(Context context)
	{
		if (sInstance == null)
			sInstance = new CheckinManager(context);
		return sInstance;
	}

	/**
	 * Logs one use of a product by the given client.
	 * @param extra further information about the use; the players pass null
	 * @param protectedContent true when the product plays DRM protected content (the SDRM player)
	 */
	public void reportUsage(String clientName, LgyProduct product, String version, String build, Object extra, boolean protectedContent)
	{
		Log.i(TAG, "usage of " + product + " " + version + " (" + build + ") by " + clientName
				+ " in " + mContext.getPackageName() + (protectedContent ? ", protected content" : "")
				+ (extra != null ? ", " + extra : ""));
	}
}
