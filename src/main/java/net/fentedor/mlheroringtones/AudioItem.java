/*
 * Holds one playable track: its source, how to open it, and its display text. It implements
 * Parcelable so it can cross process or bundle boundaries. The type decides the handling: ASSET
 * tracks are opened from the app's assets, URL tracks may be downloaded, and URL or LIVE_STREAM
 * tracks expose a shareable address. Identity is by url and title together, not by object, so two
 * separately built items for the same source count as the same item.
 */
package net.fentedor.mlheroringtones;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String description;
    /**
     * artist, album and year start empty rather than null; the constructor leaves them at these
     * defaults.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String url;
    public TrackType type;

    public AudioItem(String url, TrackType type, String title, String description) {
        this.url = url;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /**
     * A placeholder typed ASSET, so writeToParcel, which calls type.name(), always has a type to
     * write.
     */
    public static AudioItem empty() {
        return new AudioItem("", TrackType.ASSET, "", "");
    }

    public boolean isAsset() {
        return this.type == TrackType.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return this.type == TrackType.URL;
    }

    /**
     * A web address is worth sharing; an asset's path is not.
     */
    public boolean hasShareableUrl() {
        return (this.type == TrackType.URL || this.type == TrackType.LIVE_STREAM) && !TextUtils.isEmpty(this.url);
    }

    /**
     * The same source and title.
     */
    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so two items whose url and title are both
        // null match.
        return other != null && TextUtils.equals(this.url, other.url) && TextUtils.equals(this.title, other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // The reference check comes first, so two nulls count as the same item; a null a with a
        // non-null b does not.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR must read the fields in exactly this order. The type goes out as its enum name
        // and is rebuilt with valueOf.
        out.writeString(this.url);
        out.writeString(this.type.name());
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take url, type, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
