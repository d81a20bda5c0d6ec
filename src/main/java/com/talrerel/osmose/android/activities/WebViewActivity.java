/*
 * Floating page that loads the chat URL string resource into the app's web view, showing the
 * loading view while the page loads. Tapping the background around the page acts as Back.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.views.TalrerelWebView;

/** A floating activity for urls. */
public class WebViewActivity extends AppCompatActivity
{
    /** Starts the activity. */
    public static void start(@NonNull final Activity activity)
    {
        activity.startActivity(new Intent(activity, WebViewActivity.class));
    }

    @Override
    protected final void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        // super.onBackPressed is called directly, so the tap closes the page just as the Back key
        // does.
        findViewById(R.id.webview_background).setOnClickListener(view -> super.onBackPressed());

        final TalrerelWebView webView = (TalrerelWebView) findViewById(R.id.webview);
        // The empty map means the web view is given no URL-triggered actions for this page.
        webView.loadPage(getString(R.string.chat_url), Maps.<String, Optional<Runnable>>newHashMap());
        webView.setLoadingView(findViewById(R.id.webview_loading));
    }
}
