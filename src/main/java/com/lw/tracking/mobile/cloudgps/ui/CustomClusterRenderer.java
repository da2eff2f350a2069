/*
 * Draws map markers for clustered devices. A single device becomes a bitmap of an inflated layout
 * that shows its alias and an icon chosen from its ignition state and device type. A group becomes
 * a circle labelled with its member count. The context given to the constructor must be an
 * Activity, because convertViewToBitmap casts it to read the display size.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.DeviceClusterItem;

public class CustomClusterRenderer extends DefaultClusterRenderer<DeviceClusterItem> {
    private final Context context;
    private final IconGenerator clusterIconGenerator;
    public CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<DeviceClusterItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        // The icon generator uses the application context. The `context` field is still used for
        // inflating views and for the Activity cast in convertViewToBitmap.
        clusterIconGenerator = new IconGenerator(context.getApplicationContext());
    }

    @Override
    protected void onBeforeClusterItemRendered(DeviceClusterItem item, MarkerOptions markerOptions) {
        // A placeholder icon, replaced by the rendered custom view at the end of this method.
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customMarkerView = inflater.inflate(R.layout.device_viewer_custom_marker, null);
        final TextView aliasText = (TextView) customMarkerView.findViewById(R.id.markerInfoTextview);
        aliasText.setText(item.getDevice().unit.alias);
        final ImageView devicecustomMarkerImageview = (ImageView) customMarkerView.findViewById(R.id.customMarkerImageview);
        devicecustomMarkerImageview.setBackground(ContextCompat.getDrawable(context, R.drawable.device_type_marker));

        // The checks run in order and later ones win: a device that is not an automotor always
        // ends with the generic marker, though a rotation set for ignition On stays applied. For
        // example, an automotor with ignition On shows the heading marker rotated by its heading
        // in degrees.
        if(item.getDevice().unit.onlineInfo.ignitionState == Main.IgnitionStates.On) {
            devicecustomMarkerImageview.setBackground(ContextCompat.getDrawable(context, R.drawable.ignition_on_heading_marker));
            devicecustomMarkerImageview.setRotation(item.getDevice().unit.heading);
        }
        if(item.getDevice().unit.onlineInfo.ignitionState == Main.IgnitionStates.Off) {
            devicecustomMarkerImageview.setBackground(ContextCompat.getDrawable(context, R.drawable.ignition_off_marker));
        }
        if(item.getDevice().type != Main.DeviceTypes.Automotor) {
            devicecustomMarkerImageview.setBackground(ContextCompat.getDrawable(context, R.drawable.device_type_marker));
        }
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(context, customMarkerView)));
    }

    /**
     * Measures the view with the screen width and height as measure values, lays it out at screen
     * size, then draws it into an ARGB_8888 bitmap of its measured width and height.
     */
    public static Bitmap convertViewToBitmap(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<DeviceClusterItem> cluster, MarkerOptions markerOptions) {
        // The background and text style are set again before each makeIcon call; the label is the
        // member count, so a cluster of 12 devices shows "12".
        clusterIconGenerator.setBackground(ContextCompat.getDrawable(context, R.drawable.background_circle));
        clusterIconGenerator.setTextAppearance(R.style.clusterMarkerLabelTextStyle);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()))));
    }
}
