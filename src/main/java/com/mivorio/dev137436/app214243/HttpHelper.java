/*
 * Wraps HttpURLConnection for downloads. openConnection sets headers and timeouts and rejects any
 * reply outside 2xx, and hasUnacceptableType checks the reply's media type against a set. saveTo
 * copies the body into a file in 8 KiB chunks and reports the running byte total after each chunk,
 * so the listener can stop the copy. It always closes the input and disconnects, so the connection
 * cannot be used afterwards.
 */
package com.mivorio.dev137436.app214243;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads: opening a connection and streaming its body into a file.
 */
public final class HttpHelper
{
	public interface ProgressListener
	{
		/** Told the bytes written so far; returns true to cancel. */
		boolean onProgress(long progressBytes);

		/** Told the length of the body, when the server gives it. */
		void addBytes(long count);
	}

	private HttpHelper()
	{
	}

	/**
	 * Connects and checks the response. Never returns null: a failure or a response other than
	 * 2xx throws.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if ( accept != null ) connection.setRequestProperty("Accept", accept);
		if ( userAgent != null ) connection.setRequestProperty("User-Agent", userAgent);
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		// getResponseCode sends the request. The check keeps only the hundreds digit, so 204
		// passes while 301 or 404 throw.
		int code = connection.getResponseCode();
		if ( code / 100 != 2 )
		{
			// Disconnected here because the caller never receives this connection and could not
			// close it.
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/** True when the response's content type, without its parameters, is one of types. */
	public static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> types)
	{
		String type = connection.getContentType();
		if ( type == null ) return false;
		int parameters = type.indexOf(';');
		// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" after the cut, the trim and
		// lowercasing, so the entries in types must be lowercase.
		if ( parameters >= 0 ) type = type.substring(0, parameters);
		return types.contains(type.trim().toLowerCase(Locale.US));
	}

	/**
	 * Streams the body into the file. A failed or cancelled download deletes the file, so no
	 * partial file is later taken for a finished one.
	 */
	public static void saveTo(HttpURLConnection connection, File to, ProgressListener listener) throws IOException
	{
		boolean complete = false;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			// getContentLength is -1 when the length is unknown, and then addBytes is not called.
			if ( connection.getContentLength() >= 0 ) listener.addBytes(connection.getContentLength());
			in = connection.getInputStream();
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			long written = 0;
			int count;
			while ( (count = in.read(buffer)) != -1 )
			{
				out.write(buffer, 0, count);
				written += count;
				// A true from the listener leaves complete false, so the finally block deletes the
				// partial file.
				if ( listener.onProgress(written) ) return;
			}
			// Closed before complete is set, so a failing close also discards the file.
			out.close();
			complete = true;
		}
		finally
		{
			if ( !complete )
			{
				if ( out != null ) try { out.close(); } catch ( IOException ignored ) { }
				to.delete();
			}
			if ( in != null ) in.close();
			connection.disconnect();
		}
	}
}
