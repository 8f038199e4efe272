/*
 * Runs playlist work on a single background worker thread: loading a saved playlist file,
 * expanding the current playlist with tracks read from string-array resources, and writing a
 * playlist to the app's private storage. Each request arrives as an intent, and onHandleIntent
 * dispatches on its action. Progress is recorded through setStatus, which also stores the status
 * name in shared preferences so other components can read it with getStatus. Results go out as
 * local broadcasts. Cancel requests are handled in onStartCommand on the main thread, which flags
 * the file or builder in use so the worker sees the cancellation at its next check; a loaded or
 * expanded playlist is kept in a static field and handed to AudioService.
 */
package dev.bravevex.sixninemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous background task requests in
 * a service on a separate handler thread.
 */
public class Audio425710_PlaylistManager extends IntentService {

    // Actions for playlist-related intents to be handled by the PlaylistManager Service
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // Actions for Broadcasts sent out by the PlaylistManager Service
    public static final String BCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    // Parameters that can be handled by the PlaylistManager Service
    public static final String EXTRA_FILENAME = "dev.bravevex.sixninemusic.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RESID = "dev.bravevex.sixninemusic.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID = "dev.bravevex.sixninemusic.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID = "dev.bravevex.sixninemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACKTYPES_RESID = "dev.bravevex.sixninemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "dev.bravevex.sixninemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE = "dev.bravevex.sixninemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "dev.bravevex.sixninemusic.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "dev.bravevex.sixninemusic.PlaylistManager.extra.STATUS";

