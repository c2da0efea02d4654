/*
 * Describes a playlist track and passes between components as a Parcelable. ContentType decides
 * where the track is played from and whether the cache may download it: only REMOTE is cacheable,
 * REMOTE and STREAM count as remote, and ASSET is read from the assets. isSameItem and areSame
 * compare by value and handle null, rather than comparing identity.
 */
package com.midatec.aishwanahlabunda;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name under the playlist's folder for an asset,
 * and a URL for anything on the web.
 */
public class AudioItem implements Parcelable {

  /** What a track is, from the strings of the *_track_types arrays. */
  public enum ContentType {
    ASSET, REMOTE, STREAM, PLAYLIST;

    /** "asset", "remote", "stream" or "playlist". */
    static ContentType fromType(String type) {
      // Locale.US keeps the upper-casing independent of the device language; in Turkish, for
      // example, "playlist" would become "PLAYLİST" and valueOf would fail. An unknown word throws
      // IllegalArgumentException.
      return valueOf(type.trim().toUpperCase(Locale.US));
    }

    public boolean isLiveStream() {
      return this == STREAM;
    }
  }

  public String title;
  public String description;
  public String uri;
  /**
   * album, artist and year are not constructor arguments; they are set afterwards and carried
   * through the parcel.
   */
  public String album;
  public String artist;
  public String year;
  public ContentType contentType;

  AudioItem(String uri, String title, String description, ContentType contentType) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.contentType = contentType;
  }

  /** An item that matches no track. */
  public static AudioItem empty() {
    return new AudioItem(null, null, null, ContentType.ASSET);
  }

  /** On the web: a remote file or a live stream. */
  public boolean isRemote() {
    return (contentType == ContentType.REMOTE) || (contentType == ContentType.STREAM);
  }

  /** A remote file can be downloaded to the cache; a live stream or an asset cannot. */
  public boolean isCacheable() {
    return contentType == ContentType.REMOTE;
  }

  public boolean isAsset() {
    return contentType == ContentType.ASSET;
  }

  /** Same location, title, description and type. */
  public boolean isSameItem(AudioItem other) {
    // album, artist and year are left out, so an item whose details were filled in still matches
    // its plain entry.
    return (other != null) && eq(uri, other.uri) && eq(title, other.title) &&
        eq(description, other.description) && (contentType == other.contentType);
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    return (a == null) ? (b == null) : a.isSameItem(b);
  }

  private static boolean eq(String a, String b) {
    return (a == null) ? (b == null) : a.equals(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // createFromParcel must read the strings in this same order: uri, title, description, type
    // name, album, artist, year.
    dest.writeString(uri);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(contentType.name());
    dest.writeString(album);
    dest.writeString(artist);
    dest.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
          ContentType.valueOf(in.readString()));
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
