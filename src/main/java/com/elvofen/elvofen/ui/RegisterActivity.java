/*
 * A registration screen that collects an email address, first and last names, and the password
 * entered twice. doRegister validates these locally, then sends them to the web service. On
 * success it records a "registered" flag in the app's private shared preferences and finishes with
 * RESULT_OK. On failure it shows the service's error text or a fallback message, and the screen
 * stays open for another attempt.
 */
package com.elvofen.elvofen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.UiUtils;
import com.elvofen.elvofen.communication.WebServiceClient;

public class RegisterActivity extends Activity {

    private WebServiceClient webServiceClient;
    private EditText emailField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText passwordField;
    private EditText password2Field;
    private Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        webServiceClient = new WebServiceClient(this);

        emailField = (EditText) findViewById(R.id.editEmail);
        firstNameField = (EditText) findViewById(R.id.editFirstName);
        lastNameField = (EditText) findViewById(R.id.editLastName);
        passwordField = (EditText) findViewById(R.id.editPassword);
        password2Field = (EditText) findViewById(R.id.editPassword2);
        registerButton = (Button) findViewById(R.id.buttonRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRegister();
            }
        });
    }

    private void doRegister(){
        // Every field is trimmed, including both passwords, so leading and trailing spaces never
        // become part of the password that is sent.
        String email = emailField.getText().toString().trim();
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String password2 = password2Field.getText().toString().trim();

        // The checks run in order and stop at the first failure, showing a single message. The
        // email test only requires that both "@" and "." appear somewhere, so "a.b@c" passes.
        if(email == null || email.length() == 0 || !email.contains("@") || !email.contains(".")) {
            UiUtils.showError(this, "Input missing", "Please enter a valid email address");
            return;
        }
        if(firstName == null || firstName.length() == 0) {
            UiUtils.showError(this, "Input missing", "Please enter your first name");
            return;
        }
        if(lastName == null || lastName.length() == 0) {
            UiUtils.showError(this, "Input missing", "Please enter your last name");
            return;
        }
        if(password == null || password.length() == 0) {
            UiUtils.showError(this, "Input missing", "Please enter your password");
            return;
        }
        // compareTo returning 0 means exact, case-sensitive equality, so "Secret" and "secret" are
        // rejected.
        if(password2 == null || password.compareTo(password2) != 0) {
            UiUtils.showError(this, "Input missing", "The passwords do not match");
            return;
        }

        // Only the first password is sent. The second serves only the local match check.
        webServiceClient.RegisterWithEmail(email, password, firstName, lastName, new WebServiceClient.WebServiceClientCompletionHandler() {
            @Override
            public void OnSuccess(JsonObject response) {

                //tell the preferences that this user has now been registered
                SharedPreferences prefs = RegisterActivity.this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("registered", true);
                edit.commit();

                // RESULT_OK lets the activity that started this screen know that registration
                // completed.
                RegisterActivity.this.setResult(RESULT_OK);
                RegisterActivity.this.finish();
            }

            @Override
            public void OnFailure(String error) {
                // When the service gives no error text, a fixed fallback message is shown instead.
                if(error != null)
                    UiUtils.showError(RegisterActivity.this, "Error", error);
                else
                    UiUtils.showError(RegisterActivity.this, "Register error", "An error occurred while logging in with Facebook. Please try again.");
            }
        });
    }
}
