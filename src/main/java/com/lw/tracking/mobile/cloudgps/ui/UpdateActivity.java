/*
 * Checks Google Play for a newer app version before moving on to Splash. onCreate asks the
 * AppUpdateManager for update info. If an update is available it starts a flexible flow, or signs
 * the user out and starts an immediate one; otherwise, or when the check fails, it goes straight
 * to Splash. The install-state listener is registered in onCreate and onStart and removed in
 * onStop or once the install finishes. A finished flexible download raises a snackbar whose action
 * calls completeUpdate. onActivityResult sends the user to Splash when the update dialog is not
 * accepted, and shows the progress views when it is.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;

public class UpdateActivity extends AppCompatActivity {

    private TextView txtMessage;
    ProgressBar progressBar;
    private ImageView imgLogo;

    /**
     * This request code ties startUpdateFlowForResult to the check in onActivityResult.
     */
    private static final int RC_APP_UPDATE = 11;

    private AppUpdateManager mAppUpdateManager;
    /**
     * The task resolves asynchronously, so the success and failure listeners added in onCreate
     * decide the next screen.
     */
    private Task<AppUpdateInfo> mAppUpdateInfo;

    int counter = 0;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        imgLogo = findViewById(R.id.logo);
        progressBar = findViewById(R.id.progressBar);
        txtMessage = findViewById(R.id.textViewMessage);

        // The logo appears one second after creation, whatever the update check is doing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run () {
                imgLogo.setVisibility(View.VISIBLE);
            }
        }, 1000);

        mAppUpdateManager = AppUpdateManagerFactory.create(this);
        mAppUpdateManager.registerListener(installStateUpdatedListener);
        mAppUpdateInfo = mAppUpdateManager.getAppUpdateInfo();

        mAppUpdateInfo.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {

            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Only UPDATE_AVAILABLE starts an update; any other availability, or an update of
                // neither type, goes straight to Splash. Flexible is preferred over immediate.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        requestUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE);

                    } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        // The user is signed out before an immediate update, which replaces the
                        // running app.
                        AppStateManager.signOut();

                        requestUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                    } else {
                        // An update exists, but Play allows neither type here, so the app carries
                        // on to Splash.
                        continueFlow();
                    }
                } else {
                    continueFlow();
                }
            }
        });

        mAppUpdateInfo.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failed check does not block the app; the user simply continues to Splash.
                hideProgress();
                continueFlow();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This registers the listener again after each onStop removal, so install progress is
        // followed whenever the screen is visible.
        mAppUpdateManager.registerListener(installStateUpdatedListener);
    }

    private void continueFlow() {
        Intent mainIntent = new Intent(this, Splash.class);
        this.startActivity(mainIntent);
        // Finishing this activity means back from Splash does not return to the update screen.
        finish();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        txtMessage.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        // INVISIBLE keeps the views' layout space, so the screen does not shift when they toggle.
        progressBar.setVisibility(View.INVISIBLE);
        txtMessage.setVisibility(View.INVISIBLE);
    }

    private void requestUpdate(AppUpdateInfo appUpdateInfo, int updateType) {
        try {
            mAppUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    updateType,
                    this,
                    RC_APP_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    InstallStateUpdatedListener installStateUpdatedListener = new
            InstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(InstallState state) {
                    // DOWNLOADED arrives when a flexible download finishes; the user then confirms
                    // the install from the snackbar.
                    if (state.installStatus() == InstallStatus.DOWNLOADED) {
                        popupSnackbarForCompleteUpdate();
                    } else if (state.installStatus() == InstallStatus.INSTALLED) {
                        if (mAppUpdateManager != null) {
                            // After installing there is nothing more to follow, so the listener
                            // removes itself.
                            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
                        }
                    } else {
                        Log.e("TAG", "Status Install " + state.installStatus());
                    }
                }
            };

    @Override
    protected void onStop() {
        super.onStop();

        // Updates are not received while the screen is stopped; onStart registers again.
        if (mAppUpdateManager != null) {
            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_APP_UPDATE) {
            // Any result other than RESULT_OK, such as a cancelled or failed dialog, skips the
            // update and moves on.
            if (resultCode != RESULT_OK) {
                continueFlow();
            } else {
                // An accepted update keeps downloading, and the progress views stay until
                // DOWNLOADED hides them in popupSnackbarForCompleteUpdate.
                showProgress();
            }
        }
    }

    private void popupSnackbarForCompleteUpdate() {
        hideProgress();

        // LENGTH_INDEFINITE keeps the snackbar on screen until the user taps install.
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.view_main),
                        getString(R.string.update_ready),
                        Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(getString(R.string.install), view -> {
            if (mAppUpdateManager != null){
                // completeUpdate installs the downloaded flexible update and restarts the app.
                mAppUpdateManager.completeUpdate();
            }
        });

        snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
        snackbar.show();
    }
}
