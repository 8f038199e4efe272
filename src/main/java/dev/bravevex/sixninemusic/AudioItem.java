/*
 * Describes one track of a playlist, built through Builder and passed between components as a
 * Parcelable. uri, title, description and type are fixed when the item is built, while artist,
 * album and year can still be set later for tags read afterwards. Equality and hashing use only
 * uri, title and type. The Parcel constructor reads the fields back in the order writeToParcel
 * writes them, with type stored as its enum name or null.
 */
package dev.bravevex.sixninemusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

public class AudioItem implements Parcelable {

    // The constant names are the values of R.array.Audio425710_track_types
    public enum ItemType {
        /**
         * The Parcel form stores these names and reads them back with valueOf, so renaming a
         * constant breaks parcels written with the old name.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every field is null here, so its type is null and isUriShown, isAsset and isDownloadable all
     * return false for it.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final ItemType type;
    public String artist;
    public String album;
    public String year;

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        type = builder.type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        String typeName = in.readString();
        // A null name gives a null type, matching how writeToParcel writes a missing type.
        type = typeName != null ? ItemType.valueOf(typeName) : null;
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    public static AudioItem emptyItem() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Compares by the equals rule below, so only uri, title and type matter.
        return ObjectUtils.equal(a, b);
    }

    // Trims the uri and lower-cases its scheme and host part
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String trimmed = uri.trim();
        int start = trimmed.indexOf("://");
        if (start < 0) {
            return trimmed;
        }
        // The search starts after "://" so that the scheme's own slashes are not taken as the
        // start of the path.
        int end = trimmed.indexOf('/', start + 3);
        if (end < 0) {
            end = trimmed.length();
        }
        return trimmed.substring(0, end).toLowerCase(Locale.ROOT) + trimmed.substring(end);
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    public boolean isDownloadable() {
        return type == ItemType.REMOTE_FILE;
    }

    /**
     * A null type gives false, just as an asset does.
     */
    public boolean isUriShown() {
        return type != null && type != ItemType.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // description, artist, album and year are left out, so items that differ only in those
        // fields are equal.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) && type == other.type;
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, which keeps the two consistent.
        return Objects.hash(uri, title, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public ItemType type;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
