/*
 * Checks WebServiceClient against the stub API through callbacks. Every callback appends its
 * result to the shared got list: a JsonObject, a failure message, or a list of breed names. next()
 * waits through Screens.settle until that list is non-empty and takes the oldest entry. Each
 * client call is therefore read back with its own next() before the following call, so results
 * pair with the call that made them.
 */
package com.elvofen.elvofen.communication;

import com.elvofen.elvofen.Screens;
import com.elvofen.elvofen.objects.Breed;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {
    private WebServiceClient client;
    /**
     * Results in arrival order, filled by every handler this class creates and drained from the
     * front by next().
     */
    private final List<Object> got = new ArrayList<>();

    @Before
    public void start() throws Exception {
        Screens.install();
        client = new WebServiceClient(RuntimeEnvironment.getApplication());
    }

    private Object next() throws Exception {
        // The condition holds only once a callback has added something, so the remove below never
        // sees an empty list.
        Screens.settle(null, () -> !got.isEmpty());
        return got.remove(0);
    }

    /**
     * Success hands over the server's whole JSON response and failure its message text, so the
     * test can tell the two paths apart by type.
     */
    private WebServiceClient.WebServiceClientCompletionHandler handler() {
        return new WebServiceClient.WebServiceClientCompletionHandler() {
            public void OnSuccess(JsonObject response) { got.add(response); }
            public void OnFailure(String message) { got.add(message); }
        };
    }

    /**
     * Fetches one unfiltered page of cat breeds and flattens it to the names followed by a
     * "more=<flag>" entry, so a page of ten breeds gives eleven strings. On failure the entry is
     * the string "failed", and the cast below throws ClassCastException.
     */
    private List<String> breeds(int page) throws Exception {
        client.LoadBreeds("cat", new HashMap<>(), page, new WebServiceClient.ArrayLoadCompletionHandler<Breed>() {
            public void OnSuccess(List<Breed> results, boolean more) {
                List<String> names = new ArrayList<>();
                results.forEach(b -> names.add(b.getName()));
                names.add("more=" + more);
                got.add(names);
            }
            public void OnFailure() { got.add("failed"); }
        });
        @SuppressWarnings("unchecked") List<String> names = (List<String>) next();
        return names;
    }

    @Test
    public void catBreedsComeTenToAPageWithMoreUntilTheLast() throws Exception {
        List<String> first = breeds(1);
        // Page 1 is ten names plus the flag: the tenth breed sits at index 9 and the flag at index
        // 10.
        assertEquals(11, first.size());
        assertEquals("Abyssinian", first.get(0));
        assertEquals("Russian Blue", first.get(9));
        assertEquals("more=true", first.get(10));
        // Page 2 holds the last two breeds, 12 in all, and more=false ends the paging.
        assertEquals(List.of("Siamese", "Sphynx", "more=false"), breeds(2));
    }

    @Test
    public void facebookLoginAndPushRegistrationHandOverTheResponseOrTheServersMessage() throws Exception {
        client.LoginWithFacebookToken("tok", handler());
        JsonObject login = (JsonObject) next();
        assertTrue(login.get("success").getAsBoolean());
        assertTrue(login.get("token").getAsString().startsWith("stub-session-"));
        // An empty token takes the failure path, and the message arrives as a plain String.
        client.LoginWithFacebookToken("", handler());
        assertEquals("Facebook login failed: no token", next());

        client.RegisterForPushNotifications("tok", handler());
        assertTrue(((JsonObject) next()).get("success").getAsBoolean());
        client.RegisterForPushNotifications("", handler());
        assertEquals("Token and platform are required", next());
    }
}
