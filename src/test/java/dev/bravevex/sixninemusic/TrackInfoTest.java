/*
 * Tests the audio screen's per-row context actions: the track info dialog, including a live
 * stream's status page served by a local HttpServer, a missing asset, setting a ringtone through
 * two permission steps into the MediaStore, and share text. start() builds the screen and
 * setItem() overwrites one playlist row. select() passes a synthetic menu item with a chosen group
 * and id straight to onContextItemSelected, so no long press is needed. The server counts
 * status-page hits and answers with the status field, which lets a test show that a page that
 * failed is not requested again.
 */
package dev.bravevex.sixninemusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Info dialog lines are joined with the platform line separator.
     */
    private static final String NL = System.lineSeparator();
    private HttpServer server;
    /**
     * Set on the test thread but read by the server's handler thread, so each request sees the
     * latest value. hits is atomic for the same reason.
     */
    private volatile int status = 200;
    private final AtomicInteger hits = new AtomicInteger();
    private Audio425710 activity;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private void start() throws Exception {
        AppHost.setUp();
        activity = Robolectric.buildActivity(Audio425710.class).setup().get();
        AppHost.pump(1500);
    }

    private String serve() throws Exception {
        // Port 0 makes the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            hits.incrementAndGet();
            // The status page is a comma-separated line. The test expects 3 listeners, 5 peak, 100
            // maximum, 2 unique and 128 kbps, and the song title keeps its own comma.
            byte[] page = "<html><body>3,1,5,100,2,128,Some Song, Part 2</body></html>".getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends headers with no body, so a non-200 answer is empty.
            ex.sendResponseHeaders(status, status == 200 ? page.length : -1);
            if (status == 200) ex.getResponseBody().write(page);
            ex.close();
        });
        server.createContext("/stream", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        // Only the stream URL is handed to the row. The hit count shows that the info lookup
        // requests /7.html on this same server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private AudioItem setItem(int index, String uri, AudioItem.ItemType type) throws Exception {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Radio";
        builder.description = "On air";
        builder.type = type;
        AudioItem item = builder.build();
        Playlist playlist = AppHost.field(activity, "playlist");
        playlist.items.set(index, item);
        return item;
    }

    private void select(int group, int index) {
        // The popup only serves to create a MenuItem with the wanted group and id.
        PopupMenu popup = new PopupMenu(activity, activity.getWindow().getDecorView());
        activity.onContextItemSelected(popup.getMenu().add(group, index, 0, "x"));
    }

    /** Pumps until the track info dialog shows. */
    private Dialog infoDialog() throws Exception {
        // Polls up to 100 times, pumping 50 ms each time. The info dialog is told apart from other
        // dialogs by its title_text view.
        for (int i = 0; i < 100; i++) {
            AppHost.pump(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) return dialog;
        }
        fail("no track info dialog");
        return null;
    }

    /** Closes the info dialog; Robolectric's showDialog prepares a managed dialog only when it creates it. */
    private void close(Dialog dialog) {
        dialog.dismiss();
        // Removing managed dialog 2 makes the next show create and prepare it again with fresh
        // content.
        activity.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void liveStreamInfoThenUnreadableStatusPageIsNotFetchedAgain() throws Exception {
        start();
        String url = serve();
        setItem(2, url, AudioItem.ItemType.LIVE_STREAM);
        select(6, 2);
        Dialog dialog = infoDialog();
        assertEquals("Radio" + NL + NL + "Some Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 5" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("On air", text(dialog, R.id.description_text));
        // A successful fetch leaves lastBadHtml null.
        assertNull(activity.lastBadHtml);

        // From here the status page answers 404. The first round fetches and fails, which brings
        // hits to 2 and records the URL in lastBadHtml. The second round keeps hits at 2, so that
        // URL is not fetched again. Either way only the plain title is shown.
        status = 404;
        for (int round = 0; round < 2; round++) {
            close(dialog);
            select(6, 2);
            dialog = infoDialog();
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertEquals("", text(dialog, R.id.shoutcast_text));
            assertEquals(url, activity.lastBadHtml);
            assertEquals(2, hits.get());
        }
    }

    @Test
    public void bundledTrackInfoAndMissingAsset() throws Exception {
        start();
        select(6, 0);
        Dialog dialog = infoDialog();
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("A short tone bundled with the app", text(dialog, R.id.description_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        close(dialog);

        // Pointing row 0 at an asset that does not exist gives a toast in place of the info
        // dialog.
        setItem(0, "missing.ogg", AudioItem.ItemType.ASSET);
        select(6, 0);
        AppHost.pump(300);
        assertEquals(activity.getString(R.string.error_track_info_asset, "missing.ogg"), ShadowToast.getTextOfLatestToast());
        // The progress dialog is removed and no info dialog is made.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    private void writeSettings(int mode) {
        Context app = AppHost.app();
        // Sets the write-settings app-op for this uid and package. MODE_ERRORED makes the screen
        // ask first; MODE_ALLOWED is set before the settings result returns.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneSetAfterBothPermissionsAndRefusedForLiveStream() throws Exception {
        // A mounted external store, a GSM phone type and an ogg MIME mapping are set before the
        // screen starts. The mapping is what gives the MediaStore row its audio/ogg type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf((TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        start();
        // RingtoneManager asks the MediaStore under the user-qualified authority, unknown to Robolectric.
        try (ContentProviderClient media = activity.getContentResolver().acquireContentProviderClient("media")) {
            ShadowContentResolver.registerProviderInternal("0@media", media.getLocalContentProvider());
        }
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        // The write-settings dialog, then the storage permission request, run in turn.
        select(1, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        // The positive button starts the system write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The permission is granted before the result arrives, so the check on return passes and
        // the storage permission request follows.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // No service starts until storage permission is granted.
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Waits up to 50 rounds of 50 ms for the ringtone service's broadcast.
        for (int i = 0; i < 50 && broadcasts.isEmpty(); i++) AppHost.pump(50);
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);
        // The default ringtone URI names a MediaStore row. The file's bytes, title, MIME type and
        // ringtone flag are checked against the bundled tone.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = activity.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null);
                InputStream asset = activity.getAssets().open("Audio425710/playlist_855336_750743_425710/tone.ogg")) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // The MediaStore names the file in the shared ringtones folder (Robolectric's adds a number).
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), file.getParentFile());
            assertTrue(file.getName(), file.getName().startsWith("tone") && file.getName().endsWith(".ogg"));
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
            assertEquals("Tone", row.getString(1));
            assertEquals("audio/ogg", row.getString(2));
            assertEquals(1, row.getInt(3));
        }

        // Row 2 is a stream, as the share test's text shows, so asking to set it as ringtone
        // starts no service and shows a toast.
        select(1, 2);
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsListeningToTitle() throws Exception {
        start();
        Playlist playlist = AppHost.field(activity, "playlist");
        // Artist and year are appended in parentheses after the title in the share text.
        playlist.itemAt(0).artist = "Band";
        playlist.itemAt(0).year = "2001";
        select(4, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone (Band, 2001)", sent.getStringExtra(Intent.EXTRA_TEXT));
        // For row 2 the share text is the title followed by the stream URL.
        select(4, 2);
        assertEquals("Listening to Live radio http://localhost:8069/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
