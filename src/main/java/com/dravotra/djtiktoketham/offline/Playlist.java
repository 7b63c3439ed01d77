/*
 * Holds a playlist as metadata plus four parallel track arrays, where index i of files, titles,
 * descriptions and trackTypes describes the same track. PlaylistLoader saves it as a binary stream
 * of nullable strings, one boolean and four counted string lists. It reads these back in the same
 * order after open has loaded the whole file into memory. PlaylistExpander is itself a playlist
 * that appends tracks to its arrays and, through build, hands out a plain copy. Both nested
 * classes keep a volatile LoaderState that another thread may set to CANCELLED to stop work
 * between strings or tracks.
 */
package com.dravotra.djtiktoketham.offline;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its tracks as four parallel arrays (files, titles, descriptions and track types)
 * and the data that describes it. {@link PlaylistLoader} writes it to and reads it from a file in
 * the app's files directory, and {@link PlaylistExpander} builds a new one with tracks added.
 */
public class Playlist {

    /**
     * One shared empty array, used as the default for all four track arrays and as the type
     * argument for toArray in addTracks.
     */
    private static final String[] NO_TRACKS = {};

    String id;
    String name;
    String title;
    String[] files = NO_TRACKS;
    String[] titles = NO_TRACKS;
    String[] descriptions = NO_TRACKS;
    String[] trackTypes = NO_TRACKS;
    String folder;
    String extension;
    String baseUri;
    boolean allowDuplicates;
    String description;
    String category;
    String author;
    String artworkUri;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies the references, so the new playlist and the source share the same four array objects.
     */
    private Playlist(Playlist other) {
        this(other.id, other.name);
        title = other.title;
        files = other.files;
        titles = other.titles;
        descriptions = other.descriptions;
        trackTypes = other.trackTypes;
        folder = other.folder;
        extension = other.extension;
        baseUri = other.baseUri;
        allowDuplicates = other.allowDuplicates;
        description = other.description;
        category = other.category;
        author = other.author;
        artworkUri = other.artworkUri;
    }

    /**
     * Writes a playlist ({@code new PlaylistLoader(playlist)}) or reads one
     * ({@code new PlaylistLoader()}). Setting {@link #state} to CANCELLED stops a read or write
     * that is running.
     */
    static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the read or write loop.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the opened file was saved, in milliseconds since the epoch.
         */
        long timestamp;

