package dev.bravevex.sixninemusic;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's server, whose text is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * The callback gets null when the page cannot be read.
 */
public class StreamInfoTask extends MetadataTask<String, StreamInfo> {
	private final Audio425710.StreamInfoCallback callback;

	public StreamInfoTask(Audio425710.StreamInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		try {
			URL stream = new URL(params[0]);
			// Only the scheme, host and port of the stream URL are kept; its path and query are
			// dropped. A port of -1 makes URL use the scheme's default.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast serves the status page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// The "\A" delimiter makes next() return the whole body; an empty body throws
				// NoSuchElementException, which ends as a null result.
				String page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
				// The song title may hold commas, so it takes the rest of the text.
				String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
				StreamInfo info = new StreamInfo();
				info.currentListeners = Integer.parseInt(fields[0].trim());
				// The second field is the stream status, kept as online.
				info.online = Integer.parseInt(fields[1].trim());
				info.peakListeners = Integer.parseInt(fields[2].trim());
				info.maxListeners = Integer.parseInt(fields[3].trim());
				info.listenerCount = Integer.parseInt(fields[4].trim());
				info.bitrate = Integer.parseInt(fields[5].trim());
				info.songTitle = fields[6];
				return info;
			} finally {
				// Runs on a parse failure too.
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		callback.onStreamInfo(info);
	}
}
