/*
 * Reserves mSize pixels after each item in getItemOffsets and fills that gap with a rectangle
 * drawn in mPaint in onDraw. The orientation picks the bottom edge or the right edge. Set the
 * color and size before the list lays out, since offsets are taken at layout time.
 */
package cn.zalvebex.quickstart.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 在RecyclerView相邻两项之间画分隔线
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int mOrientation;
    private final Paint mPaint = new Paint();
    /**
     * Defaults to one pixel.
     */
    private int mSize = 1;

    /**
     * @param orientation LinearLayoutManager.VERTICAL画横线，HORIZONTAL画竖线
     */
    public DividerItemDecoration(int orientation) {
        mOrientation = orientation;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setSize(int size) {
        mSize = size;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any value other than VERTICAL is treated as horizontal. Space is reserved after every
        // item, including the last one, which onDraw leaves blank.
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, mSize);
        } else {
            outRect.set(0, 0, mSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // 最后一项后面不画
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                // A horizontal line starts at the child's bottom and spans the parent's width
                // inside its left and right padding.
                c.drawRect(parent.getPaddingLeft(), child.getBottom(),
                        parent.getWidth() - parent.getPaddingRight(), child.getBottom() + mSize, mPaint);
            } else {
                c.drawRect(child.getRight(), parent.getPaddingTop(),
                        child.getRight() + mSize, parent.getHeight() - parent.getPaddingBottom(), mPaint);
            }
        }
    }
}
