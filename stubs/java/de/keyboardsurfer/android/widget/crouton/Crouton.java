/*
 * Stand-in for Crouton (de.keyboardsurfer.android.widget.crouton), which Maven Central does not
 * serve: a message shown at the top of an activity. Only the members the app calls; the message
 * is a TextView (or the custom view given) added to the activity's content frame (or the view group
 * given), removed by hide() or after its duration.
 */
package de.keyboardsurfer.android.widget.crouton;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class Crouton {
    private static final List<Crouton> shown = new ArrayList<>();

    private final Activity activity;
    private final CharSequence text;
    private final Style style;
    private Configuration configuration = Configuration.DEFAULT;
    private View.OnClickListener onClickListener;
    private View customView;
    private View view;
    private ViewGroup viewGroup;

    private Crouton(final Activity activity, final CharSequence text, final Style style) {
        this.activity = activity;
        this.text = text;
        this.style = style;
    }

    public static Crouton makeText(final Activity activity, final CharSequence text, final Style style) {
        return new Crouton(activity, text, style);
    }

    /** A message shown at the top of that view group instead of the activity's content frame. */
    public static Crouton makeText(final Activity activity, final CharSequence text, final Style style, final ViewGroup viewGroup) {
        final Crouton crouton = new Crouton(activity, text, style);
        crouton.viewGroup = viewGroup;
        return crouton;
    }

    /** A message that is the given view, shown at the top of that view group. */
    public static Crouton make(final Activity activity, final View customView, final ViewGroup viewGroup) {
        final Crouton crouton = makeText(activity, null, null, viewGroup);
        crouton.customView = customView;
        return crouton;
    }

    public static void cancelAllCroutons() {
        for (final Crouton crouton : new ArrayList<>(shown)) {
            crouton.hide();
        }
    }

    public static void clearCroutonsForActivity(final Activity activity) {
        for (final Crouton crouton : new ArrayList<>(shown)) {
            if (crouton.activity == activity) {
                crouton.hide();
            }
        }
    }

    public Crouton setConfiguration(final Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    public Crouton setOnClickListener(final View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }



    public void show() {
        if (view != null) {
            return;
        }
        if (customView != null) {
            view = customView;
        } else {
            final TextView textView = new TextView(activity);
            textView.setText(text);
            textView.setTextColor(0xFFFFFFFF);
            textView.setBackgroundColor(style.backgroundColor);
            view = textView;
        }
        view.setOnClickListener(onClickListener);
        final ViewGroup content = viewGroup != null ? viewGroup : activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        shown.add(this);
        if (configuration.durationInMilliseconds != Configuration.DURATION_INFINITE) {
            view.postDelayed(this::hide, configuration.durationInMilliseconds);
        }
    }

    public void hide() {
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view = null;
        }
        shown.remove(this);
    }
}
