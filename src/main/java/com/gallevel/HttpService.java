package com.gallevel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpService {
    /**
     * The provider's server, set from the server_url setting by SplashScreen.
     */
    static String ServerUrl = "";
    private static final OkHttpClient mClearTextClient = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
            .build();

    public static OkHttpClient getHttpClientClearText() {
        return mClearTextClient;
    }

    /**
     * The server answers 200 with the Settings, Services and User objects, or 401.
     */
    public static Request getLoginRequest(String username, String password) {
        return new Request.Builder().url(ServerUrl + "Login")
                .post(new FormBody.Builder().add("Username", username).add("Password", password).build())
                .build();
    }

    /**
     * The server's answer holds "true" when the password was changed.
     */
    public static Request getChPasswdRequest(String username, String currentPassword, String newPassword) {
        return new Request.Builder().url(ServerUrl + "ChangePassword")
                .post(new FormBody.Builder().add("Username", username).add("Password", currentPassword)
                        .add("NewPassword", newPassword).build())
                .build();
    }

    /**
     * Opens the URL that the server's settings hold under key.
     */
    public static void performAction(Activity activity, String key) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StaticContext.Settings.getString(key))));
        } catch (Exception ignored) {
        }
    }
}