        private final Playlist playlist;
        private byte[] data;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Writes the playlist to the file of that name in the app's files directory.
         */
        void save(Context context, String filename) throws IOException {
            start();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // The order of these ten strings, then the boolean, then the four arrays, is the
                // file format, and read must follow it exactly.
                for (String text : new String[] {playlist.id, playlist.name, playlist.title,
                        playlist.folder, playlist.extension, playlist.baseUri, playlist.description,
                        playlist.category, playlist.author, playlist.artworkUri}) {
                    writeText(out, text);
                }
                out.writeBoolean(playlist.allowDuplicates);
                for (String[] texts : new String[][] {playlist.files, playlist.titles,
                        playlist.descriptions, playlist.trackTypes}) {
                    // Each array is written as its length followed by its items, so read knows how
                    // many to expect.
                    out.writeInt(texts.length);
                    for (String text : texts) {
                        writeText(out, text);
                    }
                }
            } catch (IOException e) {
                // An InterruptedIOException from a cancel also lands here, and fail then keeps the
                // state CANCELLED.
                fail();
                throw e;
            }
            state = LoaderState.DONE;
        }

        /**
         * Reads the saved file and sets {@link #timestamp}.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void open(Context context, String filename) throws IOException {
            start();
            File file = context.getFileStreamPath(filename);
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                // The state stays RUNNING after open, and read sets DONE once the bytes are
                // parsed.
                timestamp = file.lastModified();
                data = new byte[(int) file.length()];
                in.readFully(data);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Returns the playlist of the opened file, with every field as it was saved.
         */
        Playlist read(Context context) throws IOException {
            // Parses the bytes kept by open, so open must have succeeded first.
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                // Java evaluates the two arguments left to right, so id is read before name, as
                // save wrote them.
                Playlist playlist = new Playlist(readText(in), readText(in));
                playlist.title = readText(in);
                playlist.folder = readText(in);
                playlist.extension = readText(in);
                playlist.baseUri = readText(in);
                playlist.description = readText(in);
                playlist.category = readText(in);
                playlist.author = readText(in);
                playlist.artworkUri = readText(in);
                playlist.allowDuplicates = in.readBoolean();
                playlist.files = readTexts(in);
                playlist.titles = readTexts(in);
                playlist.descriptions = readTexts(in);
                playlist.trackTypes = readTexts(in);
                state = LoaderState.DONE;
                return playlist;
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A loader that is already cancelled throws before it opens any file.
         */
        private void start() throws InterruptedIOException {
            checkCancelled();
            state = LoaderState.RUNNING;
        }

        /**
         * A cancel that made the operation throw stays CANCELLED instead of becoming FAILED.
         */
        private void fail() {
            if (!isCancelled()) {
                state = LoaderState.FAILED;
            }
        }

        private void checkCancelled() throws InterruptedIOException {
            if (isCancelled()) {
                throw new InterruptedIOException("cancelled");
            }
        }

        private void writeText(DataOutputStream out, String text) throws IOException {
            checkCancelled();
            // A leading boolean marks null, since writeUTF cannot write null; for example, null is
            // one false byte, and "ab" is a true byte, the two-byte length 2, then the two bytes.
            out.writeBoolean(text != null);
            if (text != null) {
                out.writeUTF(text);
            }
        }

        private String readText(DataInputStream in) throws IOException {
            checkCancelled();
            return in.readBoolean() ? in.readUTF() : null;
        }

        private String[] readTexts(DataInputStream in) throws IOException {
            // The count comes first in the stream, and a count of 0 gives an empty array.
            String[] texts = new String[in.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = readText(in);
            }
            return texts;
        }
    }

    /**
     * Builds a new playlist from the tracks and fields it is given. {@link #addTracks} appends
     * tracks; a file that is already listed is skipped unless {@link #allowDuplicates} is set.
     */
    static class PlaylistExpander extends Playlist {

        /**
         * The expander has a state of its own that reuses PlaylistLoader's LoaderState values but
         * never reaches FAILED.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING, and a cancelled expander stays
            // cancelled.
            if (isPending()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Works on mutable copies of the current arrays, which are replaced only at the end.
            List<String> allFiles = asList(this.files);
            List<String> allTitles = asList(this.titles);
            List<String> allDescriptions = asList(this.descriptions);
            List<String> allTrackTypes = asList(this.trackTypes);
            // titles, descriptions and trackTypes must be at least as long as files, since they
            // are read at the same index.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The check runs against the list being built, so a file repeated within files is
                // also added only once unless allowDuplicates is set; for example, existing [a]
                // and new [a, b, b] give [a, b].
                if (allowDuplicates || !allFiles.contains(files[i])) {
                    allFiles.add(files[i]);
                    allTitles.add(titles[i]);
                    allDescriptions.add(descriptions[i]);
                    allTrackTypes.add(trackTypes[i]);
                }
            }
            // Tracks appended before a cancel are kept, and toArray with the empty array returns
            // an array of the list's size.
            this.files = allFiles.toArray(NO_TRACKS);
            this.titles = allTitles.toArray(NO_TRACKS);
            this.descriptions = allDescriptions.toArray(NO_TRACKS);
            this.trackTypes = allTrackTypes.toArray(NO_TRACKS);
            return this;
        }

        /**
         * Returns the new playlist, or null once the expander is cancelled.
         */
        Playlist build() {
            // A cancelled expander yields null, even if all tracks were appended.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.DONE;
            return new Playlist(this);
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        private static List<String> asList(String[] texts) {
            return new ArrayList<>(Arrays.asList(texts));
        }
    }
}
