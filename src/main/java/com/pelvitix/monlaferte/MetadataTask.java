/*
 * Builds the status page URL from the stream URL, reads the whole body and parses its
 * comma-separated fields into a ShoutcastInfo. Any failure along the way, whether from the
 * network, missing tags or non-numeric fields, ends in null rather than in an exception.
 */
package com.pelvitix.monlaferte;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's details from its Shoutcast server's status page, /7.html on the stream's
 * host, whose body holds CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. The listener
 * gets a ShoutcastInfo, or null when the page cannot be had or read.
 */
public class MetadataTask extends TrackInfoTask<String> {

    /** Told what the status page held, or of an error with the text to keep for codes -1 and -3. */
    public interface StreamInfoCallback {
        void onMetadataLoaded(ShoutcastInfo info);

        void onError(String html, int errorCode);
    }

    public MetadataTask(AsyncTaskListener listener) {
        super(listener);
    }

    @Override
    protected Object fetch(String streamUrl) {
        try {
            URL url = new URL(new URL(streamUrl), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Shoutcast servers send the page, not the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers parse failures, such as NumberFormatException or an
            // out-of-range substring when the page lacks its body tags.
            return null;
        }
    }

    private static ShoutcastInfo parse(String html) {
        String lower = html.toLowerCase();
        // The tags are searched in a lowercased copy so that "<BODY>" also matches, while the
        // substring is cut from the original so the song title keeps its case.
        int start = lower.indexOf("<body>") + "<body>".length();
        // A limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,Artist, Song" leaves
        // "Artist, Song" in v[6].
        String[] v = html.substring(start, lower.indexOf("</body>", start)).split(",", 7);
        return new ShoutcastInfo(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
                Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim()), Integer.parseInt(v[4].trim()),
                Integer.parseInt(v[5].trim()), v[6]);
    }
}
