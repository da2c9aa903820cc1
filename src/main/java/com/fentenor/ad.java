/*
 * Runs each request on a new thread named AdhocHttp, blocks there on HttpURLConnection and hands
 * the outcome to the caller's ac. Only an IOException counts as no answer. Any status, including
 * 4xx and 5xx, goes to onSuccess with whatever body came back. The singleton has no fields, so
 * concurrent requests share no state.
 */
package com.fentenor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends requests on a thread of their own and answers there. The system property adhoc.server
 * (an origin such as http://127.0.0.1:8080) sends requests for the experiment server there.
 */
public class ad {
    private static final String SERVER = "https://experiment.abtest.example";
    private static final ad INSTANCE = new ad();

    public static ad a() {
        return INSTANCE;
    }

    public void a(final ae request, final ac callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                af result;
                try {
                    result = send(request);
                } catch (IOException exception) {
                    // A failure carries code 0 and null body text, and af.a(result) later turns
                    // the stored exception into a message.
                    callback.onFailed(request, new af(0, null, exception));
                    return;
                }
                callback.onSuccess(request, result);
            }
        }, "AdhocHttp").start();
    }

    private static af send(ae request) throws IOException {
        String url = request.mUrl;
        String server = System.getProperty("adhoc.server");
        // Only the fixed origin is swapped: the rest of the URL, such as /get_flags?client_id=…,
        // is appended to the property's value, and other URLs go out untouched.
        if (server != null && url.startsWith(SERVER)) {
            url = server + url.substring(SERVER.length());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A timeout of 0, the default when ae.a(int) was never called, makes HttpURLConnection
            // wait indefinitely.
            connection.setConnectTimeout(request.mTimeout);
            connection.setReadTimeout(request.mTimeout);
            if (request.mBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(request.mBody.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // At 400 and above the body is on the error stream, which may be null; the text is
            // then empty rather than null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new af(code, body.toString("UTF-8"), null);
        } finally {
            connection.disconnect();
        }
    }
}
