/*
 * Draws divider lines over a RecyclerView grid: horizontal lines repeating at the first child's
 * row pitch, and a vertical line at the right edge of each visible child. mInsets is zero, so
 * getItemOffsets adds no space around items. The dividers are drawn on top of the content in
 * onDrawOver.
 */
package dalvenor.kamap.spolecznosciowe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import dalvenor.seemap.R;

public class GridDividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    private int mInsets;
    
    public GridDividerDecoration(final Context context) {
        this.mDivider = ContextCompat.getDrawable(context, R.drawable.divider_social);
        this.mInsets = 0;
    }
    
    /**
     * Draws a vertical strip as wide as the divider's intrinsic width, spanning the padded height,
     * just right of each child and its right margin.
     */
    public void drawHorizontal(final Canvas canvas, final RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin + this.mInsets;
            final int right = left + this.mDivider.getIntrinsicWidth();
            this.mDivider.setBounds(left, top, right, bottom);
            this.mDivider.draw(canvas);
        }
    }
    
    /**
     * Uses the first child's height and margins as the pitch for every row, so it treats all rows
     * as that height; a zero height returns early, because the loop's top would otherwise never
     * advance.
     */
    public void drawVertical(final Canvas canvas, final RecyclerView parent) {
        if (parent.getChildCount() == 0) {
            return;
        }
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        
        final View child = parent.getChildAt(0);
        
        if (child.getHeight() == 0) {
            return;
        }
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        int top = child.getBottom() + params.bottomMargin + this.mInsets;
        int bottom = top + this.mDivider.getIntrinsicHeight();
        
        final int limit = parent.getHeight() - parent.getPaddingBottom();
        
        while (bottom < limit) {
            this.mDivider.setBounds(left, top, right, bottom);
            this.mDivider.draw(canvas);
            
            // For example, with the first child's bottom at 100, a height of 100, no margins or
            // insets and a divider 2 tall, lines cover 100 to 102, 200 to 202 and so on, while
            // bottom stays below the padded height.
            top += this.mInsets + params.topMargin + child.getHeight() + params.bottomMargin + this.mInsets;
            bottom = top + this.mDivider.getIntrinsicHeight();
        }
    }
    
    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        outRect.set(this.mInsets, this.mInsets, this.mInsets, this.mInsets);
    }
    
    /**
     * Runs after the children are drawn, so the lines sit over item content.
     */
    @Override
    public void onDrawOver(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
        this.drawVertical(canvas, parent);
        this.drawHorizontal(canvas, parent);
    }
}
