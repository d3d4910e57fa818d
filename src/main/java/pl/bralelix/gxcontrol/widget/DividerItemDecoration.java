/*
 * Draws the theme's listDivider drawable after every laid-out child of a RecyclerView: below each
 * item in vertical mode and to its right in horizontal mode. getItemOffsets reserves the matching
 * gap, so onDraw paints into empty space rather than over the next item. The optional left and
 * right paddings inset only vertical dividers.
 */
package pl.bralelix.gxcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Generic RecyclerView.ItemDecoration
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Read with obtainStyledAttributes, so index 0 of the result is the listDivider drawable from
     * the context's theme.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private static final int HORIZONTAL_LIST = LinearLayoutManager.HORIZONTAL;

    private static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;

    private final Drawable mDivider;

    private int mOrientation;

    private int paddingLeft;
    private int paddingRight;

    public DividerItemDecoration(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
        paddingLeft = 0;
        paddingRight = 0;
    }

    /**
     * The paddings are added to the parent's own padding when drawing vertical dividers;
     * horizontal dividers ignore them.
     */
    public DividerItemDecoration(Context context, int orientation, int paddingLeft, int paddingRight) {
        this(context, orientation);
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
    }

    /**
     * Accepts only LinearLayoutManager's HORIZONTAL (0) or VERTICAL (1) and throws for any other
     * value, which lets onDraw and getItemOffsets treat every non-vertical case as horizontal.
     */
    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft() + paddingLeft;
        // For example, a width of 1080 with parent padding 16 on each side and paddingLeft 72
        // gives a divider spanning x 88 to 1064.
        final int right =  parent.getWidth() - parent.getPaddingRight() - paddingRight;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just below the child's bottom margin and is one intrinsic
            // drawable height tall; the last child gets a divider too.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            // Each item gets a bottom gap exactly as tall as the divider, for example 2 px for a 2
            // px drawable.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
