/*
 * Turns the top-channel JSON reply into NavigationItem entries of name and url, rebuilt on each
 * parse and kept for getChannels.
 */
package com.syvorio.wowreader.bookonline.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopChannelListData {
    private static final String TAG = "TopChannelListData";
    private List channels;

    public List parseChannels(JSONObject jsonobject)
    {
        // Without a "data" array, the earlier list is returned unchanged, or null if there is
        // none.
        JSONArray jsonarray = jsonobject.optJSONArray("data");
        if(jsonarray == null)
            return channels;
        channels = new ArrayList();

        try {
            // A missing name or url throws, and the catch logs the message and discards the whole
            // list as null.
            for(int i =0; i < jsonarray.length(); i ++){
                JSONObject jsonobject1 = jsonarray.getJSONObject(i);
                String s = jsonobject1.getString("name");
                String s1 = jsonobject1.getString("url");
                channels.add(new NavigationItem(s, s1));
                Log.d(TAG, (new StringBuilder()).append("load top channel name ================= ").append(s).toString());
                Log.d(TAG, (new StringBuilder()).append("load top channel url ================= ").append(s1).toString());
            }

        } catch (Exception e)
        {
            Log.e(TAG, (new StringBuilder()).append("Load top channel list failed!>>>").append(e.getMessage()).toString());
            channels = null;
        }

        return channels;
    }

    /**
     * Null before any successful parse.
     */
    public List getChannels()
    {
        return channels;
    }
}
