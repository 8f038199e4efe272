/*
 * Lists a set of audio tracks and drives a separate playback service from them. On create the
 * playlist is either built at once from four parallel resource arrays or requested from a playlist
 * manager service, which answers later through local broadcasts. On start the screen binds to the
 * playback service and a cache service and registers receivers for player state, position, title
 * and manager results; on stop it saves, unbinds and unregisters, so the service references and
 * receivers are only fully live between those two calls. The screen's playlist and the service's
 * playlist are kept in step through sameAs checks, while shuffle and repeat choices persist in
 * shared preferences. Context menu entries set device sounds after permission prompts, share
 * tracks, manage downloads, and open dialogs that show per-track metadata fetched by background
 * tasks.
 */
package dev.bravevex.sixninemusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dev.bravevex.sixninemusic.AudioService.PlayerState;
import dev.bravevex.sixninemusic.Playlist.PlaybackOrder;
import dev.bravevex.sixninemusic.Playlist.PlaylistBuilder;
import dev.bravevex.sixninemusic.Playlist.PlaylistSource;
import dev.bravevex.sixninemusic.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the view click listener for the transport buttons and the two playlist adapter
 * callbacks, so the adapter reports row clicks and context menu requests back to this activity,
 * which then talks to the services.
 */
public class Audio425710 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
    
	/**
	 * A value of -1 means the app name resource is not yet resolved; onCreate looks it up once
	 * through AppNameUtils, and the share actions pass it back when they need the app name as a
	 * fallback text.
	 */
	int appNameRes = -1;
	
	/**
	 * When true, onStart binds the cache service and onStop unbinds it; both checks read this same
	 * flag, which keeps bind and unbind paired, since unbinding a connection that was never bound
	 * throws.
	 */
	private static boolean useCacheService = true;
	/**
	 * Shared by every instance of this activity; isParentReachable delegates to it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Holds the last swatch colour from onToolbarSwatchReady; it is only written when a swatch
	 * other than -1 arrives.
	 */
	private int toolbarColor;
	
	@Override
	protected boolean isParentReachable() {
		// Delegates reachability of the parent screen to the shared checker, keyed by the
		// "material" string.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource, so they can change
		// without touching this class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio425710_activity_title); }
	
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	
	/**
	 * Process-local broadcast manager; every receiver in this class is registered with it, so only
	 * broadcasts sent through the same manager in this process reach them.
	 */
	private LocalBroadcastManager broadcastManager;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtained before anything else because onStart registers all receivers through it and
		// would fail on null.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio425710_activity_title);
		
		// The control strip is inflated from a ViewStub; with the inflated id set to NO_ID the
		// inflated root keeps whatever id its own layout gives it instead of taking the stub's id.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// inflate() returns the inflated root; the stub is hidden if nothing came back.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
			
		// Button listeners.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		// Play and pause are cached in fields because updatePlayButtons later toggles their
		// visibility; the other buttons only need this activity as their listener and are looked
		// up once.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		// Each remaining control is optional in the layout, so a missing view just gets no
		// listener.
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		
		// Get a reference to the list.
		playlistView = findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes never change its own bounds, so
		// item updates can skip a full relayout of the parent.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// Resolved only once per instance; a value already set is kept.
		if (appNameRes == -1)
			appNameRes = AppNameUtils.getAppNameRes(this);
		
		// If settings were saved, read 'em.
		if (savedInstanceState != null) {
			// Restores exactly the keys written in onSaveInstanceState; a missing key yields
			// false, null or the given default, so both methods must change their keys together.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null trackInfoItem means a track info request was in progress before
			// recreation; it also forces the maximum playlist age to 0 further down.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// statusText is re-applied to the title view so the shown title survives recreation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// These flags tell the menu whether the refresh item is needed and whether its spinner
			// must start as soon as the menu exists.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} // end if
		
		// Look for initial autoplay
		{
			// AutoPlayTrack carries a track index to start once the service connects; an absent
			// extra gives -1, which means no autoplay.
			Intent intent = getIntent();
			if (intent != null) {
				pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}
		}
		// Cleared here, so from this intent only the explicit track index can trigger autoplay.
		autoPlayPending = false;
		
		// If the manager is already loading or expanding, no new request is sent; its
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will reach the receiver registered in
		// onStart and deliver the playlist.
		if (Audio425710_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only on a fresh start are the flags derived here; after recreation they were already
			// restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			
			// Only expansion shows the refresh spinner; a plain load does not.
			if (Audio425710_PlaylistManager.isExpanding(this))
				startRefreshSpin();
		} else {
			// Expandable playlists come from the manager service asynchronously; otherwise the
			// playlist is built synchronously below from resource arrays.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A cached playlist up to one day old is accepted (24*60*60*1000 = 86,400,000 ms),
				// but while track info is showing or pending the maximum age passed is 0, so a
				// fresh load is requested.
				int maxAgeMillis;
				if (showingTrackInfo || trackInfoItem != null)
					maxAgeMillis = 0;
				else
					maxAgeMillis = 24*60*60*1000;
				loadPlaylist(maxAgeMillis);
			} else {
				// Static playlist
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// The same filePath and ownerId are set in expandPlaylist, so the statically built
				// and the expanded playlists carry matching values.
				builder.filePath = "Audio425710/playlist_855336_750743_425710";
				builder.state = PlaylistBuilder.State.INITIALIZED;
				Resources res = getResources();
				String[] _filenames = res.getStringArray(R.array.Audio425710_track_files);
				String[] _titles = res.getStringArray(R.array.Audio425710_track_titles);
				String[] _descriptions = res.getStringArray(R.array.Audio425710_track_descriptions);
				String[] _types = res.getStringArray(R.array.Audio425710_track_types);
				builder.items = null;
				builder.state = PlaylistBuilder.State.INITIALIZED;
				// The four resource arrays are parallel: entry i of each describes track i. If any
				// array is missing or the lengths differ, items stays null, yet the timestamp and
				// POPULATED state are still set because they follow the if inside the labelled
				// block.
				addItems: {
					if (_filenames != null && _titles != null && _descriptions != null && _types != null
							&& _filenames.length == _titles.length && _filenames.length == _descriptions.length
							&& _filenames.length == _types.length) {
						builder.items = new ArrayList<>(_filenames.length);
						int count = _filenames.length;
						for (int i = 0; i < count; i++) {
							// If the state becomes CANCELLED while the loop runs, breaking out of
							// the label skips setting the timestamp and the POPULATED state, so
							// the builder stays in CANCELLED.
							if (builder.state == PlaylistBuilder.State.CANCELLED) {
								// Population was cancelled; leave the builder unpopulated.
								break addItems;
							}
							String filename = _filenames[i];
							// valueOf requires each type string to be the exact name of an
							// ItemType constant; any other string throws IllegalArgumentException,
							// which aborts onCreate.
							AudioItem.ItemType type = AudioItem.ItemType.valueOf(_types[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = filename;
							itemBuilder.title = _titles[i];
							itemBuilder.description = _descriptions[i];
							itemBuilder.type = type;
							AudioItem audioItem = itemBuilder.build();
							builder.items.add(audioItem);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = PlaylistBuilder.State.POPULATED;
				}
				// Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps
				// the user's last choice.
				builder.source = PlaylistSource.AUTOMATIC;
				builder.playbackOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerId = getClass().getName();
				// The adapter is created or updated from the new playlist immediately; the
				// playback service only learns of it when it connects.
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
				
		
		// Set the hardware buttons to control the music			 
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Ad banner
		{				
			// The ad container is filled once here; onDelayedAdLoad can fill it again later.
			LinearLayout layout = findViewById(R.id.contentAdLayout);
			AdLoader.load(this, layout);
		}
		
		{
			// The current rotation is kept in screenRotation; it stays -1 when there is no default
			// display.
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null)
				screenRotation = display.getRotation();
		}
		
		// -1 means: take the colors from the toolbar theme
		applyToolbarColors(-1);
	}
	
	/**
	 * Picks the active colour, either the given ARGB value or, for -1, a colour from the theme
	 * that the toolbar_theme attribute points to, then tints the transport buttons and time texts
	 * with it. As an ARGB int, -1 equals opaque white (0xFFFFFFFF), so that one colour always
	 * takes the theme path.
	 */
	private void applyToolbarColors(int toolbarColorArgb) {
		// Set the colors of the controls.
        if (toolbarColorArgb == -1) {
            // If the attribute does not resolve (0), activeColor keeps its previous value,
            // initially 0xdfffffff.
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.themeColorOf(ThemeUtils.getThemeForAttr(this, attr));
            }
        } else {
            activeColor = toolbarColorArgb;
        }
        
        // inactiveColor starts equal to activeColor and is then replaced by the theme's value,
        // with activeColor passed as the fallback.
        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.themeColorOrDefault(ThemeUtils.getThemeForAttr(this, attr), activeColor);
        }
        
        {ImageView iv = findViewById(R.id.play);
        // Each view is looked up by id and skipped when the layout lacks it; SRC_IN keeps the
        // icon's alpha shape and replaces its colour with the tint.
        if (iv != null)
            iv.setColorFilter(activeColor, Mode.SRC_IN);}
        
        {ImageView iv = findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, Mode.SRC_IN);}
        
        {TextView tv = findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);}
        
        {TextView tv = findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);}
        
        {ImageView iv = findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, Mode.SRC_IN);}
            
        {ImageView iv = findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, Mode.SRC_IN);}
        
        {ImageView iv = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in inactiveColor; updateShuffleIcon and updateRepeatIcon switch
        // them to activeColor when their mode is on.
        if (iv != null)
            iv.setColorFilter(inactiveColor, Mode.SRC_IN);}
            
        {ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, Mode.SRC_IN);}
        
        {TextView tv = findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);}
        
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * Receives a swatch colour and a title colour; a swatch of -1 leaves the control strip
	 * background as it is, while a title colour of -1 makes applyToolbarColors fall back to the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchTitleColor) {
		if (swatch != -1) {
			this.toolbarColor = swatch;
			// The control strip is looked up under the music_controls id and must be a
			// LinearLayout for this assignment.
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyToolbarColors(swatchTitleColor);
		
	}
	
	/**
	 * Vertical scroll offset of the track info dialog; saved in onSaveInstanceState, reapplied
	 * when the dialog is prepared, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	
	// Track info
	String trackInfoTitle;
	/**
	 * Text shown in the track info dialog, filled by fillTrackInfo and saved across recreation; a
	 * null or empty value hides its section of the dialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; non-null while the progress dialog is up, and cleared
	 * by showTrackInfo, by cancelling, or in onDestroy.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * URI of the last live stream whose info could not be read; a new request for that same URI
	 * skips the fetch. volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is loaded, expanded and saved through the playlist manager service
	 * instead of being built from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the playlist and the service are available.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
	 */
	private boolean retainingInstance;
	
	// Layout manager is used to manage the views in the list.
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is created, and stays null when needRefreshAction is false;
	 * startRefreshSpin falls back to startProgressWhenReady in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner start that was asked for before the menu existed; onCreateOptionsMenu
	 * starts it and clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the menu; it is only set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; it decides whether onPrepareDialog fills the
	 * dialog and whether the scroll offset is saved.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Re-read from preferences in every onStart; STREAM is only the value before the first read.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	
	/**
	 * Always returns "audio_event"; lowercasing the fixed text gives the same string on every
	 * call.
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Set this immediately in case it was changed in Settings screen.
		this.playbackMode = PodcastPreferences.getPlaybackMode(this);
		
		/*	
		 * Register receiver.
		 * Bind to the service if it has already started.
		 */
        if (!serviceBound && !serviceBinding) {
	        // serviceBinding guards against a second bind while the first is still pending;
	        // onServiceConnected then sets serviceBound.
	        serviceBinding = true;
	        // With BIND_AUTO_CREATE the service is created if it is not running; the START action
	        // and player type 0 travel in the bind intent.
	        Intent intent = new Intent("dev.bravevex.sixninemusic.audio.action.START", null, this, AudioService.class);
			intent.putExtra("dev.bravevex.sixninemusic.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
        } // end if 
        
		// Bound on every start; onStop unbinds under the same flag, keeping bind and unbind
		// paired.
		if (useCacheService) {
			bindService(new Intent("dev.bravevex.sixninemusic.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, android.content.Context.BIND_AUTO_CREATE);
		}
        
        // Each receiver is created only when null and set back to null when unregistered in
        // onStop, so each start registers one of each.
        if (audioServiceReceiver == null) {
			// Playback broadcasts covered: state, now playing text, position, track change and
			// errors.
			IntentFilter filter = new IntentFilter("dev.bravevex.sixninemusic.broadcast.STATE_CHANGED");
			filter.addAction("dev.bravevex.sixninemusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("dev.bravevex.sixninemusic.broadcast.POSITION_CHANGED");
			filter.addAction("dev.bravevex.sixninemusic.broadcast.TRACK_CHANGED");
			filter.addAction("dev.bravevex.sixninemusic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        // Results of the ringtone service: a sound was set, or an error occurred.
        if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("dev.bravevex.sixninemusic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("dev.bravevex.sixninemusic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        
        // Results of the playlist manager: loaded, not loaded, saved, expanded, or error.
        if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        
        // audioService keeps the reference from an earlier binding until onDestroy, so this may
        // show that older state before the new connection arrives and refreshes again.
        refreshPlaybackUi();
	}
	
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * Gets the service object through the binder, then reconciles playlists: an empty service
	 * receives ours, and an equivalent one is adopted so both sides share one instance. Pending
	 * autoplay runs last.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Get reference to the service called AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// Later code checks audioService for null before use, since the binder reference may
			// yield none.
			serviceBound = true;
			refreshPlaybackUi();
	        // A paused service that holds our playlist makes the elapsed time blink.
	        if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
	        	startBlinking();
	        } // end if
	        if (playlist != null && audioService != null) {
    			Playlist oldPlaylist = audioService.getPlaylist();
    			// A service with no playlist or an empty one receives ours, with autoplay off, so
    			// nothing starts playing.
    			if (oldPlaylist == null || oldPlaylist.size() == 0) {
    				audioService.setPlaylist(playlist);
    				audioService.playIndex = 0;
    				audioService.setAutoPlay(false);
    			} else if (playlist.sameAs(oldPlaylist)) {
    				// When the service already holds an equivalent playlist, that instance is
    				// adopted so index and state changes made by the service show in the list.
    				playlist = oldPlaylist;
    				audioService.playIndex = 0;
    				audioService.setAutoPlay(false);
    				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(oldPlaylist);
					}
    			}
    			
    			// An explicit track from the intent takes priority over the generic autoplay flag;
    			// both are cleared after use so a later reconnect does not play again.
    			if (pendingAutoPlayTrack >= 0) {
    				playTrack(pendingAutoPlayTrack);
    				pendingAutoPlayTrack = -1;
    				autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
	        }
			// Icons are refreshed from preferences after every connection.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only clears serviceBound; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheListener loadTask;
	
	/**
	 * On connect, points the cache service at the shared map file, asks a loader to merge this
	 * screen's own cache file into it, and starts a PlaylistCacheTask that refreshes item states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Get reference to the cache service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// The binder must be a ServiceBinder whose serviceRef yields the cache service.
			cacheBound = true;
			
			// Switch the cache service to the shared cache map file.
			String mapFilename = "audio_cache.dat";
			if (mapFilename.length() > 0) {
				// If a map is loaded from another file, that file is saved and closed before
				// switching, so its entries are written first; with no current file name set,
				// switchFile gets true instead.
				if (audioCacheService.cacheMap != null) {
					if (!mapFilename.equals(audioCacheService.currentFile)) {
						if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
							audioCacheService.switchFile(mapFilename, true);
						} else {
							audioCacheService.save(audioCacheService.currentFile);
							audioCacheService.closeFile(audioCacheService.currentFile);
							audioCacheService.switchFile(mapFilename, false);
						}
					}
				} else {
					// With no map loaded yet, the switch happens directly.
					audioCacheService.switchFile(mapFilename, false);
				}
			}
			
			// Merge this activity's own cache file into the shared one.
			String ownFilename = "Audio425710_cache.dat";
			// The merge is skipped when the file is marked not found in the cache service or is
			// already the current file; otherwise a loader runs as a separate started service with
			// the file name and the merge flag.
			if (ownFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, ownFilename)
					&& !ownFilename.equals(audioCacheService.currentFile)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("dev.bravevex.sixninemusic.extra.FILENAME", ownFilename);
				intent.putExtra("dev.bravevex.sixninemusic.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			
			// A new task is made on every connect because an AsyncTask can only execute once;
			// onStop cancels it.
			playlistCacheTask = new PlaylistCacheTask();
			playlistCacheTask.activity = Audio425710.this;
			playlistCacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The cache service reference itself is kept; only the bound flag and loadTask are
			// cleared.
			cacheBound = false;
			loadTask = null;
		}
		
	};
	
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Handles the manager's results: loaded and expanded playlists replace ours but keep the
	 * stored shuffle and repeat, a failed load triggers an expansion, and an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one equivalent to ours, in which case the service is given the new
				// playlist as well.
				boolean playbackStarted = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				Playlist loadedPlaylist;
				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder shuffleMode = getShuffleMode();
				if ((loadedPlaylist = Audio425710_PlaylistManager.getCurrentPlaylist()) != null) {
					// The preference modes override whatever the stored playlist carried.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					
					// Update the index of the currently playing track
					updatePlaylistIndex(playlist);
					
					// Change listview.
					refreshPlaylistView();
					// Update the shuffle and repeat icon.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// A freshly loaded playlist is passed straight back to the manager to be
					// saved.
					savePlaylist();
					if (playbackStarted) {
						audioService.setPlaylist(playlist);
				        audioService.playIndex = 0;
					}
					refreshPlaybackUi();
			        if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
			        	startBlinking();
			        } // end if
				}
			} else if ("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no playlist could be loaded, expansion builds one
				// from the resource arrays.
				expandPlaylist();
			} else if ("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Mirrors the loaded case without saving, since the expand request already asked
				// the manager to save afterwards.
				boolean playbackStarted = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				Playlist loadedPlaylist;
				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder shuffleMode = getShuffleMode();
				if ((loadedPlaylist = Audio425710_PlaylistManager.getCurrentPlaylist()) != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					
					// Update the index of the currently playing track
					updatePlaylistIndex(playlist);
					
					refreshPlaylistView();
					// Update the shuffle and repeat icon.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (playbackStarted) {
						audioService.setPlaylist(playlist);
				        audioService.playIndex = 0;
					}
				}
				
				// The spinner stops whether or not a playlist came back.
				stopRefreshSpin();
			} else if ("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS holds a PlaylistStatus name; valueOf throws on a name that is not a
				// constant.
				String statusStr = intent.getStringExtra("dev.bravevex.sixninemusic.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Of the error kinds, only ERROR_EXPANDING changes the screen, by stopping the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_SAVING:
						
						break;
					case ERROR_LOADING:
						
						break;
					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/** Moves the current index of a newly loaded playlist to the track the service is playing. */
	private void updatePlaylistIndex(Playlist newPlaylist) {
		// Compares the activity's playlist with the service's one field by field; when they differ
		// but are sameAs, the service's current track is located in newPlaylist and made current
		// there. Callers assign playlist = newPlaylist first, so the comparison in practice checks
		// the new playlist against the service's.
		if (audioService != null && newPlaylist != null) {
			// A service with no playlist skips all matching and receives newPlaylist directly.
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.reset();
				Playlist current = playlist;
				boolean unchanged = true;
				// The same instance counts as unchanged without a field comparison.
				if (current != oldPlaylist) {
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(oldPlaylist.initialOrder, current.initialOrder) ||
								!ObjectUtils.equal(oldPlaylist.ownerId, current.ownerId) ||
								!ObjectUtils.equal(oldPlaylist.source, current.source) ||
								!ObjectUtils.equal(oldPlaylist.audioFolder, current.audioFolder) ||
								!ObjectUtils.equal(oldPlaylist.playbackOrder, current.playbackOrder) ||
								!ObjectUtils.equal(oldPlaylist.loadState, current.loadState) ||
								!ObjectUtils.equal(oldPlaylist.repeatMode, current.repeatMode) ||
								!ObjectUtils.equal(oldPlaylist.trackFilter, current.trackFilter) ||
								!ObjectUtils.equal(oldPlaylist.items, current.items) ||
								!ObjectUtils.equal(oldPlaylist.shuffleOrder, current.shuffleOrder)) {
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}
				if (!unchanged) {
					// If the service holds a playlist that is not sameAs the new one, the method
					// returns before handing anything to the service.
					if (!oldPlaylist.sameAs(newPlaylist)) {
						return;
					}
					// The old index is kept while it still points at the service's current item;
					// otherwise the item is searched in newPlaylist by equals, then by URI
					// ignoring case. Example: if equals finds nothing but the playing URI matches
					// item 3 apart from letter case, playIndex ends as 3.
					int playIndex = oldPlaylist.currentIndex();
					findIndex: {
						// A labelled break out of findByItem keeps the index found by equals and
						// skips the URI search.
						if (playIndex == -1 || !AudioItem.isSameItem(oldPlaylist.itemAt(playIndex), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								findByItem: {
									if (newPlaylist.items != null && currentItem != null) {
										int n = newPlaylist.items.size();
										for (playIndex = 0; playIndex < n; playIndex++) {
											if (currentItem.equals(newPlaylist.items.get(playIndex))) {
												break findByItem;
											}
										}
									}
									playIndex = -1;
								}
								if (playIndex == -1) {
									String currentUri = currentItem.uri;
									if (newPlaylist.items != null && currentUri != null) {
										int n = newPlaylist.items.size();
										for (playIndex = 0; playIndex < n; playIndex++) {
											if (currentUri.equalsIgnoreCase(newPlaylist.items.get(playIndex).uri)) {
												break findIndex;
											}
										}
										playIndex = -1;
									} else {
										playIndex = -1;
									}
								}
							} else {
								playIndex = -1;
							}
						}
					}
					// An index of -1 or past the end leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(playIndex)) {
						newPlaylist.setCurrentIndex(playIndex);
					}
				}
				// Copied even when the playlists were unchanged.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached also when the service had no playlist, so the service ends up with
			// newPlaylist unless the early return fired.
			audioService.setPlaylist(newPlaylist);
			audioService.playIndex = 0;
		}
	}
	
	/**
	 * Listens for the set and error results of the ringtone service; neither result changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("dev.bravevex.sixninemusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("dev.bravevex.sixninemusic.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Broadcast receiver for playback state, position, title and error updates.
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Mirrors the playback service's broadcasts into the controls, but ignores every one of them
	 * while the service holds a playlist other than ours.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
				
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Checked first so that another screen's playback never changes this screen's
			// controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("dev.bravevex.sixninemusic.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be present and be the exact name of a PlayerState, or
				// valueOf throws.
				String stateStr = intent.getStringExtra("dev.bravevex.sixninemusic.extra.STATE");								
				intent.getIntExtra("dev.bravevex.sixninemusic.extra.PLAYER_TYPE", 0);
				PlayerState playerState = PlayerState.valueOf(stateStr);
				switch (playerState) {
				// Preparing shows the pause button and resets the position to 0:00 before the new
				// track's duration is known.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getTitle());
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// The seek bar may be null after onStop, so it is looked up again; the title is
				// cleared unless it already shows the no-track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					} // end if
					break;
				// refreshPlaybackUi reloads duration and position and restarts the one-second
				// progress updates.
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and makes the time blink until the next state
				// change stops it.
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the list reflects the new player
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("dev.bravevex.sixninemusic.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar has not been found.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("dev.bravevex.sixninemusic.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("dev.bravevex.sixninemusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("dev.bravevex.sixninemusic.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; a non-empty text is blanked while the
				// service is stopped and a real title was showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) { 
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getPlayerState() == PlayerState.Stopped) && 
							(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("dev.bravevex.sixninemusic.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("dev.bravevex.sixninemusic.broadcast.ERROR".equals(action)) {
				// Only a non-null error message replaces the title.
				String message = intent.getStringExtra("dev.bravevex.sixninemusic.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
    }
			
	// Need handler for callbacks to the UI thread.
	private final Handler handler = new Handler();
	
	/**
	 * Updates the position once and reposts itself every 1000 ms on the seek bar while the service
	 * reports playing, so the loop ends by itself when playback stops. A position of -1 is passed
	 * to the bar, which clamps it to its minimum, and the text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// refreshPlaybackUi posts this runnable again when playback resumes.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Display rotation read in onCreate; -1 until read, and also when there is no default display.
	 */
	private int screenRotation = -1;
	/**
	 * -1 means none; otherwise a track index consumed by the service connection or by
	 * refreshPlaylistView and then reset.
	 */
	private int pendingAutoPlayTrack = -1;
	
	/**
	 * Refresh the playback controls UI.
	 */
	private void refreshPlaybackUi() {
		// Looked up afresh each time because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service, or with another playlist playing, the controls are reset to an
			// idle state and the method returns early.
			if (audioService == null || !isPlayingThisPlaylist()) {
		        seekBar.setEnabled(false);
		        seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
		        return;
			} // end if not set up
	
	        seekBar.setEnabled(true);
	        // isActive gates reading duration and position; an inactive service only resets the
	        // bar to 0.
	        if (audioService.isActive()) {
	        	// The bar's maximum is the duration, so position values from the service map
	        	// directly onto it.
	        	seekBar.setMax(audioService.getDuration());
	        	// The title is taken from the service only when nothing is shown yet or the
	        	// no-track text is.
	        	if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
	        		setTrackTitle(audioService.getTitle());
	            int position = audioService.getPosition();
	            if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
	            } else {
	            	seekBar.setProgress(0);
					setCurrentTimeText("0:00");
	            }
	            // A duration of -1 shows 0:00 as the total time.
	            int duration = audioService.getDuration();
	            if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
	            } else {
					setTotalTimeText("0:00");
	            }
	            if (audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000);
	            } // end if
	        } else {
	        	seekBar.setProgress(0);
	        }
	        // A new listener is attached on each refresh; only drags made by the user seek, and
	        // only while our playlist is playing.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                if (fromUser) {
	                    // Update the media player and notify the user.
	                    if (audioService != null) {
	                    	if (isPlayingThisPlaylist()) {
	                    		audioService.seekTo(progress);
	                    	}
	                        setCurrentTimeText(TimeFormatter.format(progress));
	                    }
	                } // end if touch event from user
	            } // end onProgressChanged()

	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	                // Do nothing
	            }

	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	                // Do nothing
	            }
	        }); // end seekBar.setOnSeekBarChangeListener(...)
	        // Chooses play or pause from the service's current playing flag.
	        updatePlayButtons(audioService.isPlaying());
		}
    }
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached view lookups; setting them to null forces a fresh findViewById on next use.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private AudioService audioService;
	
	// -----------------------------------------------------------------------------------
	
	private Playlist playlist;

	/**
	 * Coming back from stopped, an expandable playlist is brought in line with the manager: an
	 * EXPANDED status runs expansion again, and a SAVED one reloads with a one-day age limit
	 * (DateUtils.DAY_IN_MILLIS = 86,400,000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			// Ads are only refreshed here for expandable playlists.
			AdLoader.refresh();
			PlaylistStatus status = Audio425710_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onResume() {
        super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
        super.onPause();
        // Saves scroll position and current track whenever the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);
	}
	
	/**
	 * Saves the playlist unless the manager is busy saving or expanding, cancels the cache task,
	 * unbinds both services and unregisters all receivers; a started service keeps running after
	 * unbinding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Audio425710_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		
		/*
		 * Unregister receiver.
		 * Unbind from the service,
		 * but the AudioService will still run in the background.
		 */
		if(serviceBound || serviceBinding) {
	        // Unbinds also while a bind is still pending, since bindService already registered the
	        // connection.
	        unbindService(audioServiceConnection);
	        serviceBound = false;
	        serviceBinding = false;
		} // end if
		
		// Matches the bind in onStart under the same flag.
		if (useCacheService) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
        if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
        }
        
		// Cleared so the next start looks these views up again.
		titleView = null;
		seekBar = null;
		
		// Collapses the refresh view so it is not left spinning for a later start.
		stopRefreshSpin();
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			// Cancel is not reversible. Need to create a new task next time 
			// instead of reusing old one.
			infoTask.cancel(true);
			infoTask = null;
		}
		// Dropping the pending item means a later progress dialog has nothing to fetch.
		trackInfoItem = null;
		
		// After this, isPlayingThisPlaylist returns false and every service call is skipped.
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; the base class still decides what object is
		// retained.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Written only when non-null; on restore the missing key gives null.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is not written and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Restored in onCreate to decide the refresh item and its spinner after recreation.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}	
	
	/**
	 * Asks the manager service to build the playlist from the four resource arrays, save it to the
	 * JSON file afterwards, and report PLAYLIST_EXPANDED. An empty playlist with the same path,
	 * source, modes and owner is handed to the manager before the request starts.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio425710_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.filePath = "Audio425710/playlist_855336_750743_425710";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerId = getClass().getName();
		// The manager receives the playlist through its static current playlist rather than
		// through the intent.
		Audio425710_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("dev.bravevex.sixninemusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio425710_track_files);
		intent.putExtra("dev.bravevex.sixninemusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio425710_track_titles);
		intent.putExtra("dev.bravevex.sixninemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio425710_track_descriptions);
		intent.putExtra("dev.bravevex.sixninemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio425710_track_types);
		// The same JSON file name is used by loadPlaylist, savePlaylist and the load intent built
		// for play-and-download.
		intent.putExtra("dev.bravevex.sixninemusic.PlaylistManager.extra.FILENAME", "Audio425710_playlist.json");
		intent.putExtra("dev.bravevex.sixninemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshSpin();
	}
	
	/** Refreshes playlist listview. */
	private void refreshPlaylistView() {
		// Does nothing before the list view is set up.
		if (playlistView == null) return;
		// Populate the list, through the adapter.
	    if (playlistView.getAdapter() == null) {
	    	// The first call creates the adapter with this activity as its click and menu
	    	// listener; later calls swap the playlist into the existing adapter.
	    	playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));    	
	    } else {
	        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the first fully visible row saved by savePlaylistState, or to row 0 when
		// nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		} // end if
		
        // Autoplay here only fires when the service is preparing, or is paused with a different
        // playlist, because && binds tighter than ||; either way the pending track is cleared.
        if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingThisPlaylist = playlist.sameAs(servicePlaylist);
				if (audioService.isPreparing() || audioService.isPaused() && !isPlayingThisPlaylist) {
	 				playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else {
				// Without a pending flag the method ends here and leaves autoPlayPending as it is.
				if (!autoPlayPending) {
					return;
				}
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingThisPlaylist = playlist.sameAs(servicePlaylist);
				if (audioService.isPreparing() || audioService.isPaused() && !isPlayingThisPlaylist) {
					playTrack(0);
				}
			} // end elseif pending auto-play
			autoPlayPending = false;
        } // end if
	}
	
	@Override
	public final void onPlaylistItemClick(int which) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (which < 0) return;
		playTrack(which);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the index current, then sends the service a play intent with TRACK_INDEX. The item is
	 * read from the adapter's playlist, so nothing happens when the adapter is missing, the index
	 * has no item, or no service is bound.
	 */
	private void playTrack(int which) {
		if (playlist != null) {
			playlist.setCurrentIndex(which);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// The adapter's playlist is expected to be the same instance as ours after
		// refreshPlaylistView.
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(which) : null) : null;
    	if (item != null) {
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.playIndex = 0;
            	audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("dev.bravevex.sixninemusic.extra.TRACK_INDEX", which);
                startService(intent);
                
				// Cleared so the next setTrackTitle looks the view up again.
				titleView = null;
                
                // When not bound yet, the play intent doubles as the bind intent; otherwise the
                // controls refresh at once.
                if (!serviceBound) {
                	serviceBinding = true;
                	bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
                } else {
                	refreshPlaybackUi();
                } // end if
            } // end if audioService exists
        } // end if item != null	
	}
	
	/**
	 * Default tints 0xdfffffff: white with an alpha of 0xdf (223 of 255).
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * Unlike getPreferences, this is a named file, so any code opening the same name sees the
	 * REPEAT_MODE and PLAYLIST_MODE keys.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("dev.bravevex.sixninemusic.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the playlist and the icon, stores it, and shows the message
	 * only when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIcon(repeat);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
            	editor.putString("REPEAT_MODE", repeat.name());
            	// commit writes synchronously, so the stored mode is readable by getRepeatMode
            	// straight after.
            	editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        	showToast(message);
	}
	
	/**
	 * Sets the order on our playlist, reshuffling it for SHUFFLE, and on the service's playlist;
	 * the service copies our shuffle order when sizes match, so both sides go through tracks in
	 * the same sequence.
	 */
	private void setShuffleMode(PlaybackOrder shuffle, String message) {
		if (playlist != null) {
			playlist.playbackOrder = shuffle;
			if (shuffle == PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = shuffle;
			if (shuffle == PlaybackOrder.SHUFFLE) {
				boolean set = false;
				if (playlist != null) {
					// Reuse our shuffle order so both playlists stay in step.
					if (playlist.shuffleOrder != null && 
							(servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						// Example: our order holds 10 indices and the service playlist has 10
						// items, so a copy is taken; with 9 items the condition fails and the
						// service playlist shuffles on its own. A null or empty item list also
						// accepts the copy.
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						set = true;
					}
				}
				if (!set)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffle);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
            	editor.putString("PLAYLIST_MODE", shuffle.name());
            	editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        	showToast(message);
	}
	
	/**
	 * Reads REPEAT_MODE with OFF as the default; valueOf throws if a stored name is not a
	 * RepeatMode constant. Since valueOf never returns null, the fallbacks below only run when
	 * getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
        RepeatMode repeat = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
        	// A stored value always wins over the playlist's or the service's own mode.
        	repeat = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeat == null) {
        	if (playlist != null) {
        		repeat = playlist.repeatMode;
        	} else if (audioService != null) {
        		repeat = audioService.getDefaultRepeatMode();
        	} else {
        		repeat = RepeatMode.OFF;
        	}
        }
        return repeat;
	}
	
	/**
	 * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private PlaybackOrder getShuffleMode() {
        PlaybackOrder shuffle = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
        	shuffle = PlaybackOrder.valueOf(sp.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
        	if (playlist != null) {
        		shuffle = playlist.playbackOrder;
        	} else if (audioService != null) {
        		shuffle = audioService.getDefaultShuffleMode();
        	} else {
        		shuffle = PlaybackOrder.SEQUENTIAL;
        	}
        }
        return shuffle;
	}
	
	/** Save list position, player state and current track. */
	private void savePlaylistState() {
        if (layoutManager != null) {
	        // NO_POSITION (-1), for example with an empty list, is stored as 0.
	        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == RecyclerView.NO_POSITION)
	        	listIndex = 0;
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// playerState must be non-null here, since name() is called on it.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();							
				}
	        }
        } // end if
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items are inflated first and then removed or adjusted by the flags below.
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
		// The share entry is shown in the toolbar when room allows, with its own icon.
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				
			    if (share != null) {
			    	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					share.setIcon(R.drawable.ic_share_black_24dp);
			    } 
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is kept only when the refresh action is wanted; a spin requested before
		// the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpin();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        
		return super.onCreateOptionsMenu(inflater, menu , false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry for the stored shuffle mode; any order other than SEQUENTIAL
		// checks the on entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub;
			if ((sub = item.getSubMenu()) != null) {
				int whichItemId = getShuffleMode() == PlaybackOrder.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem whichItem = sub.findItem(whichItemId);
				if (whichItem != null) {
					whichItem.setChecked(true);
				}
			} // end if
		} // end if
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub;
			if ((sub = item.getSubMenu()) != null) {
				int whichItemId;
				RepeatMode repeatMode = getRepeatMode();
				
				// OFF and any other mode check the off entry.
				switch (repeatMode) {
				case ONE_TRACK:
					whichItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					whichItemId = R.id.repeat_mode_all;
					break;
				default:
					whichItemId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem whichItem = sub.findItem(whichItemId);
				if (whichItem != null) {
					whichItem.setChecked(true);
				}
			} // end if
		} // end if
		
		return super.onPrepareOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle entries set handled to false after acting, so the base class also receives them;
		// repeat entries only count as handled when there is a playlist.
		boolean handled = true;
        switch(item.getItemId()) {
        case R.id.shuffle_mode_off:
        	setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
        	handled = false;
			break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(PlaybackOrder.SHUFFLE, null);
        	handled = false;
			break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.OFF, null);
        	} else {
        		handled = false;
        	}
			break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
        	} else {
        		handled = false;
        	}
			break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
        	} else {
        		handled = false;
        	}
			break;
		// Shows the no-current-track message whatever is playing.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			String shareSubject = "";
			// Share text prefers the service's current title and URI, then the playlist's current
			// item, then the app name. Example: title "Song" with its URI shown gives the
			// listening_to text for "Song" followed by a space and the URI.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getTitle();
				if (title != null && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					shareSubject = getString(R.string.listening_to, title);
            	
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUriShown()) {
					if (shareSubject.length() > 0) {
						shareSubject += " ";
					}
					shareSubject += currentItem.uri;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				shareSubject = describeNowPlaying(playlist.currentItem());
			}
			if (shareSubject.length() == 0)
				shareSubject = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameRes));
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareSubject);
			startActivity(intent);
			break;
		// Saves scroll state before rebuilding, since expansion replaces the list.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// The stop request goes to the service as a started intent, not a direct call.
		case R.id.stop:
			if (audioService != null) {
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));      
			}
			break;
        default:
               handled = false;
               break;
          }
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * The single test used across this class: true only with a service, a playlist and sameAs
	 * between them.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
	}
	
	/**
	 * Each entry's group id selects the action and its item id carries the track index, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public final void onPlaylistContextMenu(ContextMenu menu, int which) {
		// Invalid indices get no menu entries at all.
		if (playlist != null && playlist.isValidIndex(which)) {
			AudioItem item = playlist.itemAt(which);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, which, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry only appears on devices with telephony.
			if (ringtoneEnabled && isPhoneCapable())
				menu.add(GROUPID_RINGTONE, which, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationEnabled)
				menu.add(GROUPID_NOTIFICATION, which, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmEnabled)
				menu.add(GROUPID_ALARM, which, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, which, 0, R.string.audio_context_menu_share);
			
			// Download entries need a bound cache service and a downloadable, non-live item;
			// cached items offer delete, the rest offer play-and-download (11) and download (12).
			if (cacheBound && item != null && item.isDownloadable() && !item.type.isLive()) {
				if (audioCacheService.isCached(item.uri)) {
					menu.add(GROUPID_CACHED_FILE_DELETE, which, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, which, 0, R.string.audio_context_menu_play_and_download);
					menu.add(12, which, 0, R.string.audio_context_menu_download);
				}
				// The item's state is read without a null check, so getItem has to return an entry
				// even for an uncached URI.
				CacheItem.CacheState state = audioCacheService.getItem(item.uri).state;
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, which, 0, R.string.audio_context_menu_stop_downloading);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 goes straight to the base class.
		int which = item.getItemId();
		if (which == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		// Device sounds first need the write-settings permission, checked by canWriteSettings,
		// then the storage permission; each step remembers the pending type and index.
		case GROUPID_RINGTONE:
			// Set ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings())
					requestSoundPermission(GROUPID_RINGTONE, which);
				else
					requestWriteSettingsPermission(GROUPID_RINGTONE, which);
			} // end if ringtone enabled
			break;
		case GROUPID_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings())
					requestSoundPermission(GROUPID_NOTIFICATION, which);
				else
					requestWriteSettingsPermission(GROUPID_NOTIFICATION, which);
			}
			break;
		case GROUPID_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings())
					requestSoundPermission(GROUPID_ALARM, which);
				else
					requestWriteSettingsPermission(GROUPID_ALARM, which);
			}
			break;
		// Shares the chosen track's description, or the app name when the text is empty.
		case 4:
			Intent intent = null;
			// Share
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.itemAt(which);
					if (selectedItem != null) {
						String shareSubject = describeNowPlaying(selectedItem);
						if (shareSubject.length() == 0)
							shareSubject = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameRes));
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareSubject);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			} // end if shareEnabled
			break;
		// Setting trackInfoItem before showDialog lets onPrepareDialog start the matching metadata
		// task.
		case 6:
			// See info
			if (playlist != null) {
				AudioItem selectedItem = playlist.itemAt(which);
				if (selectedItem != null) {
					selectedItem.type.isLive();
					trackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				} // end if selectedItem != null
			} // end if currentPlaylist != null
			break;
		// Builds a PendingIntent that plays the track from this playlist and carries a second
		// PendingIntent asking the manager to load the saved JSON playlist, then gives it with the
		// download request to the cache service, directly or through a started-service intent.
		case 11:
			// Play and download
			if (playlist != null) {
				AudioItem selectedItem = playlist.itemAt(which);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
					// Separate request codes keep the two PendingIntents distinct, since
					// PendingIntents that differ only in extras are otherwise treated as the same
					// one.
					int requestCode = IdGenerator.next();						
					Playlist playlistToSend = playlist;
					
					// Playback commands
					String title = selectedItem.title;
					Intent playbackIntent = new Intent("dev.bravevex.sixninemusic.audio.action.PLAY",
							null, this, AudioService.class);
					playbackIntent.putExtra("dev.bravevex.sixninemusic.extra.TRACK_INDEX", which);
					playbackIntent.putExtra("dev.bravevex.sixninemusic.extra.PLAYER_TYPE", 0);
					if (playlistToSend != null) {
						playbackIntent.putExtra("dev.bravevex.sixninemusic.extra.PLAYLIST_ID", playlistToSend.ownerId);
					}        		
					playbackIntent.putExtra("dev.bravevex.sixninemusic.extra.PLAYLIST_MANAGER_PREFIX",
							Audio425710_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playbackIntent.putExtra("dev.bravevex.sixninemusic.extra.TITLE", title);
					}								
					Intent loadIntent = Audio425710_PlaylistManager.createLoadIntent(this, "Audio425710_playlist.json");
					// FLAG_IMMUTABLE stops the receiver from changing the wrapped intent's extras.
					playbackIntent.putExtra("dev.bravevex.sixninemusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
					PendingIntent playbackPI = PendingIntent.getService(this, requestCode, playbackIntent, PendingIntent.FLAG_IMMUTABLE);
					if (playbackPI != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes as a DOWNLOAD intent with AUTOPLAY set.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(selectedItem.uri, false, true, playbackPI);
						} else {
							Intent i = new Intent("dev.bravevex.sixninemusic.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("dev.bravevex.sixninemusic.extra.FROM_URI", selectedItem.uri);
							i.putExtra("dev.bravevex.sixninemusic.extra.AUTOPLAY", true);
							i.putExtra("dev.bravevex.sixninemusic.extra.AUTOPLAY_INTENT", playbackPI);
							startService(i);							
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				} // end if selectedItem downloadable and not live
			} // end if currentPlaylist != null
			break;
		// A plain download without autoplay, through the bound service when available.
		case 12:
			// Download
			if (playlist != null) {
				AudioItem selectedItem = playlist.itemAt(which);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
					String url = selectedItem.uri;
					if (audioCacheService != null) {
						audioCacheService.download(url);
					} else {
						Intent downloadIntent = new Intent("dev.bravevex.sixninemusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("dev.bravevex.sixninemusic.extra.FROM_URI", url);
						downloadIntent.putExtra("dev.bravevex.sixninemusic.extra.AUTOPLAY", false);									
						startService(downloadIntent);
					}
				} // end if selectedItem downloadable and not live
			} // end if currentPlaylist != null
			break;
		// A cancel is sent to the downloader service only while the map says queued or
		// downloading, with the current map file name attached.
		case 13:
			// Stop downloading
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.itemAt(which);
				if (selectedItem != null) {
					String uri = selectedItem.uri; 
					if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
						CacheItem.CacheState state = audioCacheService.cacheMap.getState(uri);
						if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
							Intent cancelIntent = new Intent("dev.bravevex.sixninemusic.FileDownloader.action.CANCEL", null, 
									audioCacheService.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("dev.bravevex.sixninemusic.extra.FROM_URI", uri);
							cancelIntent.putExtra("dev.bravevex.sixninemusic.extra.TIMESTAMP", System.currentTimeMillis());
							cancelIntent.putExtra("dev.bravevex.sixninemusic.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
							audioCacheService.startService(cancelIntent);
						}
					}
				}
			}
			break;
		// Both of these groups simply play the chosen track.
		case GROUPID_DOWNLOADED_FILE_PLAY:
			playTrack(which);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case GROUPID_NEWLY_BROADCASTED_FILE_PLAY:
			playTrack(which);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case GROUPID_CACHED_FILE_PAUSE:
			// Pausing acts only on the track of the playlist the service holds, and only when it
			// is playable.
			if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(which)) {
				audioService.playIndex = 0;
		        audioService.setAutoPlay(false);
		        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case GROUPID_CACHED_FILE_STOP:
			if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(which)) {
				audioService.playIndex = 0;
		        audioService.setAutoPlay(false);
		        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Resets saved progress to 0; when this playlist is playing it also seeks the player to
		// the start. The list redraws only when something changed.
		case GROUPID_CACHED_FILE_SET_TO_ZERO:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(which)) {
					audioService.playIndex = 0;
			        audioService.setAutoPlay(false);
			        audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.urlAt(which), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.urlAt(which), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file through the bound service, or through a DELETE intent when
		// unbound.
		case GROUPID_CACHED_FILE_DELETE:
			// Delete cached file
			if (playlist != null) {
				AudioItem selectedItem = playlist.itemAt(which);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(selectedItem.uri);
					} else {
						Intent i = new Intent("dev.bravevex.sixninemusic.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("dev.bravevex.sixninemusic.extra.FROM_URI", selectedItem.uri);
						startService(i);
					}
				} // end if selectedItem != null
			} // end if currentPlaylist != null
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group reports true so no other handler runs.
		return true;
	}
	
	/**
	 * Stores type and index, then applies the sound at once if storage writing is granted, or asks
	 * for it. The request code is the group id, so onRequestPermissionsResult can tell the sound
	 * type; with a rationale a dialog comes first, and dismissing it clears the pending values.
	 */
	private void requestSoundPermission(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		
		// WRITE_EXTERNAL_STORAGE is checked before any sound is set.
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									// Prompt the user once explanation has been shown
					                ActivityCompat.requestPermissions(Audio425710.this,
					                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                        pendingType);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						});	
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
			// Group ids map to RingtoneManager types; the pending values are cleared afterwards.
			switch (type) {
			case GROUPID_RINGTONE:
				setDeviceSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case GROUPID_NOTIFICATION:
				setDeviceSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GROUPID_ALARM:
				setDeviceSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;                	
        }                			
	}
	
	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancel) {
		new android.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancel).create().show();
	}
	
	/**
	 * requestCode is the group id passed by requestSoundPermission, and the stored pending index
	 * picks the track; an empty result array means the request was cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case GROUPID_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case GROUPID_NOTIFICATION:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case GROUPID_ALARM:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
        }
        
        // Cleared for every request code, so a stale index never carries over.
        pendingType = -1;
        pendingTrackIndex = -1;
    }
	
	/**
	 * -1 means no sound change is pending; both values are set and cleared together.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Sends the user to the system screen for this package's write-settings permission;
	 * onActivityResult with MANAGE_WRITE_SETTINGS_PERMISSION resumes with requestSoundPermission.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
			                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			                intent.setData(Uri.parse("package:dev.bravevex.sixninemusic"));
			                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_PERMISSION);				                
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
						} // end switch
					} // end onClick()
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});	
	}
	
	/**
	 * Before API 23 this permission is granted at install, so the check passes.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}
	
	/**
	 * Clears the task and the item at once, then posts the dialog work to the handler so it runs
	 * on the main thread whatever thread calls this.
	 */
	private void showTrackInfo(final AudioItem which, final StreamInfo info) {
		// Free up the memory.
		infoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			// The progress dialog is removed before the info dialog is filled and shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(which, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentHtml(which.uri);
				}
			});
		}
	}
	
	/**
	 * With real stream info, the title gains the stream description after a blank line, and a
	 * block of status, listener and bitrate lines is built; otherwise only the item title is used.
	 * Artist, album and year are always set empty, so those sections are hidden.
	 */
	private void fillTrackInfo(AudioItem which, StreamInfo info) {
		// StreamInfo.empty() is compared by reference, so only that exact instance counts as
		// empty.
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getDescription().length() > 0)
				trackInfoTitle = which.title + newline + newline + info.getDescription();
			else
				trackInfoTitle = which.title;
			// online is read as a flag: any non-zero value shows the online status.
			trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerCount) + newline +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = which.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";						
		trackInfoDescription = which.description;
	}
		
	/**
	 * False for null or for the URI last recorded as unreadable, which makes the caller skip the
	 * fetch for that stream.
	 */
	private boolean isDifferentHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Dialogs are managed by id: DIALOG_TRACK_INFO inflates the info layout and clears
	 * showingTrackInfo on OK or cancel, while DIALOG_GETTING_TRACK_INFO is an indeterminate
	 * progress dialog whose cancel stops the running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Create out track info dialog
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

	    	android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
	    	builder.setTitle(R.string.track_info_dialog_title);
	    	dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
		        	showingTrackInfo = false;
				}
			}).create();
	        break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
				        // Removing the dialog drops its cached instance, so it is built again next
				        // time.
				        removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
	    return dialog;
	}
	
	/**
	 * The inflated info layout; onPrepareDialog and onSaveInstanceState read views from it.
	 */
	private View trackInfoView;
	
	/**
	 * Runs each time a managed dialog is shown: for the info dialog it fills or hides each
	 * section, for the progress dialog it starts the fetch that matches the selected item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// Set title

				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				} // end if set title

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				// Each section, made of heading, divider line and text, is shown only when its
				// string is non-empty; otherwise all three are GONE. The same pattern repeats for
				// album, year, stream data and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// Artist has a value. Show controls.
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					// No artist. Hide controls.
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					// Album has a value. Show controls.
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					// No album. Hide controls.
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					// Year has a value. Show controls.
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					// No year. Hide controls.
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					// Shoutcast has a value. Show controls.
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					// No shoutcast. Hide controls.
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					// Description has a value. Show controls.
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						// Go to the position that they last saved
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the content height
                            // is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                	scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
					}
				} else {
					// No description. Hide controls.
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				} // end if description != null && length > 0 ... else
				
			} // end if showingTrackInfo
		} // end if dialog == track info
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item;
			if ((item = trackInfoItem) != null) {
				// Live items fetch stream info unless that URI failed last time, in which case the
				// info shows at once with empty stream data.
				if (item.type.isLive()) {
					// The task reports back through StreamInfoCallback, which records a failed
					// read in lastBadHtml.
					if (isDifferentHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoCallback streamInfoCallback = new StreamInfoCallback(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);						
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					InfoCallback callback = new InfoCallback(this, item);
					// Bundled assets are opened through the asset manager.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						infoTask = assetInfoTask;
						try {
							String assetUriStr = item.uri;
							String audioFolder = playlist.audioFolder;
							// A set audio folder prefixes the path. Example: folder "audio" and
							// uri "a.mp3" open "audio/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetUriStr = audioFolder + "/" + assetUriStr;
							}
							assetInfoTask.execute(getAssets().openFd(assetUriStr));
						} catch (IOException e) {
							// An open failure clears the request and posts an error toast, leaving
							// no task running.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new AssetErrorPoster(this, item));
							} // end if handler exists
						} // end try/catch
					} // end if item is an asset
					else {
						// Other items are read from their URI by a separate task.
						UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
						infoTask = urlInfoTask;
						urlInfoTask.execute(item.uri);
					} // end if item is not an asset
				} // end if item is live ... else
			} // end if a song was selected
			else {
				// With no selected item the progress dialog is simply removed.
				if (handler != null)
					handler.post(new ClearInfoPoster(this));
			}
		} // end else if dialog == getting track info
	}
	
	/**
	 * Managed dialog ids passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the write-settings screen; distinct from group ids 1 to 3, which serve as
	 * permission request codes.
	 */
	private static final int MANAGE_WRITE_SETTINGS_PERMISSION = 50;
	
	/**
	 * If the permission is now granted and a sound is pending, moves on to the storage permission
	 * step; a denial clears the pending values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MANAGE_WRITE_SETTINGS_PERMISSION:
			// The result code is ignored; the permission is checked directly.
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing telephony service counts as capable; only PHONE_TYPE_NONE rules the device out.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * ok records whether a request or message was produced; it stays false only when external
	 * storage is not mounted, which yields the storage error. Live streams and ringtones on
	 * phoneless devices are refused with their own messages.
	 */
	private void setDeviceSound(int idx, int type) {
        boolean ok = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	if (playlist != null) {
        		AudioItem item = null;
	        	if (playlist.isValidIndex(idx)) {
	        		item = playlist.itemAt(idx);
	        	} // end if idx ok
	        	if (item != null) {
					if (!item.type.isLive()) {
		        		// Notification and alarm sounds do not need telephony; only ringtones do.
		        		if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
		            		Intent intent = new Intent(this, SetRingtoneService.class);
		            		intent.putExtra("dev.bravevex.sixninemusic.SetRingtoneService.AUDIO_ITEM", item);
		            		intent.putExtra("dev.bravevex.sixninemusic.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		            		intent.putExtra("dev.bravevex.sixninemusic.SetRingtoneService.RINGTONE_TYPE", type);
		            		startService(intent);
		            		ok = true;
		        		} else {
		        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		        			ok = true;
		        		}
	        		} else {
	        			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	        			ok = true;
	        		}
        		} else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        			ok = true;
        		}
        		
        	} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			ok = true;
    		}
        }
        if (!ok) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Any type other than the three RingtoneManager constants throws, so callers must pass one of
	 * them.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * statusText is updated even when the view is missing, so later checks and onSaveInstanceState
	 * see the intended title.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(value);
	}
	
	/**
	 * Builds the title plus a parenthesised, comma-separated list of the present artist, album and
	 * year, then the URI when shown; with no title it uses the URI alone. Example: title "T",
	 * artist "A", no album, year "Y" gives "T (A, Y)". The result always goes through the
	 * listening_to format.
	 */
	private String describeNowPlaying(AudioItem selectedItem) {
		String shareSubject = "";
		if (selectedItem != null) {
			shareSubject = selectedItem.title;
			if (shareSubject != null && shareSubject.length() > 0) {										
				boolean hasArtist = selectedItem.artist != null && selectedItem.artist.length() > 0;
				boolean hasAlbum = selectedItem.album != null && selectedItem.album.length() > 0;
				boolean hasYear = selectedItem.year != null && selectedItem.year.length() > 0;
				// The opening parenthesis is only added when at least one of the three is present.
				if (hasArtist || hasAlbum || hasYear) {
					shareSubject += " (";
        			if (hasArtist) {
        				shareSubject += selectedItem.artist;
        				if (hasAlbum) {
        					shareSubject += ", " + selectedItem.album;
        					if (hasYear) {
        						shareSubject += ", " + selectedItem.year;
        					}
        				} else if (hasYear) {
    						shareSubject += ", " + selectedItem.year;
						}
        			} else if (hasAlbum) {
        				shareSubject += selectedItem.album;
        				if (hasYear) {
    						shareSubject += ", " + selectedItem.year;
						}
        			} else if (hasYear) {
						shareSubject += selectedItem.year;
					}
					shareSubject += ")";
				} // end if hasArtist || hasAlbum || hasYear
				if (selectedItem.isUriShown()) {
					if (shareSubject.length() > 0)
						shareSubject += " ";
					shareSubject += selectedItem.uri;
				}
			} else if (selectedItem.uri != null && selectedItem.uri.length() > 0) {
				shareSubject = selectedItem.uri;
			} else {
				shareSubject = "";
			}
		}
		return getString(R.string.listening_to, shareSubject);
	}
	
	/**
	 * Play hands our playlist to the service and plays its current index (0 without a playlist);
	 * prev and next go through the service only while it holds our playlist, otherwise they move
	 * the playlist's own index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
        if (view == null)
        	return;
        int id = view.getId();
        // The play path replaces whatever playlist the service had.
        if (id == R.id.play) {
        	if (audioService != null) {
        		audioService.setPlaylist(playlist);
    			audioService.playIndex = 0;
            	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            	intent.putExtra("dev.bravevex.sixninemusic.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("dev.bravevex.sixninemusic.extra.PLAYER_TYPE", 0);
                startService(intent);	
                
                getEventName();
                getActivityTitleForAnalytics();
        	}
		} else if (id == R.id.pause) {
        	if (audioService != null) {
        		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            	startService(intent);
        	}
		} else if (id == R.id.stop) {
			if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);	
			}
		} else if (id == R.id.prev) {
	        // With no playlist at all, an error toast is shown instead.
	        if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);		        	
	        } else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);		        	
            } else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
			if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Expands the refresh item's action view when the item exists.
	 */
	private void startRefreshSpin() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			// The menu item is not there yet; start once the menu is created.
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears the deferred start, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;		
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager to read the JSON playlist file, passing maxAgeInMillis as the maximum age;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.action.LOAD", null, this, Audio425710_PlaylistManager.class);
		intent.putExtra("dev.bravevex.sixninemusic.PlaylistManager.extra.FILENAME", "Audio425710_playlist.json");
		intent.putExtra("dev.bravevex.sixninemusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);				
	}
	
	/**
	 * Hands the playlist to the manager and asks it to save to the shared JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("dev.bravevex.sixninemusic.Audio425710.PlaylistManager.action.SAVE", null, this, Audio425710_PlaylistManager.class);
		intent.putExtra("dev.bravevex.sixninemusic.PlaylistManager.extra.FILENAME", "Audio425710_playlist.json");
		// The playlist travels through the manager's static current playlist, not the intent, so
		// it must be set before the service runs.
		Audio425710_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);						
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service holds our
	 * playlist.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
	}
	
	/**
	 * Sets the shuffle icon's drawable and tint from the mode; unknown modes look like SEQUENTIAL.
	 */
	private void updateShuffleIcon(PlaybackOrder shuffle) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffle) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, Mode.SRC_IN);
				break;
			// SHUFFLE only recolours and keeps the drawable set earlier.
			case SHUFFLE:
				button.setColorFilter(activeColor, Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, Mode.SRC_IN);
			}
		}
	}
	
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveColor, Mode.SRC_IN);
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(activeColor, Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The colorPrimary filter is replaced on the next line, so activeColor is what
				// shows.
				image.setColorFilter(ThemeUtils.themeColorAttr(this, R.attr.colorPrimary));
				image.setColorFilter(activeColor, Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveColor, Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String toastStr) {
		if (toastStr != null && toastStr.length() > 0) {
	        if (toast == null)
	        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        if (toast != null) {
	        	toast.setText(toastStr);
	        	toast.show();
	        }
		}
	}

	/**
	 * Looked up lazily and cached; a missing view makes the call a no-op.
	 */
	private void setTotalTimeText(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(timeStr);
	}
	
	private void setCurrentTimeText(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(timeStr);
		
	}
	
	/**
	 * Last title text set, even when no view was there; compared with the no-track string to tell
	 * real titles apart.
	 */
	private String statusText;
	/**
	 * Current phase of the blink toggle, flipped on each run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set by the cache connection and cancelled in onStop.
	 */
	private PlaylistCacheTask playlistCacheTask;
	private Toast toast = null;
	
	/**
	 * Context menu group ids; 1 to 3 double as permission request codes, while the groups 4, 6 and
	 * 11 to 13 appear as literals.
	 */
	private static final int GROUPID_RINGTONE = 1;
	private static final int GROUPID_NOTIFICATION = 2;
	private static final int GROUPID_ALARM = 3;
	private static final int GROUPID_DOWNLOADED_FILE_PLAY = 14;
	private static final int GROUPID_NEWLY_BROADCASTED_FILE_PLAY = 15;
	private static final int GROUPID_CACHED_FILE_PAUSE = 16;
	private static final int GROUPID_CACHED_FILE_STOP = 17;
	private static final int GROUPID_CACHED_FILE_SET_TO_ZERO = 18;
	private static final int GROUPID_CACHED_FILE_DELETE = 19;
	
	/**
	 * Feature switches for the context and options menu entries.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Blinks the current time while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Toggles the current time between visible and invisible on each run; does nothing
			// until currentTimeView has been looked up.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * The running flag keeps a second call from posting another task; the first toggle comes after
	 * intervalMillis.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			if (!blinkController.running) {
				blinkController.handler.postDelayed(blinkController.task, blinkController.intervalMillis);
				blinkController.running = true;
			}
		}
	}
	
	/**
	 * Also leaves the time visible; skipped entirely while currentTimeView is null, in which case
	 * running keeps its value.
	 */
	private void stopBlinking() {
		if (this.blinkController != null && currentTimeView != null) {
			this.blinkController.handler.removeCallbacks(this.blinkController.task);
			this.blinkController.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		} // end if
	}
	
	/**
	 * True only with a cache service, a non-empty name and an existing file at the cache path.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}
	
	/** Shows a live stream's info; a status page that could not be read (null) is remembered in lastBadHtml. */
	static final class StreamInfoCallback {
		private final Audio425710 activity;
		private final AudioItem item;

		StreamInfoCallback(Audio425710 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * A null info marks the URI as unreadable so the next request for it skips the fetch.
		 */
		void onStreamInfo(StreamInfo info) {
			if (info == null) {
				activity.lastBadHtml = item.uri;
				info = StreamInfo.empty();
			}
			activity.showTrackInfo(item, info);
		}
	}

	/** Keeps the artist, album and year read from a track's file on its item, then shows the track's info. */
	static final class InfoCallback {
		private final Audio425710 activity;
		private final AudioItem item;

		InfoCallback(Audio425710 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Null values leave the item's existing fields as they are; the info is then shown with
		 * empty stream data.
		 */
		void onMetadata(String artist, String album, String year) {
			if (artist != null)
				item.artist = artist;
			if (album != null)
				item.album = album;
			if (year != null)
				item.year = year;
			activity.showTrackInfo(item, StreamInfo.empty());
		}
	}

	/** A bundled track's file could not be opened: the progress dialog goes and an error shows. */
	static final class AssetErrorPoster implements Runnable {
		private final Audio425710 activity;
		private final AudioItem item;

		AssetErrorPoster(Audio425710 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, activity.getString(R.string.error_track_info_asset, item.uri), Toast.LENGTH_LONG).show();
		}
	}

	/** No track was selected: the progress dialog goes. */
	static final class ClearInfoPoster implements Runnable {
		private final Audio425710 activity;

		ClearInfoPoster(Audio425710 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Removing the dialog lets a new request build a fresh one.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	/** Brings the cache states of the playlist items in line with the files and the player. */
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; the task reads the activity's playlist and
		 * both services through it.
		 */
		Audio425710 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the list only when the background pass changed something and the task was
			// not cancelled.
			Boolean updateList = (Boolean) result;
			if (!isCancelled() && updateList && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Runs off the UI thread over the activity's playlist. For each cached item it aligns the
		 * file-available flag with the file on disk and resets DOWNLOADED entries whose file is
		 * gone; with a service it also marks the current item as playing, streaming or paused and
		 * stops any other entry still marked as playing.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updateList = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// Read-only media counts as mounted, since cached files only need to be read.
				boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				// With auto caching on, queued downloadable non-live items are started during the
				// pass.
				boolean autoCache = CacheSettings.isAutoCache();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playingThisPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When another playlist is playing, emptyItem is used as the current item.
						currentItem = AudioItem.emptyItem();
					}
					int count = activity.playlist.size();
					updateList = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent;
							if (currentItem != null && item.uri != null && currentItem.uri != null) {
								// URIs are compared after normalizeUri and ignoring case, so two
								// spellings of one address that normalise to the same text match.
								isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							} else {
								isCurrent = false;
							}
							// Items with no loaded cache entry skip reconciliation but can still
							// be marked as current below.
							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.fileAvailable) {
									if (!(mounted && activity.isCachedFileOnDisk(cacheItem.fileName))) {
										activity.audioCacheService.setFileAvailable(uri, false);
										updateList = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (mounted && activity.isCachedFileOnDisk(cacheItem.fileName)) {
										activity.audioCacheService.setFileAvailable(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									// An entry still marked playing or streaming that is not the
									// current track is set to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
							if (playingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A current item that is neither playing nor paused keeps its
									// state and does not trigger a redraw.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								updateList = true;
							}
						}
					}
				} else {
					// Without a playback service only file availability is reconciled.
					int count = activity.playlist.size();
					updateList = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.fileAvailable) {
									if (mounted && activity.isCachedFileOnDisk(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFileAvailable(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (mounted && activity.isCachedFileOnDisk(cacheItem.fileName)) {
										activity.audioCacheService.setFileAvailable(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updateList = true;
							}
						}
					}
				}
			}
			// The result is unboxed in onPostExecute, which casts it back to Boolean.
			return new Boolean(updateList);
		}

		@Override
		protected final void onCancelled() {}
	}
}
