/*
 * Parses the text of a PLS playlist into numbered PlaylistEntry objects. loadFrom builds an inner
 * PlsParser, which checks for the "[playlist]" header and splits the text into key=value
 * PlaylistLine objects. loadFrom pulls these lines one at a time with nextPair and merges the
 * File, Title and Length lines that share an index into one entry. NumberOfEntries and Version are
 * stored as read, and getPlaylistEntry looks entries up by that index.
 */
package com.be.commotion.util.pls;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Playlist {
    private static final String TAG = "PlsPlaylist";

    private static final String PLS_PLAYLIST_HEADER_LINE = "[playlist]";
    private static final String PLS_PLAYLIST_FILE_LINE = "File";
    private static final String PLS_PLAYLIST_TITLE_LINE = "Title";
    private static final String PLS_PLAYLIST_LENGTH_LINE = "Length";
    private static final String PLS_PLAYLIST_ENTRIES_LINE = "NumberOfEntries";
    private static final String PLS_PLAYLIST_VERSION_LINE = "Version";

    private Integer mNumberOfEntries = 0;
    private Integer mPlsVersion = -1;
    /**
     * Keyed by the number written after File, Title or Length. File1 lands under key 1, and
     * nothing is stored under 0 unless the input uses index 0.
     */
    private HashMap<Integer, PlaylistEntry> mPlsEntries;

    /**
     * Returns null for an index with no entry. Throws NullPointerException if loadFrom has never
     * completed, because mPlsEntries is only assigned at its end.
     */
    public PlaylistEntry getPlaylistEntry(Integer i) {
        return mPlsEntries.get(i);
    }

    public class PlsParser {
        private String mRawInput;
        private ArrayList<PlaylistLine> mPlaylistChunks;
        private Integer mCurrentChunk = -1;

        public class PlsParserException extends Exception {
            public PlsParserException(String msg) {
                super(msg);
            }
        }

        public class PlaylistLine {
            private String mLineType;
            private String mLineValue;
            private Integer mLineIndex = -1;

            public PlaylistLine(String line) {
                parse(line);
            }

            private Boolean lineHasIndex(String line) {
                return line.startsWith(PLS_PLAYLIST_FILE_LINE) ||
                        line.startsWith(PLS_PLAYLIST_LENGTH_LINE) ||
                        line.startsWith(PLS_PLAYLIST_TITLE_LINE);
            }

            private void parse(String line) {
                // Splits at the first '=' only, so a value that itself contains '=' stays whole. A
                // line without '=' has no kv[1] and throws ArrayIndexOutOfBoundsException.
                String[] kv = line.trim().split("=", 2);
                String k, v;

                k = kv[0];
                v = kv[1];
                mLineValue = v;

                Pattern p = Pattern.compile("[0-9]");
                // The first digit separates the type from the index, so "Title12" gives type
                // "Title" and index 12. A key such as "File" with no digit makes m.start() throw
                // IllegalStateException.
                if (lineHasIndex(k)) {
                    Matcher m = p.matcher(k);
                    m.find();
                    mLineType = k.substring(0, m.start());
                    mLineIndex = Integer.valueOf(k.substring(m.start()));
                } else {
                    // Other keys, such as NumberOfEntries and Version, keep their full name and
                    // index -1.
                    mLineType = k;
                }
            }

            public String getType() {
                return mLineType;
            }

            public String getValue() {
                return mLineValue;
            }

            public Integer getIndex() {
                return mLineIndex;
            }
        }

        public void setDataSource(String plsData) throws PlsParserException {
            mRawInput = plsData;
            mPlaylistChunks = parse(mRawInput);
            mCurrentChunk = 0;
        }

        private ArrayList<PlaylistLine> parse(String plsInput) throws PlsParserException {
            if (!isValid(plsInput)) {
                throw new PlsParserException("Input not in pls format");
            }

            ArrayList<PlaylistLine> parsed = new ArrayList<>();
            // Splits on '\n' only, so a '\r' from CRLF input is removed by trim in PlaylistLine.
            String[] lines = plsInput.split("\n");

            for (String line : lines) {
                // Drops the header line and blank lines; every other line must be a key=value pair.
                if (!line.startsWith(PLS_PLAYLIST_HEADER_LINE) && !line.trim().isEmpty()) {
                    parsed.add(new PlaylistLine(line));
                }
            }

            return parsed;
        }

        /**
         * Checks only that the text begins with the header, so leading whitespace before
         * "[playlist]" fails the check.
         */
        private Boolean isValid(String pls) {
            return pls.startsWith(PLS_PLAYLIST_HEADER_LINE);
        }

        @Nullable
        public PlaylistLine nextPair() {
            // Returns lines in input order, and null before setDataSource or once all lines are
            // consumed.
            if (mRawInput != null && mPlaylistChunks != null && mPlaylistChunks.size() > mCurrentChunk) {
                return mPlaylistChunks.get(mCurrentChunk++);
            }

            return null;
        }
    }

    public void loadFrom(String input) throws PlsParser.PlsParserException {
        PlsParser parser = new PlsParser();
        parser.setDataSource(input);
        HashMap<Integer, PlaylistEntry> entries = new HashMap<>();
        PlsParser.PlaylistLine line;

        // Lines may come in any order. The first File, Title or Length line for an index creates
        // the entry, later lines fill in its other fields, and a repeated key overwrites the
        // earlier value.
        while ((line = parser.nextPair()) != null) {
            String type = line.getType();
            if (type.startsWith(PLS_PLAYLIST_FILE_LINE)) {
                Integer id = line.getIndex();
                PlaylistEntry entry = entries.get(id);
                if(entry == null) {
                    entry = new PlaylistEntry();
                }

                entry.setStreamUrl(Uri.parse(line.getValue()));
                entries.put(id, entry);
            } else if (type.startsWith(PLS_PLAYLIST_TITLE_LINE)) {
                Integer id = line.getIndex();
                PlaylistEntry entry = entries.get(id);
                if(entry == null) {
                    entry = new PlaylistEntry();
                }

                entry.setStreamTitle(line.getValue());
                entries.put(id, entry);
            } else if (type.startsWith(PLS_PLAYLIST_LENGTH_LINE)) {
                Integer id = line.getIndex();
                PlaylistEntry entry = entries.get(id);
                if(entry == null) {
                    entry = new PlaylistEntry();
                }

                // A non-numeric Length, NumberOfEntries or Version value throws
                // NumberFormatException out of loadFrom.
                entry.setStreamLength(Integer.valueOf(line.getValue()));
                entries.put(id, entry);
            } else if (type.startsWith(PLS_PLAYLIST_ENTRIES_LINE)) {
                mNumberOfEntries = Integer.valueOf(line.getValue());
            } else if (type.startsWith(PLS_PLAYLIST_VERSION_LINE)) {
                mPlsVersion = Integer.valueOf(line.getValue());
            }
        }

        // Assigned only after every line has been handled, so a failure midway leaves mPlsEntries
        // as it was. NumberOfEntries or Version values read before the failure are already stored.
        mPlsEntries = entries;
    }
}
