package dev.bravevex.sixninemusic;

/** A live stream's status as its Shoutcast status page reports it. */
public class StreamInfo {
	/**
	 * Every caller of empty() gets this one object, so its public fields must not be changed.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	public int online;
	public int currentListeners;
	public int listenerCount;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Never null by default, so a fresh instance gives "" as its description.
	 */
	String songTitle = "";

	/** The one shared instance that stands for "no information". */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The song now playing. */
	public String getDescription() {
		return songTitle;
	}
}
