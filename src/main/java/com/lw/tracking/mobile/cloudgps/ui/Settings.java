/*
 * Shows a single switch that displays and changes whether all push notifications are enabled
 * through ParseWrapper, and logs each change to analytics. onCreate attaches the switch listener
 * first, then loads the stored state into the switch.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.ParseWrapper;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;

import java.util.HashMap;
import java.util.Map;

public class Settings extends AppCompatActivity {

    private Switch optNotificationsStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        initActionBar();

        initViews();

        // Must follow initViews, which assigns the switch. Because the listener is already
        // attached, setChecked fires it when the stored state differs from the layout default;
        // this applies the same state again and logs an event.
        invalidatePushStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTrackingManagerRepository.setScreenView(this, getClass().getName(), "settings_screen");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private void initActionBar() {

        try {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initViews(){

        this.optNotificationsStatus = (Switch) findViewById(R.id.switchNotificationsStatus);
        // Runs whenever the checked state changes, whether from a user tap or from a setChecked
        // call in code.
        this.optNotificationsStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                Map<String, String> dimensions = new HashMap<>();
                dimensions.put("push_activation_flag", String.valueOf(isChecked));

                AnalyticsTrackingManagerRepository.logEvent("push_notification_enable", dimensions);

                ParseWrapper.enableAllNotifications(isChecked);
            }
        });
    }

    /**
     * Reads the current notification state and shows it on the switch; it relies on initViews
     * having assigned the switch first.
     */
    public void invalidatePushStatus() {

        boolean enabled = ParseWrapper.areAllNotificatiosEnabled();

        this.optNotificationsStatus.setChecked(enabled);
    }
}
