package com.talrerel.osmose.android.util.views.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * {@link ScrollView} of a column of controls over the 3D scene: a finger put down on a control
 * scrolls the column as it moves, while one put down beside the controls is the scene's.
 */
public class ControlsScrollView extends ScrollView {

    public ControlsScrollView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A down that no control took goes on to the views below
        return event.getActionMasked() != MotionEvent.ACTION_DOWN && super.onTouchEvent(event);
    }
}
