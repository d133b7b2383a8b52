/*
 * Stand-in for the image source of the tiled-image view that RasterMapView extends: an asset name
 * or a file path.
 */
package com.davemorrissey.labs.subscaleview;

public final class ImageSource {
    final String asset;
    final String path;

    private ImageSource(String asset, String path) {
        this.asset = asset;
        this.path = path;
    }

    public static ImageSource asset(String assetName) {
        return new ImageSource(assetName, null);
    }

    public static ImageSource uri(String uri) {
        return new ImageSource(null, uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
    }
}
