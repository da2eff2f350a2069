/*
 * Reads the JSON list saved through AppStateManager and maps it with Gson to ClickToCall entries.
 * It shows their identifiers with BrandListAdapter and turns a tapped row back into its entry by
 * position.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lw.plsapidal.model.entities.ClickToCall;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.adapters.BrandListAdapter;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the click-to-call entries stored at sign-in; tapping one dials its number.
 */
public class CallCenterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_center);

        // entries is final so that the click listener can capture it, and it stays empty rather
        // than null when nothing is stored.
        final List<ClickToCall> entries = new ArrayList<>();
        // Nothing stored yet reads as an empty string, which Gson turns into null.
        List<ClickToCall> stored = new Gson().fromJson(AppStateManager.getClickToCallEntries(), new TypeToken<List<ClickToCall>>() {}.getType());
        if (stored != null) {
            entries.addAll(stored);
        }
        // Same order as entries, so list position 0 is entries.get(0).
        List<String> names = new ArrayList<>();
        for (ClickToCall entry : entries) {
            names.add(entry.identifier);
        }

        ListView list = findViewById(R.id.lstCallCenter);
        list.setAdapter(new BrandListAdapter(this, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ACTION_DIAL opens the dialer with the number filled in and needs no call
                // permission; the user still presses call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + entries.get(position).phoneNumber)));
            }
        });
    }
}
