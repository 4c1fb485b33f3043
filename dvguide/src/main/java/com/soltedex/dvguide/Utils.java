package com.soltedex.dvguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.soltedex.dvguide.model.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Helpers shared by the screens: time formatting, requests to the backend and the logged-in user.
 */
public class Utils {

    /**
     * Formats a duration in seconds as days, hours, minutes and seconds, leaving out the zero
     * parts. For example, 9000 gives "2h 30m".
     */
    public static String formatTime(int seconds) {
        int[] parts = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {"d", "h", "m", "s"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0) {
                text.append(text.length() > 0 ? " " : "").append(parts[i]).append(units[i]);
            }
        }
        return text.length() > 0 ? text.toString() : "0s";
    }

    /**
     * How long before current the time was, in its largest whole unit: "just now", "5 minutes ago",
     * "1 day ago". An unknown time gives an empty text.
     */
    public static String getTimeAgo(Date time, Date current) {
        if (time == null) {
            return "";
        }
        long seconds = (current.getTime() - time.getTime()) / 1000;
        long[] sizes = {365L * 86400, 30L * 86400, 7L * 86400, 86400, 3600, 60};
        String[] names = {"year", "month", "week", "day", "hour", "minute"};
        for (int i = 0; i < sizes.length; i++) {
            long n = seconds / sizes[i];
            if (n > 0) {
                return n + " " + names[i] + (n > 1 ? "s" : "") + " ago";
            }
        }
        return "just now";
    }

    /**
     * The text up to the first space; the whole text when it has none.
     */
    public static String getFirstWord(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        int space = trimmed.indexOf(' ');
        return space < 0 ? trimmed : trimmed.substring(0, space);
    }

    /**
     * The dp in pixels of the context's screen; without a context (a page no longer attached), of
     * the system's display.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return dp * resources.getDisplayMetrics().density;
    }

    /**
     * The time, in milliseconds, until which the answer of the URL may be cached (its Expires
     * header), or null when the connection fails.
     */
    public static Long getExpirationDate(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.getResponseCode();
            return connection.getExpiration();
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POSTs the JSON to the URL and returns the answer's body.
     */
    public static String makeRequest(String url, String json) throws IOException {
        return send("POST", url, json);
    }

    /**
     * PUTs the JSON to the URL and returns the answer's body.
     */
    public static String makePut(String url, String json) throws IOException {
        return send("PUT", url, json);
    }

    private static String send(String method, String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Logged in while the Facebook sign-in holds an access token.
     */
    public static boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public static String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? "" : token.getToken();
    }

    /**
     * The backend's id of the logged-in user, as FragmentLogin stored it; empty when none.
     */
    public static String getUserId(Context context) {
        return preferences(context).getString(Constants.SP_USER_ID, "");
    }

    /**
     * The user that the backend's login returned, as FragmentLogin stored it; null when none.
     */
    public static User getLoggedUser(Context context) {
        String json = preferences(context).getString(Constants.SP_USER, null);
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
    }
}
