/*
 * Checks the codes that decide each track's kind and the way a playlist builder expands feeds.
 * Tracks are built from parallel arrays of files and type codes. A round trip through a Parcel and
 * the sameness checks are tested too. Feed tests write RSS to temporary files and read them back
 * through file URIs, alongside a feed whose port refuses connections.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the playlist managers rest on: track type codes and feed parsing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same files array fills the first three arrays, so an asset's title, description and uri
     * all read as its file name, as in the feed test's last expected row.
     */
    private static Playlist build(String[] files, String[] types) {
        return new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, types).build();
    }

    @Test
    public void typeCodesTellTheKindsOfTrackApart() {
        List<AudioItem> items = build(new String[] {"a.wav", "http://localhost:8765/media/b.wav", "http://localhost:8765/stream"},
                new String[] {"asset", "remote", "stream"}).items;
        AudioItem asset = items.get(0), remote = items.get(1), stream = items.get(2);
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.hasUrl() && !asset.source.isLiveStream());
        assertTrue(!remote.isAsset() && remote.isCacheable() && remote.hasUrl() && !remote.source.isLiveStream());
        assertTrue(!stream.isAsset() && !stream.isCacheable() && stream.hasUrl() && stream.source.isLiveStream());
        // A type code outside the known ones makes build return null for the whole playlist, not
        // just a list without that track.
        assertNull(build(new String[] {"a.mp3"}, new String[] {"mp3"}));

        Context context = RuntimeEnvironment.getApplication();
        // isExpandable reads the two resource arrays without building anything; only the second
        // pair is expected to expand.
        assertFalse(Playlist.isExpandable(context, R.array.Audio626964_track_types, R.array.Audio626964_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio626971_track_types, R.array.Audio626971_track_files));

        Parcel parcel = Parcel.obtain();
        remote.writeToParcel(parcel, 0);
        // The read starts from position 0, where writeToParcel began; without the rewind
        // createFromParcel reads past the written data.
        parcel.setDataPosition(0);
        assertTrue(AudioItem.areSame(remote, AudioItem.CREATOR.createFromParcel(parcel)));
        assertFalse(AudioItem.areSame(stream, remote));
        // Two empty items are not the same even as each other, so an empty item never matches
        // anything.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void feedItemsTakeTheFeedsPlaceAndABadFeedGivesNone() throws Exception {
        File feed = File.createTempFile("feed", ".rss");
        // The first item has both itunes:title and title, and the expected "One" shows title wins.
        // The second has no enclosure and is dropped. The third puts its enclosure before its
        // title and still gives "Two", with no description, which prints as "null".
        Files.write(feed.toPath(), ("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Show</title><description>About the show</description>"
                + "<item><itunes:title>Not this</itunes:title><title>One</title><description>First</description>"
                + "<enclosure url=\"http://localhost:8765/media/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><enclosure url=\"http://localhost:8765/media/2.mp3\"/><title>Two</title></item>"
                + "</channel></rss>").getBytes("UTF-8"));
        File broken = File.createTempFile("broken", ".rss");
        // The file stops inside an item, so even its complete first item must not appear: a feed
        // that fails to parse gives no tracks at all.
        Files.write(broken.toPath(), "<rss><channel><item><title>Half</title><enclosure url=\"x\"/></item><item>".getBytes("UTF-8"));
        // Port 1 on localhost is expected to refuse the connection, so that feed also gives
        // nothing.
        String[] files = {feed.toURI().toString(), "a.wav", broken.toURI().toString(), "http://localhost:1/feed.rss"};
        List<String> got = new ArrayList<>();
        for (AudioItem item : build(files, new String[] {"feed", "asset", "feed", "feed"}).items) {
            got.add(item.title + " " + item.description + " " + item.uri + " " + item.source);
        }
        // The feed's two items take its place at the front, ahead of the asset that followed it,
        // and the broken and unreachable feeds leave no rows.
        assertEquals(List.of("One First http://localhost:8765/media/1.mp3 REMOTE",
                "Two null http://localhost:8765/media/2.mp3 REMOTE", "a.wav a.wav a.wav ASSET"), got);
    }
}
