/*
 * On its worker thread, writes the map from the AUDIO_CACHE extra to the private file named by
 * FILENAME in AudioCacheMap's binary format, then broadcasts SAVED or, on an IOException, ERROR,
 * each with the file name.
 */
package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is handed to a file in the app's private files.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev137436.app214243.extra.AUDIO_CACHE");
		final Intent result = new Intent("com.mivorio.dev137436.app214243.AudioCacheSaver.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev137436.app214243.extra.FILENAME", fileName);
		try
		{
			// MODE_PRIVATE replaces any earlier file, so each save holds exactly the map sent.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
			try
			{
				map.write(out);
			}
			finally
			{
				// Closing in finally releases the file even when the write fails.
				out.close();
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			result.setAction("com.mivorio.dev137436.app214243.AudioCacheSaver.broadcast.ERROR");
		}
		sendBroadcast(result);
	}
}
