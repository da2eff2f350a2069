/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), part of the map renderer
 * inside Google Play services, which cannot run here. Nothing is drawn: the map keeps what the app
 * adds (markers, polylines, polygons, circles, tile overlays), its camera and its listeners, and
 * runs camera moves and callbacks on the main thread as the renderer would. A few members marked
 * "for tests" let a test read the map and tap a marker.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    /** @deprecated as in the maps API; still called at the end of each camera move. */
    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final SupportMapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition cameraPosition =
            new CameraPosition(new LatLng(0, 0), Projection.MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private Runnable pendingMove;
    private CancelableCallback pendingCallback;

    private OnMarkerClickListener onMarkerClickListener;
    /**
     * The drag, info-window-click, info-window-long-click and adapter fields are only stored, and
     * nothing here ever calls them, while the real map calls them on marker drags and info window
     * taps and when it draws an info window.
     */
    private OnMarkerDragListener onMarkerDragListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /** For tests: MAP_TYPE_NONE once the app has switched the base map off. */
    public int getMapType() {
        return mapType;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(tileOverlays, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, viewWidth(), viewHeight(), density());
    }

    private int viewWidth() {
        View view = fragment.getView();
        return view == null ? 0 : view.getWidth();
    }

    private int viewHeight() {
        View view = fragment.getView();
        return view == null ? 0 : view.getHeight();
    }

    private float density() {
        View view = fragment.getView();
        return (view == null ? Resources.getSystem() : view.getResources()).getDisplayMetrics().density;
    }

    public void animateCamera(CameraUpdate update) {
        // With no duration the move is posted with a delay of 0, so the camera jumps to the target
        // on the next turn of the main loop, where the real map animates there over a default
        // duration.
        moveTo(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveTo(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, 0, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        moveTo(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, durationMs, callback);
    }

    /** Cancels a camera move still under way; the camera stays where it was. */
    public void stopAnimation() {
        if (pendingMove == null) {
            return;
        }
        handler.removeCallbacks(pendingMove);
        pendingMove = null;
        CancelableCallback cancelled = pendingCallback;
        pendingCallback = null;
        if (cancelled != null) {
            cancelled.onCancel();
        }
    }

    /**
     * The target is worked out now (so a bounds update on a map without a size throws here, as on
     * a phone); the camera gets there after the duration, on the main thread. A move still under
     * way is cancelled first.
     */
    private void moveTo(CameraUpdate update, int reason, long durationMs,
                        final CancelableCallback callback) {
        final CameraPosition target =
                update.move.apply(cameraPosition, viewWidth(), viewHeight(), density());
        stopAnimation();
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        pendingCallback = callback;
        pendingMove = new Runnable() {
            @Override
            public void run() {
                pendingMove = null;
                pendingCallback = null;
                // The camera changes only here, in one step at the end, so getCameraPosition
                // reports the old camera until the move finishes, while the real map passes
                // through in-between positions during an animation.
                cameraPosition = target;
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(target);
                }
                if (callback != null) {
                    callback.onFinish();
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        };
        handler.postDelayed(pendingMove, durationMs);
    }

    /**
     * Called once the map view has a size (the stand-in's "finished rendering"), on a later turn
     * of the main loop.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        final View view = fragment.getView();
        if (callback == null || view == null) {
            return;
        }
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            handler.post(callback::onMapLoaded);
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right > left && bottom > top) {
                    v.removeOnLayoutChangeListener(this);
                    handler.post(callback::onMapLoaded);
                }
            }
        });
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    @Deprecated
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** For tests: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** For tests: the polylines on the map. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** For tests: the circles on the map. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /**
     * For tests: a tap on a visible marker. The click listener runs first; unless it returns true,
     * the map does what a phone does by default: shows the marker's info window (when it has a
     * title) and centres the camera on it.
     */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            return;
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        if (marker.getTitle() != null) {
            marker.showInfoWindow();
        }
        final LatLng position = marker.getPosition();
        moveTo(new CameraUpdate((current, width, height, density) -> new CameraPosition(position,
                current.zoom, current.tilt, current.bearing)),
                OnCameraMoveStartedListener.REASON_API_ANIMATION, 0, null);
    }
}
