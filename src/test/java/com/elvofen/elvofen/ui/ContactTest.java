/*
 * Drives the contact flow on the Robolectric main looper, starting from Bella's details screen
 * opened from the main menu. While the user is not registered, call and email each start
 * LoginActivity for result, and the action runs only after that result comes back as RESULT_OK.
 * Each screen is built from the intent the previous screen started, so it sees the extras the app
 * passes: name, pet and breeder. ContactActivity's send is checked against local validation, an
 * unavailable stub server and success. A second test registers a new account and logs in again
 * with it, sharing the "registered" flag in SharedPreferences.
 */
package com.elvofen.elvofen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvofen.apistub.ApiServer;
import com.elvofen.elvofen.MainActivity;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private Application app;

    @Before
    public void start() throws Exception {
        app = Screens.install();
    }

    /** Main menu → Cats → tap Bella's page: her details screen from the app's own intent. */
    private static PetDetailsActivity bella() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.catsLayout).performClick();
        // A one-element array lets the lambda hand back the page it found. Pages are matched by
        // name rather than taken by child index.
        View[] page = new View[1];
        Screens.settle(main, () -> {
            ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
            // The null check covers the time before the list screen is inflated, and settle
            // retries until Bella's page exists.
            for (int i = 0; pager != null && i < pager.getChildCount(); i++)
                if ("Bella".equals(((TextView) pager.getChildAt(i).findViewById(R.id.petNameView)).getText().toString()))
                    page[0] = pager.getChildAt(i);
            return page[0] != null;
        });
        page[0].findViewById(R.id.petImageLayout).performClick();
        return build(PetDetailsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Builds the screen from the app's intent, which must name it. */
    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        // Fails at once if the app started some other screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps a contact button while not registered: LoginActivity comes first; the action waits for it. */
    private static Intent tapAndLogIn(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // Because login is started for result, the pending call or email can only run once
        // receiveResult delivers RESULT_OK below.
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Meadow Cats", login.getStringExtra("name"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No confirmation may be showing yet: the action must wait for the login to finish.
        assertTrue(dialog == null || !dialog.isShowing());
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);
        return login;
    }

    /** Call and email on one screen: each resumes after login. Returns the ContactActivity intent. */
    private static Intent callAndEmail(Activity screen, int phone, int email) {
        tapAndLogIn(screen, phone);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // After login the call is confirmed in a dialog that names the breeder.
        assertEquals("Call Meadow Cats?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button, so the call intent is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02079460101", call.getDataString());

        tapAndLogIn(screen, email);
        // Unlike the call, email opens ContactActivity for result. Its ids are 1 for both Bella
        // and her breeder.
        Intent contact = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("Meadow Cats", contact.getStringExtra("name"));
        assertEquals(1L, contact.getLongExtra("pet", 0));
        assertEquals(1L, contact.getLongExtra("breeder", 0));
        return contact;
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog was shown, so callers can compare with equals
        // directly.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static void sentToast(Activity caller, Intent contact, int resultCode) {
        ShadowToast.reset();
        // Hands the ContactActivity result to the screen that started it, which is expected to
        // toast on success.
        shadowOf(caller).receiveResult(contact, resultCode, null);
        assertEquals("Your message has been sent!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callAndEmailResumeAfterLoginAndTheMessageIsSent() throws Exception {
        PetDetailsActivity details = bella();
        Intent fromDetails = callAndEmail(details, R.id.buttonPhone, R.id.buttonEmail);
        details.findViewById(R.id.topLayout).performClick();
        // On the breeder screen the phone and email text views serve as the contact buttons.
        Activity breeder = build(BreederDetailsActivity.class, shadowOf(details).getNextStartedActivity());
        Intent fromBreeder = callAndEmail(breeder, R.id.contactPhoneTextView, R.id.contactEmailTextView);

        ContactActivity contact = build(ContactActivity.class, fromBreeder);
        assertEquals("Contact Meadow Cats", contact.getSupportActionBar().getTitle().toString());
        type(contact, R.id.editName, "Ann Lee");
        type(contact, R.id.editMessage, "Is Bella still available?");
        contact.findViewById(R.id.buttonSend).performClick();
        // Name and message alone are refused: the email field is validated before any request is
        // made.
        assertEquals("Please enter a valid email address", message());

        type(contact, R.id.editEmail, "ann@example.com");
        ApiServer.setAvailable(false);
        // With the stub server unavailable, the send ends in the server's error dialog and the
        // screen stays open for a retry.
        contact.findViewById(R.id.buttonSend).performClick();
        Screens.settle(contact, () -> message().equals("Service unavailable"));
        assertFalse(contact.isFinishing());

        ApiServer.setAvailable(true);
        contact.findViewById(R.id.buttonSend).performClick();
        // A successful send finishes ContactActivity with RESULT_OK. That code is passed to the
        // breeder screen, and the details screen gets RESULT_OK directly; both must then show the
        // sent toast.
        Screens.settle(contact, contact::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());
        sentToast(breeder, fromBreeder, shadowOf(contact).getResultCode());
        sentToast(details, fromDetails, Activity.RESULT_OK);
    }

    @Test
    public void registerFromLoginThenLogInWithTheSameEmailAndPassword() throws Exception {
        PetDetailsActivity details = bella();
        details.findViewById(R.id.buttonEmail).performClick();
        // Without a login, email starts LoginActivity for result, and its text names the breeder
        // taken from the intent extras.
        Intent loginIntent = shadowOf(details).getNextStartedActivityForResult().intent;
        LoginActivity login = build(LoginActivity.class, loginIntent);
        assertEquals("Log in or register to contact Meadow Cats",
                ((TextView) login.findViewById(R.id.loginText)).getText().toString());

        login.findViewById(R.id.buttonRegister).performClick();
        Intent registerIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = build(RegisterActivity.class, registerIntent);
        // nanoTime makes the address unique, so each run registers an email not used before.
        String email = "ann" + System.nanoTime() + "@example.com";
        type(register, R.id.editEmail, email);
        type(register, R.id.editLastName, "Lee");
        type(register, R.id.editPassword, "secret1");
        // The passwords start out mismatched, so the first-name check is shown to run before the
        // password comparison.
        type(register, R.id.editPassword2, "secret2");
        register.findViewById(R.id.buttonRegister).performClick();
        assertEquals("Please enter your first name", message());
        type(register, R.id.editFirstName, "Ann");
        register.findViewById(R.id.buttonRegister).performClick();
        assertEquals("The passwords do not match", message());
        type(register, R.id.editPassword2, "secret1");
        register.findViewById(R.id.buttonRegister).performClick();
        Screens.settle(register, register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Registration leaves a "registered" flag in the private preferences named after the
        // package.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("registered", false));
        // Passing the register result back makes LoginActivity finish with RESULT_OK too, closing
        // both screens.
        shadowOf(login).receiveResult(registerIntent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Log in again with what was registered: a wrong password is refused by the server.
        prefs.edit().clear().commit();
        // With the preferences cleared, this LoginActivity has to log in through the server, and
        // success sets the flag again.
        LoginActivity again = build(LoginActivity.class, loginIntent);
        type(again, R.id.editEmail, email);
        // secret2 was only the mismatched confirmation, never the stored password.
        type(again, R.id.editPassword, "secret2");
        again.findViewById(R.id.buttonLogin).performClick();
        Screens.settle(again, () -> message().equals("Invalid email or password"));
        assertFalse(again.isFinishing());
        type(again, R.id.editPassword, "secret1");
        again.findViewById(R.id.buttonLogin).performClick();
        Screens.settle(again, again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(prefs.getBoolean("registered", false));
    }
}
