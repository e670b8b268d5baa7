package com.almedor.sja_ma;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's /7.html page, whose body is the comma list
 * "current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song
 * title" (the title may hold commas itself).
 */
public class UrlInfoTask extends InfoTask<String> {
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public UrlInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo read(String streamUri) throws IOException {
        Uri stream = Uri.parse(streamUri);
        String scheme = stream.getScheme();
        String host = stream.getHost();
        if (scheme == null || host == null) {
            return null;
        }
        int port = stream.getPort();
        URL url = new URL(scheme + "://" + host + (port != -1 ? ":" + port : "") + "/7.html");

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Status servers answer a player's user agent with the stream rather than this page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(readPage(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The StreamInfo of a /7.html page, or null when the page is not one: no body, fewer than
     * seven fields, or a count that is not a number.
     */
    static StreamInfo parse(String html) {
        if (html == null) {
            return null;
        }
        String lower = html.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        int bodyStart = bodyTag != -1 ? lower.indexOf('>', bodyTag) : -1;
        int bodyEnd = lower.indexOf("</body>");
        if (bodyStart == -1 || bodyEnd < bodyStart) {
            return null;
        }
        String body = Html.fromHtml(html.substring(bodyStart + 1, bodyEnd)).toString().trim();

        String[] fields = body.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }

        StreamInfo info = new StreamInfo(fields[6].trim());
        info.currentListeners = numbers[0];
        info.status = numbers[1];
        info.peakListeners = numbers[2];
        info.maxListeners = numbers[3];
        info.uniqueListeners = numbers[4];
        info.bitrate = numbers[5];
        return info;
    }
}
