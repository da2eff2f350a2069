/*
 * Asks the user for background location access and lets them grant it or decline. The imei and
 * coordinates passed in are kept, so once ACCESS_BACKGROUND_LOCATION is granted the allow button
 * forwards them to DrivingAssistantHome and closes this screen; until then, the button opens the
 * app's system settings page. The deny button only shows a message dialog and leaves the user
 * here.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;
import com.lw.tracking.mobile.cloudgps.R;

public class GPSPermissionRequestFeedbackActivity extends AppCompatActivity {
    private String imei;
    private LatLng latlng;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_permission_request_feedback);

        this.initViews();
    }

    private void initViews() {
        // getExtras() with no extras throws here; a missing lat or lng reads as 0.0.
        this.imei = this.getIntent().getExtras().getString("imei");
        double lat = this.getIntent().getExtras().getDouble("lat");
        double lng = this.getIntent().getExtras().getDouble("lng");
        this.latlng = new LatLng(lat, lng);

        TextView allowPermissions = this.findViewById(R.id.allow_permissions_button);
        allowPermissions.setOnClickListener(view -> {
            // Permission is checked on each tap, so a user who grants it in settings, comes back
            // and taps again moves on.
            if (hasBackgroundLocationPermissions()) {
                this.navigateToDrivingAssistantHome();
            } else {
                // Background location is granted from the app details screen in system settings,
                // opened with a package: URI for this app.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + this.getPackageName()));
                this.startActivity(intent);
            }
        });

        TextView denyPermissions = this.findViewById(R.id.deny_permissions_button);

        denyPermissions.setOnClickListener(view -> {
            AlertDialog.Builder confirmationBuilder = this.createConfirmationDialog(this.getString(R.string.message_background_permission));
            AlertDialog dialog = confirmationBuilder.create();
            // Touching outside the dialog does not close it; only its buttons do.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The positive button's listener is replaced after show(), because getButton returns
            // null before the dialog is shown; tapping it only dismisses the dialog.
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setOnClickListener(buttonView -> dialog.dismiss());
        });
    }

    private boolean hasBackgroundLocationPermissions() {
        int locationPermission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return locationPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void navigateToDrivingAssistantHome() {
        Intent intent = new Intent(this, DrivingAssistantHome.class);
        intent.putExtra("imei", this.imei);
        intent.putExtra("lat", this.latlng.latitude);
        intent.putExtra("lng", this.latlng.longitude);
        this.startActivity(intent);
        // finish removes this screen so that going back from DrivingAssistantHome does not return
        // here.
        this.finish();
    }

    private AlertDialog.Builder createConfirmationDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = this.getLayoutInflater();
        // The layout is inflated with a null root because the AlertDialog supplies the parent; the
        // lint warning about that is suppressed.
        @SuppressLint("InflateParams") final View view = factory.inflate(R.layout.generic_dialog, null, false);

        TextView lblMessage = view.findViewById(R.id.lblName);
        lblMessage.setText(message);

        // The hint and input field of the shared dialog layout are hidden so that only the message
        // shows.
        view.findViewById(R.id.lblHint).setVisibility(View.GONE);
        view.findViewById(R.id.txtValue).setVisibility(View.GONE);

        // Both button listeners are empty, so a tap just dismisses the dialog through
        // AlertDialog's default handling; the caller replaces the positive one.
        builder.setView(view)
                .setPositiveButton(this.getResources().getText(R.string.ok), (dialog, which) -> {
                })
                .setNegativeButton(this.getResources().getText(R.string.cancel), (dialog, which) -> {
                });
        return builder;
    }
}
