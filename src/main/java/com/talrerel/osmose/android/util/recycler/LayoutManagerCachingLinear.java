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
     * Returns four times r() when h() is 0, else four times s(); for example, s() at 300 gives 4 ×
     * 300 = 1200.
     */
    @Override
    protected final int b(RecyclerView.State state) {
        switch (h()) {
            case 0:
                return r() * 4;
            default:
                return s() * 4;
        }
    }
}
