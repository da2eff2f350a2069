/*
 * Stand-in for Google Maps' UrlTileProvider (com.google.android.gms.maps.model), part of the map
 * renderer inside Google Play services, which cannot run here. Fetches each tile from the URL
 * getTileUrl gives.
 */
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The tile's URL, or null when there is no tile there. */
    public abstract URL getTileUrl(int x, int y, int zoom);

    /** Null when the tile could not be fetched. */
    @Override
    public final Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        if (url == null) {
            // Null here, while the real provider answers TileProvider.NO_TILE, which means there
            // is no tile at this spot, not that a fetch failed.
            return null;
        }
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new Tile(width, height, out.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }
}
