/*
 * Lets the user enter a new odometer reading for the device whose IMEI arrives in the launching
 * intent, then sends that reading to the server. Tapping the send button swaps the info layout for
 * an input layout and enables Accept and Cancel. Accept validates the text, builds a QDevices
 * client from the stored tokens and user skin, and patches the odometer. The response callback
 * first puts the screen back in its initial state, then shows a success or failure dialog. On
 * success it also stores the value in AppStateManager. The activity is handed to that client for
 * HTTP error and token refresh events.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingOdometer extends AppCompatActivity implements OnHttpErrorListener, OnRefreshTokenListener {

    private String imei;
    private Button btnSendOdometer;
    private RelativeLayout layoutOdometer;
    private RelativeLayout layoutInputOdometer;
    private EditText txtOdometerValue;
    private TextView txtHint;
    private Button btnAccept;
    private Button btnCancel;
    /**
     * Raw text captured when Accept is tapped; the response callback reads it again to cache the
     * new reading, so it must still hold the submitted value when that callback runs.
     */
    private String odometerValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_odometer);

        // The launching intent must carry extras with an "imei" string; if the intent has no
        // extras, getExtras() returns null and this line throws.
        this.imei = getIntent().getExtras().getString("imei");

        initActionBar();

        initView();
    }

    private void initActionBar() {

        // Any failure here is only printed, so the screen still opens. One such failure is a
        // missing support action bar, where getSupportActionBar() returns null.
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

    private void initView(){

        this.btnSendOdometer = (Button) findViewById(R.id.btnSendOdometer);
        this.btnSendOdometer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AnalyticsTrackingManagerRepository.logEvent("patch_odometer_command");

                showInputOdometerLayout();
            }
        });

        this.layoutOdometer = (RelativeLayout) findViewById(R.id.layoutOdometer);
        this.layoutInputOdometer = (RelativeLayout) findViewById(R.id.layoutInputOdometerValue);

        this.txtOdometerValue = (EditText) findViewById(R.id.txtOdometerValue);
        // Brings up a numeric keyboard with a decimal point; the filters below enforce the actual
        // format.
        this.txtOdometerValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Accepts only digits with at most two decimal places
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {

                // The candidate is the current text with the new input in place of the replaced
                // range (the selection, or the cursor). For example, "123.4" plus "5" at the end
                // gives "123.45", which passes; another "6" would make three decimals and be
                // refused.
                String candidate = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
                // Up to ten digits, an optional dot, then up to two decimals. At least one digit
                // is required, so an empty candidate never matches.
                String decimalPattern = "^(\\d{1,10}\\.?\\d{0,2})$";
                Pattern pattern = Pattern.compile(decimalPattern);
                Matcher matcher = pattern.matcher(candidate);

                // Returning an empty string drops the typed text, while null accepts the change as
                // typed. For a deletion the source is already empty, so returning "" still lets
                // the text shrink, and the field can be cleared.
                if (!matcher.matches()) {
                    return "";
                }

                return null;
            }
        };

        // Both filters apply. The length filter caps the text at nine characters, counting the
        // dot: "1234567.8" fits, but a tenth character is refused even though the pattern allows
        // ten digits.
        this.txtOdometerValue.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(9) });
        this.txtHint = (TextView) findViewById(R.id.txtHint);

        this.btnAccept = (Button) findViewById(R.id.btnAccept);
        // Accept and Cancel stay disabled until showInputOdometerLayout enables them.
        this.btnAccept.setEnabled(false);

        this.btnCancel = (Button) findViewById(R.id.btnNo);
        this.btnCancel.setEnabled(false);

    }

    @Override
    protected void onResume() {

        super.onResume();

        AnalyticsTrackingManagerRepository.setScreenView(this, getClass().getName(), "patch_odometer_screen");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The up arrow in the action bar behaves like the back button.
                onBackPressed();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Switches to input mode: hides the info layout, clears any earlier entry and disables the
     * send button while the input is open. The Accept and Cancel listeners are set again on each
     * call, replacing the previous ones.
     */
    private void showInputOdometerLayout(){

        this.layoutOdometer.setVisibility(View.GONE);
        this.txtOdometerValue.setText("");
        this.layoutInputOdometer.setVisibility(View.VISIBLE);

        this.btnSendOdometer.setEnabled(false);
        this.btnAccept.setEnabled(true);
        this.btnCancel.setEnabled(true);

        this.txtHint.setText(this.getResources().getString(R.string.lower_mileage));

        this.btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            Map<String, String> dimensions = new HashMap<>();
            dimensions.put("Odometer", txtOdometerValue.getText().toString());

            // Logged before validation, so the event also records entries that are then rejected.
            AnalyticsTrackingManagerRepository.logEvent("patch_odometer_command_request", dimensions);

            btnSendOdometer.setEnabled(false);
            odometerValue = String.valueOf(txtOdometerValue.getText());

            String odometer = txtOdometerValue.getText().toString();

                // Checks run in order: empty text, then a negative value, then a value above
                // 999999. Each failure shows an error on the field and returns with Accept and
                // Cancel still enabled, so the user can correct it. For example, "1000000" parses
                // to 1000000, which exceeds 999999 and is refused.
                if (odometer.length() == 0) {
                    txtOdometerValue.setError(getResources().getString(R.string.required_field));
                    return;
            } else {

                // Commas are turned into dots before parsing so Double.parseDouble can read the
                // number.
                double odom = Double.parseDouble(odometerValue.replace(",", "."));

                if (odom < 0) {
                    txtOdometerValue.setError(getResources().getString(R.string.error_message_minimum_new_odometer));

                    return;
                }

                double odometerNumber = Double.parseDouble(odometer.replace(",", "."));

                if (odometerNumber > 999999) {
                    txtOdometerValue.setError(getResources().getString(R.string.error_message_minimum_new_odometer));

                    return;
                }
            }

            // Disabled only after validation passes, which blocks a second submission while the
            // request is pending.
            btnAccept.setEnabled(false);
            btnCancel.setEnabled(false);

            String userSkin = AppStateManager.getUserSkin();

            String accessToken = AuthenticationManager.accessToken(getApplicationContext());
            String refreshToken = AuthenticationManager.refreshToken(getApplicationContext());

            // The activity is passed twice, once for each listener interface it implements.
            QDevices qDevices = new QDevices(accessToken, refreshToken, userSkin, getApplicationContext(), SettingOdometer.this, SettingOdometer.this);

            qDevices.patchAutomotorOdometer(imei, Double.parseDouble(odometerValue.replace(",", ".")), new SimpleCallback<Response<JsonNode>>() {
                @Override
                public void done(Response<JsonNode> result) {

                    // The screen is reset before the result is examined, so a failed request also
                    // re-enables the send button.
                    btnSendOdometer.setEnabled(true);
                    layoutInputOdometer.setVisibility(View.INVISIBLE);
                    layoutOdometer.setVisibility(View.VISIBLE);
                    btnAccept.setEnabled(false);
                    btnCancel.setEnabled(false);

                    // On an error no dialog is shown here; the reset above is the only effect.
                    if (result.error != null)
                        return;

                    boolean success = result.value.get("success").asBoolean();
                    boolean onActiveTrip = result.value.get("isOnActiveTrip").asBoolean();

                    // The reading counts as applied only when the server reports success and the
                    // vehicle is not on an active trip; any other combination shows the failure
                    // message.
                    if (success == true && onActiveTrip == false) {

                        MessageBox alert = new MessageBox().setMessage(SettingOdometer.this.getString(R.string.success_odometer_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        alert.show(getFragmentManager(), MessageBox.class.toString());

                        // Caches the submitted reading as a Float, and only after a confirmed
                        // success; for example "1234.5" is stored as 1234.5f.
                        AppStateManager.setCurrentOdometer(Float.valueOf(odometerValue.replace(",", ".")));
                    } else {
                        MessageBox alert = new MessageBox().setMessage(SettingOdometer.this.getString(R.string.error_odometer_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        alert.show(getFragmentManager(), MessageBox.class.toString());
                    }
                }
            });
            }
        });

        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AnalyticsTrackingManagerRepository.logEvent("patch_odometer_command_cancel");

                // Returns to the initial state without sending. INVISIBLE keeps the input layout's
                // space reserved, unlike the GONE used when the input was opened.
                btnSendOdometer.setEnabled(true);
                layoutInputOdometer.setVisibility(View.INVISIBLE);
                layoutOdometer.setVisibility(View.VISIBLE);
                btnAccept.setEnabled(false);
                btnCancel.setEnabled(false);
            }
        });
    }

    @Override
    public void onHttpError(HttpError httpError) {
        Toast.makeText(SettingOdometer.this, String.valueOf(httpError.getHttpStatusCode()), Toast.LENGTH_SHORT).show();

        // A 401 status signs the user out after the toast showing the status code.
        if (httpError.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
        }
    }

    @Override
    public void onRefreshToken(Authentication auth) {
        // Persists the refreshed authentication so later calls to AuthenticationManager return the
        // new tokens.
        AuthenticationManager.upsertAuthInfo(auth, this);
    }
}
