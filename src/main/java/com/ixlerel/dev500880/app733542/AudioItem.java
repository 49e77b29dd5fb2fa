/*
 * Parcelable track record with mutable public fields. The form of uri decides where the track is
 * read from: http or https URLs from the network, and relative paths with no colon or leading
 * slash from assets. empty() always returns the one EMPTY instance, so changing its fields changes
 * it for every caller. Two items count as the same track when both uri and title match.
 */
package com.ixlerel.dev500880.app733542;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's uri is a path inside the playlist's asset folder; a
 * web track's uri is an http or https URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the R.array.*_track_types arrays.
     */
    public enum Type {
        AUDIO("audio"),
        STREAM("stream"),
        PLAYLIST("playlist");

        final String value;

        Type(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Unknown or missing values are plain audio. */
        public static Type fromValue(String value) {
            for (Type type : values()) {
                // The input is trimmed and its case ignored, so " Stream " gives STREAM; null,
                // empty or unknown values fall through to AUDIO.
                if (type.value.equalsIgnoreCase(value == null ? "" : value.trim())) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String uri;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebUrl() {
        String lower = uri == null ? "" : uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A relative path, read from the playlist's asset folder. */
    public boolean isAsset() {
        // Example: "music/a.mp3" is an asset, while "/sdcard/a.mp3" and "file:a.mp3" are not. A
        // web URL is never an asset because it contains a colon.
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /** Only web files can be downloaded; a live stream never ends. */
    public boolean isCacheable() {
        return isWebUrl() && !type.isLiveStream();
    }

    public boolean matches(AudioItem other) {
        // Artist, album, year, description and type play no part in the match.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == b || (a != null && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the reads in createFromParcel. The type is written by name,
        // so it must be non-null here, and reading fails on a name the enum lacks.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String uri = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so the description is read before the type
            // name, matching the write order.
            AudioItem item = new AudioItem(title, uri, in.readString(), Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
