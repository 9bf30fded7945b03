/*
 * Holds a keyword search reply grouped by result type, mapping each type name to its hit count and
 * parsed items. parse reads the overall total and the query from "extra", then one block per type
 * from "data". getItems and getCount look a type up by its name. Total stays -1 until a reply is
 * parsed.
 */
package com.syvorio.wowreader.bookonline.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.syvorio.wowreader.bookonline.online.DataItemBase;
import com.syvorio.wowreader.bookonline.online.ItemFactory;

public class SearchResult {
    /**
     * Per-type bucket; -1 and null mark an unfilled group, though only filled groups are stored.
     */
    static class SearchGroup {
        int count;
        List items;

        SearchGroup() {
            count = -1;
            items = null;
        }
    }

    public SearchResult()
    {
        total = -1;
        query = null;
        typeGroups = new HashMap();
    }

    /**
     * Each type block needs its own extra.type and extra.total. A JSONException anywhere stops
     * parsing, keeping the total and any groups already stored.
     */
    void parse(JSONObject jsonobject)
    {
        try {
            JSONObject jsonobject1 = jsonobject.getJSONObject("extra");
            total = jsonobject1.getInt("total");
            query = jsonobject1.getString("q");

            // A total of 0 or less skips the data array entirely.
            if(total > 0) {
                JSONArray jsonarray = jsonobject.getJSONArray("data");
                for(int j = 0; j < jsonarray.length(); j++)
                {
                    JSONObject jsonobject2 = jsonarray.getJSONObject(j);
                    JSONObject jsonobject3 = jsonobject2.getJSONObject("extra");
                    String s1 = jsonobject3.getString("type");
                    int k = jsonobject3.getInt("total");
                    // Types with no hits are not stored, so getItems returns null and getCount
                    // returns 0 for them.
                    if(k > 0) {
                        List list = new ArrayList();
                        JSONArray jsonarray1 = jsonobject2.getJSONArray("data");
                        for(int l = 0; l < jsonarray1.length(); l++)
                        {
                            JSONObject jsonobject4 = jsonarray1.getJSONObject(l);
                            DataItemBase item = ItemFactory.getInstance().createItem();
                            item.parseJson(jsonobject4);
                            list.add(item);
                        }

                        SearchGroup searchgroup = new SearchGroup();
                        searchgroup.count = k;
                        searchgroup.items = list;
                        // A type name repeated in the reply replaces the earlier group.
                        typeGroups.put(s1, searchgroup);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getQuery()
    {
        return query;
    }

    public List getItems(String s)
    {
        SearchGroup searchgroup = (SearchGroup)typeGroups.get(s);
        if(searchgroup == null)
            return null;
        else
            return searchgroup.items;
    }

    /**
     * Unknown types report 0, unlike getTotal, which reports -1 before parsing.
     */
    public int getCount(String s)
    {
        SearchGroup searchgroup = (SearchGroup)typeGroups.get(s);
        if(searchgroup == null)
            return 0;
        else
            return searchgroup.count;
    }

    public int getTotal()
    {
        return total;
    }

    private int total;
    private String query;
    private Map typeGroups;
}
