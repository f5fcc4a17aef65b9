/*
 * Answers storage and cache questions statically. External storage counts as available only when
 * its state is MEDIA_MOUNTED, while the cache and auto-download rules always return true.
 */
package com.mivorio.dev137436.app214243;

import android.os.Environment;

/**
 * The cache's settings. None is stored or changed anywhere, so the two rules are constants.
 */
public final class CacheSettings
{
	private CacheSettings()
	{
	}

	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** A completed entry stays completed while this is true and its file exists. */
	public static boolean isCacheEnabled()
	{
		return true;
	}

	/** QUEUED downloadable entries are downloaded without being asked. */
	public static boolean autoDownload()
	{
		return true;
	}
}
