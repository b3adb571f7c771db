/*
 * Holds one pet together with its nested Breeder and its list of Media. The constructor parses all
 * of it from JSON, and asJsonObject writes it back with matching keys, so a pet can travel between
 * screens as JSON text and be rebuilt. Parsing descends into the breeder object and into each
 * media element, so a missing key at any depth fails construction of the whole pet.
 */
package com.elvofen.elvofen.objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Object for a pet
 */
public class Pet {
    private long id;
    private String name;
    private String gender;
    private String description;
    private int age;
    private String youtubeLink;
    private Breeder breeder;
    private Breed breed;
    private List<Media> media;

    public Pet(JsonObject json) {
        fromJsonObject(json);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getDescription() {
        return description;
    }

    public int getAge() {
        return age;
    }

    public List<Media> getMedia() {
        return media;
    }

    public Breeder getBreeder() {
        return breeder;
    }

    public Breed getBreed() {
        return breed;
    }

    public String getYoutubeLink() {
        return youtubeLink;
    }

    /**
     * The only mutator; every other field keeps its parsed value.
     */
    public void setYoutubeLink(String link) { this.youtubeLink = link; }

    public JsonObject asJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("description", description);
        json.addProperty("age", age);
        json.addProperty("gender", gender);
        json.addProperty("youtube_link", youtubeLink);
        // The nested breeder and each media item are serialised through their own asJsonObject
        // methods, which keeps the keys identical to those fromJsonObject expects.
        json.add("breeder", breeder.asJsonObject());

        JsonArray mediaArray = new JsonArray();
        for (int i=0; i<media.size(); i++) {
            mediaArray.add(media.get(i).asJsonObject());
        }

        json.add("media", mediaArray);
        return json;
    }

    private void fromJsonObject(JsonObject json) {
        id = json.get("id").getAsLong();
        name = json.get("name").getAsString();
        description = json.get("description").getAsString();
        age = json.get("age").getAsInt();
        gender = json.get("gender").getAsString();
        breeder = new Breeder(json.get("breeder").getAsJsonObject());
        youtubeLink = json.get("youtube_link").getAsString();

        // Items keep the order of the JSON array. An empty array gives an empty list rather than
        // null, so getMedia and asJsonObject can iterate without a null check.
        ArrayList<Media> items = new ArrayList<Media>();
        JsonArray mediaArray = json.get("media").getAsJsonArray();
        for (int i=0; i<mediaArray.size(); i++) {
            items.add(new Media(mediaArray.get(i).getAsJsonObject()));
        }

        media = items;
    }
}
