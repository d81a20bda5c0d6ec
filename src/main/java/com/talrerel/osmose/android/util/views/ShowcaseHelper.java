/*
 * Shows a one-time help overlay, optionally highlighting a target view. The show method defers the
 * work until the target is laid out. The constructor builds the overlay with HTML text that ends
 * with the FAQ note, and it adds a close button. On dismissal, the help for that showcase type is
 * turned off in AppPreferences.
 */
package com.talrerel.osmose.android.util.views;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;

import me.toptas.fancyshowcase.DismissListener;
import me.toptas.fancyshowcase.FancyShowCaseView;

public final class ShowcaseHelper {

 /**
  * Assigned once the builder finishes; the close listener reads it to hide the overlay.
  */
 FancyShowCaseView showcase;

    /**
     * Example: "Tap here" with FAQ text "See FAQ" gives "Tap here<br/><br/>See FAQ". An empty FAQ
     * string leaves the message unchanged, and the br tags assume the message is later rendered as
     * HTML.
     */
    public static String appendFaq(Context context, String message) {
        StringBuilder sb = new StringBuilder(message);
        final String faqMessage = context.getString(R.string.showcase_faq_message);

        if (faqMessage != null && !faqMessage.isEmpty()) {
            sb.append("<br/><br/>").append(faqMessage);
        }

        return sb.toString();
    }

    public static void show(final Activity activity, final Optional<View> view, final int layout, final int messageStringId, final String showcaseType) {

        final Runnable showShowcaseTask = ShowShowcaseTask.create(activity, view, layout, messageStringId, showcaseType);

        // Waits for layout only when a target exists and has not been laid out, so its size and
        // position are known before the overlay focuses on it; with no target, the task runs
        // immediately.
        if (view.isPresent() && !android.support.v4.view.ViewCompat.isLaidOut(view.get())) {
            ViewAnimations.runWhenLaidOut(view.get(), showShowcaseTask);
        } else {
            showShowcaseTask.run();
        }
    }

    ShowcaseHelper(final Activity activity, final Optional<View> view, final int layout, final int messageStringId, final String showcaseType) {
        final String message = appendFaq(activity, activity.getString(messageStringId));
        final FancyShowCaseView.Builder builder = new FancyShowCaseView.Builder(activity);

        // Without a target, the overlay is shown with no focus highlight.
        if (view.isPresent()) {
            builder.focusOn(view.get());
        }

        this.showcase = builder
                .customView(layout, v -> {
                    final TextView tv = (TextView) v.findViewById(R.id.showcase_main_text);
                    // The message is rendered as HTML, so the line breaks added by appendFaq
                    // appear as breaks.
                    tv.setText(Html.fromHtml(message));
                    v.findViewById(R.id.showcase_close_button).setOnClickListener(ShowcaseCloseListener.create(this));
                }).dismissListener(new DismissListener() {
                    @Override
                    public final void onDismiss(final String id) {
                        // Any dismissal of the overlay records that this showcaseType's help is
                        // disabled.
                        AppPreferences.disableHelp(showcaseType);
                    }
                })
                .backgroundColor(TextUtils2.getColor(activity, R.color.showcase_dim))
                .disableFocusAnimation()
                .focusBorderSize(TextUtils2.dpToPx(activity, 2))
                .focusBorderColor(TextUtils2.getColor(activity, R.color.grey_500_alpha))
                .title(message)
                .build();

        // The overlay is shown during construction, so creating a helper is enough to display it.
        this.showcase.show();
    }
}
