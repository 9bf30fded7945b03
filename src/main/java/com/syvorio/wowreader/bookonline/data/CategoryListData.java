/*
 * Turns a category-list JSON reply into a list of BookCategory entries and keeps that list for
 * later reads. Each element of the "data" array must carry name, url and type strings, and the
 * list is rebuilt on each parse call.
 */
package com.syvorio.wowreader.bookonline.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryListData {
    private static final String TAG = "CategoryListData";
    List subCategories;

    public List parseCategories(JSONObject jsonobject)
    {
        // Without a "data" array, the previous list is returned unchanged; on a fresh instance
        // that list is null.
        JSONArray jsonarray = jsonobject.optJSONArray("data");
        if(jsonarray == null)
            return subCategories;

        subCategories = new ArrayList();

        try {
            // getString throws on any missing key, and the catch then sets the whole list to null,
            // including entries already added.
            for(int i =0; i < jsonarray.length(); i ++){
                JSONObject jsonobject1 = jsonarray.getJSONObject(i);
                String s = jsonobject1.getString("name");
                String s1 = jsonobject1.getString("url");
                String s2 = jsonobject1.getString("type");
                subCategories.add(new BookCategory(s, s1, s2));
                Log.d(TAG, (new StringBuilder()).append("loadSubCategoryList name ================= ").append(s).toString());
                Log.d(TAG, (new StringBuilder()).append("loadSubCategoryList url ================= ").append(s1).toString());
                Log.d(TAG, (new StringBuilder()).append("loadSubCategoryList type ================= ").append(s2).toString());
            }

        } catch (Exception e)
        {
            Log.e(TAG, "Load subcategory failed!");
            subCategories = null;
        }

        return subCategories;
    }

    /**
     * Returns what the last parseCategories left: null before any parse or after a failed one.
     */
    public List getSubCategories()
    {
        return subCategories;
    }

}
