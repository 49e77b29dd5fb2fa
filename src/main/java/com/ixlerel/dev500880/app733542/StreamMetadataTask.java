/*
 * Builds the /7.html status address on the stream's own server, downloads that page on the
 * AsyncTask worker thread and strips its markup. It passes the remaining text to
 * FetchResult.parse. The outcome goes to the Callback instead of the inherited Listener.
 */
package com.ixlerel.dev500880.app733542;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status from its server's /7.html page.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public interface Callback {
        void onMetadataLoaded(FetchResult metadata);

        void onMetadataFailed(String url);
    }

    private final Callback callback;

    public StreamMetadataTask(Callback callback) {
        // No Listener is passed, since this task never calls readTags and reports only through its
        // Callback.
        super(null);
        this.callback = callback;
    }

    /** The status page at the root of the stream's server, e.g. http://host:8000/7.html. */
    static String statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    protected Void doInBackground(String... urls) {
        FetchResult result = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(urls[0])).openConnection();
            // Connecting and reading each give up after ten seconds, which ends in the failure
            // callback.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
                String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                // Every "<...>" run is removed and the text trimmed before parsing, so a null from
                // parse means the page was unusable.
                result = FetchResult.parse(body.replaceAll("<[^>]*>", "").trim());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed stream URL is a MalformedURLException, an IOException, so it also ends
            // here as a failure.
            result = null;
        }
        // A cancelled task reports nothing. Otherwise exactly one callback runs, on this worker
        // thread, naming the original stream URL on failure.
        if (!isCancelled()) {
            if (result != null) {
                callback.onMetadataLoaded(result);
            } else {
                callback.onMetadataFailed(urls[0]);
            }
        }
        return null;
    }
}
