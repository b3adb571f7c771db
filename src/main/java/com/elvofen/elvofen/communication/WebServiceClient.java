/*
 * Wraps the app's REST calls. Each public method builds an endpoint URL with GetUrlForEndPoint and
 * sends it through Ion; the contact, auth and push calls also attach a JSON body. Every reply must
 * pass IsResponseValid, and a transport error or a body without "success": true ends in the
 * handler's OnFailure. The list calls then parse the reply's array on a new worker thread, using a
 * Process* helper to build Breed, Pet or Service objects. The outcome is posted to the main looper
 * through mainHandler. The two abstract handler classes at the end are the callback contracts: one
 * receives raw JSON, the other a typed list plus a "more" paging flag.
 */
package com.elvofen.elvofen.communication;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elvofen.elvofen.objects.Breed;
import com.elvofen.elvofen.objects.Pet;
import com.elvofen.elvofen.objects.Service;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * An instance is tied to one Context, which Ion uses for every request and which supplies the main
 * looper; the static URL builder needs no instance.
 */
public class WebServiceClient {
    private Context context;
    /**
     * Bound to the main looper in the constructor; success callbacks are posted through it so
     * handler code runs on the main thread.
     */
    private Handler mainHandler;

    /**
     * Every endpoint is resolved under this host with the "/api/v1/" prefix added by
     * GetUrlForEndPoint. The system property "elvofen.api" replaces it, e.g. with a local server.
     */
    private static final String BASE_URL = System.getProperty("elvofen.api", "https://api.service.example");

    /**
     * Shorthand for endpoints without a query string; passing null parameters means no '?' is
     * appended at all.
     */
    public static String GetUrlForEndPoint(String endPoint) {
        return GetUrlForEndPoint(endPoint, null);
    }
    /**
     * Joins BASE_URL, "/api/v1/" and endPoint, then appends the parameters as a UTF-8 form-encoded
     * query. For example, endPoint "cats/breeds" with {"page": "2"} gives BASE_URL followed by
     * "/api/v1/cats/breeds?page=2". endPoint itself is not encoded, so it must already be a valid
     * path.
     */
    public static String GetUrlForEndPoint(String endPoint, HashMap<String, String> parameters) {
        String url = String.format("%s/api/v1/%s", BASE_URL, endPoint);

        if (parameters != null) {
            // Entries are copied in HashMap iteration order, not insertion order, so the order of
            // query parameters in the URL is not predictable.
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            // URLEncodedUtils escapes keys and values, so a key such as pets[0] goes out as
            // pets%5B0%5D. A non-null but empty map still appends '?' with nothing after it.
            String paramString = URLEncodedUtils.format(params, "utf-8");
            url += "?" + paramString;
        }
        return url;
    }

    public WebServiceClient(Context context) {
        this.context = context;
        // getMainLooper means anything posted to this handler runs on the application's main
        // thread, whichever thread created the client.
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Valid only when the reply is non-null and carries a "success" member that reads as boolean
     * true, so {"success": false} and a body without the key both count as failures. The && order
     * guarantees the null test runs before has() is called.
     */
    private boolean IsResponseValid(JsonObject responseObject) {
        return (responseObject != null &&
                responseObject.has("success") &&
                responseObject.get("success").getAsBoolean());
    }

    //Breeds
    public void LoadBreeds(String category, HashMap<String, String> filter, int page, final ArrayLoadCompletionHandler<Breed> handler) {
        // The page number is written into the caller's own filter map, so the map must not be null
        // and is changed by this call; reusing it overwrites the previous "page".
        filter.put("page", String.valueOf(page));
        // Requests category + "/breeds", so category "cats" and page 3 give
        // "/api/v1/cats/breeds?page=3" plus any other filter keys.
        Ion.with(context)
                .load(GetUrlForEndPoint(String.format("%s/breeds", category), filter))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        // A network exception or an invalid body calls OnFailure directly inside
                        // the Ion callback, without posting through mainHandler; only the success
                        // path goes through the main looper.
                        if (e != null || !IsResponseValid(result)) {
                            if (handler != null) { handler.OnFailure(); }
                            return;
                        }

                        // Parsing runs on a freshly started thread, one per response, so building
                        // the Breed objects does not happen on the thread Ion delivered the reply
                        // on.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final List<Breed> breeds = ProcessBreedData(result);

                                // Delivery moves back to the main thread here, so the handler can
                                // touch UI state.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (breeds != null) {
                                            // The reply must also carry a boolean "more" field;
                                            // when it is true, a caller can request page + 1 with
                                            // the same category and filter.
                                            if (handler != null) { handler.OnSuccess(breeds, result.get("more").getAsBoolean()); }
                                            return;
                                        }

                                        if (handler != null) { handler.OnFailure(); }
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }
    /**
     * Expects a top-level "breeds" array of JSON objects; the returned list keeps the array's
     * order, and an empty array gives an empty list.
     */
    private List<Breed> ProcessBreedData(JsonObject breedData) {
        List<Breed> breeds = new ArrayList<Breed>();

        JsonArray breedArray = breedData.get("breeds").getAsJsonArray();
        for (int i = 0; i < breedArray.size(); i++) {
            JsonObject breedObject = breedArray.get(i).getAsJsonObject();
            Breed breed = new Breed(breedObject);
            breeds.add(breed);
        }
        return breeds;
    }


