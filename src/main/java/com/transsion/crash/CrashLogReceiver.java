/*
 * Decides on each broadcast whether stored crash logs are due for upload, packs them into one
 * batch and hands that batch to a background LogUploadTask, which posts it back through postPlain
 * or postHttps. Two preference keys hold the text: "crashlog" gathers new entries from
 * CrashLogBuilder, and "crashlog_requst" holds the batch in flight until the server replies with
 * code 1000. A batch that is not acknowledged stays stored and goes ahead of newer entries on the
 * next due broadcast. The "dif" and "old_update" timestamps pace the attempts.
 */
package com.transsion.crash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class CrashLogReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = "crashlog_carsh";

    /**
     * PEM text that postHttps parses into the single certificate entry of the key store it uses to
     * check the server.
     */
    public static final String CA_CERT =  "-----BEGIN CERTIFICATE-----\n" +
            "MIIDqTCCApGgAwIBAgIJAJ+azHuwPp4fMA0GCSqGSIb3DQEBBQUAMGoxCzAJBgNV\n" +
            "BAYTAklSMQ8wDQYDVQQIDAZEdWJsaW4xDzANBgNVBAcMBkR1YmxpbjESMBAGA1UE\n" +
            "CgwJVHJhbnNhY21lMQswCQYDVQQLDAJNSTEYMBYGA1UEAwwPKi50cmFuc2FjbWUu\n" +
            "Y29tMCAXDTE3MDYxMjAyNDMzN1oYDzIxMTcwNTE5MDI0MzM3WjBqMQswCQYDVQQG\n" +
            "EwJJUjEPMA0GA1UECAwGRHVibGluMQ8wDQYDVQQHDAZEdWJsaW4xEjAQBgNVBAoM\n" +
            "CVRyYW5zYWNtZTELMAkGA1UECwwCTUkxGDAWBgNVBAMMDyoudHJhbnNhY21lLmNv\n" +
            "bTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKFWTX1Dna21J/39iGH8\n" +
            "SC1dfL32cKDhXIVJXE4CFFOrRMV4WnkpXPuKyVNsHFvZgV+O0kEzkuJbjH4LXG+G\n" +
            "RIyVWdvqPdAtJ7tsSqMJ0gsXz9OR1qq3/03nHmF5tFqG5FjrD+Re6bKfdBPiFyGZ\n" +
            "geg18qDWTfYMrLtpWCEXzg2tpqUFC4jout8B9qiog9jMxcMOPK9Jp2DTS47vzVbm\n" +
            "aCeJqdbDEdnqhHBjWCJE5M9LVHsgOppZdC1fiEw/whsmIs1MgE28ni7U1hCtfSXC\n" +
            "VI9XSgf/mMbW+dHrR6WAM6blSWIq4t0/i2ShvCyj4cPwCUrfqduKok5QIDxAhntT\n" +
            "CLcCAwEAAaNQME4wHQYDVR0OBBYEFJuWxabIctDYK0ckvNM+qKaJ7eE8MB8GA1Ud\n" +
            "IwQYMBaAFJuWxabIctDYK0ckvNM+qKaJ7eE8MAwGA1UdEwQFMAMBAf8wDQYJKoZI\n" +
            "hvcNAQEFBQADggEBAF6xKH0B3VN+YV8WFlWN4DybIdPyS6/y4uuoxBB3Mo1l2TXE\n" +
            "SPzGNC02X8oRfBsRMS5MnOhitGntJh9pLR0nd2/E1OISK2SXNj6PIv4sZTkR5pWH\n" +
            "78uhcfk2ZYivP4cZKYheO3zUCOMCPsNN1F6pJMzEHMeMoUXhpuGn1m3mBiwBIac0\n" +
            "1+L33eU6L2QfwQ1DMOvSwkuRNDoXcuYihye4eMrdbg/2EbzRDONISDehlTUhBK4Q\n" +
            "PTlmVk51ZOF7/K+6B584wtfPaLxm10P49cQZ0V+k/uAfbncnafEDNFxw7QnjasuU\n" +
            "1A+61yMmoW2OrDAswJDjfN1zlQkIk998XC0+u+g=\n" +
            "-----END CERTIFICATE-----";

    /**
     * Uploading needs the enabled flag, which defaults to true when never set, a connected active
     * network and both timing checks. Any failed check returns without changing stored state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CrashPrefs.getBoolean2(context, CrashStore.OPEN_CRASH_KEY, true)) return;
        if (!CrashUtils.isNetworkConnected(context)) return;

        // "dif" marks the last attempt, acknowledged or not. When it was never stored it reads as
        // 0, so the first gap is huge and passes.
        long lastAttempt = CrashPrefs.getLong2(context, "dif", 0);
        long sinceAttempt = System.currentTimeMillis() - lastAttempt;

        // "old_update" is written only after the server answers with code 1000. After a failed
        // upload sinceUpdate keeps growing, so the next broadcast that is also 20 s past "dif"
        // tries again.
        long old_update = CrashPrefs.getLong2(context, "old_update", 0);
        long sinceUpdate = System.currentTimeMillis() - old_update;
        Log.e(LOG_TAG, "crashlog_carsh_difference--" + sinceUpdate);

        // Example: an attempt 15 s ago blocks this even when sinceUpdate is large. "dif" is
        // stamped after sendPendingLogs returns, even when there was nothing to send or the logs
        // were dropped for size.
        if ((sinceUpdate > CrashStore.getInterval()) && (sinceAttempt > 20000)) {
            sendPendingLogs(context);
            CrashPrefs.putLong(context, "dif", System.currentTimeMillis());
        }
    }

    private void sendPendingLogs(Context context) {
        // Both keys are read and then removed at once, so crashes recorded after this start a
        // fresh "crashlog" array. The batch in flight is written back below under
        // "crashlog_requst".
        String crashlog_his = CrashPrefs.getString2(context, "crashlog", "");
        String crashlog_requst_his = CrashPrefs.getString2(context, "crashlog_requst", "");

        CrashPrefs.remove(context, "crashlog");
        CrashPrefs.remove(context, "crashlog_requst");

        if ((crashlog_his.length() > 0) || (crashlog_requst_his.length() > 0)) {
            // Over the size cap: drop everything if the new logs alone are too big, else drop the pending request
            if ((crashlog_his.length() + crashlog_requst_his.length()) > 307200) {
                // Example: 310000 new characters end here with nothing sent. With 250000 new and
                // 100000 pending, this check is skipped and only the pending text is dropped.
                if (!(crashlog_his.length() < 307200)) {
                    CrashPrefs.remove(context, "crashlog");
                    CrashPrefs.remove(context, "crashlog_requst");
                    return;
                }
                CrashPrefs.remove(context, "crashlog_requst");
                crashlog_requst_his = "";
            }

            // Only the new entries are extended, since entries in the pending batch were already
            // extended when that batch was built here. Merging with the pending text first keeps
            // the older crashes at the front.
            crashlog_his = CrashLogBuilder.withDeviceInfo(context, crashlog_his);
            String batch = CrashLogBuilder.mergeLogs(crashlog_requst_his, crashlog_his);
            // The batch is stored before the upload starts, so a failed request or an ended
            // process leaves it for the next due broadcast to resend with newer logs.
            CrashPrefs.putString(context, "crashlog_requst", batch);

            // A separate thread is used because onReceive runs on the main thread, where Android
            // does not allow network I/O.
            new Thread(new LogUploadTask(this, context, batch)).start();
        }
    }

    /**
     * Send log data over HTTP.
     */
    final void postPlain(Context context, final String url, final Map params) {
        // Posts params as a form body with 5 s connect and read timeouts. Only a reply of HTTP 200
        // whose JSON "code" is 1000 clears the batch in flight and stamps "old_update"; any other
        // status, code or exception leaves both keys as they were.
        HttpURLConnection httpUrlConnection = null;
        try {
            httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();
            httpUrlConnection.setConnectTimeout(5000);
            httpUrlConnection.setReadTimeout(5000);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            if (params != null && params.size() > 0) {
                DataOutputStream out = new DataOutputStream(httpUrlConnection.getOutputStream());
                StringBuffer body = new StringBuffer();
                Set keys = params.keySet();
                for (Object key : keys) {
                    body.append(key + "=" + params.get(key) + "&");
                }
                // Removes the '&' after the last pair, giving a body such as
                // appName=x&logName=crash_log&logData=..., with pairs in map order. The size check
                // above ensures there is at least one character to delete.
                body.deleteCharAt(body.length() - 1);
                out.writeBytes(body.toString());
                out.flush();
                out.close();
            }
            httpUrlConnection.connect();

            // A 200 body that is not a JSON object with an integer "code" makes the parse throw,
            // and the catch below only logs it.
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String res = readStream(httpUrlConnection.getInputStream());
                JSONObject jsonObject = new JSONObject(res);
                int code = jsonObject.getInt("code");
                if (code == 1000) {
                    Log.e(LOG_TAG, "success");
                    if (context != null) {
                        CrashPrefs.remove(context, "crashlog_requst");
                        CrashPrefs.putLong(context, "old_update", System.currentTimeMillis());
                    }
                } else {
                    Log.e(LOG_TAG, "fail");
                }
            } else {
                Log.i(LOG_TAG, "fail1");
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception--" + e.toString());
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    /**
     * Send log data over HTTPS, trusting only the bundled CA certificate.
     */
    final void postHttps(Context context, final String url, final Map params) {
        // Request and reply handling match postPlain. The difference is that this connection gets
        // its own socket factory, whose key store holds CA_CERT alone, so the server chain is
        // checked against that certificate instead of the platform's default set.
        HttpsURLConnection httpUrlConnection = null;
        try {
            httpUrlConnection = (HttpsURLConnection) new URL(url).openConnection();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new ByteArrayInputStream(CA_CERT.getBytes());
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, so the one entry added next is all it
            // contains.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslCon = SSLContext.getInstance("TLS");
            sslCon.init(null, tmf.getTrustManagers(), null);
            httpUrlConnection.setSSLSocketFactory(sslCon.getSocketFactory());

            httpUrlConnection.setConnectTimeout(5000);
            httpUrlConnection.setReadTimeout(5000);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            if (params != null && params.size() > 0) {
                DataOutputStream out = new DataOutputStream(httpUrlConnection.getOutputStream());
                StringBuffer body = new StringBuffer();
                Set keys = params.keySet();
                for (Object key : keys) {
                    body.append(key + "=" + params.get(key) + "&");
                }
                body.deleteCharAt(body.length() - 1);
                out.writeBytes(body.toString());
                out.flush();
                out.close();
            }
            httpUrlConnection.connect();

            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String res = readStream(httpUrlConnection.getInputStream());
                JSONObject jsonObject = new JSONObject(res);
                int code = jsonObject.getInt("code");
                if (code == 1000) {
                    Log.e(LOG_TAG, "success");
                    if (context != null) {
                        CrashPrefs.remove(context, "crashlog_requst");
                        CrashPrefs.putLong(context, "old_update", System.currentTimeMillis());
                    }
                } else {
                    Log.e(LOG_TAG, "fail");
                }
            } else {
                Log.i(LOG_TAG, "fail1");
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception--" + e.toString());
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    /**
     * Read the content of stream data to string.
     */
    private String readStream(InputStream is) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 4];
            int readLen = 0;
            // Reads 4096-byte chunks until read returns -1 at the end of the stream, then decodes
            // the bytes with the platform default charset. A null return after an IOException
            // makes the caller's JSON parse fail into its catch.
            while ((readLen = is.read(buffer, 0, 1024 * 4)) > 0) {
                bo.write(buffer, 0, readLen);
            }
            return new String(bo.toByteArray());
        } catch (IOException e) {
            Log.i(LOG_TAG, "Exception1--" + e.toString());
            return null;
        }
    }
}
