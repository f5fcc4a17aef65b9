/*
 * Runs File.delete for the first given path on a background thread, then hands the boolean result
 * to the callback on the UI thread.
 */
package com.mivorio.dev137436.app214243;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and reports back on it.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public DeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Any further paths are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}
