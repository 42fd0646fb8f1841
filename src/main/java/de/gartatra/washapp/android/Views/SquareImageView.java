/*
 * An ImageView whose height always equals its measured width.
 */
package de.gartatra.washapp.android.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The superclass measures first, and its width is reused as the height, so the height spec
        // has no effect. Example: a result of 200 by 120 becomes 200 by 200.
        int sideSize = getMeasuredWidth();
        setMeasuredDimension(sideSize, sideSize);
    }

}
