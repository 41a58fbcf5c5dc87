/*
 * Opens the request's URL, writes a POST body when there is one, checks the status code and reads
 * the whole answer. It then passes the UTF-8 text through the request's processor and on to
 * getResult, and the connection is disconnected in every outcome.
 */
package com.welberex.f2p.network;

import android.content.Context;

import com.welberex.f2p.data.RequestData;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Sends a request over HTTP(S) on the calling thread and hands its JSON answer to the request's
 * getResult. Failures to connect, answers other than 2xx and answers that are not JSON are
 * thrown as LibException.
 */
public class RequestProcessor {
    private static final int TIMEOUT_MS = 15000;

    /**
     * Blocks the calling thread for up to both timeouts, so it must be called off the Android main
     * thread.
     */
    public static <T> T sendRequest(Context context, RequestData<JSONObject, T> request) throws LibException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) request.getUrl().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.getMethod().name());
            // A GET, or a POST with no body, sends neither a body nor a Content-Type header.
            if (request.getMethod() == RequestData.Method.POST && request.getBody() != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.isJsonBody()
                        ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 200 and 204 give 2 and pass, while
            // 304 and 404 give 3 and 4 and throw.
            if (code / 100 != 2)
                throw new LibException("Server answered HTTP " + code + " for " + request.getUrl());
            InputStream in = connection.getInputStream();
            // All bytes are collected before decoding, so a multibyte UTF-8 character split across
            // two 4096-byte reads still decodes correctly.
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                text.write(buf, 0, n);
            in.close();
            return request.getResult(request.getProcessor().process(text.toString("UTF-8")));
        } catch (IOException e) {
            throw new LibException("Request to " + request.getUrl() + " failed", e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
