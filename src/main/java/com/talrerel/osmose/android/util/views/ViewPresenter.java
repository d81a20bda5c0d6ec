package com.talrerel.osmose.android.util.views;

import android.os.Bundle;
import android.view.View;

/**
 * attached turns true only after onAttach returns and false before onDetach runs, so both
 * callbacks see it false.
 */
public abstract class ViewPresenter {

    public boolean attached;

    public final void attach(View view, Bundle restoredState) {

        onAttach(view, restoredState);
        attached = true;
    }

    public abstract void onAttach(View view, Bundle restoredState);

    public final void detach() {

        attached = false;
        onDetach();
    }

    public abstract void onDetach();
}
