/*
 * Logs the user in with an email and password through WebServiceClient.LoginWithEmail, or starts
 * RegisterActivity for a result. A successful login writes the "registered" flag to shared
 * preferences before it finishes. A registration that returns RESULT_OK is handled in
 * onActivityResult, so the caller gets the same result by either path. A failed login shows the
 * server's error message and keeps this screen open.
 */
package com.elvofen.elvofen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.UiUtils;
import com.elvofen.elvofen.communication.WebServiceClient;

/**
 * Asks the user to log in before contacting the breeder named in the "name" extra, or to
 * register. Either way it finishes with RESULT_OK once the user is registered.
 */
public class LoginActivity extends Activity {

    /**
     * This request code is how onActivityResult tells a returning registration apart from any
     * other result.
     */
    private static final int REQUEST_REGISTER = 1;

    private WebServiceClient webServiceClient;
    private EditText emailField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        webServiceClient = new WebServiceClient(this);

        TextView loginText = (TextView) findViewById(R.id.loginText);
        loginText.setText(String.format("Log in or register to contact %s", getIntent().getStringExtra("name")));

        emailField = (EditText) findViewById(R.id.editEmail);
        passwordField = (EditText) findViewById(R.id.editPassword);

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });

        findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen is started for a result so that its RESULT_OK can come back here and
                // close this screen as well.
                startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_REGISTER);
            }
        });
    }

    private void doLogin() {
        String email = emailField.getText().toString().trim();
        // The password is trimmed like the email, so any spaces typed before or after it are not
        // sent.
        String password = passwordField.getText().toString().trim();

        // The email is checked before the password, so only the first missing field is reported.
        if (email.length() == 0) {
            UiUtils.showError(this, "Input missing", "Please enter your email address");
            return;
        }
        if (password.length() == 0) {
            UiUtils.showError(this, "Input missing", "Please enter your password");
            return;
        }

        webServiceClient.LoginWithEmail(email, password, new WebServiceClient.WebServiceClientCompletionHandler() {
            @Override
            public void OnSuccess(JsonObject response) {
                // The same flag that RegisterActivity sets, in the preferences named after the
                // package.
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                // commit writes the flag synchronously, so it is already stored when finish hands
                // control back to the caller.
                prefs.edit().putBoolean("registered", true).commit();

                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void OnFailure(String error) {
                UiUtils.showError(LoginActivity.this, "Error", error);
            }
        });
    }

    /**
     * Any other outcome, such as a cancelled registration, leaves the login form open for another
     * try.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A completed registration counts as a login.
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
