/*
 * Handles one request at a time on the IntentService worker thread. It writes the track into
 * shared storage through MediaStore and sets the new entry as the system default for the requested
 * type. Android Q and later place the file by relative path, while earlier versions write it to a
 * public path recorded in the entry. Each handled request ends with one local broadcast, which is
 * ERROR unless the track was both saved and set.
 */
package com.pelvitix.monlaferte;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared folder
 * of that kind of sound as a MediaStore entry and sets it as the default. A live stream
 * cannot be set. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.pelvitix.monlaferte.SetRingtoneService.AUDIO_ITEM";
	/** The playlist's folder in assets/ of a bundled track. */
	static final String EXTRA_AUDIO_FOLDER = "com.pelvitix.monlaferte.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String EXTRA_RINGTONE_TYPE = "com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.pelvitix.monlaferte.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String reply = BROADCAST_ERROR;
		// A missing item and a live stream both skip the copy and answer ERROR.
		if (item != null && !item.source.isLiveStream()) {
			try {
				// The default is set only after saveTrack has copied every byte, so a failed copy
				// leaves the old default in place.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, saveTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type));
				reply = BROADCAST_RINGTONE_SET;
			} catch (IOException e) {
				// reply stays ERROR
			}
		}
		// Receivers must list CATEGORY_DEFAULT in their IntentFilter to match this broadcast.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Adds a MediaStore entry flagged for the kind of sound, in the shared folder of that kind, and
	 * copies the track into it: a bundled one from assets, a remote one downloaded. No entry is left
	 * when the copy fails.
	 */
	private Uri saveTrack(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm uses the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		File file = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// From Q on, MediaStore chooses where the file goes from the display name and relative
			// path, and the data is written through the entry's URI.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// Any earlier entry for the same path is removed first, so setting the same track
			// twice replaces its entry rather than adding a second one.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
		}
		Uri uri = resolver.insert(table, values);
		if (uri == null) {
			throw new IOException("No MediaStore entry for " + name);
		}
		// Asset tracks are read from the playlist folder joined to the item URI, as in
		// "Audio626964/playlist_0/" followed by the file name; other tracks are fetched from their
		// URL.
		try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
			 OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			// The entry and, before Q, the file are removed so no broken sound stays listed; the
			// error then reaches onHandleIntent, which answers ERROR.
			resolver.delete(uri, null, null);
			if (file != null) {
				file.delete();
			}
			throw e;
		}
		return uri;
	}
}
