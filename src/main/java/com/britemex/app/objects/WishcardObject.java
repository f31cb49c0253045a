package com.britemex.app.objects;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A wishcard as the server sends it; Serializable so it travels as an Intent extra.
 */
public class WishcardObject implements Serializable {

    private final String name;
    private final String image;
    private final String image_preview;

    public WishcardObject(JSONObject object) {
        name = object.optString("name");
        image = object.optString("image");
        image_preview = object.optString("image_preview");
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getImage_preview() {
        return image_preview;
    }
}
