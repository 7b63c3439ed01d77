/*
 * Runs one suite against five playlist manager services, each described by a Manager that holds
 * its action and extra prefixes and method references to its static accessors. Each test builds
 * intents from those prefixes and hands them to an AndroidHost that runs the service and records
 * broadcasts. It then checks the last broadcast of a name, the manager's current playlist,
 * AudioService.playlist and the stored status. setUp clears the current playlist and
 * AudioService.playlist before each test, so a playlist from one run cannot carry into the next.
 */
package com.dravotra.djtiktoketham.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.dravotra.djtiktoketham.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Each of the five playlist managers, sent its intents as the screens send them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra-key prefix used by four of the managers; the fifth gets its own prefix in managers().
     */
    private static final String EXTRA = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.";

    /**
     * What the test needs of one manager; their static members differ in name.
     */
    static final class Manager {
        final Class<?> type;
        final String prefix;
        final String extra;
        final BiFunction<Context, String, Intent> loadIntent;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * The readers come in the order loading, saving, expanding, and
         * statusReadersTellTheStoredStep indexes them 0 to 2 in that order.
         */
        final List<Predicate<ContextWrapper>> loadingSavingExpanding;

        @SafeVarargs
        Manager(Class<?> type, String prefix, String extra, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper>... loadingSavingExpanding) {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            // Every row in managers() passes exactly three references, so the list always has
            // three readers.
            this.loadingSavingExpanding = Arrays.asList(loadingSavingExpanding);
        }

        /**
         * The parameter name "{0}" uses this, so each run is labelled with the manager's simple
         * class name.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * Each row is the single constructor argument, and the runner runs every test once per row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {new Manager(PlaylistManager.class, PlaylistManager.actionPrefix(), EXTRA,
                    PlaylistManager::createLoadIntent, PlaylistManager::getCurrentPlaylist,
                    PlaylistManager::setCurrentPlaylist, PlaylistManager::getStatus, PlaylistManager::isLoading,
                    PlaylistManager::isSaving, PlaylistManager::isExpanding)},
            {new Manager(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(), EXTRA,
                    AudioplayerPlaylistManager::createLoadIntent, AudioplayerPlaylistManager::getCurrentPlaylist,
                    AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getStatus,
                    AudioplayerPlaylistManager::isLoading, AudioplayerPlaylistManager::isSaving,
                    AudioplayerPlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1598371961_cba46668ec_PlaylistManager.class,
                    Audioplayer_1598371961_cba46668ec_PlaylistManager.getActionPrefix(), EXTRA,
                    Audioplayer_1598371961_cba46668ec_PlaylistManager::createLoadIntent,
                    Audioplayer_1598371961_cba46668ec_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1598371961_cba46668ec_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1598371961_cba46668ec_PlaylistManager::readStatus,
                    Audioplayer_1598371961_cba46668ec_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1598371961_cba46668ec_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1598371961_cba46668ec_PlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1598373090_ed56673873_PlaylistManager.class,
                    Audioplayer_1598373090_ed56673873_PlaylistManager.getPrefix(), EXTRA,
                    Audioplayer_1598373090_ed56673873_PlaylistManager::createLoadIntent,
                    Audioplayer_1598373090_ed56673873_PlaylistManager::getSharedPlaylist,
                    Audioplayer_1598373090_ed56673873_PlaylistManager::setSharedPlaylist,
                    Audioplayer_1598373090_ed56673873_PlaylistManager::readStatus,
                    Audioplayer_1598373090_ed56673873_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1598373090_ed56673873_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1598373090_ed56673873_PlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1598373400_61138d75ee_PlaylistManager.class,
                    Audioplayer_1598373400_61138d75ee_PlaylistManager.getActionPrefix(),
                    "com.samplestudio.djtiktoketham.offline.PlaylistManager.extra.",
                    Audioplayer_1598373400_61138d75ee_PlaylistManager::createLoadIntent,
                    Audioplayer_1598373400_61138d75ee_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1598373400_61138d75ee_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1598373400_61138d75ee_PlaylistManager::readStatus,
                    Audioplayer_1598373400_61138d75ee_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1598373400_61138d75ee_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1598373400_61138d75ee_PlaylistManager::isExpanding)},
        });
    }

    private final Manager manager;
    private AndroidHost host;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // The host is given the five broadcast names, built from this manager's prefix, that the
        // tests later read back through sent.
        host = new AndroidHost(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
        manager.setCurrent.accept(null);
        AudioService.playlist = null;
    }

    @Test
    public void loadExpandSaveAndLoadAgain() {
        // No file named "tracks" exists yet, so the load reports NOT_FOUND.
        host.send(manager.loadIntent.apply(host.app, "tracks"));
        assertEquals("NOT_FOUND", status(sent("PLAYLIST_NOT_LOADED")));

        Playlist seed = new Playlist("mix", "Mix");
        manager.setCurrent.accept(seed);
        // With a seed playlist current, expanding adds the four resource arrays as tracks. Because
        // SAVE_AFTER_EXPANDING is set, it also saves the result as "tracks", which gives both an
        // EXPANDED and a SAVED broadcast.
        host.send(expand("tracks"));
        assertEquals("mix", sent("PLAYLIST_EXPANDED").getStringExtra(manager.extra + "PLAYLIST_ID"));
        assertEquals("tracks", sent("PLAYLIST_SAVED").getStringExtra(manager.extra + "FILENAME"));
        // The manager's playlist and AudioService.playlist must be the same object, not equal
        // copies.
        assertSame(manager.current.get(), AudioService.playlist);
        assertArrayEquals(host.app.getResources().getStringArray(R.array.track_titles), manager.current.get().titles);
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(host.app));

        // Clearing the current playlist makes the next load read the "tracks" file written above.
        manager.setCurrent.accept(null);
        host.send(manager.loadIntent.apply(host.app, "tracks"));
        Playlist loaded = manager.current.get();
        assertEquals("mix", sent("PLAYLIST_LOADED").getStringExtra(manager.extra + "PLAYLIST_ID"));
        assertSame(loaded, AudioService.playlist);
        assertArrayEquals(host.app.getResources().getStringArray(R.array.track_files), loaded.files);
        // A playlist just loaded from its file reports FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(host.app));

        // SAVE with another filename writes the current playlist again, to a new file.
        host.send(action("SAVE").putExtra(manager.extra + "FILENAME", "copy"));
        assertEquals("copy", sent("PLAYLIST_SAVED").getStringExtra(manager.extra + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("copy").isFile());
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws Exception {
        // The file is written by the loader and then backdated one minute. With a 30000 ms maximum
        // age, half the file's age, the load reports STALE and sets no playlist.
        new Playlist.PlaylistLoader(new Playlist("old", "Old")).save(host.app, "old");
        File file = host.app.getFileStreamPath("old");
        assertTrue(file.setLastModified(System.currentTimeMillis() - 60000));

        host.send(action("LOAD").putExtra(manager.extra + "FILENAME", "old").putExtra(manager.extra + "MAX_AGE_MILLISECS", 30000L));

        assertEquals("STALE", status(sent("PLAYLIST_NOT_LOADED")));
        assertEquals(null, manager.current.get());
    }

    @Test
    public void stepsWithoutTheirInputReportTheirError() {
        // An empty filename fails the load. With no current playlist after setUp and the failed
        // load, expand and save have nothing to work on, and each reports its own error status.
        host.send(manager.loadIntent.apply(host.app, ""));
        assertEquals("ERROR_LOADING", status(sent("ERROR")));
        host.send(expand("tracks"));
        assertEquals("ERROR_EXPANDING", status(sent("ERROR")));
        host.send(action("SAVE").putExtra(manager.extra + "FILENAME", "tracks"));
        assertEquals("ERROR_SAVING", status(sent("ERROR")));
    }

    @Test
    public void cancelEndsTheLoadAndExpandQueuedAfterIt() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("mix", "Mix")).save(host.app, "tracks");
        manager.setCurrent.accept(new Playlist("mix", "Mix"));

        // startService only queues the intents, and host.run then handles them in order, so the
        // CANCEL is handled before the load and the expand it must stop.
        host.app.startService(action("CANCEL"));
        host.app.startService(manager.loadIntent.apply(host.app, "tracks"));
        host.app.startService(expand("tracks"));
        host.run();

        // Errors arrive in queue order, the cancelled load first and then the cancelled expand,
        // and neither step may broadcast success.
        List<Intent> errors = host.sent(broadcast("ERROR"));
        assertEquals("CANCELLED_LOADING", status(errors.get(0)));
        assertEquals("CANCELLED_EXPANDING", status(errors.get(1)));
        assertTrue(host.sent(broadcast("PLAYLIST_LOADED")).isEmpty());
        assertTrue(host.sent(broadcast("PLAYLIST_EXPANDED")).isEmpty());
    }

    @Test
    public void statusReadersTellTheStoredStep() {
        // expected[step] holds the answers of the loading, saving and expanding readers. LOADING
        // and SAVING each set only their own reader, EXPANDING sets all three and SAVED sets none.
        String[] steps = {"LOADING", "SAVING", "EXPANDING", "SAVED"};
        boolean[][] expected = {{true, false, false}, {false, true, false}, {true, true, true}, {false, false, false}};
        for (int step = 0; step < steps.length; step++) {
            // The status lives in shared preferences named after the action prefix minus its last
            // character. commit writes it synchronously, so the readers see it at once.
            host.app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", steps[step]).commit();
            assertEquals(steps[step], manager.status.apply(host.app).name());
            for (int reader = 0; reader < 3; reader++) {
                assertEquals(steps[step] + " " + reader, expected[step][reader],
                        manager.loadingSavingExpanding.get(reader).test(host.app));
            }
        }
    }

    /**
     * Broadcast action names are the manager prefix followed by "broadcast." and the name, as in
     * prefix + "broadcast.PLAYLIST_SAVED".
     */
    private String broadcast(String name) {
        return manager.prefix + "broadcast." + name;
    }

    private Intent action(String name) {
        // The intent has no data URI and names the manager class as its component, so it goes to
        // this manager's service whatever its action.
        return new Intent(manager.prefix + "action." + name, null, host.app, manager.type);
    }

    private Intent expand(String filename) {
        // One EXPAND carries the four track arrays as resource ids plus the filename and
        // SAVE_AFTER_EXPANDING, so it also saves.
        return action("EXPAND")
                .putExtra(manager.extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(manager.extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(manager.extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(manager.extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(manager.extra + "FILENAME", filename)
                .putExtra(manager.extra + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The last broadcast of that name.
     */
    private Intent sent(String name) {
        List<Intent> sent = host.sent(broadcast(name));
        // If no broadcast of that name was sent, get(-1) throws and the test fails.
        return sent.get(sent.size() - 1);
    }

    private String status(Intent intent) {
        // Status values such as NOT_FOUND or CANCELLED_LOADING travel as a string extra, not as a
        // PlaylistStatus.
        return intent.getStringExtra(manager.extra + "STATUS");
    }
}
