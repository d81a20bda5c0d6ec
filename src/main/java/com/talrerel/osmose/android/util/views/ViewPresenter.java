package com.talrerel.osmose.android.util.views;

import android.os.Bundle;
import android.view.View;

/**
 * attached turns true only after onAttach2 returns and false before onDetach2 runs, so both
 * callbacks see it false.
 */
public abstract class ViewPresenter {

    public boolean attached;

    public final void attach(View view, Bundle restoredState) {

        onAttach2(view, restoredState);
        attached = true;
    }

    public abstract void onAttach2(View view, Bundle restoredState);

    public final void detach() {

        attached = false;
        onDetach2();
    }

    public abstract void onDetach2();
}
