package com.galmemex.schnopsn.communication.http;

import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP transport for the JSON messages: the body is POSTed as UTF-8 text and the reply body
 * is returned as text. Any failure (no connection, HTTP status other than 2xx) gives "ERROR",
 * which is what the callers treat as a failed send.
 */
public class HttpMessageManager {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    public static String doSendHttpMessage(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                SchnopsnLog.v("HTTP " + code + " from " + url);
                return "ERROR";
            }
            try (InputStream in = connection.getInputStream()) {
                return stringFromStream(in, 4096);
            }
        } catch (IOException e) {
            SchnopsnLog.v("HTTP send to " + url + " failed: " + e);
            return "ERROR";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8, bufSize bytes at a time.
     */
    public static String stringFromStream(InputStream in, int bufSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[bufSize];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
