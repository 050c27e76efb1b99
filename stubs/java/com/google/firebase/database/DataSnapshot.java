package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Part of the Realtime Database replacement: one node of the tree (null where the path holds
 * nothing). getValue(Class) maps the node onto the class by its fields.
 */
public class DataSnapshot {
    private final String mPath;
    private final JsonElement mNode;

    DataSnapshot(String path, JsonElement node) {
        mPath = path;
        mNode = node;
    }

    /** The node at the path below the given one, or null. */
    static JsonElement walk(JsonElement node, String path) {
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            node = node instanceof JsonObject ? ((JsonObject) node).get(segment) : null;
        }
        return node;
    }

    public boolean exists() {
        return mNode != null && !mNode.isJsonNull();
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(mPath + "/" + path, walk(mNode, path));
    }

    public String getKey() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public Object getValue() {
        if (!exists()) return null;
        if (mNode.isJsonPrimitive()) {
            return mNode.getAsJsonPrimitive().isNumber() ? mNode.getAsNumber()
                    : mNode.getAsJsonPrimitive().isBoolean() ? (Object) mNode.getAsBoolean() : mNode.getAsString();
        }
        return new Gson().fromJson(mNode, Map.class);
    }

    public <T> T getValue(Class<T> valueType) {
        return exists() ? new Gson().fromJson(mNode, valueType) : null;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + mNode + " }";
    }
}
