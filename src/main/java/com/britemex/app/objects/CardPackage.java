/*
 * Builds a package from one server JSON object through opt calls, so missing keys become 0 or ""
 * instead of throwing. The "cards" array becomes WishcardObjects in array order. An absent array
 * leaves the list empty. getCards returns the internal list itself, so changes a caller makes to
 * it show up in the package.
 */
package com.britemex.app.objects;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A card package as the server sends it; its Android identifier is the billing SKU.
 */
public class CardPackage {

    private final int id;
    private final String name;
    private final String description;
    private final String image;
    private final String androidIdentifier;
    private final ArrayList<WishcardObject> cards = new ArrayList<>();

    public CardPackage(JSONObject object) {
        id = object.optInt("id");
        name = object.optString("name");
        description = object.optString("description");
        image = object.optString("image");
        androidIdentifier = object.optString("android_identifier");
        JSONArray array = object.optJSONArray("cards");
        // The null check sits in the loop condition, so a package without "cards" simply runs no
        // iteration.
        for (int i = 0; array != null && i < array.length(); i++) {
            cards.add(new WishcardObject(array.optJSONObject(i)));
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getAndroidIdentifier() {
        return androidIdentifier;
    }

    public ArrayList<WishcardObject> getCards() {
        return cards;
    }
}
