/*
 * Holds one track as a plain mutable value that can travel in a Parcel. The kind decides how a
 * track is played or cached through isAsset, isCacheable and hasUrl, and identity rests on kind
 * plus location, so an item with no kind matches nothing. Kinds are read from their short codes by
 * forCode but written to a parcel by enum name.
 */
package com.pelvitix.monlaferte;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its location (an asset file name relative to the playlist's folder, or a
 * URL), title, description and kind.
 */
public class AudioItem implements Parcelable {

	/** Kind of track, written in the _track_types arrays by its code. */
	public enum TrackType {
		/** A file bundled under the playlist's folder in assets/. */
		ASSET("asset"),
		/** A remote file, downloadable. */
		REMOTE("remote"),
		/** A live stream. */
		STREAM("stream"),
		/** A podcast feed (RSS 2.0), expanded into its items by the playlist manager. */
		FEED("feed");

		final String code;

		TrackType(String code) {
			this.code = code;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** @throws IllegalArgumentException for a code no kind has */
		static TrackType forCode(String code) {
			// Compares codes, not enum names: "asset" gives ASSET, while "ASSET" throws.
			for (TrackType type : values()) {
				if (type.code.equals(code)) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown track type: " + code);
		}
	}

	public String uri;
	public String title;
	public String description;
	public TrackType source;
	/** Tags of the track, where known; null otherwise. */
	public String artist;
	public String album;
	public String year;

	AudioItem(String uri, String title, String description, TrackType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** A placeholder that is the same as no track. */
	static AudioItem empty() {
		return new AudioItem("", "", "", null);
	}

	boolean isAsset() {
		return source == TrackType.ASSET;
	}

	/** A remote file that can be downloaded into the cache. */
	boolean isCacheable() {
		return source == TrackType.REMOTE;
	}

	/** The uri is a web link (a remote file or a stream), worth sharing. */
	boolean hasUrl() {
		return source == TrackType.REMOTE || source == TrackType.STREAM;
	}

	/** Same track: same location and kind. The empty item is the same as none. */
	boolean isSameAs(AudioItem other) {
		// A null source, as in empty(), makes this false even against another empty item; title
		// and the other fields are not compared.
		return other != null && source != null && source == other.source && uri.equals(other.uri);
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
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
		// Fields are written in the order createFromParcel reads them; changing one side alone
		// shifts every later field. A missing kind goes as null and comes back as null.
		out.writeString(source == null ? null : source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String source = in.readString();
			// The enum name from writeToParcel is read back with valueOf, not forCode.
			AudioItem item = new AudioItem(uri, title, description, source == null ? null : TrackType.valueOf(source));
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
