/*
 * Derives the statistics url from the stream url, reads at most about 8 KB of that page on a
 * background thread, and parses its body. A failure sets errorCode and returns null.
 * onPostExecute, on the main thread, turns that null into onError followed by onResult with the
 * empty stats, so an uncancelled task always ends with exactly one onResult. The url and the code
 * are kept in fields because they are reported only after the background work returns.
 */
package com.bradador.farruko;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's SHOUTcast v1 server for its listener statistics: the
 * page /7.html at the stream's host and port. On failure the listener gets onError(url, code) and
 * then onResult(ListenerStats.empty()); a cancelled task calls back nothing.
 */
public class ListenerStatsTask extends TrackInfoTask<String, ListenerStats> {

    /** No such host, connection refused or no http url: asking again cannot mend it. */
    static final int ERROR_NO_SERVER = -1;
    /** Timeout, server error or broken connection: may work later. */
    static final int ERROR_IO = -2;
    /** The answer is not a statistics page: asking again cannot mend it. */
    static final int ERROR_NOT_STATS = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** The page is a few hundred bytes; a server that streams audio instead is cut off here. */
    private static final int MAX_CHARS = 8192;

    public interface ResultListener {
        void onResult(ListenerStats stats);

        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    private int errorCode;

    public ListenerStatsTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // A url with no host, or with a scheme other than http or https, is reported as
            // ERROR_NO_SERVER without any connection attempt.
            if (stream.getHost().isEmpty() || !stream.getProtocol().startsWith("http")) {
                throw new MalformedURLException(url);
            }
            // Only scheme, host and port are kept. A stream on port 8000 under the path /live is
            // asked for /7.html on port 8000. With no port in the url, getPort gives -1 and the
            // scheme's default port is used.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast v1 hands 7.html only to browsers; others get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are ten seconds, so a silent server ends as ERROR_IO instead of
            // holding the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // A 4xx answer means the server has no such page, so asking again cannot help. Any
                // other code except 200, redirects included, is treated as possibly temporary.
                return fail(status >= 400 && status < 500 ? ERROR_NOT_STATS : ERROR_IO);
            }
            StringBuilder page = new StringBuilder();
            // ISO-8859-1 maps every byte to one char, so any bytes decode without error.
            Reader in = new InputStreamReader(connection.getInputStream(), "ISO-8859-1");
            try {
                char[] buffer = new char[1024];
                // The limit is checked before each read. The page can therefore pass 8192 chars by
                // up to one buffer minus one, 9215 chars at most.
                for (int n; page.length() < MAX_CHARS && (n = in.read(buffer)) != -1; ) {
                    page.append(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            ListenerStats stats = parse(page.toString());
            return stats != null ? stats : fail(ERROR_NOT_STATS);
        } catch (MalformedURLException | UnknownHostException | ConnectException e) {
            // Only these three exceptions mean there is no server. A timeout or reset is a plain
            // IOException and falls to ERROR_IO.
            return fail(ERROR_NO_SERVER);
        } catch (IOException e) {
            return fail(ERROR_IO);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ListenerStats fail(int code) {
        errorCode = code;
        return null;
    }

    /**
     * The body of a 7.html page holds "current,status,peak,max,unique,bitrate,song title"; the
     * title may itself hold commas. Null when the page is not one.
     */
    private static ListenerStats parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,Song, Live" gives
        // fields[6] "Song, Live". A body with six or fewer fields is not a statistics page.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            // Any of the first six fields that is not an integer makes the page count as not
            // statistics.
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            listener.onError(url, errorCode);
            stats = ListenerStats.empty();
        }
        listener.onResult(stats);
    }
}
