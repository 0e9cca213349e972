/*
 * A Parcelable track record. matches and areSame judge two items the same track by type and url
 * alone. The type decides whether a track is cacheable or shareable. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them.
 */
package com.ixtato.innossbyopesept;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file (url relative to the playlist folder), a remote file or a
 * live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * empty() returns this one shared instance; its fields are public, so a change to it shows
     * everywhere.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String url;
    public String description;
    /**
     * Details shown in brackets after the title in the now-playing text.
     */
    public String location;
    public String region;
    public String details;
    public TrackType trackType;

    public AudioItem(String title, String url, String description, TrackType trackType) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.trackType = trackType;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        location = in.readString();
        region = in.readString();
        details = in.readString();
        // A name not in TrackType throws IllegalArgumentException.
        trackType = TrackType.valueOf(in.readString());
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(region);
        dest.writeString(details);
        // trackType must not be null when the item is written, since name() is called on it.
        dest.writeString(trackType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The item that stands for no track; it matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Both null, the same object, or the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // areSame(null, x) and areSame(x, null) are false for a non-null x; matches handles the
        // null other.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * The same track: same address and type, in whichever playlist copy it is.
     */
    public boolean matches(AudioItem other) {
        // Title, description and the other fields are ignored; two null urls count as equal.
        return other != null && trackType == other.trackType && TextUtils.equals(url, other.url);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * A remote file can be downloaded into the offline cache; a stream never ends, an asset is here.
     */
    public boolean isCacheable() {
        return trackType == TrackType.FILE;
    }

    /**
     * Remote files and streams have an address someone else can open; assets live in the app.
     */
    public boolean isUrlShareable() {
        // Every type but ASSET, streams included.
        return !isAsset();
    }
}
