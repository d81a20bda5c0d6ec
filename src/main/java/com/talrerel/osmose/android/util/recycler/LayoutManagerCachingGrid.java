package com.talrerel.osmose.android.util.recycler;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid layout manager that keeps more views ready off-screen.
 */
public class LayoutManagerCachingGrid extends GridLayoutManager {
    public LayoutManagerCachingGrid(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Returns three times getWidth() when getOrientation() is 0 (horizontal), else three times getHeight(); for example, getWidth() at 400 gives 3
     * × 400 = 1200.
     */
    @Override
    protected final int getExtraLayoutSpace(RecyclerView.State state) {
        switch (getOrientation()) {
            case 0:
                return getWidth() * 3;
            default:
                return getHeight() * 3;
        }
    }
}
