// Stand-in for the Taurus framework: ITObject over org.json; a missing key reads false, 0 or null.
package com.taurus.core.entity;

import org.json.JSONObject;

public class TObject implements ITObject {
    private final JSONObject obj;

    public TObject() {
        this(new JSONObject());
    }

    public TObject(JSONObject obj) {
        this.obj = obj;
    }

    public static TObject newInstance() {
        return new TObject();
    }

    public boolean getBoolean(String key) { return obj.optBoolean(key); }
    public int getInt(String key) { return obj.optInt(key); }
    public String getString(String key) { return obj.optString(key, null); }
    public String getUtfString(String key) { return getString(key); }
    public void putInt(String key, int value) { obj.put(key, value); }
    public void putBoolean(String key, boolean value) { obj.put(key, value); }
    public void putUtfString(String key, String value) { obj.put(key, value); }
    public void putTObject(String key, ITObject value) { obj.put(key, value.toJson()); }
    public void putTArray(String key, ITArray value) { obj.put(key, value.toJson()); }
    public JSONObject toJson() { return obj; }
}
