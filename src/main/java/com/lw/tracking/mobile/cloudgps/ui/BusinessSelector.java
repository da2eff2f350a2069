/*
 * Parses the businesses extra with Jackson into a list and shows the names in the same order in a
 * BrandListAdapter. On a tap, the tapped position picks the business back out of that list. The
 * result is RESULT_OK only after a choice; leaving without choosing keeps the default canceled
 * result.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lw.plsapidal.model.entities.Business;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.adapters.BrandListAdapter;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the businesses of the entered email (extra "businesses", JSON). Choosing one stores its
 * skin and WebSocket URL, as Splash does for a single business, and returns to Splash's password
 * step.
 */
public class BusinessSelector extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_selector);

        final List<Business> businesses = new ArrayList<>();
        try {
            // Bad JSON is logged and leaves the list empty, so the screen shows no rows instead of
            // failing.
            businesses.addAll(new ObjectMapper().<List<Business>>readValue(getIntent().getStringExtra("businesses"), new TypeReference<List<Business>>() {}));
        } catch (IOException e) {
            Log.e("Exception", e.toString());
        }
        // names keeps the same indexes as businesses, which the click handler relies on: row 2 is
        // businesses.get(2).
        List<String> names = new ArrayList<>();
        for (Business business : businesses) {
            names.add(business.name);
        }

        ListView list = findViewById(R.id.lstBusinesses);
        list.setAdapter(new BrandListAdapter(this, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both values are stored before setResult and finish, so they are in place when
                // the result reaches the caller.
                AppStateManager.setUserSkin(businesses.get(position).skin);
                AppStateManager.saveWebSocket(businesses.get(position).commandsWebSocketServerUrl);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
