// Stand-in for the Google Maps BitmapDescriptor: a marker image, or none for the default pin.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * For tests: the image given, or null for the default pin.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
