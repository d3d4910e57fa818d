/*
 * A LinearLayout that inflates a text-and-icon row into itself and fills it from the helpText,
 * helpIcon and helpTint XML attributes. Only the constructor taking attrs inflates the layout and
 * assigns textTV and iconIV, which setText relies on.
 */
package pl.bralelix.gxcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import pl.bralelix.gxcontrol.R;

public class CentralHelpItem extends LinearLayout {

    TextView textTV;
    ImageView iconIV;

    public CentralHelpItem(Context context) {
        super(context);
    }

    public CentralHelpItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With this as the root, the row is attached directly, so the returned view is this item.
        View view = inflater.inflate(R.layout.i_central_helpdialog, this);

        // Values are copied out inside the try, and the TypedArray is recycled in finally even if
        // a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CentralHelpItem, 0, 0);

        String text;
        Drawable icon;
        int iconColor;
        try {
            text = a.getString(R.styleable.CentralHelpItem_helpText);
            icon = a.getDrawable(R.styleable.CentralHelpItem_helpIcon);
            // -1 is the fallback when helpTint is absent; the check below then leaves the icon's
            // own colors untouched.
            iconColor = a.getColor(R.styleable.CentralHelpItem_helpTint, -1);
        } finally {
            a.recycle();
        }

        textTV = view.findViewById(android.R.id.text1);
        iconIV = view.findViewById(android.R.id.icon);

        textTV.setText(text);
        iconIV.setImageDrawable(icon);

        if (iconColor != -1) {
            iconIV.setColorFilter(iconColor);
        }
    }

    public CentralHelpItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setText(String text) {
        textTV.setText(text);
    }
}
