package com.cytavex.hss;

import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.security.CryptoManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide holder of the offset between server time and device time. The offset is kept in an
 * encrypted prefs file so it persists across restarts.
 */
final class ServerClock 
{
	private static ServerClock instance = null;
	
	// server time, in milliseconds
	private long serverTimeMillis = System.currentTimeMillis();
	
	private PrefFile prefs = null;
	/**
	 * An English locale keeps day and month names parseable whatever the device locale is.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH );
	
	
	// private constructor
	private ServerClock()
	{
		try
		{
			// Try loading with the false mode first, then with the true mode. If both fail, start
			// with empty prefs so the clock still works with an offset of 0.
			if( CryptoManager.getInstance().hasEncryptedFile("HSSClockPrefs") )
			{
				try
				{
					byte[] data = CryptoManager.getInstance().loadFile("HSSClockPrefs", false  );
					prefs = new PrefFile( data );
				}
				// retry with the other loading mode
				catch( Exception e )
				{
					try
					{
						byte[] data = CryptoManager.getInstance().loadFile("HSSClockPrefs", true  );
						prefs = new PrefFile( data );
					}
					catch( Exception e1 )
					{
						// both attempts failed, start with empty prefs
						prefs = new PrefFile();
					}
				}
			}
			else
			{
				prefs = new PrefFile();
			}
			
		}
		catch( Exception e )
		{
			e.printStackTrace();
			prefs = new PrefFile();
		}
	}
	
	/**
	 * Returns null until initialize has run.
	 */
	static ServerClock getInstance()
	{
		return instance;
	}
	
	static void initialize() 
	{
		if( instance == null )
		{
			instance = new ServerClock();
		}
	}
	
	
	/**
	 * sync HSS server time and client time
	 * the stored offset is updated only if it is more than 1 sec off
	 * @param serverTimeString server date, as formatted by the server
	 */
	final void syncTime( String serverTimeString )
	{
		try
		{
			// store server time
			serverTimeMillis = dateFormat.parse( serverTimeString ).getTime();

			// difference between server time and corrected client time
			long currentTime = System.currentTimeMillis();
			// This is measured against the previously stored offset. Example: server 12:00:05,
			// device 12:00:00 and stored offset 0 give 5000, which is more than 1000, so 5000 is
			// stored.
			long offsetBefore = serverTimeMillis - getCorrectedTimeMillis();

			// update only if delta is greater than 1 sec
			if( Math.abs( offsetBefore ) > 1000 )
			{
				// store difference between server time and current client time
				prefs.putLong( "Offset", serverTimeMillis - currentTime );
			}

			// save prefs
			try
			{
				// The file is saved even when the offset is unchanged. A save failure only loses
				// persistence.
				CryptoManager.getInstance().saveFile(  prefs.getData(), "HSSClockPrefs" );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

			// if client and server time differ by less than 5 hours
			if( Math.abs( offsetBefore ) < 18000000L )
			{
				// HSS security enabled
				HSSSecurityManager.getInstance().setEnabled( true );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}


	final Date getDate()
	{
		// With no stored Offset, this falls back to the plain device time.
		return new Date( System.currentTimeMillis() + prefs.getValueLong( "Offset", 0 ) );
	}

	final long getCorrectedTimeMillis()
	{
		return System.currentTimeMillis() + prefs.getValueLong( "Offset", 0 );
	}
}
