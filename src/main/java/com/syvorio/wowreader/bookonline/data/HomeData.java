/*
 * Parses the home-page JSON into recommendation groups, mapping each CommendGroup to the items the
 * item factory builds for it. parseHome adds to the map in place. Callers find groups through the
 * keys of getCommendGroups and pass those same key objects back to getItems. The timestamp is only
 * stored and returned here.
 */
package com.syvorio.wowreader.bookonline.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.syvorio.wowreader.bookonline.online.DataItemBase;
import com.syvorio.wowreader.bookonline.online.ItemFactory;

public class HomeData {
    private static final String COMMENDS = "commends";

    /**
     * Keys are CommendGroup instances, and since that class keeps Object.equals, a lookup needs
     * the exact instance used as the key.
     */
    private Map commendGroups;
    private long mTimestamp;

    public HomeData() {
        commendGroups = new HashMap();
        mTimestamp = 0L;
    }

    /**
     * Returns null for a group without items, because such groups are never put in the map.
     */
    public List getItems(CommendGroup commendgroup)
    {
        return (List)commendGroups.get(commendgroup);
    }

    public void parseHome(JSONObject jsonobject)
    {
        try {
            JSONObject jsonobject1 = jsonobject.optJSONObject("data");
            if(jsonobject1 == null)
                return;

            JSONArray jsonarray = jsonobject1.optJSONArray("commends");
            // A missing or empty "commends" array leaves the map untouched.
            if(jsonarray == null || jsonarray.length() <= 0)
                return;

            for(int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject2 = jsonarray.getJSONObject(i);
                // Uses the two-argument constructor, so type is "book" and url is empty.
                CommendGroup obj = new CommendGroup(
                        jsonobject2.getString("name"),
                        jsonobject2.getString("total"));

                JSONArray jsonarray1 = jsonobject2.optJSONArray("items");
                // Groups with no "items" are skipped entirely and never appear as keys.
                if(jsonarray1 != null && jsonarray1.length() > 0)
                {
                    List list = new ArrayList();
                    for(int j = 0; j < jsonarray1.length(); j++) {
                        DataItemBase item = ItemFactory.getInstance().createItem();
                        item.parseJson(jsonarray1.optJSONObject(j));
                        list.add(item);
                    }

                    commendGroups.put(obj, list);
                }
            }

        }
        catch(Exception exception)
        {
            // Any failure stops the loop; groups added before it stay in the map.
            exception.printStackTrace();
        }
    }

    public Map getCommendGroups()
    {
        return commendGroups;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) { mTimestamp = timestamp; }
}
