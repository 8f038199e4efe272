package dev.bravevex.sixninemusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote track's artist, album and year from its URL. */
public class UrlInfoTask extends MetadataTask<String, String[]> {
	private final Audio425710.InfoCallback callback;

	public UrlInfoTask(Audio425710.InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String[] doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header-map overload is used for a network URL; the map is empty.
			retriever.setDataSource(params[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			// Unreadable: readTags then gives no tags.
			e.printStackTrace();
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(String[] tags) {
		// Only the first three entries of the array are passed on, in order.
		callback.onMetadata(tags[0], tags[1], tags[2]);
	}
}
