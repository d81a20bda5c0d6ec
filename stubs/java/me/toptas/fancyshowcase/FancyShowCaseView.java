/*
 * Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which Maven Central does not serve: a
 * help overlay dimming the activity, with a custom layout. Only the members the app calls; show()
 * puts the custom view over the activity's decor view, hide() removes it and tells the dismiss
 * listener.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class FancyShowCaseView {
    private final Builder builder;
    private View view;

    private FancyShowCaseView(final Builder builder) {
        this.builder = builder;
    }

    public void show() {
        if (view != null) {
            return;
        }
        final ViewGroup root = (ViewGroup) builder.activity.getWindow().getDecorView();
        view = LayoutInflater.from(builder.activity).inflate(builder.layout, root, false);
        view.setBackgroundColor(builder.backgroundColor);
        if (builder.inflateListener != null) {
            builder.inflateListener.onViewInflated(view);
        }
        root.addView(view);
    }

    public void hide() {
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            view = null;
            if (builder.dismissListener != null) {
                builder.dismissListener.onDismiss(builder.title);
            }
        }
    }



    public static final class Builder {
        private final Activity activity;
        private View focusedView;
        private int layout;
        private OnViewInflateListener inflateListener;
        private DismissListener dismissListener;
        private int backgroundColor;
        private int focusBorderColor;
        private int focusBorderSize;
        private boolean focusAnimation = true;
        private String title;

        public Builder(final Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(final View view) {
            this.focusedView = view;
            return this;
        }

        public Builder customView(final int layoutResource, final OnViewInflateListener listener) {
            this.layout = layoutResource;
            this.inflateListener = listener;
            return this;
        }

        public Builder dismissListener(final DismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder backgroundColor(final int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder disableFocusAnimation() {
            this.focusAnimation = false;
            return this;
        }

        public Builder focusBorderSize(final int size) {
            this.focusBorderSize = size;
            return this;
        }

        public Builder focusBorderColor(final int color) {
            this.focusBorderColor = color;
            return this;
        }

        public Builder title(final String title) {
            this.title = title;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
