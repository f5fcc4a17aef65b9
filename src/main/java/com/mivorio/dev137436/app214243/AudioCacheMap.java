/*
 * Holds per-URI cache entries and saves them in one binary format used both for the cache file and
 * for parcels. Entries are created only by setState, setPath or read; the naming and path methods
 * touch no state and need no lock. One listener hears every state change; it is not written out,
 * so a map rebuilt from a file or parcel starts without one.
 */
package com.mivorio.dev137436.app214243;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.mivorio.dev137436.app214243.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries in memory, keyed by track URI. Cache tasks call it from background threads
 * while receivers change it on the main thread, so every method is synchronized. setState and
 * setPath create a missing entry; the other setters change only existing ones.
 */
public class AudioCacheMap implements CacheListenerHolder, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private Listener listener;

	@Override
	public synchronized void setListener(Listener newListener)
	{
		listener = newListener;
	}

	@Override
	public synchronized CacheState getState(String key)
	{
		CacheItem item = items.get(key);
		// A URI with no entry reports NONE rather than null.
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// Never returns null: a missing key yields CacheItem.empty().
		return item != null ? item : CacheItem.empty();
	}

	/** A name made from the URI's hash and its extension, so two URIs ending alike do not clash. */
	@Override
	public String getFileName(String uri)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		// A URI ending in a.mp3 gives the hex of uri.hashCode() plus ".mp3"; with no extension
		// found, the hex alone.
		return Integer.toHexString(uri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
	}

	@Override
	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.completed;
	}

	@Override
	public synchronized String getPath(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.path : "";
	}

	@Override
	public String getDirectory()
	{
		// Shared external storage, so the result is the same for every instance, including the
		// fresh maps AudioService builds paths with.
		return new File(Environment.getExternalStorageDirectory(), "com.mivorio.dev137436.app214243/audio_cache").getPath();
	}

	@Override
	public String generatePath(String uri)
	{
		return new File(getDirectory(), getFileName(uri)).getPath();
	}

	@Override
	public synchronized void setProgress(String uri, int progress)
	{
		CacheItem item = items.get(uri);
		// Progress for a URI without an entry is dropped, not stored.
		if ( item != null ) item.progress = progress;
	}

	@Override
	public void setProgressState(String uri, int progress, CacheState state)
	{
		// Two separate locks: another thread may see the new progress before the new state, and
		// the listener hears only the state.
		setProgress(uri, progress);
		setState(uri, state);
	}

	@Override
	public void setState(String uri, CacheState state)
	{
		Listener toTell;
		synchronized ( this )
		{
			// entry() adds the item if it is missing, so a state change is what first records a
			// URI.
			entry(uri).state = state;
			toTell = listener;
		}
		// Called outside the lock, so a listener may call back into the map from any thread.
		if ( toTell != null ) toTell.onStateChanged(uri, state);
	}

	@Override
	public synchronized void setPath(String uri, String path)
	{
		entry(uri).path = path;
	}

	@Override
	public synchronized void setCompleted(String uri, boolean completed)
	{
		CacheItem item = items.get(uri);
		if ( item != null ) item.completed = completed;
	}

	/**
	 * Callers must hold the lock; read uses it on a map no other thread can see yet.
	 */
	private CacheItem entry(String uri)
	{
		CacheItem item = items.get(uri);
		if ( item == null )
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** Records of key, path, state name, completed and progress; the cache file's format. */
	public synchronized void write(DataOutputStream out) throws IOException
	{
		// Count first, so read knows how many records follow; a string longer than writeUTF allows
		// fails with an IOException.
		out.writeInt(items.size());
		for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.completed);
			out.writeInt(item.progress);
		}
		out.flush();
	}

	public static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map; a repeated key overwrites the earlier
		// record's fields in the same entry.
		for ( int count = in.readInt(); count > 0; count-- )
		{
			CacheItem item = map.entry(in.readUTF());
			item.path = in.readUTF();
			// An unknown state name makes valueOf throw IllegalArgumentException, which passes out
			// uncaught rather than as an IOException.
			item.state = CacheState.valueOf(in.readUTF());
			item.completed = in.readBoolean();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The parcel carries the same bytes as the cache file, as one byte array.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			write(new DataOutputStream(bytes));
		}
		catch ( IOException e )
		{
			// Turned unchecked because writeToParcel cannot declare IOException.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			try
			{
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			}
			catch ( IOException e )
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
