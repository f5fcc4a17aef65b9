/*
 * Holds one track's cache entry: a state that starts at NONE, a completion flag, a file path that
 * starts empty and a progress count that starts at zero.
 */
package com.mivorio.dev137436.app214243;

/**
 * One entry of the audio cache: the state of a track's download and where its file goes.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	/** True once the file is fully downloaded. */
	public boolean completed;
	String path = "";
	int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
