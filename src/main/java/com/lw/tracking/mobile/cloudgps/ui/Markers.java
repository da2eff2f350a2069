/*
 * Lets the user pick a point on a map, then starts AddMarker with its coordinates once the user
 * confirms the reverse-geocoded address. The map arrives asynchronously through onMapReady, and
 * one location fix from LocationProvider centres the camera; a fix that arrives first waits in
 * pendingLocation. After the map has loaded, camera moves are debounced by one second, and the
 * settled target replaces globalCameraPosition and markersBundle. The create button geocodes
 * globalCameraPosition through QLocation, shows a confirmation dialog and forwards markersBundle.
 * Depending on an app setting, the map shows native tiles or a tile overlay read from a URL
 * resource.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.queries.QLocation;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.core.LocationProvider;
import com.lw.tracking.mobile.cloudgps.core.MyUrlTileProvider;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;
import com.lw.tracking.mobile.cloudgps.utils.Alert;
import com.lw.tracking.mobile.cloudgps.utils.Utility;

public class Markers extends AppCompatActivity implements OnHttpErrorListener, LocationProvider.LocationCallback, OnMapReadyCallback, OnRefreshTokenListener {
 
    /**
     * Request code that onRequestPermissionsResult compares against.
     */
    private final int REQUEST_PERMISSION_LOCATION = 0;
    /**
     * Holds the latest hidden marker added at a settled camera target; each settle adds another.
     */
    private Marker currentDevicePositionMarker;
    /**
     * Carries markerLatitude and markerLongitude to AddMarker: the point of the last fix handled or
     * of the last camera position that settled after the map loaded, whichever came later.
     */
    private Bundle markersBundle = new Bundle();
    private Button createMarkerButton;
    private FrameLayout frameMarkers;
    /**
     * Set by the geocoding callback to either a prompt with the address or an error text, and
     * shown in the confirmation dialog.
     */
    private String geocodeAddress;
    /**
     * Stays null while location permission is missing; onResume and onPause skip it then.
     */
    private LocationProvider mLocationProvider;
    /**
     * Null until onMapReady stores the map; handleNewLocation and initMapView both test it.
     */
    private GoogleMap mapView;
    /**
     * A fix that arrived before onMapReady stored the map; onMapReady handles it.
     */
    private Location pendingLocation;
    /**
     * Null until the first fix, and while it is null the create button shows the location alert
     * instead of geocoding.
     */
    private CameraPosition globalCameraPosition;
    
    /**
     * Created on the main thread, so the debounced camera updates run there; every camera change
     * clears its queue.
     */
    final Handler handler = new Handler();
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.markers);
               
         // Without permission no provider is created here, so no fix arrives and the button stays
         // disabled.
         if(Utility.isLocationPermissionGranted(Markers.this)){
     		mLocationProvider = new LocationProvider(Markers.this, Markers.this);	 
    	 }    
         
         // Starts empty; the geocoding callback resets it before building the message.
         geocodeAddress = "";
         
         initActionBar();
         
         this.frameMarkers = (FrameLayout)findViewById(R.id.frameMarkers);
         
         createMarkerButton = (Button)findViewById(R.id.btnCreateMarker);
         createMarkerButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	displayAddMarkerForm(view);
	        }
         });
         
         // Enabled later by a fix, by a geocoding result or by the OK button of the location
         // alert.
         createMarkerButton.setEnabled(false);
         
         // onResume calls this again; the mapView check inside stops new requests once the map is
         // stored.
         initMapView();
    }    
    
    @Override
    protected void onResume(){
    	super.onResume();
	    AnalyticsTrackingManagerRepository.setScreenView(this, this.getClass().getName(), "geofence_screen");
	    // Asks for the map again if it has not been stored yet.
	    initMapView();
	    
        try{
            // Connects on each resume for a fresh fix; handleNewLocation disconnects after the
            // first one. Exceptions from the provider are swallowed.
            if(mLocationProvider == null){
                return;
            }else{
            	mLocationProvider.connect();
            }
        }catch(Exception ex){
        	
        }    	
    }  

    @Override
    protected void onPause(){
    	super.onPause();
       
        try{
            if(mLocationProvider == null){
                return;
            }else{
            	// Disconnects while the activity is paused, so no fix is delivered while it is
            	// hidden.
            	mLocationProvider.disconnect();
            }
        }catch(Exception ex){
        	
        }   	
    }
    
    private void initActionBar() {
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(2f);
        getSupportActionBar().setDisplayUseLogoEnabled(true);                   
    }

    private void initMapView() {
	    try {
	        // Initialisation errors are printed, and the map request below still goes ahead.
	        MapsInitializer.initialize(getApplicationContext());
	    } 
	    catch (Exception ex) {
	        ex.printStackTrace();
	    }

	    // getMapAsync reports back through onMapReady on this activity.
	    if (this.mapView == null) {
	        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.GuardianSupportMapView)).getMapAsync(this);
	    }
    }
    
    public void displayAddMarkerForm(View view) {
        
        // Before any fix there is no target to geocode, so the user gets the location alert
        // instead.
        if(this.globalCameraPosition == null) {
        	this.showLocationStateAlert();
        }
        else {        	
        	final QLocation query = new QLocation(AuthenticationManager.accessToken(getApplicationContext()),
      		              					   AuthenticationManager.refreshToken(getApplicationContext()),
      		              					   AppStateManager.getUserSkin(),
      		              					   getApplicationContext(),
				                               this,
				                               this);        
      	
            // Geocodes the current target; the dialog opens only when the response returns.
            query.getAddress(this.globalCameraPosition.target, new SimpleCallback<Response<JsonNode>>() {
                @Override
                public void done(Response<JsonNode> result) {
            		// The button is enabled again whatever the geocoding result.
            		createMarkerButton.setEnabled(true);
                	geocodeAddress = "";
                	
                	// A null value or empty text counts as not found and shows the error string.
                	// Otherwise the address is appended to the prompt text.
                	if (result.value == null || result.value.asText().isEmpty())  {
                		//reverse not found
                		geocodeAddress = getString(R.string.osm_error);           		
                	}
                	else{                
                		geocodeAddress = getString(R.string.you_want_add_mark).concat(result.value.asText());                	
                	}
                    
                    // creating alert dialog
                    final AlertDialog alertDialog = createConfirmationDialog(geocodeAddress).create();
            		// Touches outside the dialog are ignored, so only its buttons close it.
            		alertDialog.setCanceledOnTouchOutside(false);
            		alertDialog.show();
        		             
            		// getButton returns the button only after show(). Replacing its view listener
            		// overrides the builder's, so the dialog no longer closes by itself and each
            		// handler dismisses it.
            		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                		@Override
                		public void onClick(View view) {                    		
                    		Intent addMarkerIntent = new Intent(Markers.this, AddMarker.class);
                    		// Sends the fix or the last debounced camera change, which is the same
                    		// target that was geocoded unless the camera moved meanwhile.
                    		addMarkerIntent.putExtras(markersBundle);
                    		startActivity(addMarkerIntent);
                    		alertDialog.dismiss();                    			                        		
                		}
        		    });
        		                	
            		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                		@Override
                		public void onClick(View view) {  
                    		// Logs the cancellation to analytics before closing the dialog.
                    		AnalyticsTrackingManagerRepository.logEvent("geofence_creation_cancel");
                    		alertDialog.dismiss();
                		}
        		    });               		
                }
            });         	  
        }       
    }    
    
    private void showLocationStateAlert() {
        
    	// Reuses the confirmation layout with a location error message.
    	final AlertDialog alertDialog = createConfirmationDialog(getString(R.string.localization_error_message)).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
    		             
		// Only OK re-enables creation; Cancel keeps the builder's empty listener, which closes the
		// dialog and leaves the button as it was.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {  
    			createMarkerButton.setEnabled(true); 
        		alertDialog.dismiss();   
    		}
		});  
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up arrow behaves like Back.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * A fix that arrives before onMapReady has stored the map is kept until then.
	 */
	@Override
	public void handleNewLocation(Location location) {
		if(mapView == null){
			pendingLocation = location;
			return;
		}
		// A fix means there is a target, so creation becomes possible.
		createMarkerButton.setEnabled(true);
		
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		
		// The marker at the fix is added hidden, so the fix leaves no visible pin.
		MarkerOptions mo = new MarkerOptions().position(latLng);		
	    mo.visible(false);
	    
	    mapView.getUiSettings().setZoomControlsEnabled(true);
	    mapView.addMarker(mo);

	    // Zoom 14 and tilt 40 frame the fix. The position is stored before animating, so the
	    // create button has a target even if the animation is cancelled.
	    globalCameraPosition = new CameraPosition.Builder().target(latLng).zoom(14).tilt(40).build();
	    // AddMarker gets the fix's coordinates until a settled camera move replaces them.
	    generateMarkersBundle(globalCameraPosition);
	    
        // Both animation callbacks are empty, so the end of the animation triggers nothing.
        mapView.animateCamera(CameraUpdateFactory.newCameraPosition(globalCameraPosition), new GoogleMap.CancelableCallback() { 
        	@Override
	        public void onFinish() {
	            
	        }
	        
	        @Override
		    public void onCancel() {
	        	
	        }        
	    });
        
        // The camera listener is attached only after the map has loaded, so moves before that
        // never change the stored target.
        mapView.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(final CameraPosition cameraPosition) {
                    	// Drops any update still waiting, so only the last change within a second
                    	// applies. Changes at 0, 400 and 900 ms lead to one update at 1900 ms with
                    	// the 900 ms position.
                    	handler.removeCallbacksAndMessages(null);
                    	handler.postDelayed(new Runnable(){
                            @Override
                            public void run(){  
                            	invalidateMoveMapCamera(cameraPosition);
                            }
                        }, 1000);     
                    }
                });
            }}
        ); 
        // One fix is enough; the provider connects again on the next onResume.
        mLocationProvider.disconnect();
	}

	@Override
	public void handleUnableToGetLocation() {
        // OK in the alert can enable the button again; if globalCameraPosition is still null,
        // pressing it brings the alert back.
        createMarkerButton.setEnabled(false);
		showLocationStateAlert();
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_LOCATION) {   
        	// If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	// A granted permission creates the provider here, and it is connected only by the
            	// connect call in onResume.
            	mLocationProvider = new LocationProvider(Markers.this, Markers.this);
            } 
            else {
            	// Denial hides the create button and shows the location-access message through
            	// Alert inside the frame.
            	createMarkerButton.setVisibility(View.GONE);
            	Alert alert = new Alert(((FrameLayout)findViewById(R.id.frameMarkers)), frameMarkers.getContext());           
                alert.show(getResources().getString(R.string.access_to_location_message), Main.AlertModes.Normal, 10, "TripsMessage");
            }            
        }
    }
    
    private void invalidateMoveMapCamera(CameraPosition cp) { 
    	LatLng currentDevicePositionLatLng = new LatLng(cp.target.latitude, cp.target.longitude);

		// The settled position becomes the target that the create button geocodes.
		this.globalCameraPosition = cp;
        MarkerOptions currentDevicePositionMarkerOptions = new MarkerOptions() 
        	 .position(currentDevicePositionLatLng)
        	 .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));          					        			      
        // Adds a hidden marker at each settled target; earlier markers are not removed.
        this.currentDevicePositionMarker = this.mapView.addMarker(currentDevicePositionMarkerOptions);
        this.currentDevicePositionMarker.setVisible(false);
		
		// Keeps the bundle in step with the target that is geocoded.
		this.generateMarkersBundle(cp);
    }
    
    private void generateMarkersBundle(CameraPosition cp) {
    	// putDouble overwrites both keys, so the bundle always holds a single point.
    	markersBundle.putDouble("markerLatitude", cp.target.latitude);
    	markersBundle.putDouble("markerLongitude", cp.target.longitude);
    }   
    
    private AlertDialog.Builder createConfirmationDialog(String message){
    	AlertDialog.Builder builder = new AlertDialog.Builder(Markers.this);
        LayoutInflater inflater = getLayoutInflater();
        
        // Inflated with no parent because the dialog hosts it; the hint and value fields are
        // hidden so only the message shows.
        View dialogLayout = inflater.inflate(R.layout.generic_dialog, null, false);
        ((TextView)dialogLayout.findViewById(R.id.lblName)).setText(message);
        dialogLayout.findViewById(R.id.lblHint).setVisibility(View.GONE);
        dialogLayout.findViewById(R.id.txtValue).setVisibility(View.GONE);        
        // The empty listeners still create both buttons, and callers attach the real handlers
        // after show().
        builder.setView(dialogLayout)
        .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {            
        	}
        })
        .setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {     
        	}
        });
        
        return builder;
    }

	@Override
	public void onHttpError(HttpError httpError) {
		// Toasts the bare status code; a 401 additionally signs the user out.
		Toast.makeText(Markers.this, String.valueOf(httpError.getHttpStatusCode()), Toast.LENGTH_SHORT).show();
        if(httpError.getHttpStatusCode() == 401){
        	AppStateManager.signOut();                	
        }
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.mapView = googleMap;
				
		// A null map shows an error toast and leaves mapView null, so a later resume requests the
		// map again.
		if(this.mapView == null){
			Toast.makeText(getApplicationContext(), getString(R.string.map_markers_error), Toast.LENGTH_SHORT).show();
		}
		else{			
	        // Boolean.valueOf is false unless the setting reads true. In that case native tiles
	        // are switched off and replaced by a 256-pixel tile overlay fetched from the URL
	        // resource.
	        if(Boolean.valueOf(AppStateManager.getHasMobileNativeMap()) == false){
	        	this.mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
	            
	            String osmUrl = getString(R.string.lw_tile_service_url);            
	         
	            // tile size
	            int tileSize = 256;
	           
	            // create tile provider
	            MyUrlTileProvider mTileProvider = new MyUrlTileProvider(tileSize, tileSize, osmUrl);
	                     
	            //add tile overlay to the map
	            this.mapView.addTileOverlay(new TileOverlayOptions().tileProvider(mTileProvider));
	        }
	        // Replays a fix that arrived before the map; pendingLocation still holds it after the
	        // call.
	        if(pendingLocation != null){
	        	handleNewLocation(pendingLocation);
	        }
		}		
	}
	
	@Override
	public void onRefreshToken(Authentication authentication) {
		// Stores refreshed tokens so later QLocation queries read them from AuthenticationManager.
		AuthenticationManager.upsertAuthInfo(authentication, this);
	}	
}
