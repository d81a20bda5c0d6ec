package com.talrerel.osmose.android.util.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A linear layout manager that keeps more views ready off-screen.
 */
public class LayoutManagerCachingLinear extends LinearLayoutManager {
    public LayoutManagerCachingLinear(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Returns four times getWidth() when getOrientation() is 0 (horizontal), else four times getHeight(); for example, getHeight() at 300 gives 4 ×
     * 300 = 1200.
     */
    @Override
    protected final int getExtraLayoutSpace(RecyclerView.State state) {
        switch (getOrientation()) {
            case 0:
                return getWidth() * 4;
            default:
                return getHeight() * 4;
        }
    }
}
