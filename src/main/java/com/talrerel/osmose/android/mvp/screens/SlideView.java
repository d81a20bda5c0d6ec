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
     * @param mode A HomeSlidesFragment.SlideLoadMode value.
     */
    void showSelectedSlide(int mode);

    void onCommentsSelected();
}
