/*
 * Reads named values from the asset label.properties and runs GET requests on threads of their
 * own. A lazily created shared instance serves both. Each labelValue call reloads the file, so a
 * read failure only prints a stack trace and the lookup finds nothing. get returns at once and
 * reports from the worker thread, through onSuccess with the UTF-8 body or onFailure with the
 * status or exception text.
 */
package com.example.carson_ho.webview_demo.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

/**
 * Labels: switches and numbers shipped in assets/label.properties. A missing label gives false,
 * or the default passed in. Also the HTTP GET that the reports go through.
 */
public class LabelUtil {
    private static LabelUtil labelUtil;

    public static LabelUtil getInstance() {
        // Created on first call; the class holds no instance fields, so any instance behaves
        // alike.
        if (labelUtil == null) {
            labelUtil = new LabelUtil();
        }
        return labelUtil;
    }

    /**
     * The whole file is loaded anew for each lookup; if opening or parsing fails, the empty or
     * partly loaded Properties gives null for the name.
     */
    private String label(Context context, String name) {
        Properties labels = new Properties();
        try (InputStream in = context.getAssets().open("label.properties")) {
            labels.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return labels.getProperty(name);
    }

    public boolean labelValue(Context context, String name) {
        // Boolean.parseBoolean is true only for "true" in any case, so a missing label, "1" or
        // "yes" all give false.
        return Boolean.parseBoolean(label(context, name));
    }

    public int labelValue(Context context, String name, int defaultValue) {
        String value = label(context, name);
        // Trims before parsing, so "3 " gives 3; a present but non-numeric value throws
        // NumberFormatException instead of falling back to the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * Runs on a background thread; callback is called there too. Only a 200 answer is a success.
     */
    public void get(final String url, final Map<String, String> headers, final ResponseCallback callback) {
        // A new thread per call that nothing joins, so get returns before the request is made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // A null headers map throws here inside the try, so it ends in onFailure with
                    // the NullPointerException text.
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // getResponseCode sends the request and blocks for the status line; a connect
                    // failure throws and ends in onFailure.
                    int code = connection.getResponseCode();
                    // Any other status, e.g. 204 or 500, is reported as "HTTP 204" or "HTTP 500"
                    // without reading the body.
                    if (code != HttpURLConnection.HTTP_OK) {
                        callback.onFailure("HTTP " + code);
                        return;
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                    callback.onSuccess(body.toString("UTF-8"));
                } catch (Exception e) {
                    // Gets the exception's class name and message; an exception thrown by
                    // onSuccess also lands here, so onFailure follows it.
                    callback.onFailure(e.toString());
                }
            }
        }).start();
    }

    public interface ResponseCallback {
        void onSuccess(String s);

        void onFailure(String s);
    }
}
