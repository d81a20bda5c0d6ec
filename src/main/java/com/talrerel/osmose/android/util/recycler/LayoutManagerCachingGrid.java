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
     * Returns three times r() when h() is 0, else three times s(); for example, r() at 400 gives 3
     * × 400 = 1200.
     */
    @Override
    protected final int b(RecyclerView.State state) {
        switch (h()) {
            case 0:
                return r() * 3;
            default:
                return s() * 3;
        }
    }
}
