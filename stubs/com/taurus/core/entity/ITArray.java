// Stand-in for the Taurus framework: a list of data objects.
package com.taurus.core.entity;

import org.json.JSONArray;

public interface ITArray {
    void addTObject(ITObject value);
    JSONArray toJson();
}
