/*
 * Tests that TrackInfo.read takes the fields and genre from the 128-byte ID3v1 tag at the end of a
 * file. It returns null when no tag is found and throws when the path cannot be read as a file.
 * Each test builds its bytes with mp3, writes them to a fresh temporary file with file, and reads
 * them back by path.
 */
package com.dravotra.djtiktoketham.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules of the ID3v1 reader. Its helpers make tagged files and serve them over HTTP.
 */
public class TrackInfoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheFieldsUpToTheirZeroAndWithoutPadding() throws Exception {
        // Genre 17 must map to "Rock", and the artist's trailing spaces must be trimmed.
        byte[] mp3 = mp3("Title", "Artist   ", "Album", "2001", "Comment", 17);
        // Tag bytes 125 and 126 become a zero and then a track number of 5, which is the ID3v1.1
        // layout; the expected comment shows that reading stops at the zero.
        mp3[mp3.length - 3] = 0;
        mp3[mp3.length - 2] = 5;
        TrackInfo info = TrackInfo.read(file(mp3));
        assertEquals("Title|Artist|Album|2001|Comment|Rock",
                String.join("|", info.title, info.artist, info.album, info.year, info.comment, info.genre));
    }

    @Test
    public void genrePastTheListIsBlank() throws Exception {
        // These cases fix the genre list's last entry at 79; the cast in mp3 turns 255 into byte
        // -1.
        assertEquals("Hard Rock", TrackInfo.read(file(mp3("", "", "", "", "", 79))).genre);
        assertEquals("", TrackInfo.read(file(mp3("", "", "", "", "", 80))).genre);
        assertEquals("", TrackInfo.read(file(mp3("", "", "", "", "", 255))).genre);
    }

    @Test
    public void fileWithoutATagHasNoTrackInfo() throws Exception {
        // The last 128 bytes here are all zero, so they do not begin with "TAG".
        assertNull(TrackInfo.read(file(new byte[4096])));
        // This file begins with "TAG" but is only 3 bytes long, shorter than a whole tag.
        assertNull(TrackInfo.read(file("TAG".getBytes(StandardCharsets.ISO_8859_1))));
    }

    @Test(expected = FileNotFoundException.class)
    public void unreadableFileFails() throws Exception {
        // A directory's path is given, so the read must fail.
        TrackInfo.read(folder.newFolder().getPath());
    }

    private String file(byte[] content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    /**
     * Some bytes of audio, then an ID3v1 tag of those fields.
     */
    static byte[] mp3(String title, String artist, String album, String year, String comment, int genre) {
        byte[] mp3 = new byte[4096 + 128];
        int tag = 4096;
        int offset = tag;
        for (String field : new String[] {"TAG", title, artist, album, year, comment}) {
            byte[] text = field.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(text, 0, mp3, offset, text.length);
            // Slots start at tag offsets 3, 33, 63, 93 and 97, so the comment spans 97 to 126 and
            // byte 127 holds the genre.
            offset += offset == tag ? 3 : offset == tag + 93 ? 4 : 30;
        }
        mp3[mp3.length - 1] = (byte) genre;
        return mp3;
    }

    /**
     * An HTTP server on 127.0.0.1 and a free port that serves each path's bytes as audio/mpeg
     * and answers 404 for any other path.
     */
    static HttpServer serve(Object... pathsAndBodies) throws IOException {
        Map<String, byte[]> bodies = new HashMap<>();
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            bodies.put((String) pathsAndBodies[i], (byte[]) pathsAndBodies[i + 1]);
        }
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }
}
