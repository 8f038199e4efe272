package dev.bravevex.sixninemusic;

/**
 * Whether podcast tracks are streamed or downloaded before they play.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
