package com.dravotra.djtiktoketham.offline;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's ID3v1 tag: the last 128 bytes of the file, "TAG" then fixed-width fields.
 */
final class TrackInfo {

    private static final int TAG_SIZE = 128;

    /**
     * The genres of ID3v1, by their number in the tag.
     */
    private static final String[] GENRES = {
            "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop",
            "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock",
            "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack",
            "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance",
            "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
            "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop",
            "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic",
            "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
            "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret",
            "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal",
            "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock"};

    String title;
    String artist;
    String album;
    String year;
    String comment;
    /**
     * The genre's name; empty when the tag names none or a number past the ID3v1 list.
     */
    String genre;

    /**
     * Reads the tag of the file at the path.
     *
     * @return the tag, or null when the file has none
     * @throws IOException when the file cannot be read
     */
    static TrackInfo read(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (file.length() < TAG_SIZE) {
                return null;
            }
            byte[] tag = new byte[TAG_SIZE];
            file.seek(file.length() - TAG_SIZE);
            file.readFully(tag);
            if (!"TAG".equals(new String(tag, 0, 3, StandardCharsets.ISO_8859_1))) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.title = text(tag, 3, 30);
            info.artist = text(tag, 33, 30);
            info.album = text(tag, 63, 30);
            info.year = text(tag, 93, 4);
            // In ID3v1.1 the comment ends with a zero byte and the track number; text() stops at
            // that zero.
            info.comment = text(tag, 97, 30);
            int genre = tag[127] & 0xff;
            info.genre = genre < GENRES.length ? GENRES[genre] : "";
            return info;
        }
    }

    /**
     * A field: Latin-1 text up to its first zero byte, without the padding spaces.
     */
    private static String text(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
