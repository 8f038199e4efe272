/*
 * Each request is handled on the IntentService worker thread. It opens the track's bytes and
 * describes them in ContentValues. On API 29 and later the MediaStore creates the file and the
 * bytes go through its entry. Before that, the app writes the file itself and registers its path.
 * The new entry then becomes the default of the requested type, and every outcome ends in exactly
 * one local broadcast.
 */
package dev.bravevex.sixninemusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (bundled asset or URL) into the shared folder of a sound type, adds it to the
 * MediaStore and makes it the device's default sound of that type. Broadcasts RINGTONE_SET, or
 * ERROR on failure, with the request's extras.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Keys a caller fills in; EXTRA_RINGTONE_TYPE takes a RingtoneManager TYPE_ constant.
	 */
	public static final String EXTRA_AUDIO_ITEM = "dev.bravevex.sixninemusic.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "dev.bravevex.sixninemusic.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "dev.bravevex.sixninemusic.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "dev.bravevex.sixninemusic.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "dev.bravevex.sixninemusic.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means ringtone; any value other than notification or alarm also lands in
		// the ringtones folder below.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Switched to RINGTONE_SET only after the default has been set, so any exception on the
		// way leaves ERROR.
		String result = BROADCAST_ERROR;
		try {
			String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// "tones/bell.mp3" gives "bell.mp3", which names the file and supplies the extension.
			// A missing item throws NullPointerException here, which the RuntimeException catch
			// turns into ERROR.
			String name = Uri.parse(item.uri).getLastPathSegment();
			// Assets are read from folder/uri inside the package; every other item is opened as a
			// URL connection and cast to HttpURLConnection.
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
					: ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream();

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type comes from the name's extension, so "bell.mp3" gives "mp3" and then
			// "audio/mpeg"; an unknown extension yields null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// For the three known types exactly one of these flags is true.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From API 29 the MediaStore makes the file in the shared folder (it refuses a path
				// in _data) and the app writes it through the new entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					// copy closes both the source and the entry's stream.
					copy(in, getContentResolver().openOutputStream(uri));
				} else {
					// No entry means copy will not run, so the source is closed here.
					in.close();
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				// The result of mkdirs is ignored, because an existing folder is fine.
				dir.mkdirs();
				File file = new File(dir, name);
				// The file is written in full before the insert, so the MediaStore indexes
				// complete content.
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// Without a MediaStore entry the default is left alone rather than set to silence.
			if (uri == null) {
				throw new IOException("MediaStore refused " + name);
			}
			// Without the right to write settings this throws SecurityException, which is caught
			// and reported as ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = BROADCAST_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}

		Intent broadcastIntent = new Intent(result);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT to match this intent.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets the receiver tell which item the result belongs to.
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * Copies in 8 KB chunks; try-with-resources closes both streams even when a read or write
	 * fails.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream from = in; OutputStream to = out) {
			byte[] buffer = new byte[8192];
			for (int n; (n = from.read(buffer)) != -1; ) {
				to.write(buffer, 0, n);
			}
		}
	}
}