    // Current playlist and status
    private static Playlist currentPlaylist;
    /**
     * Holds the value of the last setStatus call; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // File and Expander implementation
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every result is sent through it, so broadcasts stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    // Convenience methods for managing the "current playlist"
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist is shared by all instances of the service and by callers in the
        // same process; onHandleIntent replaces it only after a successful load or expand.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio425710_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audio425710_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so broadcastManager is set before
        // onHandleIntent sends anything.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, mark a playlistFile that is still loading or saving
        // as cancelled when the service is being destroyed
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING
                    || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            // Only a builder still STARTING or EXPANDING is cancelled; a finished builder is left
            // as it is.
            if (playlistExpander.state == Playlist.PlaylistBuilder.State.EXPANDING
                    || playlistExpander.state == Playlist.PlaylistBuilder.State.STARTING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This is the primary means of cancelling the service.  It cancels the
                // active file and expander, and also sets cancelled to be true for our
                // own checkpoints
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service makes onDestroy run, which repeats the cancellation for
                // anything still in progress.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A max age of 0 or less turns the age check in loadPlaylist off; createLoadIntent
                // relies on this by passing 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS); // default max age is 24 hours

                // A null or empty filename is never loaded and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {
                        // The status here was set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the file ended in its ERROR state.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcastIntent);

                    } else {
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers can fetch it by the id they get.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Stays null if resources are unavailable, which leads to ERROR_EXPANDING below.
                Playlist playlist = null;

                // Expand the current playlist; without one there is nothing to expand
                Playlist existingPlaylist = currentPlaylist;

                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is kept so every later error broadcast names the playlist the request was
                // about.
                final String currPlaylistId = existingPlaylist.id;

                // The four ids must name string-array resources; a missing extra gives 0, which is
                // not a valid resource id, and getStringArray then throws
                // Resources.NotFoundException.
                final int filesresId = intent.getIntExtra(EXTRA_FILES_RESID, 0);

                final int titlesresId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);

                final int descriptionsresId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);

                final int tracktypesresId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this check because "".equals(null) is false; savePlaylist
                // then reports ERROR_SAVING for it.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Do a quick check in to see if we're still OK to begin the "file work"
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylistId);
                    return;

                } else {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The builder takes the existing id and source, so the expanded playlist
                        // keeps the same id; it is stored in the field so a cancel or onDestroy
                        // can stop it.
                        playlistExpander = new Playlist.PlaylistBuilder(
                                existingPlaylist.id,
                                existingPlaylist.source);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesresId);
                            String[] titles = resources.getStringArray(titlesresId);
                            String[] descriptions = resources.getStringArray(descriptionsresId);
                            String[] trackTypes = resources.getStringArray(tracktypesresId);

                            // Metadata is copied before addTracks and build so the new playlist
                            // carries the old title, author, description and track type.
                            playlistExpander.title = existingPlaylist.title;
                            playlistExpander.author = existingPlaylist.author;
                            playlistExpander.description = existingPlaylist.description;
                            playlistExpander.trackType = existingPlaylist.trackType;

                            playlist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives during build is seen only after build returns; the built
                // playlist is then dropped and the static playlist is left unchanged.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Update the Audio Service with the playlist that was expanded
                    AudioService.updatePlaylist(playlist);

                    if (playlist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }

                    // Saving runs on the same thread after the expanded broadcast, so a SAVED or
                    // error broadcast always follows it.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    // If playlist is still null, we're out of luck!  In this case notify the caller.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever the static playlist holds at this moment; a null playlist or
                // missing filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a Playlist only when the file loaded and is within maxAgeMillis, setting status to
     * FRESH; otherwise returns null with STALE, NOT_FOUND or ERROR_LOADING set, or the status left
     * unchanged when the file was cancelled or ended in ERROR. The file is kept in a field so a
     * cancel can mark it while it loads.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request, not after the read.
                final long currTime = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (playlistFile.isCancelled()
                        || playlistFile.state == Playlist.PlaylistFile.FileState.ERROR) {
                    return null;
                }

                long age = currTime - playlistFile.lastModified;

                // A playlist older than the maximum age (or dated in the future) is reported
                // as stale and not used
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);

                } else {
                    Playlist playlist = new Playlist(playlistFile, this, (byte) 0);

                    setStatus(PlaylistStatus.FRESH);
                    // Once a playlist has been loaded and is ready, update it in the Audio Service
                    AudioService.setPlaylist(playlist);

                    return playlist;
                }

            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Writes the playlist through openFileOutput with MODE_PRIVATE, which replaces any file of
     * that name in the app's private directory, then broadcasts BCAST_PLAYLIST_SAVED or
     * BCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // The file object is built from the playlist and kept in the field so cancellation
            // code can see its state.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }

            DataOutputStream fileOut = null;

            try {
                // The file state goes from SAVING to SAVED when the write succeeds, or to ERROR on
                // failure.
                playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;

                try {
                    fileOut = new DataOutputStream(
                            new BufferedOutputStream(
                                    openFileOutput(filename, MODE_PRIVATE)));

                    playlistFile.write(fileOut);

                    playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;

                } catch (IOException ie) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.ERROR;

                    // Rethrown so the outer catch reports ERROR_SAVING; the finally block still
                    // closes the stream first.
                    throw ie;

                } finally {
                    // Runs whether or not the write succeeded; flushing pushes out buffered bytes,
                    // and a flush or close failure is rethrown to the outer catch as a save error.
                    if (fileOut != null) {
                        try {
                            fileOut.flush();
                            fileOut.close();

                        } catch (IOException fie) {
                            fileOut.close();
                            throw fie;
                        }
                    }
                }

                // SAVED is set only after the stream has been flushed and closed without error.
                setStatus(PlaylistStatus.SAVED);

            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }

            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(bcastIntent);
        }
    }

    /**
     * Updates the field for this instance's own broadcasts and stores the name in preferences for
     * other components. commit writes synchronously, so the value is stored before the method
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences(
                "dev.bravevex.sixninemusic.Audio425710.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    // Reads the last stored status; UNKNOWN if none was stored
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // The value is an enum name written by setStatus and turned back into a constant with
        // valueOf.
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = ctx.getSharedPreferences(
                "dev.bravevex.sixninemusic.Audio425710.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    // Convenience methods for checking the stored status
    static boolean isExpanding(ContextWrapper ctx) {
        // These helpers read the stored status rather than the service field, so callers need no
        // reference to a running service instance, and the value remains after the service stops.
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Builds an intent that loads the named playlist file regardless of its age
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio425710_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so the file is loaded however old it is.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Callers set the status before calling, because its current name is copied into EXTRA_STATUS;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Prefix shared by the actions and broadcasts of this service
     */
    public static String getActionPrefix() {
        // Static field initializers call this, so every action and broadcast string is fixed when
        // the class loads.
        return "dev.bravevex.sixninemusic.Audio425710.PlaylistManager.";
    }
}
