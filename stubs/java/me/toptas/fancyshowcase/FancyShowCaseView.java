/*
 * Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which Maven Central does not serve: a
 * help overlay dimming the activity, with a custom layout. Only the members the app calls; show()
 * puts the custom view over the activity's decor view, one help at a time: the dim, clear and ringed
 * at the view it focuses on, takes the touches that the layout's own controls don't. hide() removes it
 * and tells the dismiss listener.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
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
        final ViewGroup root = (ViewGroup) builder.activity.getWindow().getDecorView();
        if (view != null || root.findViewWithTag(FancyShowCaseView.class) != null) {
            return;
        }
        view = LayoutInflater.from(builder.activity).inflate(builder.layout, root, false);
        view.setTag(FancyShowCaseView.class);
        view.setBackground(new Dim());
        view.setClickable(true);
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


    /** The dim over the window, with the focused view's bounds left clear and ringed. */
    private final class Dim extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(final Canvas canvas) {
            final Path dim = new Path();
            dim.setFillType(Path.FillType.EVEN_ODD);
            dim.addRect(new RectF(getBounds()), Path.Direction.CW);
            final View focused = builder.focusedView;
            final RectF focus = new RectF();
            if (focused != null && focused.isShown() && view != null) {
                final int[] at = new int[2], from = new int[2];
                focused.getLocationInWindow(at);
                view.getLocationInWindow(from);
                focus.set(at[0] - from[0], at[1] - from[1], at[0] - from[0] + focused.getWidth(), at[1] - from[1] + focused.getHeight());
                // The clear focus area here is always the focused view's bounding rectangle, while
                // the library's default focus shape is a circle.
                dim.addRect(focus, Path.Direction.CW);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(builder.backgroundColor);
            canvas.drawPath(dim, paint);
            if (!focus.isEmpty()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(builder.focusBorderSize);
                paint.setColor(builder.focusBorderColor);
                canvas.drawRect(focus, paint);
            }
        }

        @Override
        public void setAlpha(final int alpha) {
        }

        @Override
        public void setColorFilter(final ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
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

        /**
         * This flag is stored but never read: this stub never animates the focus, while the
         * library animates it unless this is called.
         */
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
