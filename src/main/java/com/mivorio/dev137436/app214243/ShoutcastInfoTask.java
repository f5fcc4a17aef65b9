/*
 * Works in two phases: doInBackground fetches the status page and parses it into a ShoutcastInfo,
 * recording a failure code and the raw page in fields when it cannot, and onPostExecute then calls
 * onResult with the value or onError with those fields. Any IOException while connecting or
 * reading ends in code -2.
 */
package com.mivorio.dev137436.app214243;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page, http://host:port/7.html for the stream URL given
 * to execute, and reports to the listener on the UI thread.
 */
public final class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancelable {
    /**
     * Greedy and DOTALL, so the match spans lines and runs from the first <body> to the last
     * </body>, in any letter case.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * onError's code: -1 the page has no body, -3 its body is not the seven values (both hand on
     * the page as html); -2 the page could not be read (html is null).
     */
    public interface Listener {
        void onResult(ShoutcastInfo info);

        void onError(String html, int code);
    }

    private final Listener listener;
    /**
     * Written by doInBackground and read by onPostExecute to explain a null result.
     */
    private String html;
    private int code;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Keeps the stream's scheme, host and port and swaps only the path, so a stream on
            // port 8000 at /live is asked for /7.html on port 8000; with no port in the URL
            // getPort gives -1 and the scheme's default port is used.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // A SHOUTcast server answers other agents with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds to connect and ten for each read keep a silent server from holding the
            // task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -2;
            return null;
        }

        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            code = -1;
            return null;
        }
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
        // the song title comes last and may hold commas.
        String[] values = body.group(1).split(",", 7);
        try {
            // The split stops after six commas, so "5,1,9,100,4,128,Artist, Song" gives seven
            // parts with "Artist, Song" last; fewer than seven parts falls to -3.
            if (values.length == 7) {
                // The six numbers are trimmed before parsing; the title keeps its spaces as sent.
                return new ShoutcastInfo(Integer.parseInt(values[0].trim()),
                        Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                        Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                        Integer.parseInt(values[5].trim()), values[6]);
            }
        } catch (NumberFormatException e) {
            // falls through to -3
        }
        code = -3;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onResult(info);
        } else {
            listener.onError(html, code);
        }
    }
}
