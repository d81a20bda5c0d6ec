/*
 * Floating form activity. start serializes the form parameters into the intent; onCreate reads
 * them back, binds the views through a FormViewHolder and loads the form page built from the
 * server main URL plus the parameters' query. loadUrls registers actions on the success and
 * failure URLs that move the FormState, and setState then relabels, enables and fades the two
 * buttons. The web view's loading listener reruns setState with the current state, so the enabled
 * flags follow loading progress. The main button retries after a failure and closes in the other
 * states; the secondary button and taps outside the panel close.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.views.TalrerelButton;
import com.talrerel.osmose.android.util.views.TalrerelTextView;
import com.talrerel.osmose.android.util.views.TalrerelWebView;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.analytics.AnalyticsSink;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.project.quote.QuoteGenerator;

import java.util.Map;

/** A floating activity for urls. It has two actions : main and secondary. */
public class WebViewFormActivity extends AppCompatActivity implements TalrerelWebView.LoadingListener
{
    /** Available state. */
    private static enum FormState
    {
        /**
         * IDLE is the start state and is set again on each load or retry; SUCCESS and FAILURE are
         * set only by the watched-URL actions.
         */
        FAILURE, IDLE, SUCCESS
    }

    /** View holder. */
    private static final class FormViewHolder extends ViewPresenter
    {
        /** web view. */
        private TalrerelWebView webView;
        /** title view. */
        private TalrerelTextView titleView;
        /** main button. */
        private TalrerelButton mainButton;
        /** secondary button. */
        private TalrerelButton secondaryButton;
        /** loading view. */
        private View loadingView;

        /**
         * Caches the children of the attached root; a field stays null if the layout lacks its id.
         */
        @Override
        public final void onAttach(
            @NonNull final View view, @Nullable final Bundle savedInstanceState)
        {
            webView = (TalrerelWebView) view.findViewById(R.id.webview);
            titleView = (TalrerelTextView) view.findViewById(R.id.webviewform_title);
            mainButton = (TalrerelButton) view.findViewById(R.id.webviewform_button_main_button);
            secondaryButton = (TalrerelButton) view.findViewById(R.id.webviewform_button_secondary_button);
            loadingView = view.findViewById(R.id.webview_loading);
        }

        /**
         * Drops every cached view so the holder keeps no views after detach; the URL actions check
         * views.attached before touching the UI.
         */
        @Override
        public final void onDetach()
        {
            webView = null;
            titleView = null;
            mainButton = null;
            secondaryButton = null;
            loadingView = null;
        }
    }

    /** The view holder. */
    @NonNull final FormViewHolder views = new FormViewHolder();
    /** form parameters. */
    private QuoteGenerator.WebFormParameters parameters;
    /** current state. */
    @NonNull FormState state = FormState.IDLE;

