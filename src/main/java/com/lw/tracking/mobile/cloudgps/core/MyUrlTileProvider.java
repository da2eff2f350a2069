/*
 * Plugs into the Maps UrlTileProvider, which asks for one URL per tile coordinate and zoom and
 * loads it. Width and height are the tile size, passed on to the superclass.
 */
package com.lw.tracking.mobile.cloudgps.core;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Map tiles from the tile service, whose URL template holds {z}, {x} and {y}.
 */
public class MyUrlTileProvider extends UrlTileProvider {

    private final String urlTemplate;

    public MyUrlTileProvider(int width, int height, String urlTemplate) {
        super(width, height);
        this.urlTemplate = urlTemplate;
    }

    /**
     * A template that does not make a URL gives no tile.
     */
    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // This is plain text replacement, so {z}/{x}/{y}.png at zoom 3, x 4, y 2 gives 3/4/2.png.
        // A placeholder missing from the template is simply not filled.
        String url = urlTemplate
                .replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
