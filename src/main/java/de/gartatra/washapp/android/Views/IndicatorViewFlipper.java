/*
 * A ViewFlipper that draws a row of page-indicator dots over its children. It posts a
 * LastPageReachedEvent on the default EventBus when showNext lands on the final child. The dots
 * are drawn after the children in dispatchDraw, so they sit on top. The dot of the displayed child
 * uses the primary colour and the others are gray.
 */
package de.gartatra.washapp.android.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ViewFlipper;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.events.LastPageReachedEvent;

import org.greenrobot.eventbus.EventBus;

public class IndicatorViewFlipper extends ViewFlipper {

    private Paint paint = new Paint();
    private Context context;

    public IndicatorViewFlipper(Context context) {
        super(context);
        this.context = context;
    }

    public IndicatorViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int width = getWidth();

        final float paddingDp = 5;
        final float radiusDp = 8;
        final float bottomOffsetDp = 20;

        // The dp sizes are converted to pixels with the current display density on every draw.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, context.getResources().getDisplayMetrics());
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp, context.getResources().getDisplayMetrics());
        float bottomOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomOffsetDp, context.getResources().getDisplayMetrics());

        int childCount = getChildCount();
        // width / 2 is integer division. Moving left by childCount - 1 times padding plus radius
        // centres the row. Example: width 300, three children, padding 5 and radius 8 at density 1
        // give a start of 150 - 26 = 124 and dots at 124, 150 and 176.
        float x = width / 2;
        x -= (childCount - 1) * (padding + radius);
        float y = getHeight() - bottomOffset;

        canvas.save();
        for (int i = 0; i < childCount; i++) {
            if (i == getDisplayedChild()) {
                paint.setColor(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
                canvas.drawCircle(x, y, radius, paint);
            } else {
                paint.setColor(Color.GRAY);
                canvas.drawCircle(x, y, radius, paint);
            }
            // Each step is one dot diameter plus twice the padding, which is twice padding plus
            // radius.
            x += 2 * (padding + radius);
        }
        canvas.restore();
    }

    // Post an event when the last page is reached
    @Override
    public void showNext() {
        super.showNext();

        // Only showNext performs this check, so reaching the last child in any other way posts
        // nothing. With a single child, every showNext posts the event.
        if (getDisplayedChild() == getChildCount() - 1) {
            // Reached last view
            EventBus.getDefault().post(new LastPageReachedEvent());
        }
    }
}
