/*
 * Start screen that signs in. It points HttpService at the configured server and fills the form
 * from the stored USERNAME and _PASSWORD. If a PASSWORD is stored it signs in at once; otherwise
 * it shows the form. The request runs on OkHttp's thread and passes the code and body back to the
 * UI thread. There a good answer fills StaticContext, stores the credentials and opens
 * MainActivity, while any failure shows the form again with an error dialog.
 */
package com.gallevel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {
    View mLoginForm;
    EditText mUsername;
    EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Must be set before any request is built, because the request builders put ServerUrl in
        // front of each path.
        HttpService.ServerUrl = getString(R.string.server_url);
        mLoginForm = findViewById(R.id.frmLogin);
        mUsername = findViewById(R.id.txtUsername);
        mPassword = findViewById(R.id.txtPassword);
        Button btnLogin = findViewById(R.id.btnLogin);
        mUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        mPassword.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "_PASSWORD", ""));
        // A click signs in with whatever the form holds, not with the stored PASSWORD.
        btnLogin.setOnClickListener(v -> login(mUsername.getText().toString(), mPassword.getText().toString()));

        String password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");
        if (password.isEmpty()) {
            mLoginForm.setVisibility(View.VISIBLE);
        } else {
            // Automatic sign-in takes the user name from the field filled from USERNAME, and the
            // password from PASSWORD.
            login(mUsername.getText().toString(), password);
        }
    }

    void login(String username, String password) {
        // Hidden for the whole request and shown again only through showError, so the button can't
        // send a second request meanwhile.
        mLoginForm.setVisibility(View.GONE);
        HttpService.getHttpClientClearText().newCall(HttpService.getLoginRequest(username, password)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> showError("Unable to connect to the server"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                // The body is read here on the network thread, since string() performs I/O and
                // consumes the body. Only plain values cross over to the UI thread.
                String body = response.body().string();
                runOnUiThread(() -> onLoginResponse(code, body, username, password));
            }
        });
    }

    void onLoginResponse(int code, String body, String username, String password) {
        // Only 401 counts as bad credentials. Any other code goes on to JSON parsing, and a body
        // missing any of the three objects is reported as a connection problem.
        if (code == 401) {
            showError("Invalid Credentials.");
            return;
        }
        try {
            JSONObject answer = new JSONObject(body);
            StaticContext.Settings = answer.getJSONObject("Settings");
            StaticContext.Services = answer.getJSONObject("Services");
            StaticContext.User = answer.getJSONObject("User");
        } catch (Exception e) {
            showError("Unable to connect to the server");
            return;
        }
        // Credentials are stored only after all three objects have parsed, so a failed answer
        // never replaces saved ones. PASSWORD drives the next automatic sign-in, while _PASSWORD
        // refills the form after setLoggedOut removes PASSWORD.
        SharedPreferenceHelper.setSharedPreferenceString(this, "USERNAME", username);
        SharedPreferenceHelper.setSharedPreferenceString(this, "PASSWORD", password);
        SharedPreferenceHelper.setSharedPreferenceString(this, "_PASSWORD", password);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the splash screen out of the back stack.
        finish();
    }

    private void showError(String message) {
        mLoginForm.setVisibility(View.VISIBLE);
        DialogTools.showError(this, message, true);
    }
}
