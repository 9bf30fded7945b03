package com.solvefen;

import org.json.JSONObject;

/**
 * Callback receiving a JSON object; SaveClickListener delivers the saved settings through it.
 */
public interface ResponseListener {
    public void onResponse(JSONObject response);
}
