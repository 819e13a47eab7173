/*
 * Parcelable value for one playlist track; its source decides how it is played, cached and shared.
 * Two items are the same track when their url and source match, and the shared EMPTY item never
 * matches anything, itself included.
 */
package com.dranolix.songs.amardig;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset track, url is the file name inside the playlist's asset folder;
 * otherwise it is the remote address, which is also the cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from: a bundled asset, a remote audio file, or a live stream.
     */
    public enum Source {
        ASSET, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    public String url;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /**
     * The "no item" value: it matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only remote files are cached; live streams and assets never are.
     */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    /**
     * URL and LIVE tracks have addresses to share.
     */
    public boolean isShareable() {
        return source != Source.ASSET;
    }

    public boolean matches(AudioItem other) {
        // The identity checks against EMPTY come first, so the no-item value is never taken for a
        // real track, even one with an empty url.
        return other != null && other != EMPTY && this != EMPTY && url != null && url.equals(other.url)
                && source == other.source;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings read are title,
            // description and url, in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // The source is sent by name and rebuilt with valueOf.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
