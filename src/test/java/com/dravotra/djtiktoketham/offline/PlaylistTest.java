/*
 * Tests Playlist.PlaylistLoader and Playlist.PlaylistExpander directly. It covers a save and read
 * round trip over every field, cancellation of a write and of a read by setting the loader's
 * state, and how the expander merges added tracks.
 */
package com.dravotra.djtiktoketham.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InterruptedIOException;

/**
 * The rules of the playlist loader and expander that the managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPlaylistReadsBackWithEveryField() throws Exception {
        Playlist playlist = new Playlist("id", "name");
        playlist.title = "title";
        playlist.folder = "folder";
        // The null extension here, and the null second description below, check that nulls survive
        // the round trip.
        playlist.extension = null;
        playlist.baseUri = "http://127.0.0.1/";
        playlist.description = "description";
        playlist.category = "category";
        playlist.author = "author";
        playlist.artworkUri = "artwork.png";
        playlist.allowDuplicates = true;
        playlist.files = new String[] {"a.mp3", "b.mp3"};
        playlist.titles = new String[] {"A", "B"};
        playlist.descriptions = new String[] {"first", null};
        playlist.trackTypes = new String[] {"mix", "edit"};
        new Playlist.PlaylistLoader(playlist).save(context, "all");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "all");
        Playlist read = loader.read(context);

        // After open, the loader's timestamp equals the saved file's modification time.
        assertEquals(context.getFileStreamPath("all").lastModified(), loader.timestamp);
        assertArrayEquals(new Object[] {"id", "name", "title", "folder", null, "http://127.0.0.1/", "description",
                "category", "author", "artwork.png", true}, new Object[] {read.id, read.name, read.title, read.folder,
                read.extension, read.baseUri, read.description, read.category, read.author, read.artworkUri,
                read.allowDuplicates});
        assertArrayEquals(playlist.files, read.files);
        assertArrayEquals(playlist.titles, read.titles);
        assertArrayEquals(playlist.descriptions, read.descriptions);
        assertArrayEquals(playlist.trackTypes, read.trackTypes);
    }

    @Test
    public void cancelStopsAWriteAndARead() throws Exception {
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(new Playlist("id", "name"));
        // Marking the loader cancelled before save makes the write stop with
        // InterruptedIOException. A read marked cancelled after open stops the same way.
        writer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        expectCancelled(() -> writer.save(context, "cancelled"));

        new Playlist.PlaylistLoader(new Playlist("id", "name")).save(context, "saved");
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.open(context, "saved");
        reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        expectCancelled(() -> reader.read(context));
        // isCancelled reports the state set before the read.
        assertTrue(reader.isCancelled());
    }

    @Test
    public void expanderSkipsListedFilesUnlessDuplicatesAreAllowed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.files = new String[] {"a"};
        expander.titles = new String[] {"A"};
        expander.descriptions = new String[] {"first"};
        expander.trackTypes = new String[] {"mix"};
        expander.author = "author";
        // "a" is already listed and "b" appears twice, so only the first "b" is added. That leaves
        // files a, b and titles A, B, while A2 and B2 are dropped, and untouched fields such as
        // author carry over.
        String[] more = {"b", "a", "b"};
        Playlist expanded = expander.addTracks(more, new String[] {"B", "A2", "B2"}, more, more).build();
        assertArrayEquals(new String[] {"a", "b"}, expanded.files);
        assertArrayEquals(new String[] {"A", "B"}, expanded.titles);
        assertEquals("author", expanded.author);

        expander.allowDuplicates = true;
        // With duplicates allowed, all three are added to the two files the expander now holds: 2
        // + 3 = 5.
        assertEquals(5, expander.addTracks(more, more, more, more).build().files.length);

        // Once cancelled, build returns null instead of a playlist.
        expander.cancel();
        assertNull(expander.build());
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void expectCancelled(Step step) throws Exception {
        try {
            step.run();
            // fail throws AssertionError, which the catch does not match, so a step that ends
            // normally fails the test.
            fail("not stopped");
        } catch (InterruptedIOException expected) {
            // stopped by the cancel
        }
    }
}
