// Stand-in for Google Maps' BitmapDescriptor: keeps the marker icon it was made from (a drawable
// resource id or a bitmap); nothing draws it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
