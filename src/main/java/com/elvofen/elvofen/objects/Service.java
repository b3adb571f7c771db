/*
 * Holds a vet or other pet service read from a JSON object, and writes it back out with the same
 * keys. The constructor runs fromJsonObject, which fills every field and turns each element of the
 * "media" array into a Media built from that element's object; asJsonObject does the reverse,
 * asking each Media for its own object. The fields are set only during construction, because the
 * class has no setters.
 */
package com.elvofen.elvofen.objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Object for a vet or other pet service
 */
public class Service {
    private long id;
    private String name;
    private String category;
    private String colour;
    private String address1;
    private String address2;
    private String town;
    private String postcode;
    private double latitude;
    private double longitude;
    private String phone;
    private String email;
    private String url;
    private String serviceDescription;
    /**
     * Holds the media in the order of the JSON array. The constructor always assigns it, so it is
     * never null, and the loop in asJsonObject depends on that.
     */
    private List<Media> media;

    public Service(JsonObject json) {
        fromJsonObject(json);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getColour() {
        return colour;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getTown() {
        return town;
    }

    public String getPostcode() {
        return postcode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    public List<Media> getMedia() {
        return media;
    }

    /**
     * Writes every key that fromJsonObject reads, because services travel between screens as this
     * JSON string.
     */
    public JsonObject asJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("category", category);
        json.addProperty("colour", colour);
        json.addProperty("address1", address1);
        json.addProperty("address2", address2);
        json.addProperty("town", town);
        json.addProperty("postcode", postcode);
        json.addProperty("latitude", latitude);
        json.addProperty("longitude", longitude);
        json.addProperty("phone", phone);
        json.addProperty("email", email);
        json.addProperty("url", url);
        // The serviceDescription field is written under "description", the key that fromJsonObject
        // reads, so the two keys must change together.
        json.addProperty("description", serviceDescription);

        JsonArray mediaArray = new JsonArray();
        for (int i=0; i<media.size(); i++) {
            mediaArray.add(media.get(i).asJsonObject());
        }

        json.add("media", mediaArray);
        return json;
    }

    /**
     * Every key is required; absent text comes as an empty string, never null.
     */
    private void fromJsonObject(JsonObject json) {
        // Gson's get returns null for an absent key, so the getAs call after it throws and the
        // constructor fails rather than leaving a field unset.
        id = json.get("id").getAsLong();
        name = json.get("name").getAsString();
        category = json.get("category").getAsString();
        colour = json.get("colour").getAsString();
        address1 = json.get("address1").getAsString();
        address2 = json.get("address2").getAsString();
        town = json.get("town").getAsString();
        postcode = json.get("postcode").getAsString();
        latitude = json.get("latitude").getAsDouble();
        longitude = json.get("longitude").getAsDouble();
        phone = json.get("phone").getAsString();
        email = json.get("email").getAsString();
        url = json.get("url").getAsString();
        serviceDescription = json.get("description").getAsString();

        // Every element must be a JSON object, because getAsJsonObject throws on any other
        // element, such as a number.
        ArrayList<Media> items = new ArrayList<Media>();
        JsonArray mediaArray = json.get("media").getAsJsonArray();
        for (int i=0; i<mediaArray.size(); i++) {
            items.add(new Media(mediaArray.get(i).getAsJsonObject()));
        }

        media = items;
    }
}
