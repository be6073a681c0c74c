/*
 * Collects shared users, subjects and apps from three optional sections into one list, in that
 * order, and sums their total_entries into totalCount.
 */
package com.tibco.tibbr.android.feed;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model to hold shared items response received in JSON
 * 
 */

public final class SharedItems implements Serializable {
    public int totalCount;
    public ArrayList<SharedItem> items;

    public SharedItems(JSONObject json) {
        items = new ArrayList<SharedItem>();
        try {
            // -1 marks that no section reported a total; it stays so only when shared_users is the
            // sole section present and lacks total_entries, or no section is present.
            totalCount = -1;
            if (!json.isNull("shared_users")) {
                JSONObject sharedUsers = json.getJSONObject("shared_users");
                totalCount = sharedUsers.isNull("total_entries") ? -1 : sharedUsers.getInt("total_entries");
                // A section without an items array throws JSONException; the catch keeps items
                // added so far and skips later sections.
                JSONArray subArray = sharedUsers.getJSONArray("items");
                int subscribeCount = subArray.length();
                for (int i = 0; i < subscribeCount; i++) {
                    items.add(new SharedItem(subArray.getJSONObject(i)));
                }
            }
            if (!json.isNull("shared_subjects")) {
                JSONObject sharedSubjects = json.getJSONObject("shared_subjects");
                // Math.max clamps -1 to 0 before adding: with no users, 4 subjects and 2 apps,
                // totalCount goes max(-1,0)+4=4, then 4+2=6.
                totalCount = Math.max(totalCount, 0) + (sharedSubjects.isNull("total_entries") ? 0 : sharedSubjects.getInt("total_entries"));
                JSONArray subArray = sharedSubjects.getJSONArray("items");
                int subscribeCount = subArray.length();
                for (int i = 0; i < subscribeCount; i++) {
                    items.add(new SharedItem(subArray.getJSONObject(i)));
                }
            }
            if (!json.isNull("shared_apps")) {
                JSONObject sharedApps = json.getJSONObject("shared_apps");
                totalCount = Math.max(totalCount, 0) + (sharedApps.isNull("total_entries") ? 0 : sharedApps.getInt("total_entries"));
                JSONArray subArray = sharedApps.getJSONArray("items");
                int subscribeCount = subArray.length();
                for (int i = 0; i < subscribeCount; i++) {
                    items.add(new SharedItem(subArray.getJSONObject(i)));
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
