// Stand-in for the Taurus framework: ITArray over org.json.
package com.taurus.core.entity;

import org.json.JSONArray;

public class TArray implements ITArray {
    private final JSONArray arr = new JSONArray();

    public static TArray newInstance() {
        return new TArray();
    }

    public void addTObject(ITObject value) { arr.put(value.toJson()); }
    public JSONArray toJson() { return arr; }
}
