package dev.bravevex.sixninemusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Base of the background tasks that read a track's information for the track info dialog. */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Artist, album and year of the retriever's source, each null when unknown (all null when the
	 * source could not be read). Releases the retriever.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		try {
			return new String[] {
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
		} catch (RuntimeException e) {
			// A RuntimeException from any extraction, such as when no source is set, yields three
			// nulls.
			return new String[3];
		} finally {
			try {
				// Release sits in finally, so it runs on both paths; its IOException is only
				// logged, so the tags are still returned.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
