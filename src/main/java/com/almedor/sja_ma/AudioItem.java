/*
 * Holds a playlist track's text fields and source, and crosses process or component borders as a
 * Parcelable. Equality and hashing use only uri, title and source, so two items with different
 * descriptions or tags still match; the player's isSameItem check depends on this to resume a
 * loaded track.
 */
package com.almedor.sja_ma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, URL, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Maps a track type of the resource arrays ("asset", "url", "stream") to its source.
         * Returns null for any other type, e.g. "playlist", which is not a track.
         */
        public static Source fromType(String type) {
            if ("asset".equals(type)) {
                return ASSET;
            } else if ("url".equals(type)) {
                return URL;
            } else if ("stream".equals(type)) {
                return STREAM;
            }
            return null;
        }
    }

    /**
     * empty() hands out this one shared instance on every call, not a fresh object, and its fields
     * are public and assignable.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null source becomes URL, so source is never null after this constructor; hashCode
        // relies on that.
        this.source = source != null ? source : Source.URL;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Fields must be read in exactly the order writeToParcel writes them: uri, title,
        // description, artist, album, year, source. valueOf throws when the name matches no
        // constant.
        source = Source.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return source == Source.URL || source == Source.STREAM;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * The asset's path in the app's assets, inside folder when one is set.
     */
    public String getAssetPath(String folder) {
        // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
        // gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public boolean isShareable() {
        return isRemote();
    }

    /**
     * Trims the URI and drops a trailing '/', so two spellings of one address compare equal.
     */
    public static String normalize(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; one null and one item do not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return Misc.nullSafeEquals(uri, item.uri) && Misc.nullSafeEquals(title, item.title)
            && source == item.source;
    }

    @Override
    public int hashCode() {
        int hash = uri != null ? uri.hashCode() : 0;
        hash = 31 * hash + (title != null ? title.hashCode() : 0);
        // Uses the same three fields as equals, so equal items hash alike.
        return 31 * hash + source.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
