package com.britemex.app.superclasses;

import org.json.JSONObject;

/**
 * Handed to RequestHelper, which sets the server's answer and runs it on the main thread. The
 * answer is valid when the server sent a JSON object.
 */
public abstract class ResponseRunnable implements Runnable {

    private JSONObject data;

    public void setData(JSONObject data) {
        this.data = data;
    }

    public boolean isValid() {
        return data != null;
    }

    public JSONObject getData() {
        return data;
    }
}
