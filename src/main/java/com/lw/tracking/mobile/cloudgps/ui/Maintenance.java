/*
 * Shows one device's current odometer and its next scheduled maintenance date and odometer,
 * fetched from the server for the IMEI passed in the starting intent. onCreate reads the IMEI and
 * builds the action bar and views, then invalidateData sends two independent QDevices requests.
 * Each request's callback writes straight into its text views. Token refreshes are saved through
 * AuthenticationManager, and HTTP errors are ignored.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maintenance extends AppCompatActivity implements OnHttpErrorListener, OnRefreshTokenListener{
	private TextView txtOdometer;
	private TextView txtNextMaintenanceDate;
	private TextView txtNextMaintenanceOdometer;
	private int maintenanceYear;
	private int maintenanceMonth;
	private int maintenanceDay;
	private ProgressBar progress;
	private String imei; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintenance);
		
		// The intent must carry an "imei" extra, and both requests below are keyed on it.
		this.imei = getIntent().getExtras().getString("imei");
		
		initActionBar();
		initViews();
		invalidateData();
	}
	
    private void initActionBar() {
        // Any failure while styling the action bar is printed and skipped, so the screen still
        // opens.
        try{
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2f);
            getSupportActionBar().setDisplayUseLogoEnabled(true);                   
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();

	    // Respond to the action bar's Up/Home button
	    if (id == android.R.id.home) {
	        onBackPressed();
	        return true;
	    }

	    return super.onOptionsItemSelected(item);
	}	
	
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTrackingManagerRepository.setScreenView(this, this.getClass().getName(), "maintenance_screen");
    }	
	
	
	private void initViews(){
		this.txtOdometer = ((TextView)findViewById(R.id.odometer_textview));
		this.txtNextMaintenanceDate = ((TextView)findViewById(R.id.next_maintenance_date_textview));
		this.txtNextMaintenanceOdometer = ((TextView)findViewById(R.id.next_maintenance_textview));
		progress = (ProgressBar)findViewById(R.id.progressBar);
		// Tints the spinner with the primary colour; MULTIPLY keeps the drawable's own shading.
		progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);		
	}
	
	private void invalidateData(){
		// The spinner shows before either request starts, and only the schedule callback hides it.
		progress.setVisibility(View.VISIBLE);
		
		QDevices query = new QDevices(AuthenticationManager.accessToken(getApplicationContext()), 
									  AuthenticationManager.refreshToken(getApplicationContext()),
									  AppStateManager.getUserSkin(),
									  getApplicationContext(),
				                      this,
				                      this);
		
		// The two requests are not ordered, so either field may be filled first.
		query.getCurrentOdometer(imei, new SimpleCallback<Response<JsonNode>>(){
			@Override
			public void done(Response<JsonNode> result){
				// On an error the odometer view keeps the text from the layout.
				if(result.error != null){
					return;
				}
				
				// Uses two decimals in the default locale, so 12345.678 shows as 12345.68, or with
				// a comma in locales that use one.
				txtOdometer.setText(String.format("%.2f", result.value.get("odometer").asDouble()));
			}
		});
		
		query = new QDevices(AuthenticationManager.accessToken(getApplicationContext()), 
							 AuthenticationManager.refreshToken(getApplicationContext()),
							 AppStateManager.getUserSkin(),
							 getApplicationContext(),
					         this,
					         this);
		
		query.getMaintenanceScheduleSettings(imei, new SimpleCallback<Response<JsonNode>>(){
			@Override
			public void done(Response<JsonNode> result){
				if(result.error != null){
					return;			
				}
				
				JSONArray jsonArray;
				
			    try{
			    	// Reparses the Jackson node with org.json to read dateArray, which is expected
			    	// to hold year, month and day in that order.
			    	jsonArray = new JSONObject(result.value.toString()).getJSONArray("dateArray");
			    	maintenanceYear = Integer.valueOf(jsonArray.get(0).toString());
			    	maintenanceMonth = Integer.valueOf(jsonArray.get(1).toString());
			    	maintenanceDay = Integer.valueOf(jsonArray.get(2).toString());
			    	
			    	Calendar nextMaintenanceDate = Calendar.getInstance();
			    	
			    	// The server counts months from 1 and Calendar counts from 0, so a month entry
			    	// of 3 becomes index 2, March. Hour, minute and second stay those of the
			    	// current moment.
			    	nextMaintenanceDate.set(maintenanceYear, maintenanceMonth - 1, maintenanceDay);
			    	// Shifts the date by Main.getTimeZone() hours. Because the time of day is the
			    	// current one, a shift of -5 applied at 03:00 moves the shown date back one
			    	// day.
			    	nextMaintenanceDate.add(Calendar.HOUR_OF_DAY, Main.getTimeZone());
			    	
			    	txtNextMaintenanceDate.setText(String.format("%td/%tm/%tY", 
		    				                                     nextMaintenanceDate.getTime(),
		    				                                     nextMaintenanceDate.getTime(),
		    				                                     nextMaintenanceDate.getTime()));
			    	
			    }catch(JSONException ex){
			    	// A missing or malformed dateArray leaves the date text unchanged, but the
			    	// odometer line below still runs.
			    	Log.e("Exception", ex.toString());
			    }
			    
			    // Same two-decimal format with " KM" appended, so 15000 shows as 15000.00 KM.
			    txtNextMaintenanceOdometer.setText(String.format("%.2f", result.value.get("odometer").asDouble()) + " KM" );

			    // Reached only when the response had no error; an early return above leaves the
			    // spinner showing.
			    progress.setVisibility(View.GONE);
			}
		});		
	}

	@Override
	public void onRefreshToken(Authentication authentication) {
		// Persists the new tokens so that QDevices objects built later read them from
		// AuthenticationManager.
		AuthenticationManager.upsertAuthInfo(authentication, this);
	}	
	
	/**
	 * Errors are ignored, and a failed request simply leaves its fields unfilled.
	 */
	@Override
	public void onHttpError(HttpError httpError) {
	}	
}
