/*
 * Launches each of four TrackGridActivity screens through Robolectric and checks the titles in its
 * grid, taps that download a track, long presses that show its tag, and the column count. A local
 * HttpServer serves a tagged mp3 and an untagged file, and an AndroidHost runs background work
 * until a condition holds. Each test starts with the screen's current playlist cleared. tearDown
 * destroys every opened controller and stops the server.
 */
package com.dravotra.djtiktoketham.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravotra.djtiktoketham.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Each of the four player screens, launched as Android launches it, with its services run.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each screen is paired with the setter of the playlist manager whose current playlist it
        // uses, so setUp and the tests can clear it.
        return Arrays.asList(new Object[][] {
            {AudioPlayer.class, (Consumer<Playlist>) Audioplayer_1598371961_cba46668ec_PlaylistManager::setCurrentPlaylist},
            {AudioplayerActivity.class, (Consumer<Playlist>) AudioplayerPlaylistManager::setCurrentPlaylist},
            {Audioplayer_1598373400_61138d75ee.class, (Consumer<Playlist>) Audioplayer_1598373400_61138d75ee_PlaylistManager::setCurrentPlaylist},
            {Audioplayer_1598371963_68ec1cdb19.class, (Consumer<Playlist>) PlaylistManager::setCurrentPlaylist},
        });
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Class<? extends TrackGridActivity> screen;
    private final Consumer<Playlist> setCurrentPlaylist;
    private final List<ActivityController<? extends TrackGridActivity>> opened = new ArrayList<>();
    private HttpServer server;
    private AndroidHost host;

    public ScreenTest(Class<? extends TrackGridActivity> screen, Consumer<Playlist> setCurrentPlaylist) {
        this.screen = screen;
        this.setCurrentPlaylist = setCurrentPlaylist;
    }

    @Before
    public void setUp() throws Exception {
        // Files the code places under java.io.tmpdir land in the rule's folder, which is removed
        // after each test.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        AudioCacheService.registerCache(TrackGridActivity.CACHE_FILE, null);
        setCurrentPlaylist.accept(null);
        // lost.mp3 is left unserved so requests for it fail with 404; plain.mp3 is 4096 zero bytes
        // with no tag.
        server = TrackInfoTest.serve("/tagged.mp3", TrackInfoTest.mp3("Tag Title", "Tag Artist", "Tag Album", "1999", "Tag Comment", 17),
                "/plain.mp3", new byte[4096]);
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends TrackGridActivity> controller : opened) {
            controller.destroy();
        }
        server.stop(0);
    }

    @Test
    public void opensWithTheArrayTracksAndLaterWithTheSavedPlaylist() {
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        // The first open shows the titles from the track_titles array.
        assertEquals(Arrays.asList(titles), shownTitles(open()));

        setCurrentPlaylist.accept(null);
        // The second open, with the current playlist cleared again, must show the same titles from
        // the file named after the screen. It must not write that file anew, so its modification
        // time stays the same.
        File saved = host.app.getFileStreamPath(screen.getSimpleName() + ".playlist");
        long savedAt = saved.lastModified();
        assertEquals(Arrays.asList(titles), shownTitles(open()));
        assertEquals(savedAt, saved.lastModified());
    }

    @Test
    public void tapDownloadsTheTrackOrShowsTheError() {
        RecyclerView grid = openWithServedTracks();

        // Tapping item 0 downloads it into the cache and toasts its title; item 2 is not served,
        // and its toast carries the 404.
        tap(grid, 0);
        assertEquals("Downloaded: Tagged", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(host.cacheService.getFilePath(url("/tagged.mp3"))).isFile());

        tap(grid, 2);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
    }

    @Test
    public void longPressShowsTheTagTheItemOrTheFailure() throws Exception {
        RecyclerView grid = openWithServedTracks();
        // Both served tracks are downloaded first, so the long presses can read their files.
        tap(grid, 0);
        tap(grid, 1);

        String tagged = longPress(grid, 0);
        assertTrue(tagged, tagged.contains("Artist: Tag Artist") && tagged.contains("Album: Tag Album"));
        String plain = longPress(grid, 1);
        // A file without a tag shows the labels with empty values. A track never downloaded shows
        // its title or file name, with an empty artist too.
        assertTrue(plain, plain.contains("Artist: \n") && plain.contains("Album: \n"));
        String notDownloaded = longPress(grid, 2);
        assertTrue(notDownloaded, notDownloaded.contains("Lost") || notDownloaded.contains("lost.mp3"));
        assertTrue(notDownloaded, notDownloaded.contains("Artist: \n"));

        File file = new File(host.cacheService.getFilePath(url("/tagged.mp3")));
        // Replacing the cached file with a directory makes reading it fail, so only one dialog is
        // shown before the failure toast.
        assertTrue(file.delete() && file.mkdir());
        ShadowDialog.reset();
        grid.getChildAt(0).performLongClick();
        host.runUntil(() -> "Unable to get the track information".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void phoneShowsTheMinimumOfColumns() {
        // On the default screen the count stays at the minimum.
        assertEquals(TrackGridActivity.MIN_COLUMNS, ((GridLayoutManager) open().getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void wideTwoPaneScreenShowsMoreColumns() {
        assertTrue(((GridLayoutManager) open().getLayoutManager()).getSpanCount() > TrackGridActivity.MIN_COLUMNS);
    }

    private RecyclerView open() {
        // setup takes the activity through create, start and resume, so its grid is laid out.
        ActivityController<? extends TrackGridActivity> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        Activity activity = controller.get();
        // The grid is taken as the first child of the content view.
        RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Items are filled in by background work, so the host runs until the grid has children.
        host.runUntil(() -> grid.getChildCount() > 0);
        return grid;
    }

    /**
     * Opens the screen on a saved playlist of a tagged track, an untagged one and one the server
     * lacks.
     */
    private RecyclerView openWithServedTracks() {
        Playlist playlist = new Playlist("served", "Served");
        playlist.files = new String[] {url("/tagged.mp3"), url("/plain.mp3"), url("/lost.mp3")};
        playlist.titles = new String[] {"Tagged", "Plain", "Lost"};
        playlist.descriptions = new String[] {"with a tag", "without a tag", "not served"};
        playlist.trackTypes = new String[] {"track", "track", "track"};
        try {
            new Playlist.PlaylistLoader(playlist).save(host.app, screen.getSimpleName() + ".playlist");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        RecyclerView grid = open();
        assertEquals(Arrays.asList(playlist.titles), shownTitles(grid));
        return grid;
    }

    private void tap(RecyclerView grid, int position) {
        // Clearing the toast makes the wait end only on the toast this tap produces.
        ShadowToast.reset();
        grid.getChildAt(position).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /**
     * Long-presses the track and returns the lines of dialog 2, each ending in a newline.
     */
    private String longPress(RecyclerView grid, int position) {
        ShadowDialog.reset();
        grid.getChildAt(position).performLongClick();
        // Waits until a second dialog, the one with the track information, is showing.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getShownDialogs().size() > 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        dialog.dismiss();
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // Walks the views depth-first: each TextView, subclasses included, adds its text and a
        // newline, and any other leaf view adds nothing.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static List<String> shownTitles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid item is itself a TextView holding the track title; only children currently
            // attached are read.
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private String url(String path) {
        // URLs use the port the served HttpServer is listening on.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
