// Stand-in for android-maps-utils' IconGenerator: keeps the content view and background it is
// given and draws nothing; makeIcon hands back a blank 1x1 bitmap.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

public class IconGenerator {

    private View contentView;
    private Drawable background;

    public IconGenerator(Context context) {
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public Bitmap makeIcon(CharSequence text) {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
}
