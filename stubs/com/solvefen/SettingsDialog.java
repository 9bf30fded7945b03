/*
 * Stand-in for the outside usage-statistics SDK's settings screen (com.solvefen), which is not
 * available here. It shows the update mode, the network to use and a free text field; Save
 * (SaveClickListener) hands the choice as JSON to the static listener.
 */
package com.solvefen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDialog extends Activity {
    static ResponseListener listener;

    Spinner modeSpinner;
    Spinner networkSpinner;
    EditText input;
    JSONObject config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        modeSpinner = new Spinner(this);
        modeSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                new String[] {"default", "wifi", "auto"}));
        networkSpinner = new Spinner(this);
        networkSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                new String[] {"none", "wifi", "mobile", "any"}));
        input = new EditText(this);
        Button save = new Button(this);
        save.setText(android.R.string.ok);
        save.setOnClickListener(new SaveClickListener(this));
        layout.addView(modeSpinner);
        layout.addView(networkSpinner);
        layout.addView(input);
        layout.addView(save);
        setContentView(layout);
    }

    /** The spinner positions are the ModeCode and NetworkCode values. */
    static JSONObject buildConfig(SettingsDialog dialog, int mode, int network, String input) {
        JSONObject config = new JSONObject();
        try {
            config.put("mode", mode);
            config.put("network", network);
            config.put("input", input);
        } catch (JSONException e) {
            // put fails only for non-finite numbers
        }
        return config;
    }
}
