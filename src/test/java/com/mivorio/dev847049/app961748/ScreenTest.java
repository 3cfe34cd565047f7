/*
 * Exercises each album screen end to end. Every test gets a new Host, which clears state from
 * earlier tests and holds the services. The test then opens the screen activity by class name and
 * lets host.run deliver all service work before it checks views, menus, dialogs and toasts.
 * Helpers lay out the RecyclerView at a fixed size so rows exist to read and click. The expected
 * titles come from the screen's resource arrays and the playlist file StubServer serves. The
 * server runs for the whole class, and its static switches change what it answers.
 */
package com.mivorio.dev847049.app961748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Every job on every album screen, each screen started as the home screen starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Screen ids exactly as the activity and manager class names contain them.
     */
    private static final List<String> SCREENS = Arrays.asList("522557", "522559", "522574", "522576", "523533", "523537", "523541", "523546");

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : SCREENS)
            screens.add(new Object[] {screen});
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @BeforeClass
    public static void serveStubs() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopStubs() {
        StubServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Made first, so state left by earlier tests is cleared before the screen opens.
        host = new Host();
        // Asset tracks are told apart by where they start in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        // Destroys the kept services and resets DataSource, so the descriptor transform does not
        // carry over to later tests.
        host.destroy();
        DataSource.reset();
    }

    /** Opens the screen with the intent the home screen sends, plus the given extras. */
    private ActivityController<Activity> open(Intent intent) throws Exception {
        return open(intent, null);
    }

    /** Opens the screen anew from the state that an earlier one saved. */
    private ActivityController<Activity> open(Intent intent, android.os.Bundle state) throws Exception {
        // The parameter picks the activity class; callers pass intents without a component.
        intent.setClassName(app, "com.mivorio.dev847049.app961748.Audio" + screen);
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent);
        // A non-null bundle is passed to setup as saved state, as after recreation.
        controller = state == null ? controller.setup() : controller.setup(state);
        // Delivers the services the screen started while it was created, so its playlist and
        // playback state have arrived when open returns.
        host.run();
        return controller;
    }

    private static RecyclerView list(Activity activity) {
        return list(activity, 2000);
    }

    private static RecyclerView list(Activity activity, int height) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measured and laid out at 480 wide and the given height, because nothing draws the view.
        // Only rows that fit become children, which the go-to test relies on with a height of 1.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        // Only laid-out rows are read; at the default height of 2000 every row the tests expect
        // fits.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private String[] array(String name) {
        // The prefix includes the screen, so each parameter reads its own arrays.
        return app.getResources().getStringArray(app.getResources().getIdentifier("Audio" + screen + "_track_" + name, "array", app.getPackageName()));
    }

    /** The track titles the screen shows: its own entries, with the playlist file's tracks in place of it. */
    private List<String> expectedTitles() throws Exception {
        String[] titles = array("titles");
        String[] files = array("files");
        // Entries 0 and 1 are shown as they are, entry 2 is the playlist file replaced by its
        // tracks, and entry 3 follows.
        List<String> expected = new ArrayList<>(Arrays.asList(titles[0], titles[1]));
        // Keeps the part from the second-to-last slash on, used as the path under stubs/media. For
        // x/y/z/list.pls, the slashes are at 1, 3 and 5, and the search from 4 finds 3, giving
        // /z/list.pls.
        String playlistFile = files[2].substring(files[2].lastIndexOf('/', files[2].lastIndexOf('/') - 1));
        // Takes titles from lines like Title1=Name or #EXTINF:-1,Name; (?m) makes ^ and $ match at
        // every line of the file.
        Matcher m = Pattern.compile("(?m)^(?:Title\\d+=|#EXTINF:-?\\d+,)(.*)$").matcher(new String(Files.readAllBytes(Paths.get("stubs/media" + playlistFile)), "UTF-8"));
        while (m.find())
            expected.add(m.group(1));
        expected.add(titles[3]);
        return expected;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The options menu the action bar holds. */
    private static Menu optionsMenu(Activity activity) {
        // Idles first, so the menu the activity posts during creation is in place.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The options menu belongs to the support action bar's Toolbar.
        Toolbar bar = (Toolbar) activity.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    private static void select(Activity activity, int itemId) {
        Menu menu = optionsMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // Any item other than the two shuffle items must be reported as handled; for those two, a
        // false result is accepted.
        assertTrue(menu.performIdentifierAction(itemId, 0) || itemId == R.id.shuffle_mode_on || itemId == R.id.shuffle_mode_off);
    }

    /** Long-presses a row and picks the context menu item of the given group. */
    private static void contextItem(Activity activity, int row, int group) throws Exception {
        // ContextMenuBuilder is a hidden platform class, so it is built by reflection with the
        // activity as its context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(Context.class).newInstance(activity);
        list(activity).getChildAt(row).createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                picked = menu.getItem(i);
        assertNotNull("no context menu item of group " + group, picked);
        // The item id is the row's position, so the picked item must carry the row index.
        assertEquals(row, picked.getItemId());
        // Selects the item directly, as if the menu had been shown and tapped.
        activity.onContextItemSelected(picked);
    }

    @Test
    public void opensWithItsPlaylistAndKeepsItAcrossRotation() throws Exception {
        ActivityController<Activity> controller = open(new Intent());
        List<String> expected = expectedTitles();
        assertEquals(expected, rows(controller.get()));
        // A fresh start plays the first track.
        assertEquals(expected.get(0), text(controller.get(), R.id.track_title));

        // Recreation builds a new activity instance; run delivers the service state the new
        // instance asks for.
        controller.recreate();
        host.run();
        assertEquals(expected, rows(controller.get()));
        assertEquals(expected.get(0), text(controller.get(), R.id.track_title));
        // Pause shows because the service is still playing from the first start.
        assertTrue(shown(controller.get(), R.id.pause));
    }

    @Test
    public void playsTheTappedTrackAndFollowsTheControls() throws Exception {
        Activity activity = open(new Intent().putExtra("fromNotification", true)).get();
        // Started from the notification, the screen does not play by itself.
        assertTrue(host.audioService.isStopped());
        assertTrue(shown(activity, R.id.play));

        List<String> titles = rows(activity);
        // Tapping the second row plays index 1.
        list(activity).getChildAt(1).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles.get(1), text(activity, R.id.track_title));
        assertFalse(shown(activity, R.id.play));
        assertTrue(shown(activity, R.id.pause));
        // The maximum is the two-second duration the media info provider reports, in milliseconds,
        // and the total time reads 0:02.
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(activity, R.id.time_total));

        activity.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(titles.get(2), text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals(titles.get(1), text(activity, R.id.track_title));
        assertTrue(host.audioService.isPlaying());

        activity.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(host.audioService.isPaused());
        assertTrue(shown(activity, R.id.play));
        activity.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertTrue(shown(activity, R.id.pause));

        // Seeks on the service itself; the screen learns of it only after run, and 1000 ms shows
        // as 0:01.
        host.audioService.seekTo(1000);
        host.run();
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:01", text(activity, R.id.time_current));

        select(activity, R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertTrue(shown(activity, R.id.play));

        // Paused, the current time blinks; once the screen is gone it blinks no more.
        ActivityController<Activity> paused = open(new Intent().putExtra("fromNotification", true));
        list(paused.get()).getChildAt(1).performClick();
        host.run();
        paused.get().findViewById(R.id.pause).performClick();
        host.run();
        View time = paused.get().findViewById(R.id.time_current);
        // The view reference outlives the destroyed activity, so any later blink would still
        // change its visibility.
        paused.pause().stop().destroy();
        int visibility = time.getVisibility();
        // Two half-second steps pass; any change of visibility during them fails the test.
        for (int i = 0; i < 2; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            assertEquals(visibility, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatChangeWithToastIconAndStay() throws Exception {
        ActivityController<Activity> controller = open(new Intent());
        Activity activity = controller.get();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The mode is read from the service, so the click must have reached it, not only changed
        // the icon.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // One click from the current mode moves to ONE_TRACK, with its toast and icon.
        repeat.performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        select(activity, R.id.repeat_mode_all);
        select(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        // The screen is destroyed and a new one opened, so the modes it shows must be read back
        // rather than kept in the old activity.
        controller.pause().stop().destroy();

        Activity again = open(new Intent()).get();
        Menu menu = optionsMenu(again);
        // Called before reading, as select does, so the checks reflect the current modes.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void showsTrackInfoOfAFileAndOfALiveStream() throws Exception {
        ActivityController<Activity> controller = open(new Intent());
        // The screen's asset folder; metadata is stored against a data source built from the same
        // descriptor, offset and length the screen will use.
        String folder = "Audio" + screen + "/playlist_961748_847049_" + screen;
        try (AssetFileDescriptor file = app.getAssets().openFd(folder + "/track1.mp3")) {
            // Because of the transform set in setUp, this source is named by the asset's start
            // offset, the same name the screen's source gets.
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Workshop");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        // Rotated while the lookup runs, the screen restores its progress dialog before its playlist
        // is loaded again, and looks the track up anew. Robolectric's showDialog keeps no managed
        // dialogs, so the saved state gets the one the platform would save.
        contextItem(controller.get(), 0, 6);
        // Group 6 on row 0 started the track-info lookup; the state is saved now, while that
        // lookup's dialog is up.
        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state);
        android.os.Bundle dialogs = new android.os.Bundle();
        // Stored under id 3, in the keys the platform uses for managed dialogs, so the new screen
        // restores it.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // The new screen opens from that state, as after rotation.
        Activity activity = open(new Intent(), state).get();
        // The lookup runs off the main thread, so await polls and delivers results until the info
        // dialog's title field exists.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(array("titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Workshop", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("An Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2020", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(array("descriptions")[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        dialog.dismiss();
        // Robolectric prepares a dialog only when it creates it, so the next one is made anew.
        activity.removeDialog(2);

        // The live stream's server answers its status page.
        int stream = rows(activity).size() - 1;
        // The figures asserted below are all read from this status line.
        StubServer.statusPage = "<html><body>3,1,7,32,5,32,Late News</body></html>";
        // The last row is the live stream; group 6 asks for its info.
        contextItem(activity, stream, 6);
        // Waits for a dialog other than the one just dismissed that holds the status field.
        host.await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog status = ShadowDialog.getLatestDialog();
        String figures = ((TextView) status.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_current_listeners, 3, 5)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_peak_listeners, 7)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_bitrate, 32)));
        assertTrue(((TextView) status.findViewById(R.id.title_text)).getText().toString().contains("Late News"));
        status.dismiss();
    }

    @Test
    public void aStatusPageThatCannotBeReadShowsNoFiguresAndNoTrackGivesTheFailureToast() throws Exception {
        ActivityController<Activity> controller = open(new Intent());
        Activity activity = controller.get();
        // The live stream is the last row.
        int stream = rows(activity).size() - 1;
        // A page with no status line to parse.
        StubServer.statusPage = "not a status line";
        contextItem(activity, stream, 6);
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        // The status field exists but is hidden when the page could not be read.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        // The failing page's address is kept, also across recreation, and not fetched again.
        android.os.Bundle saved = new android.os.Bundle();
        controller.saveInstanceState(saved);
        // The saved key LastBad7Html holds the stream's address, the files array's entry 3.
        assertEquals(array("files")[3], saved.getString("LastBad7Html"));

        // With no track to look up, the lookup ends with the failure toast.
        activity.removeDialog(3);
        // Dialog 3 is removed and shown again so that it is created, and prepared, anew.
        activity.showDialog(3);
        host.run();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private void allowWriteSettings(boolean allowed) {
        // Write-settings access follows the app op, so setting its mode switches what
        // Settings.System.canWrite reports, and the assertion shows the switch took.
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
            allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, android.provider.Settings.System.canWrite(app));
    }

    @Test
    public void setsTheSoundsAndAsksForWriteSettingsFirst() throws Exception {
        // The sounds are set with external storage mounted and the storage permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        Activity activity = open(new Intent()).get();
        // Context groups 1, 2 and 3 map in order to these types, since group - 1 indexes the
        // array.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            contextItem(activity, 1, group);
            host.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }

        // Without the write-settings permission the screen asks, then goes on when it is granted.
        allowWriteSettings(false);
        // Clearing the alarm setting means the non-null check at the end shows that this request
        // set it.
        android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.System.ALARM_ALERT, null);
        contextItem(activity, 0, 3);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog starts the system write-settings screen for this package for a
        // result.
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.mivorio.dev847049.app961748", settings.getDataString());
        allowWriteSettings(true);
        // The result arrives after access is granted, and the pending alarm request then goes on.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesTheTrackPlayingOrTheApp() throws Exception {
        Activity activity = open(new Intent().putExtra("fromNotification", true)).get();
        // Opened from the notification, nothing plays, so the share text names the app.
        select(activity, R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Once the first row plays, the share text names that track's title.
        list(activity).getChildAt(0).performClick();
        host.run();
        select(activity, R.id.share);
        assertEquals(app.getString(R.string.listening_to, array("titles")[0]),
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistWhileTheSpinnerRuns() throws Exception {
        Activity activity = open(new Intent()).get();
        MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
        assertNotNull(refresh);
        // Selecting refresh expands its action view, the spinner, until run delivers the expand
        // work the screen started.
        select(activity, R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expectedTitles(), rows(activity));

        // A playlist file that cannot be fetched stops the spinner and keeps the rows and the saved playlist.
        java.nio.file.Path saved = new java.io.File(app.getFilesDir(), "Audio" + screen + "_playlist.json").toPath();
        // The saved playlist's bytes before the failing refresh, to compare afterwards.
        byte[] before = Files.readAllBytes(saved);
        // Makes StubServer answer not found; it is reset in finally, so later tests get content
        // even if this step throws.
        StubServer.notFound = true;
        try {
            select(activity, R.id.refresh);
            host.run();
        } finally {
            StubServer.notFound = false;
        }
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expectedTitles(), rows(activity));
        // Equal bytes show the failed expand wrote nothing to the file.
        assertTrue(Arrays.equals(before, Files.readAllBytes(saved)));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRowOrSaysNothingPlays() throws Exception {
        Activity activity = open(new Intent().putExtra("fromNotification", true)).get();
        // Nothing plays after opening from the notification, so the toast says there is no current
        // track.
        select(activity, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // With a track of this screen playing, a list one row high goes from the first row to it.
        list(activity).getChildAt(3).performClick();
        host.run();
        // Reset, so the final check shows that the go-to step made no toast.
        ShadowToast.reset();
        // At height 1 only one row is laid out, so the first child's position shows which row is
        // in view.
        RecyclerView list = list(activity, 1);
        assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));
        select(activity, R.id.goto_current_track);
        // Laid out again so the scroll the menu item asked for takes effect.
        list(activity, 1);
        assertEquals(3, list.getChildAdapterPosition(list.getChildAt(0)));
        assertEquals(null, ShadowToast.getLatestToast());
    }
}
