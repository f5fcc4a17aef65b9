/*
 * On its worker thread, reads the cache map from the private file named in the FILENAME extra and
 * broadcasts it. The reply always repeats the file name so a receiver can tell which load it
 * answers; it carries the map under LOADED, or no map under ERROR when reading fails.
 */
package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and broadcasts the map. A file not yet written
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FILENAME");
		final Intent result = new Intent("com.mivorio.dev137436.app214243.AudioCacheLoader.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev137436.app214243.extra.FILENAME", fileName);
		try
		{
			AudioCacheMap map;
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try
				{
					map = AudioCacheMap.read(in);
				}
				finally
				{
					in.close();
				}
			}
			catch ( FileNotFoundException e )
			{
				map = new AudioCacheMap();
			}
			result.putExtra("com.mivorio.dev137436.app214243.extra.AUDIO_CACHE", map);
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			result.setAction("com.mivorio.dev137436.app214243.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(result);
	}
}
