/*
 * Static helpers for the app's networking and device checks. They cover the connectivity type, an
 * HMAC-SHA256 signature keyed with the app's api_secret, request nonces, and form-encoded requests
 * to domain_url + path. Plain GET requests are also supported. Both request methods share a
 * 15-second connection setup and return the response body as UTF-8 text, including the body of an
 * error response. rebuildUrl turns feed image URLs into absolute, percent-encoded URLs for
 * Picasso. The remaining helpers measure distance and tell whether any location provider is on.
 */
package ua.com.quasano.yoo.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ua.com.quasano.yoo.R;

public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * Milliseconds, used for both the connect timeout and each read.
     */
    private static final int TIMEOUT = 15000;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Uppercase digits used by rebuildUrl's percent-encoding; computeSignature uses lowercase
     * digits from Character.forDigit instead.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final Random RANDOM = new Random();

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or active network counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        // Any connected network other than Wi-Fi is reported as TYPE_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }

    // Lowercase hex HMAC-SHA256 of data, keyed with R.string.api_secret (both UTF-8)
    public static String computeSignature(Context context, String data) {
        try {
            byte[] key = context.getString(R.string.api_secret).getBytes(UTF8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] raw = mac.doFinal(data.getBytes(UTF8));
            StringBuilder sb = new StringBuilder(raw.length * 2);
            for (byte b : raw) {
                // Each byte becomes two lowercase hex digits, high nibble first; masking with 0xF
                // drops sign extension, so byte -1 becomes "ff", and the 32-byte MAC gives 64
                // characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // A missing algorithm or a rejected key surfaces as an unchecked exception rather than
            // as an IOException.
            throw new IllegalStateException("Cannot compute signature", e);
        }
    }

    // Last digits of the current time plus a random number
    public static String generateNonce() {
        // For a 13-digit millisecond value such as 1234567890123, substring(8) keeps "90123"; with
        // the five random digits added, the nonce is 10 characters.
        return String.valueOf(System.currentTimeMillis()).substring(8) + randInt();
    }

    public static int randInt() {
        // nextInt(90000) gives 0 to 89999, so the result is always five digits, from 10000 to
        // 99999.
        return RANDOM.nextInt(90000) + 10000;
    }

    public static String sendRequest(Context context, String method, String path,
                                     Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Pairs are joined with '&' in the map's iteration order.
                if (body.length() > 0) body.append('&');
                // A null value is sent as an empty value instead of the text "null".
                String value = param.getValue() == null ? "" : param.getValue();
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        HttpURLConnection connection = openConnection(context.getString(R.string.domain_url) + path, method);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            try {
                os.write(body.toString().getBytes(UTF8));
            } finally {
                // The output stream is closed before the response is read.
                os.close();
            }
            return readResponse(connection);
        } finally {
            // Disconnects even when writing or reading throws.
            connection.disconnect();
        }
    }

    public static String sendGetRequest(String url) throws IOException {
        HttpURLConnection connection = openConnection(url, "GET");
        try {
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection openConnection(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        return connection;
    }

    // Body of the response, also of an error response (the callers read the errors from it)
    private static String readResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode completes the request; from status 400 upward the body comes from the
        // error stream, because getInputStream would throw there.
        InputStream is = connection.getResponseCode() >= 400
                ? connection.getErrorStream() : connection.getInputStream();
        // An error response without a body yields "".
        if (is == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded together at the end, so a multi-byte character split across
            // two 4096-byte reads stays intact.
            return new String(out.toByteArray(), UTF8);
        } finally {
            is.close();
        }
    }

    public static boolean isValidEmail(String email) {
        // Null or empty input is rejected before the platform email pattern runs.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Makes a feed image URL loadable: relative URLs are resolved against domain_url,
    // spaces, unsafe and non-ASCII characters of the path are percent-encoded (UTF-8)
    public static String rebuildUrl(Context context, String url) {
        // Null or blank input returns null rather than a URL.
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = url.trim();
        // Input without a scheme counts as relative: "images/a b.jpg" with a base lacking a
        // trailing slash becomes base + "/images/a%20b.jpg".
        if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            String base = context.getString(R.string.domain_url);
            while (url.startsWith("/")) url = url.substring(1);
            url = (base.endsWith("/") ? base : base + "/") + url;
        }
        // Scheme and host up to the first slash after "://" are kept unencoded; a URL with no path
        // is returned unchanged.
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        if (pathStart < 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url.substring(0, pathStart));
        for (int i = pathStart; i < url.length(); ) {
            // Reads whole code points, so a character outside the BMP is encoded as its four UTF-8
            // bytes instead of two broken surrogates.
            int cp = url.codePointAt(i);
            i += Character.charCount(cp);
            // Printable ASCII is kept except the listed characters; this also keeps '%', '?' and
            // '&', so existing escapes and query strings pass through unchanged.
            if (cp > 0x20 && cp < 0x7F && "\"<>\\^`{|}".indexOf(cp) < 0) {
                sb.append((char) cp);
            } else {
                // Space, controls, the listed characters and non-ASCII become %XX per UTF-8 byte:
                // space becomes %20 and U+00E9 becomes %C3%A9.
                for (byte b : new String(Character.toChars(cp)).getBytes(UTF8)) {
                    sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
                }
            }
        }
        return sb.toString();
    }

    // Distance in metres
    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        // The platform writes the distance in metres into results[0] as a float.
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is enabled; a missing location service
        // counts as disabled.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
