/*
 * Puts one CanbusStatusFragment into the shared fragment_host container, passing on the device
 * imei from the launching intent.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lw.tracking.mobile.cloudgps.R;

/**
 * Hosts the CAN-bus status of the device in the "imei" extra.
 */
public class CanbusStatusActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_host);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            // The fragment reads its imei in onActivityCreated, so it is set before it is added.
            CanbusStatusFragment fragment = new CanbusStatusFragment();
            fragment.setImei(getIntent().getStringExtra("imei"));
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }
}
