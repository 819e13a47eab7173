/*
 * Given a stream URL, doInBackground fetches the status page from the same host and parses its
 * body into a TrackLookupResult. On failure it records an error code and returns the shared empty
 * result. onPostExecute then reports the error, if any, before delivering the result. The url and
 * errorCode fields carry state from the background step to onPostExecute, so each instance serves
 * one lookup.
 */
package com.dranolix.songs.amardig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, {@code <stream base URL>/7.html}, whose body is
 * "current listeners,status,peak,max,unique,bitrate,song title".
 */
final class TrackLookup extends InfoTask<String, TrackLookupResult> {

    interface LoadCallback {
        /** Always called last; {@link TrackLookupResult#empty()} when the page gave nothing. */
        void onLoaded(TrackLookupResult result);

        /**
         * A bad page, reported before onLoaded with the stream's own URL: code -1 when the page
         * can't be had, -3 when it doesn't parse.
         */
        void onError(String url, int code);
    }

    static final int ERROR_NO_PAGE = -1;
    static final int ERROR_BAD_PAGE = -3;

    private final LoadCallback callback;
    private String url;
    /**
     * 0 means no error, since a failed lookup always sets one of the negative codes.
     */
    private int errorCode;

    TrackLookup(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackLookupResult doInBackground(String... urls) {
        // Kept so onPostExecute can name the stream in onError.
        url = urls[0];
        String page;
        try {
            // The path is absolute, so it replaces the stream URL's whole path and drops its
            // query. A stream at /live on some host and port is looked up at /7.html on that same
            // host and port.
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_NO_PAGE;
            return TrackLookupResult.empty();
        }
        TrackLookupResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_BAD_PAGE;
            return TrackLookupResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(TrackLookupResult result) {
        // Reports the error first; onLoaded always follows, with the empty result in that case.
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onLoaded(result);
    }

    private static String fetch(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        // A SHOUTcast server answers any other client with the stream itself instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // Anything but 200 is thrown as an IOException, so the lookup reports ERROR_NO_PAGE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The whole body is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            // In finally, so the connection is released on success and on every exception.
            connection.disconnect();
        }
    }

    /**
     * The result the page's body gives, or null when it has no body or fewer than seven fields or
     * a count that is not a number. The song title is the rest of the line and may hold commas.
     */
    private static TrackLookupResult parse(String page) {
        int start = page.indexOf("<body>");
        // The end is searched from the start tag onward, so a closing tag before it is not
        // matched.
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 splits only at the first six commas. "12,1,30,100,25,128,A, B" gives the
        // title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven fields means the body had fewer than six commas.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // Each of the first six fields is trimmed and must parse as an int; a blank field
            // fails.
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Passed in page order: current, status, peak, max, unique, bitrate, which the constructor
        // expects.
        return new TrackLookupResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
