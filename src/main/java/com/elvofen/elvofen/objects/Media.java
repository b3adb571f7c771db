/*
 * Holds one media item's id and name. It is built from a JSON object and written back with the
 * same two keys, so Pet can parse its media array into these objects and serialise them again.
 */
package com.elvofen.elvofen.objects;

import com.google.gson.JsonObject;

/**
 * Data Object for a media item
 */
public class Media {
    private long id;
    private String name;

    public Media(JsonObject json) {
        fromJsonObject(json);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JsonObject asJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        return json;
    }

    private void fromJsonObject(JsonObject json) {
        id = json.get("id").getAsLong();
        name = json.get("name").getAsString();
    }
}
