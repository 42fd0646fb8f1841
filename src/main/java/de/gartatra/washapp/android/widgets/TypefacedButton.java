package de.gartatra.washapp.android.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The button of the app's dialogs (dialog_alert). It draws its text in the typeface that its
 * layout gives (android:fontFamily / android:textStyle), like any button.
 */
public class TypefacedButton extends AppCompatButton {

    public TypefacedButton(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor, so the fontFamily and textStyle attributes reach
     * AppCompatButton through attrs.
     */
    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefacedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
