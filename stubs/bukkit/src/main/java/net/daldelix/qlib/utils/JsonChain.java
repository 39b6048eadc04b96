package net.daldelix.qlib.utils;

import com.google.gson.JsonObject;

/**
 * Stand-in for qLib's JsonChain: builds a gson JsonObject one property at a time.
 */
public class JsonChain {

    private final JsonObject object = new JsonObject();

    public JsonChain addProperty(String key, String value) {
        object.addProperty(key, value);
        return this;
    }

    public JsonChain addProperty(String key, Number value) {
        object.addProperty(key, value);
        return this;
    }

    public JsonChain addProperty(String key, Boolean value) {
        object.addProperty(key, value);
        return this;
    }

    public JsonObject get() {
        return object;
    }
}
