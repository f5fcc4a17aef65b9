/*
 * Runs once per start intent on the IntentService worker thread. It maps the requested sound type
 * to a public folder and a media store flag, opens the track's bytes, inserts a media store row,
 * copies the bytes into that row's file, then sets the row as the system default. Whatever the
 * outcome, one broadcast reports RINGTONE_SET or ERROR.
 */
package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to shared storage, registers it as a sound and makes it the default sound of
 * the given type (ringtone, notification or alarm). The copy is read from the app's assets for an
 * asset track, else from the cache's downloaded file, else from its URL.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER");
		// Without a type extra the track becomes the ringtone; any value other than the three
		// handled types throws in the switch and ends as ERROR.
		final int type = intent.getIntExtra("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET";
		try
		{
			String directory;
			String column;
			switch ( type )
			{
				case RingtoneManager.TYPE_RINGTONE:
					directory = Environment.DIRECTORY_RINGTONES;
					column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					directory = Environment.DIRECTORY_NOTIFICATIONS;
					column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
					break;
				case RingtoneManager.TYPE_ALARM:
					directory = Environment.DIRECTORY_ALARMS;
					column = MediaStore.Audio.AudioColumns.IS_ALARM;
					break;
				default:
					throw new IllegalArgumentException("Unknown sound type " + type);
			}
			InputStream in;
			// For an asset, item.uri is read as a path under the folder extra, so folder "x" and
			// uri "a.mp3" open asset "x/a.mp3".
			if ( item.isAsset() )
			{
				in = getAssets().open(folder + "/" + item.uri);
			}
			else
			{
				// The copy prefers the file the audio cache would hold for this URI and goes to
				// the network only when that file does not exist.
				File cached = new File(new AudioCacheMap().generatePath(item.uri));
				in = cached.exists() ? new FileInputStream(cached) : HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
			}
			// The last path segment names both the media row and the file, so a track ending in
			// /songs/a.mp3 is stored as a.mp3 in the chosen folder.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(column, true);
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			{
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			}
			else
			{
				// Before Android 10 the app writes the public file itself, so the folder must
				// exist and the row's DATA column points at it.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
			}
			ContentResolver resolver = getContentResolver();
			// The row is inserted before any byte is written because from Android 10 its URI is
			// what the output stream is opened on.
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// From Android 10 shared storage is written through the media store's own file.
			OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? resolver.openOutputStream(uri) : new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ( (count = in.read(buffer)) != -1 ) out.write(buffer, 0, count);
			}
			finally
			{
				in.close();
				out.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch ( Exception e )
		{
			// Every failure, the default-sound call included, is only printed and turns the result
			// into ERROR; the broadcast below goes out either way.
			e.printStackTrace();
			result = "com.mivorio.dev137436.app214243.SetRingtoneService.ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}
