/*
 * Holds a screen's tracks, a current index and an optional shuffled play order, and moves through
 * them with next() and previous() under the shuffle and repeat modes. Under SHUFFLE, positions in
 * play order map to item indexes through the order array. That array is made lazily and remade
 * whenever its length no longer matches the list. PlaylistBuilder makes a playlist from resource
 * arrays on a worker thread and replaces each feed entry with the feed's enclosures. PlaylistFile
 * saves a playlist as JSON in private storage and loads it back, and both helper classes expose
 * volatile flags so another thread can cancel them partway.
 */
package com.pelvitix.monlaferte;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its header: id (the screen's class name), name (e.g.
 * "Audio626964/playlist_0"), the asset folder of its bundled tracks and its modes.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** Why the list moves on: a user's step, or the end of the track that played. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String name;
	/** Folder in assets/ of the ASSET tracks. */
	public String folder;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public final List<AudioItem> items = new ArrayList<>();
	/** The state of the service playing this list, for the rows to show. */
	public AudioService.PlayState playState = AudioService.PlayState.Stopped;
	/**
	 * -1 means no track is current; setCurrentIndex stores any value without checking, and
	 * getCurrentItem() then gives null for an index out of range.
	 */
	private int currentIndex = -1;
	/** The play order under SHUFFLE: a permutation of the item indexes; null until shuffled. */
	private int[] order;

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** @return the item, or null for an invalid index */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// The index >= 0 check keeps -1 from matching when no track is current.
		return index >= 0 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match, so when the same URI appears twice the later one is never
			// found.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** Same tracks in the same places; false for null. */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same playlist by its id, whatever its tracks now are; false for null. */
	public boolean hasSameId(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same list: the same object, or the same tracks in the same order at the same place. */
	public boolean isEqualTo(Playlist other) {
		// Also compares the shuffle orders, even under SEQUENTIAL; two lists that were never
		// shuffled both hold a null order and pass that test.
		return other == this || (hasSameTracks(other) && hasSameOrder(other) && currentIndex == other.currentIndex);
	}

	/** A new random play order for SHUFFLE. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	public boolean hasSameOrder(Playlist other) {
		// Arrays.equals treats two null orders as equal, and a null order against a non-null one
		// as different.
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Moves to the next track in play order. At the end of a track ONE_TRACK repeats it; past the
	 * last track ALL_TRACKS starts over, otherwise the list stays where it is.
	 * @return true when there is a track to play
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK holds the track only at its natural end: a MANUAL step moves on as usual, and
		// with no valid current index the list starts from its first track instead.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track, playPosition gives -1, so position 0 starts the list; with 3
		// tracks at index 2 under SEQUENTIAL, position 3 wraps to 0 only under ALL_TRACKS.
		int position = playPosition(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last.
	 * @return true when there is a track to play
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track the position is -2, so previous() succeeds only under ALL_TRACKS,
		// where it lands on the last track; ONE_TRACK plays no part here.
		int position = playPosition(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = trackAt(position);
		return true;
	}

	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		// Remaking the order when its length differs covers items added or removed after the last
		// shuffle, and such a remake also reorders the tracks that were already there.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return true;
	}

	/** The place of an item index in play order; -1 for none. */
	private int playPosition(int index) {
		if (!isValidIndex(index)) {
			return -1;
		}
		if (!isShuffled()) {
			return index;
		}
		// order is a permutation of 0..size-1 at this point, so a valid index is always found.
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int trackAt(int position) {
		return isShuffled() ? order[position] : position;
	}

	/** Called before a screen hands a playlist over to the audio service; nothing needs preparing. */
	static void beginUpdate() {
	}

	/** True when the track arrays hold a feed, which the playlist manager must expand. */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// A single FEED code anywhere in the types array makes the whole list expandable.
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.TrackType.FEED.code.equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the four parallel track arrays; build() fetches each feed and puts
	 * its items in its place. It runs on a worker thread and another thread may cancel it.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String name;
		/** Defaults to the name. */
		public String folder;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		/**
		 * These flags are volatile because build() runs on a worker thread while other threads
		 * poll and cancel it.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		/** For a screen that sets the header fields itself and adds its tracks from resources. */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/** @return the playlist, or null when cancelled or a track type code is unknown */
		public Playlist build() {
			// running is set before pending is cleared, so isRunning() turns true no later than
			// isPending() turns false.
			running = true;
			pending = false;
			try {
				Playlist playlist = new Playlist();
				playlist.id = id;
				playlist.name = name;
				// Bundled tracks default to an asset folder named after the playlist, such as
				// "Audio626964/playlist_0".
				playlist.folder = folder != null ? folder : name;
				playlist.expandMode = expandMode;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				// Cancellation is checked between tracks. titles, descriptions and types must each
				// hold at least files.length entries, because they are read at the same index as
				// files.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.forCode(types[i]);
					if (type == AudioItem.TrackType.FEED) {
						// A feed that cannot be read adds no items rather than failing the build,
						// and a cancel also stops readFeed partway.
						playlist.items.addAll(readFeed(files[i]));
					} else {
						playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				// A cancel that arrives after the last track still discards the playlist.
				return cancelled ? null : playlist;
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException, such as the one for an unknown type code, discards
				// the tracks read so far.
				return null;
			} finally {
				// Cleared on every exit, including null results and exceptions that pass through.
				running = false;
			}
		}

		/** The enclosures of an RSS 2.0 feed as remote tracks; none when the feed cannot be read. */
		List<AudioItem> readFeed(String url) {
			List<AudioItem> items = new ArrayList<>();
			try (InputStream in = new URL(url).openStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// With namespace processing off, prefixed tags keep their prefix in getName(), so
				// only unprefixed title, description and enclosure tags match.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				String title = null, description = null, enclosure = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if ("item".equals(tag)) {
							inItem = true;
							// The fields are reset at each item so one item's title or enclosure
							// cannot carry over into the next.
							title = description = enclosure = null;
						} else if (inItem && "title".equals(tag)) {
							title = parser.nextText();
						} else if (inItem && "description".equals(tag)) {
							description = parser.nextText();
						} else if (inItem && "enclosure".equals(tag)) {
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						// Items without an enclosure URL are dropped; a missing title or
						// description is passed on as null.
						if (enclosure != null) {
							items.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.REMOTE));
						}
					}
				}
				// A depth above zero means the loop stopped on a cancel inside the document, so
				// the items read so far are discarded with the rest.
				if (parser.getDepth() > 0) {
					throw new XmlPullParserException("Feed ends early");
				}
			} catch (IOException | XmlPullParserException e) {
				// Any read or parse failure gives an empty list, never a partial one.
				items.clear();
			}
			return items;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** build() has not started yet. */
		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * A playlist saved as JSON in the app's private files, with the time it was saved. Loading
	 * may be cancelled from another thread by setting state to CANCELLED.
	 */
	public static class PlaylistFile {
		public enum LoadState { PENDING, LOADING, LOADED, FAILED, SAVING, SAVED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED set by another thread is seen by the read loop in load().
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.LOADING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
				// The cancel flag is checked before each line, so a load stops within one line of
				// being cancelled.
				for (String line; state != LoadState.CANCELLED && (line = reader.readLine()) != null; ) {
					text.append(line).append('\n');
				}
			}
			if (state == LoadState.CANCELLED) {
				// A cancelled load keeps state CANCELLED and leaves the previous playlist
				// untouched; an IOException while reading propagates instead, with state still
				// LOADING.
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				// timestamp, the three mode names, items, and each item's uri and type are
				// required; a missing one, or an unknown enum name, makes the load FAILED.
				timestamp = json.getLong("timestamp");
				playlist = new Playlist();
				// optString with a null default returns null for an absent key, which matches
				// save(), where a null field leaves its key out.
				playlist.id = json.optString("id", null);
				playlist.name = json.optString("name", null);
				playlist.folder = json.optString("folder", null);
				playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					playlist.items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
							item.optString("description", null), AudioItem.TrackType.forCode(item.getString("type"))));
				}
				state = LoadState.LOADED;
			} catch (JSONException | IllegalArgumentException e) {
				playlist = null;
				state = LoadState.FAILED;
			}
		}

		/** The playlist load() read. */
		public Playlist read(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.SAVING;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				// org.json drops a key whose value is null, so a null id, name or folder is simply
				// absent from the file.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("expandMode", playlist.expandMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.source.code));
				}
				json.put("items", items);
				// MODE_PRIVATE replaces any existing file of that name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoadState.SAVED;
			} catch (JSONException e) {
				// JSON errors are rethrown as IOException so callers handle one exception type;
				// state then stays SAVING.
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/** The file was read but holds no playlist. */
		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}
	}
}
