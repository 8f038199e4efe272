/*
 * Plays a playlist's tracks with a MediaPlayer. It takes commands as intents with the PLAY, PAUSE,
 * STOP, PREV and NEXT actions, and from bound clients through ServiceBinder. The playlist and the
 * running instance are static volatile fields, so setPlaylist and updatePlaylist can be called
 * from other threads. play releases any old player, creates a new MediaPlayer and prepares it
 * asynchronously; onPrepared starts it, onCompletion advances the playlist or stops, and onError
 * stops and broadcasts a message. Each state change goes through setState, which copies the state
 * into the playlist and broadcasts it.
 */
package dev.bravevex.sixninemusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import dev.bravevex.sixninemusic.Playlist.PlaybackOrder;
import dev.bravevex.sixninemusic.Playlist.RepeatMode;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled assets, downloaded copies from the
 * audio cache, remote files and live streams. Reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from the call to prepareAsync until onPrepared; Stopped is both the starting
     * state and the state after a release.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    // Actions handled by the AudioService
    private static final String ACTION_PLAY = "dev.bravevex.sixninemusic.audio.action.PLAY";
    private static final String ACTION_PAUSE = "dev.bravevex.sixninemusic.audio.action.PAUSE";
    private static final String ACTION_STOP = "dev.bravevex.sixninemusic.audio.action.STOP";
    private static final String ACTION_PREV = "dev.bravevex.sixninemusic.audio.action.PREV";
    private static final String ACTION_NEXT = "dev.bravevex.sixninemusic.audio.action.NEXT";
    // Broadcasts sent out by the AudioService
    private static final String BCAST_STATE_CHANGED = "dev.bravevex.sixninemusic.broadcast.STATE_CHANGED";
    private static final String BCAST_NOW_PLAYING_TEXT_CHANGED = "dev.bravevex.sixninemusic.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BCAST_POSITION_CHANGED = "dev.bravevex.sixninemusic.broadcast.POSITION_CHANGED";
    private static final String BCAST_TRACK_CHANGED = "dev.bravevex.sixninemusic.broadcast.TRACK_CHANGED";
    private static final String BCAST_ERROR = "dev.bravevex.sixninemusic.broadcast.ERROR";
    // Extras
    private static final String EXTRA_TRACK_INDEX = "dev.bravevex.sixninemusic.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "dev.bravevex.sixninemusic.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "dev.bravevex.sixninemusic.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "dev.bravevex.sixninemusic.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "dev.bravevex.sixninemusic.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "dev.bravevex.sixninemusic.extra.ERROR_MESSAGE";

    // The playlist is handed over by the activity and by the playlist manager's worker thread
    private static volatile Playlist playlist;
    /**
     * Set in onCreate and cleared in onDestroy; setPlaylist uses it to reach the running service
     * and does no more when it is null.
     */
    private static volatile AudioService instance;

    // Index played once a playlist is handed over while autoPlay is set
    public int playIndex;
    /**
     * Volatile because setPlaylist reads it on its caller's thread, while the posted play reads
     * and clears it on the main thread.
     */
    private volatile boolean autoPlay;

    /**
     * Bound to the main looper, so the play posted from setPlaylist runs on the main thread
     * whichever thread called setPlaylist.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;

    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        final AudioService service = instance;
        // The list is stored in every case, but a play is posted only when a service is running,
        // autoPlay is set and the new list is not null.
        if (service != null && service.autoPlay && newPlaylist != null) {
            // Runs on the main thread; a caller that clears autoPlay right after handing its
            // list over cancels the pending play
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay) {
                        service.autoPlay = false;
                        service.play(service.playIndex);
                    }
                }
            });
        }
    }

    // Takes the given copy only when the service holds the same list
    public static void updatePlaylist(Playlist newPlaylist) {
        // Playlist.sameAs decides; a copy of a different list, or any copy while no list is held,
        // is ignored and cannot replace the list being played.
        if (playlist != null && playlist.sameAs(newPlaylist)) {
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    // The current track's title, or its uri when it has none
    public String getTitle() {
        if (currentItem == null) {
            return "";
        }
        // Example: a title of "" with uri a.mp3 gives a.mp3, and no current item gives "".
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    // True for a live stream or a remote file played without a downloaded copy
    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // The player is asked only while Playing or Paused; while Preparing or Stopped the result
        // is -1.
        return isPlaying() || isPaused() ? mediaPlayer.getDuration() : -1;
    }

    public int getPosition() {
        return isPlaying() || isPaused() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isPlaying() || isPaused()) {
            // The broadcast carries the requested position, not the position the player actually
            // lands on.
            mediaPlayer.seekTo(millis);
            broadcast(new Intent(BCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            // Only the list holds the mode, so without a playlist this call has no effect.
            playlist.repeatMode = repeatMode;
        }
    }

    public RepeatMode getDefaultRepeatMode() {
        return RepeatMode.OFF;
    }

    public PlaybackOrder getDefaultShuffleMode() {
        return PlaybackOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The static list outlives the service, so its state is reset here to match.
        if (playlist != null) {
            playlist.playerState = PlayerState.Stopped;
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing or negative index becomes 0.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // With no list yet, the pending intent is sent to load one, and setPlaylist later
            // plays the remembered index.
            if (playlist == null && loadIntent != null) {
                // The loaded list comes back through setPlaylist, which then plays index
                playIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the pending intent was cancelled, autoPlay is cleared so that a later
                    // setPlaylist from elsewhere does not start playback.
                    autoPlay = false;
                }
            } else if (isPaused() && playlist != null && AudioItem.isSameItem(currentItem, playlist.itemAt(index))) {
                playlist.setCurrentIndex(index);
                mediaPlayer.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                mediaPlayer.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous() returning false means there was no move, and nothing happens.
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    // Starts preparing the track at index: its downloaded copy when the cache holds one on
    // disk, else the bundled asset or the remote url
    private void play(int index) {
        Playlist list = playlist;
        // With no list or an unplayable index, the method returns before the current player is
        // touched.
        if (list == null || !list.isPlayable(index)) {
            return;
        }
        // The old player is released before a new one is created, so at most one MediaPlayer is
        // held at a time.
        releasePlayer();
        list.setCurrentIndex(index);
        currentItem = list.itemAt(index);
        streaming = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        setState(PlayerState.Preparing);
        // These broadcasts go out before the data source is opened, so listeners see the new track
        // even if opening it then fails.
        broadcast(new Intent(BCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
        broadcast(new Intent(BCAST_TRACK_CHANGED));
        try {
            String uri = currentItem.uri;
            // A downloaded copy is used only when the map registered as audio_cache.dat marks the
            // uri as cached and the file exists on disk.
            AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
            String cachedPath = map != null && map.isCached(uri) ? map.getPath(uri) : null;
            if (cachedPath != null && new File(cachedPath).exists()) {
                mediaPlayer.setDataSource(cachedPath);
            } else if (currentItem.isAsset()) {
                // The asset path is the playlist's audioFolder, then a slash, then the uri; for
                // example, folder audio with uri a.mp3 opens audio/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(list.audioFolder + "/" + uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed right after setDataSource, which keeps its own
                // reference to the data.
                fd.close();
            } else {
                // Remote files without a copy and live streams are marked as streaming; every call
                // to play resets the flag to false first.
                streaming = true;
                mediaPlayer.setDataSource(uri);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening the track goes through onError, which stops the service
            // and broadcasts the error.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // After stopSelf, onDestroy runs releasePlayer again, which does nothing because the
        // player is already null, and marks the playlist Stopped.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // The playlist's player state follows the service's
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    // At a track's natural end the playlist moves on by its repeat and shuffle modes
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance with COMPLETED applies the list's repeat and shuffle modes; when it returns
        // false, the whole service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    // Stopped is sent before the error, so the message stays as the shown title
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String message = getString(R.string.unable_to_play, getTitle());
        stop();
        broadcast(new Intent(BCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
