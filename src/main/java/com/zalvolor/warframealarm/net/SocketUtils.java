/*
 * Opens an input stream for a URL by trying up to five connection setups in a fixed order and
 * stopping at the first one that returns a stream. Each attempt opens a fresh connection from the
 * URL. A failure is logged and only sets the gotError flag, which decides whether the next attempt
 * runs. The three secure attempts cast the connection to HttpsURLConnection, so for a plain http
 * URL those casts throw and control falls through to the following attempt.
 */
package com.zalvolor.warframealarm.net;

import android.util.Log;

import com.zalvolor.warframealarm.ViewActivity;
import com.zalvolor.warframealarm.utils.TLSSocketFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SocketUtils {
    public static final String TAG = "SocketUtils";

    // Tries several connection strategies in turn until one yields a stream; returns null if all fail.
    public static InputStream getIS(URL url) {
        InputStream useThisOne = null;
        // This flag alone gates each fallback block; a success clears it, so every later block is
        // skipped.
        boolean gotError = false;
        try {
            if (ViewActivity.debugIt) {
                Log.i(TAG, "HttpURLConnection");
            }
            // openConnection does not connect by itself; getInputStream performs the connect and
            // request, so network and HTTP errors surface on the next line.
            HttpURLConnection myConnection = (HttpURLConnection) url.openConnection();
            useThisOne = myConnection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error: " + e.getMessage());
            gotError = true;
        }
        if (gotError) {
            try {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "HttpsURLConnection");
                }
                HttpsURLConnection myConnection2 = (HttpsURLConnection) url.openConnection();
                // Replaces the connection's default socket factory with one from a newly
                // initialised TLS context.
                myConnection2.setSSLSocketFactory(createSslSocketFactory());
                useThisOne = myConnection2.getInputStream();
                gotError = false;
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.e(TAG, "error: " + e2.getMessage());
                gotError = true;
            }
        }
        if (gotError) {
            try {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "HttpsURLConnection with TLSSocketFactory socket");
                }
                HttpsURLConnection myConnection3 = (HttpsURLConnection) url.openConnection();
                // The third attempt installs a TLSSocketFactory instance in place of the default
                // factory.
                myConnection3.setSSLSocketFactory(new TLSSocketFactory());
                useThisOne = myConnection3.getInputStream();
                gotError = false;
            } catch (Exception e3) {
                e3.printStackTrace();
                Log.e(TAG, "error: " + e3.getMessage());
                gotError = true;
            }
        }
        if (gotError) {
            try {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "HttpURLConnection-->with longer timeout..");
                }
                HttpURLConnection myConnection4 = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is raised, to 50000 ms; the read timeout keeps its
                // default.
                myConnection4.setConnectTimeout(50000);
                useThisOne = myConnection4.getInputStream();
                gotError = false;
            } catch (Exception e4) {
                e4.printStackTrace();
                Log.e(TAG, "error: " + e4.getMessage());
                gotError = true;
            }
        }
        // The last attempt never resets gotError, since no step follows it; if it fails,
        // useThisOne stays null.
        if (gotError) {
            try {
                if (ViewActivity.debugIt) {
                    Log.i(TAG, "HttpsURLConnection-->with longer timeout..");
                }
                HttpsURLConnection myConnection5 = (HttpsURLConnection) url.openConnection();
                myConnection5.setSSLSocketFactory(createSslSocketFactory());
                myConnection5.setConnectTimeout(50000);
                useThisOne = myConnection5.getInputStream();
            } catch (Exception e5) {
                e5.printStackTrace();
                Log.e(TAG, "error: " + e5.getMessage());
            }
        }
        return useThisOne;
    }

    /**
     * Builds the factory from a fresh TLS context with default key managers and a new
     * SecureRandom; any exception propagates to the caller's catch, which moves on to the next
     * attempt.
     */
    private static SSLSocketFactory createSslSocketFactory() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // null trust managers select the platform's default certificate validation
        sslContext.init(null, null, new SecureRandom());
        return sslContext.getSocketFactory();
    }
}
