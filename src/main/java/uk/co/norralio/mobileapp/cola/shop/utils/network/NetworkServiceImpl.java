/*
 * Answers network questions for the app. It decides whether downloads may run from the connection
 * type, a stored Wi-Fi-or-cellular preference and a probe request that detects a portal in front
 * of the network. It also fetches a remote file's MD5, from a HEAD response header or a companion
 * ".md5" file, and sends form-encoded POSTs. The preference is a string kept in the default
 * SharedPreferences under PREF_USE_DATA_NETWORK and compared against two string resources;
 * hasNetworkConnectivity reads it through isConnectionAllowed before the probe runs. The MD5, POST
 * and probe paths block on HTTP I/O.
 */
package uk.co.norralio.mobileapp.cola.shop.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import uk.co.norralio.mobileapp.cola.R;

/**
 * View to provide 'rich' information about the network.
 */
@SuppressWarnings("deprecation")
public class NetworkServiceImpl implements NetworkService {
    /**
     * For logging.
     */
    private static final String CLASS_TAG = NetworkServiceImpl.class.getSimpleName();

    /**
     * Boolean Preference Key to be used for using WiFi or Data network.
     */
    public static final String PREF_USE_DATA_NETWORK = "download_settings";

    /**
     * HTTP OK response code.
     */
    private static final int RESPONSE_CODE_200 = 200;

    // UX - means max timeout is 30 seconds (call plus download)
    private static final int TIMEOUT = 1000 * 15;

    /**
     * The encoding to use when creating the InputReader streams.
     **/
    private static final String UTF8 = "UTF-8";

    // Walled garden checking
    /**
     * URL that should never have a portal in front of it.
     */
    private static final String WALLED_GARDEN_URL = "http://clients3.google.com/generate_204";

    /**
     * Socket timeout in milliseconds for walled garden.
     */
    private static final int WALLED_GARDEN_SOCKET_TIMEOUT_MS = 10000;

    /**
     * The response code returned by the test URL when no portal is in front of it.
     */
    private static final int WALLED_GARDEN_URL_REAL_RESPONSE_CODE = 204;

    /**
     * Android context. Used by the connection manager to assist in gathering the connection information.
     */
    private final Context mContext;

    /**
     * The context is kept for preference access, string resources and system services on every
     * call.
     */
    @Inject
    public NetworkServiceImpl(Context context) {
        mContext = context;
    }

    @Override
    public boolean isCellularDownloadAllowed() {
        // A missing key defaults to the Wi-Fi-only resource value, so an unset preference reads as
        // false. Only an exact match with the Wi-Fi-plus-data value gives true.
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(PREF_USE_DATA_NETWORK,
                        mContext.getString(R.string.settings_download_wifi_values))
                .equals(mContext.getString(R.string.settings_download_wifi_data_values));
    }

    @Override
    public boolean isCellularDownloadPreferenceSpecified() {
        // True once any value has been stored, even the Wi-Fi-only one, so an explicit choice can
        // be told apart from the default.
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .contains(PREF_USE_DATA_NETWORK);
    }

