/*
 * Static HTTP client for the app's server: each WebServiceInfo constant names one service and
 * whether it is sent by GET. sendSynchronousRequest adds the user id to the parameters, encodes
 * them as a form query and hands URL, method and body to send, which blocks until the whole answer
 * is read and wraps status and text in an APIResponse. Photo upload and image download reuse send
 * and readAll with binary bodies. Date and boolean helpers convert between model values and the
 * server's yyyy-MM-dd text and 0/1 integers. Every call blocks, so callers run them on background
 * threads.
 */
package df.misroomies.services.web;

import android.content.Context;
import android.util.Log;

import df.misroomies.model.Offer;
import df.misroomies.model.Photo;
import df.misroomies.model.User;
import df.misroomies.model.web.APIResponse;
import df.misroomies.model.web.WebServiceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Talks HTTP to the app's server: each service is serviceURL + its name + fileExtension.
 */
public class WebService {
    /**
     * The server's address, the one setting that points the app at it (this machine's loopback).
     */
    public static String serviceURL = System.getProperty("misroomies.serviceURL", "http://127.0.0.1:8085/");
    /**
     * Appended to every service name, e.g. logInUser gives serviceURL + "logInUser.php".
     */
    public static final String fileExtension = ".php";

    /**
     * Each constant carries the service name used to build its URL.
     */
    public static final WebServiceInfo logInUser = new WebServiceInfo("logInUser");
    public static final WebServiceInfo registerUser = new WebServiceInfo("registerUser");
    public static final WebServiceInfo validateUserWithExternalAccount = new WebServiceInfo("validateUserWithExternalAccount");
    public static final WebServiceInfo updateUser = new WebServiceInfo("updateUser");
    public static final WebServiceInfo changePassword = new WebServiceInfo("changePassword");
    public static final WebServiceInfo getLicenseInfo = new WebServiceInfo("getLicenseInfo");
    public static final WebServiceInfo searchOffers = new WebServiceInfo("searchOffers");
    public static final WebServiceInfo getOffer = new WebServiceInfo("getOffer");
    public static final WebServiceInfo reportOffer = new WebServiceInfo("reportOffer");
    public static final WebServiceInfo registerOfferClick = new WebServiceInfo("registerOfferClick");
    public static final WebServiceInfo getOffersFromUser = new WebServiceInfo("getOffersFromUser");
    public static final WebServiceInfo saveOffer = new WebServiceInfo("saveOffer");
    public static final WebServiceInfo clearPhotosFromOffer = new WebServiceInfo("clearPhotosFromOffer");
    public static final WebServiceInfo getPhoto = new WebServiceInfo("getPhoto", true);
    public static final WebServiceInfo getAdvertisementInfo = new WebServiceInfo("getAdvertisementInfo", true);
    public static final WebServiceInfo getAdvertisement = new WebServiceInfo("getAdvertisement", true);
    public static final WebServiceInfo getLicenseCost = new WebServiceInfo("getLicenseCost", true);
    public static final WebServiceInfo getWithoutAdvertisingCost = new WebServiceInfo("getWithoutAdvertisingCost", true);
    public static final WebServiceInfo payPalPaymentWithoutAdvertising = new WebServiceInfo("payPalPaymentWithoutAdvertising");
    public static final WebServiceInfo payPalPaymentLicense = new WebServiceInfo("payPalPaymentLicense");

    /**
     * Date-only pattern; the time of day is dropped when formatting.
     */
    private static final String SQL_DATE = "yyyy-MM-dd";

    /**
     * Sends params form-encoded (in the query string for GET services); a given user is named by
     * the idUser param. Returns null when the server can't be reached.
     */
    public static APIResponse sendSynchronousRequest(WebServiceInfo service, List<String[]> params, User user, Context context) {
        // Copied so adding idUser never changes the caller's list; a null list is treated as no
        // params.
        List<String[]> allParams = params == null ? new ArrayList<String[]>() : new ArrayList<String[]>(params);
        if (user != null) {
            // Added last, so it follows the caller's params in the query.
            allParams.add(new String[]{"idUser", String.valueOf(user.getId())});
        }
        // e.g. pairs offerId=7 and idUser=3 give "offerId=7&idUser=3".
        String query = getQueryString(allParams);
        String url = serviceURL + service.getService() + fileExtension;
        try {
            if (service.isGet()) {
                // GET carries everything in the URL and sends no body; with no params the URL ends
                // in a bare "?".
                return send(url + "?" + query, "GET", null, null);
            }
            // POST sends the same encoded text as the body, as UTF-8 bytes.
            return send(url, "POST", "application/x-www-form-urlencoded; charset=UTF-8", query.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.d("WEB SERVICE", service.getService() + ": " + e);
            return null;
        }
    }

    /**
     * Sends the photo's bytes as the body; the offer and the photo's place go in the query string.
     */
    public static APIResponse uploadPhoto(User user, Photo photo, Offer offer, int photoNumber) {
        List<String[]> params = new ArrayList<String[]>();
        params.add(new String[]{"offerId", String.valueOf(offer.getId())});
        params.add(new String[]{"photoNumber", String.valueOf(photoNumber)});
        params.add(new String[]{"idUser", String.valueOf(user.getId())});
        try {
            // This service has no WebServiceInfo constant; its URL is built by hand and always
            // sent by POST.
            return send(serviceURL + "uploadPhoto" + fileExtension + "?" + getQueryString(params),
                    "POST", "image/jpeg", photo.getImage());
        } catch (IOException e) {
            Log.d("UPLOAD PHOTO", e.toString());
            return null;
        }
    }

    /**
     * Returns the bytes at the URL, or null when they can't be fetched.
     */
    public static byte[] getImageFromURL(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 gives null, the same as a failed connection, so callers
            // cannot tell the two apart.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readAll(connection.getInputStream());
        } catch (IOException e) {
            Log.d("GET IMAGE", e.toString());
            return null;
        }
    }

    public static boolean getBooleanFromInt(int value) {
        // Only 1 is true; 0, 2 or -1 are all false.
        return value == 1;
    }

    public static int getIntFromBoolean(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * A null date gives "", which getSQLDateFromString reads back as null.
     */
    public static String getSQLStringFromDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(SQL_DATE, Locale.US).format(date);
    }

    /**
     * Reads the date part of an SQL date; an empty or unreadable text gives null.
     */
    public static Date getSQLDateFromString(String text) {
        try {
            // Parsing reads only the leading yyyy-MM-dd part, so a trailing time such as "
            // 10:20:00" is ignored and the result falls at midnight.
            return text == null ? null : new SimpleDateFormat(SQL_DATE, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String getQueryString(List<String[]> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (String[] param : params) {
                // A separator goes before every pair except the first.
                if (query.length() > 0) query.append('&');
                // Both name and value are URL-encoded and a null value becomes empty, e.g. the
                // value "a b&c" becomes "a+b%26c".
                query.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
            }
        } catch (IOException e) {
            // The only checked exception here is for an unknown charset, and UTF-8 is always
            // supported, so this only rewraps it.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    private static APIResponse send(String url, String method, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // setDoOutput must come before getOutputStream; calls without a body skip this block.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        // getResponseCode waits for the server's answer, after the body has been fully written.
        int status = connection.getResponseCode();
        // Statuses of 400 and above have their text on the error stream, which may be null; then
        // the text is empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(readAll(in), "UTF-8");
        return new APIResponse(status, text);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, and the loop stops on any value that is not
        // positive.
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        // Closes the stream it was given, so callers must not read from it afterwards.
        in.close();
        return out.toByteArray();
    }
}
