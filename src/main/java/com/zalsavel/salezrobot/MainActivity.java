/*
 * Opens the caller-ID popup when launched with a caller number. The header and modules extras are
 * parsed as JSON arrays, the saved position is read from shared preferences, and the popup is
 * shown with a listener that dismisses it. Without a caller number, only the base onCreate runs.
 */
package com.zalsavel.salezrobot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String callerNumber = intent.getStringExtra("caller_number");
        if (callerNumber == null) {
            return;
        }
        try {
            JSONArray header = new JSONArray(intent.getStringExtra("header"));
            JSONArray modules = new JSONArray(intent.getStringExtra("modules"));
            // The position is stored as "x#y"; the default "0#0" places the popup at 0,0.
            String[] position = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                    .getString("callerid_popup_position", "0#0").split("#");
            CallerIdPopup popup = new CallerIdPopup(this, Integer.parseInt(position[0]), Integer.parseInt(position[1]));
            popup.show(this, action -> popup.dismiss(this), header, modules, callerNumber);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
