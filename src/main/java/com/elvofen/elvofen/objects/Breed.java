/*
 * Builds a breed from a JSON object by reading its required "id" as a long and "name" as a string;
 * the two getters hand them back unchanged, and nothing sets them later.
 */
package com.elvofen.elvofen.objects;

import com.google.gson.JsonObject;

/**
 * Data Object for a breed
 */
public class Breed {
    private long id;
    private String name;

    public Breed(JsonObject json) {
        fromJsonObject(json);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    private void fromJsonObject(JsonObject json) {
        id = json.get("id").getAsLong();
        name = json.get("name").getAsString();
    }
}
