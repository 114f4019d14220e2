/*
 * Lets the user change their account password by sending the stored username with the current and
 * new passwords to the server, then updating the stored passwords. The current-password field is
 * pre-filled from preferences when the screen opens. Tapping the button builds the request from
 * the fields' text at that moment and runs it asynchronously on OkHttp's client. The callback
 * reads the response off the main thread, then moves to the UI thread to update preferences and
 * show a dialog.
 */
package com.gallevel;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ChangePasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Change Password");
        // The toolbar's back arrow just closes this screen; nothing is saved.
        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });
        Button btnChPwd = findViewById(R.id.btnChPasswd);
        TextInputEditText txtCurrentPassword = findViewById(R.id.txtCurrentPassword);
        TextInputEditText txtNewPassword = findViewById(R.id.txtNewPassword);
        // The stored "PASSWORD" value is shown as the current password, so the user usually only
        // types the new one.
        txtCurrentPassword.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""));
        btnChPwd.setOnClickListener(v -> {
            // The username comes from preferences and both passwords from the fields, read on each
            // tap. Several taps send several requests, since nothing disables the button while one
            // is pending.
            HttpService.getHttpClientClearText().newCall(HttpService.getChPasswdRequest(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""), txtCurrentPassword.getText().toString(), txtNewPassword.getText().toString())).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // OkHttp calls back on its own thread, and dialogs must be shown on the UI
                    // thread.
                    ChangePasswordActivity.this.runOnUiThread(() -> {
                        DialogTools.showError(ChangePasswordActivity.this, "Unable to connect to the server", true);
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The answer is read here: Android refuses network reads on the main thread.
                    final String body;
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        // A failed body read is routed to onFailure so the user sees the same
                        // connection error as a network failure.
                        onFailure(call, e);
                        return;
                    }
                    ChangePasswordActivity.this.runOnUiThread(() -> {
                        try {
                            // Success is a substring test: any body containing "true" anywhere
                            // counts, for example {"ok":true}. Any other body shows the
                            // credentials error.
                            if (body.contains("true")) {
                                // "PASSWORD" is always replaced on success. "_PASSWORD" is
                                // replaced only when it equals the current-password field, so a
                                // different "_PASSWORD" value is left untouched.
                                SharedPreferenceHelper.setSharedPreferenceString(ChangePasswordActivity.this, "PASSWORD", txtNewPassword.getText().toString());
                                if (SharedPreferenceHelper.getSharedPreferenceString(ChangePasswordActivity.this, "_PASSWORD", "").equals(txtCurrentPassword.getText().toString())) {
                                    SharedPreferenceHelper.setSharedPreferenceString(ChangePasswordActivity.this, "_PASSWORD", txtNewPassword.getText().toString());
                                }
                                DialogTools.showMessage(ChangePasswordActivity.this, "Your new password has been set", "", "OK", (dialog, which) -> {
                                    ChangePasswordActivity.this.finish();
                                }, true);
                                // Returning here skips the invalid-credentials error below.
                                return;
                            }
                            DialogTools.showError(ChangePasswordActivity.this, "Invalid Credentials.", true);
                        } catch (Exception e) {
                            DialogTools.showError(ChangePasswordActivity.this, "Cannot perform operation at this time", true);
                            e.printStackTrace();
                        }
                    });
                }
            });
        });
    }
}
