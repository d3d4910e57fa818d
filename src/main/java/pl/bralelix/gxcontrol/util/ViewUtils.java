/*
 * Resizes a view from dimension resources, converted to whole pixels, or from pixel values, then
 * requests a layout so the new size takes effect.
 */
package pl.bralelix.gxcontrol.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DimenRes;

public class ViewUtils {

    public static void setSizeDimen(Context context, View view, @DimenRes int widthRes, @DimenRes int heightRes) {
        setSizePx(view, context.getResources().getDimensionPixelSize(widthRes), context.getResources().getDimensionPixelSize(heightRes));
    }

    public static void setSizePx(View view, int width, int height) {
        // The view must already have layout params, as it does once added to a parent; otherwise
        // this is null.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.requestLayout();
    }
}
