package dev.bravevex.sixninemusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's artist, album and year from its asset file and closes the file. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, String[]> {
	private final Audio425710.InfoCallback callback;

	public AssetInfoTask(Audio425710.InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... params) {
		// Only the first descriptor is read.
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} catch (RuntimeException e) {
			// Unreadable: readTags then gives no tags.
			e.printStackTrace();
		}
		// The asset file is closed whether or not reading succeeded.
		try {
			return readTags(retriever);
		} finally {
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		// readTags must return at least three entries, in the order artist, album, year.
		callback.onMetadata(tags[0], tags[1], tags[2]);
	}
}
