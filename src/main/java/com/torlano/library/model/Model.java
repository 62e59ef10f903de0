package com.torlano.library.model;

import android.content.Context;
import android.util.Log;

import com.torlano.library.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The one library model, created by the app's start; getInstance() gives null before that.
 */
public class Model {
    private static Model instance = null;

    private final Context context;
    public AppInterface app;
    private boolean appInForeground = false;

    public Model(Context context, AppInterface app) {
        this.context = context.getApplicationContext();
        this.app = app;
        instance = this;
    }

    public static Model getInstance() {
        return instance;
    }

    /**
     * True while a screen of the app is resumed.
     */
    public boolean isAppInForeground() {
        return appInForeground;
    }

    public void setAppInForeground(boolean appInForeground) {
        this.appInForeground = appInForeground;
    }

    /**
     * Registers the push token with the app's id at the token API, on the caller's thread. A
     * failure is logged and ends there.
     */
    public void update_token_api(String token) {
        HttpURLConnection httpcon = null;
        try {
            byte[] body = ("app=" + app.getAppId() + "&token=" + URLEncoder.encode(token, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8);
            httpcon = (HttpURLConnection) new URL(context.getString(R.string.token_api_url)).openConnection();
            httpcon.setConnectTimeout(20000);
            httpcon.setReadTimeout(20000);
            httpcon.setDoOutput(true);
            httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = httpcon.getOutputStream()) {
                out.write(body);
            }
            int status = httpcon.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) Log.w("Model", "Token API answered " + status);
        } catch (Exception e) {
            Log.w("Model", "Token registration failed", e);
        } finally {
            if (httpcon != null) httpcon.disconnect();
        }
    }
}
