/*
 * Defines what the cache offers per track URI. Readers return an entry's state, item, file name,
 * path and cached status. Writers update progress, state, path and completion, and
 * setProgressState sets progress and state in one call. The single Listener installed by
 * setListener receives a key and its new state.
 */
package com.mivorio.dev137436.app214243;

import com.mivorio.dev137436.app214243.CacheItem.CacheState;

/**
 * The cache's entries, keyed by track URI, with one listener told of every state change.
 */
public interface CacheListenerHolder
{
	interface Listener
	{
		void onStateChanged(String key, CacheState newState);
	}

	void setListener(Listener listener);

	CacheState getState(String key);

	CacheItem getItem(String key);

	String getFileName(String uri);

	boolean contains(String uri);

	/** The entry exists and its download completed. */
	boolean isCached(String uri);

	String getPath(String uri);

	/** The folder the downloaded files go in. */
	String getDirectory();

	String generatePath(String uri);

	void setProgress(String uri, int progress);

	void setProgressState(String uri, int progress, CacheState state);

	void setState(String uri, CacheState state);

	void setPath(String uri, String path);

	void setCompleted(String uri, boolean completed);
}
