package com.talrerel.osmose.android.mvp.screens;

import com.talrerel.osmose.android.util.views.PhotoPointCallback;

/**
 * A home slide.
 */
public interface SlideView extends PhotoPointCallback {
    /**
     * Makes the slide's content visible.
     */
    void showContent();

    /**
     * @param size A position value.
     */
    void setPosition2(int size);

    void onCommentsSelected();
}
