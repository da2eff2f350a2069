/*
 * Activity that lets the user create a named, categorised marker at coordinates passed in through
 * the launching intent. onCreate reads the user id from app state and the coordinates from the
 * intent extras, then asks for the current user in the background to learn the client id.
 * createMarker, the button action, cleans up the name and category. When both are non-empty it
 * posts the marker through QClients with a fixed threshold and severity, and
 * handleAddMarkerResponse turns the server's flags into dialogs. HTTP errors show the status code,
 * and a 401 signs the user out; refreshed tokens are stored as they arrive.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.User;
import com.lw.plsapidal.model.queries.QClients;
import com.lw.plsapidal.model.queries.QUsers;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;

public class AddMarker extends AppCompatActivity implements OnHttpErrorListener, OnRefreshTokenListener {

    private long userId;
    /**
     * Stays 0 until the getMe reply sets it; a marker created before that reply arrives is sent
     * with client id 0.
     */
    private long clientId = 0;
    /**
     * Filled from the intent extras in onCreate; Bundle.getDouble gives 0.0 for a missing key.
     */
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the action bar and views are used.
        setContentView(R.layout.add_marker);

        initActionBar();

        retrieveDataFromStateManager();

        retrieveDataFromBundle();

        // Runs asynchronously, so onCreate returns before clientId is known.
        retrieveDataFromUsers();

    }

    private void retrieveDataFromUsers()
    {
        // This activity is passed as both the HTTP error listener and the token-refresh listener.
        new QUsers(AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this)

                .getMe(
                        AppStateManager.getUserEmail(),
                        new SimpleCallback<Response<User>>() {
                            @Override
                            public void done(Response<User> response) {

                                // A null value means the user could not be loaded; the dialog's OK
                                // button closes the screen.
                                if (response.value == null) {
                                    new MessageBox()
                                            .setMessage(getString(R.string.critical_service_error),
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();                //todo - inforor el erro ou não?
                                                        }
                                                    }).show(getFragmentManager(), MessageBox.class.toString());
                                    return;
                                }

                                clientId = response.value.Client.id;
                            }
                        });
    }

    private void retrieveDataFromBundle(){
        // Reads the keys "markerLatitude" and "markerLongitude".
        Bundle extras = getIntent().getExtras();
        latitude = extras.getDouble("markerLatitude");
        longitude = extras.getDouble("markerLongitude");
    }

    private void retrieveDataFromStateManager()
    {
        userId = AppStateManager.getUserId();
    }

    private void initActionBar() {
        // Any exception during action bar setup, such as a theme without an action bar, is
        // printed, and the screen still opens.
        try {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up arrow behaves exactly like the back button.
            case android.R.id.home:

                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*ACTIONS*/
    public void createMarker(View view) {

        // The event is logged before validation, so rejected attempts are counted too.
        AnalyticsTrackingManagerRepository.logEvent("geofence_creation_request");

        EditText nameEdit = (EditText) findViewById(R.id.nameEditText);
        EditText categoryEdit = (EditText) findViewById(R.id.categoryEditText);

        String name = nameEdit.getText().toString();
        String category = categoryEdit.getText().toString();

        // Both values go through the same cleanup; input made only of symbols or spaces ends up
        // empty and is rejected below.
        name = sanitizeStringInput(name);
        category = sanitizeStringInput(category);

        // Both fields are required; only then is a request sent.
        if(!name.isEmpty() && !category.isEmpty()){

            /*TODO-PICKER PARA SPEED AND THRESHOLD */
            Integer threshold = 30;
            // Threshold 30 and severity 2 are fixed here; this screen has no input for them.
            Integer severity = 2;

            // The user id is passed twice: once as a string to the query and again as the marker's
            // owner.
            new QClients(
                    AuthenticationManager.accessToken(getApplicationContext()),
                    AuthenticationManager.refreshToken(getApplicationContext()),
                    String.valueOf(userId),
                    AppStateManager.getUserSkin(),
                    getApplicationContext(),
                    this,
                    this).addMarker(
                    userId,
                    clientId,
                    name,
                    category,
                    latitude,
                    longitude,
                    threshold,
                    severity,
                    new SimpleCallback<Response<JsonNode>>() {
                        @Override
                        public void done(Response<JsonNode> response) {
                            // handleAddMarkerResponse reads response.value directly, so a null
                            // value must stop here; the dialog's OK button closes the screen.
                            if (response.value == null) {
                                new MessageBox()
                                        .setMessage(getString(R.string.critical_service_error),
                                                new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();                //todo - info erro ou não?
                                                    }
                                                }).show(getFragmentManager(), MessageBox.class.toString());
                                return;
                            }

                            handleAddMarkerResponse(response);
                        }
                    }
            );
        }
        else{
            // Only the first missing field is reported; when both are empty, only the name message
            // appears.
            if(name.isEmpty()){

                // The dialog is shown before its buttons are fetched, because
                // AlertDialog.getButton returns null until the dialog has been shown; both buttons
                // simply dismiss it, leaving the form open for editing.
                AlertDialog.Builder builder = createConfirmationDialog(getString(R.string.name_marker_field_required));
                final AlertDialog dialog = builder.create();

                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                final Button nameButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                nameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
            else if(category.isEmpty()){

                AlertDialog.Builder builder = createConfirmationDialog(getString(R.string.category_marker_field_required));
                final AlertDialog dialog = builder.create();

                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                final Button categoryButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                categoryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Trims the text, then strips every character that is not an ASCII letter or digit, so " Home
     * Base-1 " becomes "HomeBase1" and accented letters are dropped.
     */
    private String sanitizeStringInput(String inputString){
        return inputString.trim().replaceAll("[^a-zA-Z0-9]", "");
    }

    private void handleAddMarkerResponse(Response<JsonNode> response) {

        // The reply is expected to carry all four keys: success, markerId,
        // isTheMarkerNameAvailable and clientHasMarkersAvailables.
        boolean success = response.value.get("success").asBoolean();
        Double markerId = response.value.get("markerId").asDouble();
        boolean isMarkerNameAvailable = response.value.get("isTheMarkerNameAvailable").asBoolean();
        boolean clientHasMarkersAvailables = response.value.get("clientHasMarkersAvailables").asBoolean();


        // Success needs both the flag and a positive id; for example, success true with markerId 0
        // shows no confirmation.
        if(success && markerId.compareTo(0d) > 0){

            AlertDialog.Builder builder = createConfirmationDialog(getString(R.string.marker_created));
            AlertDialog dialog = builder.create();

            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            // The Cancel button is hidden, leaving only OK, which closes the screen.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
            final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }

        // These checks are separate ifs rather than else branches, so a single reply can open more
        // than one dialog at once.
        if(!isMarkerNameAvailable){

            AlertDialog.Builder builder = createConfirmationDialog(getString(R.string.marker_name_not_available));
            final AlertDialog dialog = builder.create();

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            final Button nameButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            nameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // Shown when the server reports that the client has no markers left to create.
        if(!clientHasMarkersAvailables){

            AlertDialog.Builder builder = createConfirmationDialog(getString(R.string.no_markers_available));
            final AlertDialog dialog = builder.create();

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            final Button nameButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            nameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /*DIALOG*/
    private AlertDialog.Builder createConfirmationDialog(String message) {

        // Builds a message-only dialog from the shared generic_dialog layout by hiding its hint
        // and value views.
        AlertDialog.Builder builder = new AlertDialog.Builder(AddMarker.this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.generic_dialog, null, false);

        TextView tv = (TextView) dialogView.findViewById(R.id.lblName);
        tv.setText(message);

        dialogView.findViewById(R.id.lblHint).setVisibility(View.GONE);

        View txtValue = dialogView.findViewById(R.id.txtValue);
        txtValue.setVisibility(View.GONE);

        // Both buttons are declared with empty listeners so that AlertDialog creates them; callers
        // then replace their click handling after show().
        builder.setView(dialogView)
                .setPositiveButton(getResources().getText(R.string.ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setNegativeButton(getResources().getText(R.string.cancel),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        return builder;
    }

    @Override
    public void onHttpError(HttpError error) {

        // The toast shows only the numeric status code, such as "500".
        Toast.makeText(this, String.valueOf(error.getHttpStatusCode()), Toast.LENGTH_SHORT).show();

        // Only a 401 signs the user out; any other code just shows the toast.
        if (error.getHttpStatusCode() == 401) {
            /* user has to authenticate again */
            AppStateManager.signOut();
        }
    }

    @Override
    public void onRefreshToken(Authentication newAuth) {
        // Stores the refreshed tokens so that later AuthenticationManager.accessToken calls return
        // them.
        AuthenticationManager.upsertAuthInfo(newAuth, this);
    }

}
