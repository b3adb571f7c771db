/*
 * Collects the sender's name, email and message and passes them to WebServiceClient.ContactBreeder
 * with the breeder and pet ids from the starting intent. The Send button runs doSend, which checks
 * the trimmed fields in order and stops at the first failure with an error dialog. The request's
 * completion handler then either finishes the screen or shows the server's error and leaves the
 * form as typed, so the user can send again.
 */
package com.elvofen.elvofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.UiUtils;
import com.elvofen.elvofen.communication.WebServiceClient;

/**
 * Sends a message about the pet in the "pet" extra to the breeder in the "breeder" extra, named in
 * "name". Finishes with RESULT_OK once the message is sent.
 */
public class ContactActivity extends ActionBarActivity {

    private WebServiceClient webServiceClient;
    private EditText nameField;
    private EditText emailField;
    private EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        webServiceClient = new WebServiceClient(this);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // String.format writes "null" when the "name" extra is missing, so the title reads
        // "Contact null".
        getSupportActionBar().setTitle(String.format("Contact %s", getIntent().getStringExtra("name")));

        nameField = (EditText) findViewById(R.id.editName);
        emailField = (EditText) findViewById(R.id.editEmail);
        messageField = (EditText) findViewById(R.id.editMessage);

        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSend();
            }
        });
    }

    private void doSend() {
        String name = nameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String message = messageField.getText().toString().trim();

        if (name.length() == 0) {
            UiUtils.showError(this, "Input missing", "Please enter your name");
            return;
        }
        if (!email.contains("@") || !email.contains(".")) {
            UiUtils.showError(this, "Input missing", "Please enter a valid email address");
            return;
        }

        Intent intent = getIntent();
        // Either id is 0 when its extra is missing, because 0 is the default given to
        // getLongExtra.
        webServiceClient.ContactBreeder(intent.getLongExtra("breeder", 0), intent.getLongExtra("pet", 0), name, email, message,
                new WebServiceClient.WebServiceClientCompletionHandler() {
                    @Override
                    public void OnSuccess(JsonObject response) {
                        // The result is set before finish so that the calling screen receives
                        // RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void OnFailure(String error) {
                        UiUtils.showError(ContactActivity.this, "Error", error);
                    }
                });
    }
}
