/*
 * Reads the name string from a JSON entry; a missing key throws JSONException, which is printed
 * and leaves name null.
 */
package com.tibco.tibbr.android.feed;

import org.json.JSONException;
import org.json.JSONObject;

public final class NameHolder {
    public String name;

    public NameHolder(JSONObject entryObject) {
        try {
            name = entryObject.getString("name");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }
}
