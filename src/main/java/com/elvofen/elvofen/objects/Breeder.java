/*
 * Holds one breeder's contact, address, location and recommendation details, filled once from a
 * JSON object in the constructor and then read through getters only, since there are no setters.
 * asJsonObject writes the same keys that fromJsonObject reads, including the snake_case
 * recommended_* keys, so a breeder can be turned into JSON text, passed between screens and
 * rebuilt. Empty strings stand for absent values, and the details screen tests length rather than
 * null.
 */
package com.elvofen.elvofen.objects;

import com.google.gson.JsonObject;

/**
 * Data Object for a breeder
 */
public class Breeder {
    private long id;
    private String name;
    private String address1;
    private String address2;
    private String town;
    private String county;
    private String postcode;
    private double latitude;
    private double longitude;
    private String telephone;
    private String email;
    private String description;
    private String recommendedName;
    private String recommendedPhone;
    private String recommendedUrl;

    /**
     * Every one of the fifteen fields is set from the JSON here. If a key is missing, json.get
     * returns null and the chained getter throws; a JSON null value also throws. Callers must
     * therefore supply every key with a real value.
     */
    public Breeder(JsonObject json) {
        fromJsonObject(json);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public String getCounty() {
        return county;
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

    public String getTelephone() {
        return telephone;
    }

    public String getEmail() {
        return email;
    }

    public String getDescription() {
        return description;
    }

    public String getRecommendedName() {
        return recommendedName;
    }

    public String getRecommendedPhone() {
        return recommendedPhone;
    }

    public String getRecommendedUrl() {
        return recommendedUrl;
    }

    /**
     * Key names match fromJsonObject one for one, so new Breeder(b.asJsonObject()) rebuilds an
     * equivalent breeder. Coordinates and id are stored as JSON numbers, so a latitude of 52.6
     * reads back as 52.6.
     */
    public JsonObject asJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("address1", address1);
        json.addProperty("address2", address2);
        json.addProperty("town", town);
        json.addProperty("county", county);
        json.addProperty("postcode", postcode);
        json.addProperty("latitude", latitude);
        json.addProperty("longitude", longitude);
        json.addProperty("telephone", telephone);
        json.addProperty("email", email);
        json.addProperty("description", description);
        json.addProperty("recommended_name", recommendedName);
        json.addProperty("recommended_phone", recommendedPhone);
        json.addProperty("recommended_url", recommendedUrl);
        return json;
    }

    /**
     * Each key is read on its own, so the order of these reads does not matter. Gson's getAsLong
     * and getAsDouble also accept numeric strings such as "42", so the id and coordinates may
     * arrive as either numbers or strings.
     */
    private void fromJsonObject(JsonObject json) {
        id = json.get("id").getAsLong();
        name = json.get("name").getAsString();
        address1 = json.get("address1").getAsString();
        address2 = json.get("address2").getAsString();
        town = json.get("town").getAsString();
        county = json.get("county").getAsString();
        postcode = json.get("postcode").getAsString();
        // Coordinates go to ElvoFen.getDistance. A result of zero or less is shown as "Unknown".
        latitude = json.get("latitude").getAsDouble();
        longitude = json.get("longitude").getAsDouble();
        telephone = json.get("telephone").getAsString();
        email = json.get("email").getAsString();
        description = json.get("description").getAsString();
        recommendedName = json.get("recommended_name").getAsString();
        recommendedPhone = json.get("recommended_phone").getAsString();
        recommendedUrl = json.get("recommended_url").getAsString();
    }
}