    /** Starts the activity. */
    public static void start(
        @NonNull final Activity activity, @NonNull final QuoteGenerator.WebFormParameters parameters)
    {
        // The parameters travel as a Serializable extra under the same key that onCreate reads
        // back.
        final Intent intent = new Intent(activity, WebViewFormActivity.class);
        intent.putExtra("WebFormParametersKey", parameters);
        activity.startActivity(intent);
        // Fade on opening, matched by the fade in onBackPressed on closing.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected final void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing extra yields null, and the activity refuses to run without parameters.
        parameters = (QuoteGenerator.WebFormParameters) getIntent().getSerializableExtra("WebFormParametersKey");
        if (parameters == null) {
            throw new IllegalArgumentException("Parameters are not optional !");
        }

        setContentView(R.layout.webviewform_activity);
        final View view = findViewById(R.id.webview_background);
        // Must run before any views field is read below; until then those fields are null.
        views.attach(view, savedInstanceState);
        ((View) view.getParent()).setOnClickListener(v -> onBackPressed());
        // In FAILURE the main button reloads the page and returns to IDLE; in IDLE or SUCCESS it
        // closes the activity the way Back does.
        views.mainButton.setOnClickListener(v -> {
            if (state.equals(FormState.FAILURE)) {
                loadUrls();
                // loadUrls sets the state field to IDLE but does not refresh the buttons, so
                // setState is still needed to update labels and enabled flags.
                setState(FormState.IDLE);
            } else {
                onBackPressed();
            }
        });
        // The secondary button always closes; setState leaves it enabled only in FAILURE.
        views.secondaryButton.setOnClickListener(v -> onBackPressed());

        // The loading view and listener are set before loadUrls, so the very first load already
        // drives them.
        views.webView.setLoadingView(views.loadingView);
        views.webView.setLoadingListener(this);
        // The title is the furniture name, a spaced dash, then the shade names; for example "Sofa"
        // and "Blue" give "Sofa - Blue".
        views.titleView.setText(new StringBuilder(parameters.furnitureName).append(" - ").append(parameters.shadeNames));
        // setState is not called here, so the buttons show the layout's defaults until the first
        // loading change calls onLoadingChanged.
        loadUrls();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the cached views before the activity is torn down.
        views.detach();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Every close path, including the Back key, an outside tap and both buttons, runs through
        // this override, so each one gets the fade exit.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Loads the form page and watches for the success and failure urls. */
    final void loadUrls()
    {
        // Sets the field directly without refreshing the buttons, so every load or reload starts
        // from IDLE.
        state = FormState.IDLE;
        // Maps each watched server URL to the action that loadPage is given for it.
        final Map<String, Optional<Runnable>> urls = Maps.newHashMap();
        urls.put(
            ApiManager.onServer(this, R.string.sender_webview_success_url), Optional.of(() -> {
                // The send is tracked even after the activity is detached; only the UI change
                // depends on attachment.
                AnalyticsTracker.trackApplicationAction(AnalyticsSink.ApplicationAction.SEND_WEB_FORM);
                if (views.attached) {
                    setState(FormState.SUCCESS);
                }
            }));
        // The failure action only changes state and tracks nothing.
        urls.put(ApiManager.onServer(this, R.string.sender_webview_failure_url), Optional.of(() -> {
            if (views.attached) {
                setState(FormState.FAILURE);
            }
        }));
        // parameters.query is appended as is, with no separator added; for example a main URL
        // followed by "?id=3" gives the main URL ending in "?id=3".
        views.webView.loadPage(ApiManager.onServer(this, R.string.sender_webview_main_url) + parameters.query, urls);
    }

    /** Change the current state. */
    private void setState(@NonNull final FormState state)
    {
        // While detached nothing happens, not even the update of the state field.
        if (views.attached) {
            this.state = state;
            Optional<String> mainLabel;
            boolean mainEnabled = true;
            Optional<String> secondaryLabel;
            boolean secondaryEnabled = true;
            switch (this.state) {
                case IDLE:
                    mainLabel = Optional.of(getString(R.string.sender_webview_main_button));
                    secondaryLabel = Optional.absent();
                    // In IDLE only the main button is labelled and enabled, and it closes the
                    // activity; the secondary button is cleared and fades out.
                    mainEnabled = true;
                    secondaryEnabled = false;
                    break;

                case FAILURE:
                    mainLabel = Optional.of(getString(R.string.sender_webview_failure_main_button));
                    // Retry stays disabled while the web view client is still loading; the same
                    // rule applies to the close button in SUCCESS.
                    mainEnabled = !TalrerelWebView.WebClient.isLoading(views.webView.client);
                    // FAILURE leaves secondaryEnabled at its true default, the only state in which
                    // the secondary button can be pressed.
                    secondaryLabel = Optional.of(getString(R.string.sender_webview_failure_secondary_button));
                    break;

                case SUCCESS:
                    mainLabel = Optional.of(getString(R.string.sender_webview_success_main_button));
                    mainEnabled = !TalrerelWebView.WebClient.isLoading(views.webView.client);
                    secondaryLabel = Optional.absent();
                    secondaryEnabled = false;
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported state : " + this.state);
            }
            // orNull clears the text when a label is absent.
            views.mainButton.setText(mainLabel.orNull());
            views.mainButton.setEnabled(mainEnabled);
            // Fades in when there is a label and out when there is none; the main button has a
            // label in every state, so it always fades in.
            ViewAnimations.AnimationBuilder.of(
                views.mainButton,
                mainLabel.isPresent() ? ViewAnimations.AnimationType.FADE_IN : ViewAnimations.AnimationType.FADE_OUT)
                .start();
            views.secondaryButton.setText(secondaryLabel.orNull());
            views.secondaryButton.setEnabled(secondaryEnabled);
            ViewAnimations.AnimationBuilder.of(
                views.secondaryButton,
                secondaryLabel.isPresent() ? ViewAnimations.AnimationType.FADE_IN : ViewAnimations.AnimationType.FADE_OUT)
                .start();
        }
    }

    @Override
    public final void onLoadingChanged()
    {
        // Reapplies the current state so the enabled flags follow the loading status; for example,
        // after FAILURE the retry button becomes enabled at the first loading change that finds
        // the client no longer loading.
        setState(state);
    }
}
