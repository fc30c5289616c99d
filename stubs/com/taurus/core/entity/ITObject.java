// Stand-in for the Taurus framework: a keyed data object.
package com.taurus.core.entity;

import org.json.JSONObject;

public interface ITObject {
    boolean getBoolean(String key);
    int getInt(String key);
    String getString(String key);
    String getUtfString(String key);
    void putInt(String key, int value);
    void putBoolean(String key, boolean value);
    void putUtfString(String key, String value);
    void putTObject(String key, ITObject value);
    void putTArray(String key, ITArray value);
    JSONObject toJson();
}
