/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model), part of
 * the map renderer inside Google Play services, which cannot run here. As on a phone, it works
 * only once the maps are initialized (MapsInitializer or a map fragment), and a resource must
 * decode as a bitmap.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

public final class BitmapDescriptorFactory {
    /**
     * Orange is the only hue constant here; the real factory also defines others, such as HUE_RED
     * and HUE_AZURE.
     */
    public static final float HUE_ORANGE = 30.0f;

    private static volatile Context context;

    private BitmapDescriptorFactory() {
    }

    /** Called by MapsInitializer.initialize. */
    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        Context initializedContext = initialized();
        TypedValue value = new TypedValue();
        initializedContext.getResources().getValue(resourceId, value, true);
        Bitmap bitmap = value.string != null && value.string.toString().endsWith(".xml")
                ? null
                : BitmapFactory.decodeResource(initializedContext.getResources(), resourceId);
        if (bitmap == null) {
            throw new IllegalArgumentException("Failed to decode image. The provided image must be a Bitmap.");
        }
        return new BitmapDescriptor(bitmap, resourceId, 0);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        initialized();
        return new BitmapDescriptor(image, 0, 0);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        initialized();
        return new BitmapDescriptor(null, 0, hue);
    }

    private static Context initialized() {
        Context initializedContext = context;
        if (initializedContext == null) {
            throw new NullPointerException("IBitmapDescriptorFactory is not initialized");
        }
        return initializedContext;
    }
}
