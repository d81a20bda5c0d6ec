package com.talrerel.osmose.android.util.recycler;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds a spacing around each view whose item is not excluded by {@link #excludedPositions}.
 */
public final class SpacingDecoration extends AdapterItemDecoration {

    /** The size of the spacing. */
    private final int spacing;

    /** Whether or not to paint the spacing. */
    private boolean drawEnabled;
    /** Whether or not to add the spacing on each side. */
    private boolean drawTop = true;
    private boolean drawBottom = true;
    private boolean drawLeft = true;
    private boolean drawRight = true;

    private Paint paint = new Paint(Color.WHITE);

    /**
     * Instantiate a new {@link SpacingDecoration}.
     *
     * @param spacing the spacing between each view.
     */
    public SpacingDecoration(int spacing) { this.spacing = spacing; }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // super runs first so that adapter is current before shouldDecorate.
        super.getItemOffsets(outRect, view, parent, state);
        // Excluded items keep whatever offsets super set.
        if (!shouldDecorate(parent.getChildAdapterPosition(view))) return;

        // Each enabled side gets the full spacing, so two neighbouring items end up 2 × spacing
        // apart; a spacing of 8 gives a 16 gap.
        if (drawLeft) outRect.left = spacing;
        if (drawRight) outRect.right = spacing;
        if (drawTop) outRect.top = spacing;
        if (drawBottom) outRect.bottom = spacing;
    }

    @Override
    public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Painting is skipped unless drawEnabled is true; the offsets from a() apply either way.
        if (!drawEnabled) return;

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDecorate(parent.getChildAdapterPosition(child))) {
                final int left = child.getLeft();
                final int top = child.getTop();

                final int right = child.getRight();
                final int bottom = child.getBottom();
                // Each band lies in the offset area outside the child. The top and bottom bands
                // span the corners, so the left and right bands overlap them there.
                if (drawTop) c.drawRect(left - spacing, top - spacing, right + spacing, top, paint);
                if (drawLeft) c.drawRect(left - spacing, top - spacing, left, bottom + spacing, paint);
                if (drawBottom) c.drawRect(left - spacing, bottom, right + spacing, bottom + spacing, paint);
                if (drawRight) c.drawRect(right, top - spacing, right + spacing, bottom + spacing, paint);
            }
        }
    }
}
