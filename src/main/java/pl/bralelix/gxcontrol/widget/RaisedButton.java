/*
 * A FrameLayout that reads the raisedText and raisedDrawable attributes in its constructor and
 * applies them through setupText once a subclass assigns textTV.
 */
package pl.bralelix.gxcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import pl.bralelix.gxcontrol.R;

public class RaisedButton extends FrameLayout {

    private String text;

    protected TextView textTV;

    @DrawableRes
    private int drawableLeft;

    /**
     * textTV must be set first, as RaisedButton_ does after inflating; drawableLeft goes on the
     * left side and the other three sides stay empty.
     */
    protected void setupText() {
        textTV.setText(text);
        textTV.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0);
    }

    /**
     * Leaves text null and drawableLeft 0.
     */
    public RaisedButton(Context context) {
        super(context);
    }

    public RaisedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RaisedButton, 0, 0);

        try {
            text = a.getString(R.styleable.RaisedButton_raisedText);
            // 0 means no drawable.
            drawableLeft = a.getResourceId(R.styleable.RaisedButton_raisedDrawable, 0);
        } finally {
            a.recycle();
        }
    }
}