    //Pets
    public void LoadPets(String category, HashMap<String, String> filter, int page, final ArrayLoadCompletionHandler<Pet> handler) {
        // Same paging contract as LoadBreeds: "page" is put into the caller's map before the URL
        // is built.
        filter.put("page", String.valueOf(page));
        // Requests category + "/pets"; the reply is read for a "pets" array and a boolean "more"
        // flag.
        Ion.with(context)
                .load(GetUrlForEndPoint(String.format("%s/pets", category), filter))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        if (e != null || !IsResponseValid(result)) {
                            if (handler != null) { handler.OnFailure(); }
                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null) {
                                    if (handler != null) { handler.OnFailure(); }
                                    return;
                                }

                                // ProcessPetData runs on the worker thread, and only the finished
                                // list is handed across to the main thread by the post below.
                                final List<Pet> pets = ProcessPetData(result);

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pets != null) {
                                            if (handler != null) { handler.OnSuccess(pets, result.get("more").getAsBoolean()); }
                                            return;
                                        }

                                        if (handler != null) { handler.OnFailure(); }
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }

    /**
     * Fetches specific pets in one request by turning the id list into indexed query keys: ids [7,
     * 42] become pets[0]=7 and pets[1]=42 on the "pets" endpoint. No page parameter is sent and no
     * "more" field is read.
     */
    public void LoadPetsByIds(List<Long> petIds, final ArrayLoadCompletionHandler<Pet> handler) {

        HashMap<String, String> petIdParameters = new HashMap<String, String>();
        for (int i = 0; i < petIds.size(); i++) {
            // The index keeps every key distinct, so a duplicated id is sent twice; an empty list
            // gives an empty map and a URL ending in a bare '?'.
            petIdParameters.put(String.format("pets[%d]", i), String.valueOf(petIds.get(i)));
        }

        Ion.with(context)
                .load(GetUrlForEndPoint("pets", petIdParameters))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        if (e != null || !IsResponseValid(result)) {
                            if (handler != null) { handler.OnFailure(); }
                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null) {
                                    if (handler != null) { handler.OnFailure(); }
                                    return;
                                }

                                final List<Pet> pets = ProcessPetData(result);

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pets != null) {
                                            // The requested set is treated as complete, so more is
                                            // always passed as false.
                                            if (handler != null) { handler.OnSuccess(pets, false); }
                                            return;
                                        }

                                        if (handler != null) { handler.OnFailure(); }
                                    }
                                });
                            }
                        }).start();
                    }
                });

    }
    /**
     * Converts the "pets" array element by element in server order; LoadPets and LoadPetsByIds
     * both use it, so both endpoints must reply with the same "pets" shape.
     */
    private List<Pet> ProcessPetData(JsonObject petData) {
        List<Pet> pets = new ArrayList<Pet>();

        JsonArray petsArray = petData.get("pets").getAsJsonArray();
        for (int i = 0; i < petsArray.size(); i++) {
            JsonObject petObject = petsArray.get(i).getAsJsonObject();
            Pet pet = new Pet(petObject);
            pets.add(pet);
        }
        return pets;
    }

    /**
     * Sends a message to a breeder about a pet. The values travel in the JSON request body rather
     * than the query string, and the reply is handed back as raw JSON.
     */
    public void ContactBreeder(long breederId, long petId, String name, String email, String message, final WebServiceClientCompletionHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("breeder", breederId);
        params.addProperty("pet", petId);
        params.addProperty("name", name);
        params.addProperty("email", email);
        // A null or empty message is left out of the body entirely, rather than being sent as ""
        // or null.
        if (message != null && message.length() > 0) { params.addProperty("message", message); }

        Ion.with(context)
                .load(GetUrlForEndPoint("pets/contact"))
                .setJsonObjectBody(params)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        if (e != null || !IsResponseValid(result)) {
                            if (handler != null) {
                                // When a body exists, its "message" text is passed on; a transport
                                // error with no result, or a body without "message", yields the
                                // fixed text "Unknown Error".
                                if (result != null && result.has("message")) {
                                    handler.OnFailure(result.get("message").getAsString());
                                } else {
                                    handler.OnFailure("Unknown Error");
                                }
                            }

                            return;
                        }

                        // The worker thread here does no parsing and only posts to mainHandler, so
                        // OnSuccess runs on the main thread like the list calls.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (handler != null){
                                            handler.OnSuccess(result);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }

    //Services
    public void GetNearestVetsWithLocation(Location location, final ArrayLoadCompletionHandler<Service> handler) {
        // Coordinates go out as query parameters in Double's default string form, for example
        // 52.52 and 13.405; location must not be null.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));

        // The "vets" endpoint takes no page parameter, and the result is delivered as one complete
        // list with more set to false.
        Ion.with(context)
                .load(GetUrlForEndPoint("vets", params))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        if (e != null || !IsResponseValid(result)) {
                            if (handler != null) { handler.OnFailure(); }
                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final List<Service> vets = ProcessVetData(result);

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (vets != null) {
                                            if (handler != null) { handler.OnSuccess(vets, false); }
                                            return;
                                        }

                                        if (handler != null) { handler.OnFailure(); }
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }
    /**
     * Parses the "vets" array into Service objects, the same type LoadServices builds, so vets and
     * other services share one model.
     */
    private List<Service> ProcessVetData(JsonObject vetData) {
        List<Service> vets = new ArrayList<Service>();

        JsonArray vetsArray = vetData.get("vets").getAsJsonArray();
        for (int i = 0; i < vetsArray.size(); i++) {
            JsonObject vetObject = vetsArray.get(i).getAsJsonObject();
            Service vet = new Service(vetObject);
            vets.add(vet);
        }
        return vets;
    }

    //Authorization
    public void RegisterWithEmail(String email, String password, String firstName, String lastName, final WebServiceClientCompletionHandler handler) {
        // Field names are snake_case in the request body (first_name, last_name), while the Java
        // parameters are camelCase.
        JsonObject params = new JsonObject();
        params.addProperty("email", email);
        params.addProperty("password", password);
        params.addProperty("first_name", firstName);
        params.addProperty("last_name", lastName);

        // Registration, both login calls and push registration share one reply contract: success
        // delivers the whole JSON reply, and failure delivers the server's "message" text or
        // "Unknown Error".
        Ion.with(context)
                .load(GetUrlForEndPoint("auth/register"))
                .setJsonObjectBody(params)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        if (e != null || !IsResponseValid(result)) {
                            if (handler != null) {
                                if (result != null && result.has("message")) {
                                    handler.OnFailure(result.get("message").getAsString());
                                } else {
                                    handler.OnFailure("Unknown Error");
                                }
                            }
                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (handler != null) {
                                            handler.OnSuccess(result);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }

    /**
     * Email and password login; the raw reply is passed to OnSuccess, so reading any fields from
     * it is the handler's job.
     */
    public void LoginWithEmail(String email, String password, final WebServiceClientCompletionHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("email", email);
        params.addProperty("password", password);

        Ion.with(context)
                .load(GetUrlForEndPoint("auth/login"))
                .setJsonObjectBody(params)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        if (e != null || !IsResponseValid(result)) {
                            if (handler != null) {
                                if (result != null && result.has("message")) {
                                    handler.OnFailure(result.get("message").getAsString());
                                } else {
                                    handler.OnFailure("Unknown Error");
                                }
                            }
                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (handler != null) {
                                            handler.OnSuccess(result);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }

    /**
     * Sends an externally issued token under the key "fb_token" and handles the reply exactly as
     * LoginWithEmail does.
     */
    public void LoginWithFacebookToken(String token, final WebServiceClientCompletionHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("fb_token", token);

        Ion.with(context)
                .load(GetUrlForEndPoint("auth/facebook"))
                .setJsonObjectBody(params)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        if (e != null || !IsResponseValid(result)) {
                            if (handler != null) {
                                if (result != null && result.has("message")) {
                                    handler.OnFailure(result.get("message").getAsString());
                                } else {
                                    handler.OnFailure("Unknown Error");
                                }
                            }
                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (handler != null) {
                                            handler.OnSuccess(result);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }

    //Push Notifications
    public void RegisterForPushNotifications(String token, final WebServiceClientCompletionHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("token", token);
        // Every registration from this client is tagged with platform "android" alongside the
        // token.
        params.addProperty("platform", "android");

        Ion.with(context)
                .load(GetUrlForEndPoint("push/register"))
                .setJsonObjectBody(params)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        if (e != null || !IsResponseValid(result)) {
                            if (handler != null) {
                                if (result != null && result.has("message")) {
                                    handler.OnFailure(result.get("message").getAsString());
                                } else {
                                    handler.OnFailure("Unknown Error");
                                }
                            }
                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (handler != null) {
                                            handler.OnSuccess(result);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }

    /**
     * category is used twice: as the path, so "groomers" with page 1 gives
     * "/api/v1/groomers/?page=1" with the trailing slash from the "%s/" format, and as the key of
     * the array read from the reply. It is final because the worker thread's Runnable captures it.
     */
    public void LoadServices(final String category, HashMap<String, String> filter, int page, final ArrayLoadCompletionHandler<Service> handler) {
        filter.put("page", String.valueOf(page));
        Ion.with(context)
                .load(GetUrlForEndPoint(String.format("%s/", category), filter))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        if (e != null || !IsResponseValid(result)) {
                            if (handler != null) { handler.OnFailure(); }
                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null) {
                                    if (handler != null) { handler.OnFailure(); }
                                    return;
                                }

                                // The category is passed on so the parser knows which top-level
                                // array holds the results.
                                final List<Service> services = ProcessServiceData(result, category);

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (services != null) {
                                            if (handler != null) { handler.OnSuccess(services, result.get("more").getAsBoolean()); }
                                            return;
                                        }

                                        if (handler != null) { handler.OnFailure(); }
                                    }
                                });
                            }
                        }).start();
                    }
                });

    }
    /**
     * Reads the array named by category, so category "groomers" requires a top-level "groomers"
     * array in the reply; each element becomes a Service, in server order.
     */
    private List<Service> ProcessServiceData(JsonObject serviceData, String category) {
        List<Service> services = new ArrayList<Service>();

        JsonArray servicesArray = serviceData.get(category).getAsJsonArray();
        for (int i = 0; i < servicesArray.size(); i++) {
            JsonObject serviceObject = servicesArray.get(i).getAsJsonObject();
            Service service = new Service(serviceObject);
            services.add(service);
        }
        return services;
    }

    /**
     * Callback for calls that return a single JSON reply; OnFailure receives either the server's
     * "message" text or "Unknown Error".
     */
    public static abstract class WebServiceClientCompletionHandler {
        public abstract void OnSuccess(JsonObject response);
        public abstract void OnFailure(String message);
    }
    /**
     * Callback for list calls. OnSuccess gets the parsed items in server order, and more reports
     * whether a further page exists; LoadPetsByIds and GetNearestVetsWithLocation always pass
     * false. OnFailure carries no detail about the cause.
     */
    public static abstract class ArrayLoadCompletionHandler<T> {
        public abstract void OnSuccess(List<T> results, boolean more);
        public abstract void OnFailure();
    }
}
