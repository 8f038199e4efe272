package dev.bravevex.sixninemusic;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the podcast settings from the app's default shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    // The stored name must match a PlaybackMode constant; STREAM when nothing is stored
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
