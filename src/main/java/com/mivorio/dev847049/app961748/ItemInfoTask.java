/*
 * Looks up a stream server's status in the background. doInBackground builds the status-page URL
 * from the stream URL, downloads the page and parses it with TrackInfo.parse. When a step fails it
 * records an error code in a field. onPostExecute then runs on the main thread: after a failure it
 * calls onError with the saved url and code, and it always calls onResult, so a listener gets both
 * calls after an error.
 */
package com.mivorio.dev847049.app961748;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's status page (/7.html on the stream's host and port) and reads it.
 */
final class ItemInfoTask extends LoadTask<String, TrackInfo> {
    /** The page could not be fetched. */
    static final int ERROR_IO = -1;
    /** The page is not a status line. */
    static final int ERROR_PARSE = -3;

    interface ResultListener {
        /** The status, or TrackInfo.empty() after an error. */
        void onResult(TrackInfo info);

        /** url is the stream's address as given to execute. */
        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    private int error;

    ItemInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // The url is saved in a field because onPostExecute receives only the result and needs the
        // url for onError.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Stream servers send the page, not audio, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, including redirects, counts as a fetch error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_IO;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; )
                    page.write(buffer, 0, n);
            } finally {
                in.close();
            }
            // ISO-8859-1 maps every byte to one character, so decoding cannot fail whatever bytes
            // the page holds. A null result from parse is recorded as a parse error, distinct from
            // a fetch error.
            TrackInfo info = TrackInfo.parse(page.toString("ISO-8859-1"));
            if (info == null)
                error = ERROR_PARSE;
            return info;
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well. For example, a URL whose connection is not an
            // HttpURLConnection fails the cast, and that also ends as ERROR_IO.
            error = ERROR_IO;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null)
            listener.onError(url, error);
        // The listener receives TrackInfo.empty() instead of null, so onResult never sees a null
        // value.
        listener.onResult(info != null ? info : TrackInfo.empty());
    }
}