    @Override
    public void setCellularDownloadAllowed(boolean isCellularDownloadAllowed) {
        // Stores one of the same two resource strings that isCellularDownloadAllowed compares
        // against. apply updates the in-memory preferences at once and writes to disk later.
        if (isCellularDownloadAllowed) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(PREF_USE_DATA_NETWORK,
                            mContext.getString(R.string.settings_download_wifi_data_values))
                    .apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(PREF_USE_DATA_NETWORK,
                            mContext.getString(R.string.settings_download_wifi_values)).apply();
        }
    }

    @Override
    public boolean hasCellularRadio() {
        String deviceId = null;
        TelephonyManager telephonyManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A SecurityException is logged and leaves deviceId null, so the result is false, the same
        // as for an empty ID.
        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            Log.e(CLASS_TAG, "SecurityException", e);
        }
        return (deviceId != null && !deviceId.isEmpty());
    }

    // Although the network info states its connected - it could be a walled garden.
    @Override
    public boolean hasNetworkConnectivity() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // The order matters: the portal probe, a blocking HTTP request, runs only when a network
        // is active and its type is allowed.
        return (networkInfo != null && isConnectionAllowed(networkInfo) && isConnectionGood(networkInfo));
    }


    @Override
    public String requestFileMd5(String url) {
        // A null from the header lookup falls back to the companion file. That null comes from an
        // absent header, a non-200 status or a logged exception. If both lookups give null, null
        // is returned.
        String md5 = fetchMd5FromHeader(url);
        if (md5 == null) {
            md5 = fetchMd5FromAdjacentFile(url);
        }
        return md5;
    }

    private String fetchMd5FromHeader(String url) {
        HttpURLConnection connection;
        String md5 = null;
        try {
            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestMethod("HEAD");
            connection.connect();
            if (connection.getResponseCode() == RESPONSE_CODE_200) {
                for (String key : connection.getHeaderFields().keySet()) {
                    // HttpURLConnection reports the status line under a null key, which is skipped
                    // here.
                    if (key != null) {
                        for (String value : connection.getHeaderFields().get(key)) {
                            if (key.equalsIgnoreCase("Content-MD5")) {
                                // The header holds the base64 of the raw digest bytes. Each byte
                                // becomes two lowercase hex digits, for example 0x0a gives "0a"
                                // and -1 gives "ff", so a 16-byte digest gives 32 characters.
                                byte[] digest = Base64.decodeBase64(value.getBytes());
                                StringBuilder hash = new StringBuilder();
                                for (byte aDigest : digest) {
                                    hash.append(String.format("%02x", aDigest));
                                }
                                md5 = hash.toString();
                                // break leaves only the inner value loop. The outer loop keeps
                                // scanning keys, so a later key matching Content-MD5 would
                                // overwrite md5.
                                break;
                            }
                        }
                    }
                }
            }

            connection.disconnect();
        } catch (MalformedURLException e) {
            Log.e(CLASS_TAG, "MalformedURLException getting MD5 Header - " + url, e);
        } catch (IOException e) {
            Log.e(CLASS_TAG, "IOException getting MD5 Header - " + url, e);
        }

        return md5;
    }

    private String fetchMd5FromAdjacentFile(String url) {
        String md5 = null;
        try {
            // For ".../file.zip" this requests ".../file.zip.md5". It uses the same 10-second
            // connect and read timeouts as the portal probe.
            String md5Url = url + ".md5";
            URL urlObject = new URL(md5Url);
            HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
            connection.setConnectTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
            connection.setReadTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
            // The status is not checked here. getInputStream throws IOException for error
            // responses, which lands in the catch and returns null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so the pattern sees one string.
                total.append(line);
            }

            // The greedy ".*" makes the last " = " win. For example, "MD5 (file.zip) = abc123"
            // yields "abc123".
            Pattern p = Pattern.compile(".* = (.+)");
            Matcher m = p.matcher(total.toString());
            if (m.find()) {
                md5 = m.group(1);
            }
        } catch (IOException e) {
            Log.e(CLASS_TAG, "IOException getting MD5 Adjacent File - " + url, e);
        }

        return md5;
    }

    @Override
    public String post(List<NameValuePair> nameValuePairs, String url) {
        HttpURLConnection urlc = null;
        OutputStream out = null;
        try {
            URL postUrl = new URL(url);
            urlc = (HttpURLConnection) postUrl.openConnection();

            urlc.setRequestMethod("POST");
            urlc.setDoOutput(true);
            urlc.setRequestProperty("Accept",
                    "application/json");
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            urlc.setInstanceFollowRedirects(false);
            urlc.setDoInput(true);
            urlc.setConnectTimeout(TIMEOUT);
            urlc.setReadTimeout(TIMEOUT);

            // The body is the pairs form-encoded in UTF-8. For example, a=1 and b="x y" give
            // "a=1&b=x+y".
            String paramStr = URLEncodedUtils.format(nameValuePairs, UTF8);
            urlc.setRequestProperty("Content-Length",
                    String.valueOf(paramStr.getBytes(UTF8).length));
            // Fixed-length mode needs exactly this many bytes written. It uses the UTF-8 byte
            // count, not the character count.
            urlc.setFixedLengthStreamingMode(paramStr.getBytes(UTF8).length);

            out = new BufferedOutputStream(urlc.getOutputStream());
            out.write(paramStr.getBytes(UTF8));
            out.flush();
            out.close();

            int responseCode = urlc.getResponseCode();
            // A non-200 status returns null. Exceptions fall through to the empty string at the
            // end, so callers get different values for the two failures.
            if (responseCode != RESPONSE_CODE_200) {
                return null;
            }

            InputStream in = urlc.getInputStream();
            InputStreamReader isr = new InputStreamReader(in, Charset.forName(UTF8));
            Reader inr = new BufferedReader(isr);
            return readAll(inr);
        } catch (MalformedURLException e) {
            Log.e(CLASS_TAG, "MalformedURLException on POST - " + url, e);
        } catch (ProtocolException e) {
            Log.e(CLASS_TAG, "ProtocolException on POST - " + url, e);
        } catch (UnsupportedEncodingException e) {
            Log.e(CLASS_TAG, "UnsupportedEncodingException on POST - " + url, e);
        } catch (IOException e) {
            // The narrower IOException subclasses are caught above and only logged. This branch
            // logs nothing; it disconnects and closes the stream.
            if (urlc != null) urlc.disconnect();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    Log.e(CLASS_TAG, "really cannot close", ioe);
                }
            }
        }
        // Reached only after a caught exception; the success and non-200 paths return earlier.
        return "";
    }

    private boolean isConnectionAllowed(NetworkInfo networkInfo) {
        boolean useDataNetwork = isCellularDownloadAllowed();
        // Wi-Fi always passes and mobile passes only with the stored preference. Any other type,
        // such as Ethernet, is refused.
        return (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && useDataNetwork));
    }

    private boolean isConnectionGood(NetworkInfo networkInfo) {
        // isConnected is tested first, so a disconnected network gives false without sending the
        // probe.
        return networkInfo != null && networkInfo.isConnected() && !isWalledGardenConnection();
    }

    private boolean isWalledGardenConnection() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(WALLED_GARDEN_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // With redirects off, a portal's redirect shows up as a 3xx code instead of the
            // expected 204. Any code other than 204 counts as a portal.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
            urlConnection.setReadTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
            urlConnection.setUseCaches(false);

            // Opening the input stream performs the request
            urlConnection.getInputStream();

            return (urlConnection.getResponseCode() != WALLED_GARDEN_URL_REAL_RESPONSE_CODE);

        } catch (IOException e) {
            Log.e(NetworkService.class.getSimpleName(),
                    "Walled garden check - probably not a portal: exception " + e);
            // A probe that cannot complete, for example on a timeout, counts as no portal, so the
            // network can still be reported as good.
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Appends one char at a time until read returns -1. Surrogate pairs pass through as two chars,
     * unchanged.
     */
    private String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }
}
