package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Static helpers: HTTP requests, random keys, hashing, dates and small text conversions.
 */
public class SchnopsnUtils {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A GET without parameters, else a POST of the form-encoded parameters. Gives the reply text,
     * or null when the request fails or the reply is not HTTP 200.
     */
    public static String httpRequest(String url, Map<String, String> params) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            if (params != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    reply.write(buf, 0, n);
                }
                return reply.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static String getAlphanumericKey(int length) {
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            key.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return key.toString();
    }

    /** The SHA-256 of the UTF-8 text as 64 lower-case hex digits. */
    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static boolean isFilled(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /** A name the player should change: shorter than three characters or holding a '#'. */
    public static boolean isBadName(String name) {
        return name.trim().length() < 3 || name.contains("#");
    }

    public static List<String> getStringArray(JSONObject jo, String key) {
        JSONArray array = jo.getJSONArray(key);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** Seconds since the date; null (never happened) gives Integer.MAX_VALUE. */
    public static int secondsDiff(Date date) {
        return date == null ? Integer.MAX_VALUE : (int) ((System.currentTimeMillis() - date.getTime()) / 1000);
    }

    /** The number, or null when the text is not one. */
    public static Long stringLong(String s) {
        try {
            return Long.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The share of won bummerls in percent, e.g. 20 played and 11 won give "55%". */
    public static String ratioString(long played, long won) {
        return (played == 0 ? 0 : Math.round(100.0 * won / played)) + "%";
    }

    /** A text longer than n characters is broken into two lines at its last space before position n. */
    public static String replaceLastSpaceBeforeNthCharacter(String text, int n) {
        int space = text.length() > n ? text.lastIndexOf(' ', n) : -1;
        return space < 0 ? text : text.substring(0, space) + "\n" + text.substring(space + 1);
    }

    public static SimpleDateFormat getSDF(String pattern) {
        return new SimpleDateFormat(pattern);
    }

    /** A Date or a time in milliseconds, in the given SimpleDateFormat pattern. */
    public static String convertDateToFormat(Object date, String pattern) {
        return getSDF(pattern).format(date);
    }

    public static String convertDateWithFormat(Date date, String pattern) {
        return convertDateToFormat(date, pattern);
    }
}
