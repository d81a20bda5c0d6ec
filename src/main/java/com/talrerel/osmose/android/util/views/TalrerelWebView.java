/*
 * A JavaScript-enabled web view that only lets navigation reach a set of allowed URLs and can run
 * a callback when one of them is opened. loadPage fills the shared WebClient's map with the main
 * page and the caller's entries before loading, and the client's override hooks consult that map
 * for each navigation. The same client tracks page start and finish to fade a loading view in or
 * out and to tell a listener when loading starts or stops.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.util.AnimatorManager;
import com.talrerel.osmose.android.util.ViewAnimations;

import java.util.Map;

public class TalrerelWebView extends WebView
{
	public WebClient client;

	public TalrerelWebView( final Context context )
	{
		super( context );
		init();
	}

	public TalrerelWebView( final Context context, final AttributeSet attrs )
	{
		super( context, attrs );
		init();
	}

	public TalrerelWebView( final Context context, final AttributeSet attrs, final int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		init();
	}

	/**
	 * Returning true marks the view as a text editor, so the soft keyboard may be shown for it.
	 */
	@Override
	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init()
	{
		client = new WebClient();
		setWebViewClient( client );
		setWebChromeClient( new WebChromeClient() );
		getSettings().setJavaScriptEnabled( true );
	}

	/**
	 * @param callbacks map of URL -> Runnable. Each Runnable that is <i>present</i>
	 * will be called when the corresponding URL is opened. URLs outside this map (and the main page) are not loaded.
	 */
	public final void loadPage(
		final String mainPage,
		final Map<String, Optional<Runnable>> callbacks
	)
	{
		client.pendingActions.clear();
		// The main page goes in first with no callback, so it is allowed; a caller entry for the
		// same URL replaces it.
		client.pendingActions.put( mainPage, Optional.<Runnable>absent() );
		client.pendingActions.putAll( callbacks );
		loadUrl( mainPage );
	}

	public final void setLoadingView( final View loadingView )
	{
		client.loadingView = loadingView;
		// Syncs the new view to the current loading state at once.
		client.updateLoadingView();
	}

	public final void setLoadingListener( final LoadingListener loadingListener )
	{
		client.loadingListener = loadingListener;
		// Called once right away so the listener sees the current state without waiting for a
		// change.
		client.notifyLoadingListener();
	}

	public interface LoadingListener
	{
		void onLoadingChanged();
	}

	public static final class WebClient extends WebViewClient
	{
		private final Map<String, Optional<Runnable>> pendingActions = Maps.newHashMap();

		private String currentUrl = "";
		private boolean loading;
		private View loadingView;
		private LoadingListener loadingListener;

		private WebClient() {}

		public static boolean isLoading( final WebClient client ) {
			return client.loading;
		}

		@Override public final boolean shouldOverrideUrlLoading( final WebView view, final String url )
		{
			return handleUrl( url );
		}

		@TargetApi(24)
		@Override public final boolean shouldOverrideUrlLoading( final WebView view, final WebResourceRequest request )
		{
			return handleUrl( request.getUrl().toString() );
		}

		private boolean handleUrl( final String url )
		{
			// Returning false lets the WebView load the URL, so mapped URLs load and any other is
			// blocked; e.g. with a present callback for a second URL, opening it runs the callback
			// and then loads it, while a third URL is blocked.
			final boolean stayInWebView = !pendingActions.containsKey( url );
			if( !stayInWebView && pendingActions.get( url ).isPresent() )
			{
				pendingActions.get( url ).get().run();
			}
			return stayInWebView;
		}

		@Override public final void onPageStarted( final WebView view, final String url, final Bitmap favicon )
		{
			super.onPageStarted( view, url, favicon );
			currentUrl = url;
			setLoading( true );
		}

		@Override public final void onPageFinished( final WebView view, final String url )
		{
			super.onPageFinished( view, url );
			// Only a finish for the most recently started URL ends loading, so a finish for an
			// earlier page doesn't hide the loading view while a newer one loads.
			if( currentUrl.equals( url ) )
				setLoading( false );
		}

		private void setLoading( final boolean loading )
		{
			final boolean wasLoading = this.loading;
			this.loading = loading;
			updateLoadingView();
			// The view is refreshed on every call, but the listener hears only real changes
			// between loading and idle.
			if( wasLoading != loading )
			{
				notifyLoadingListener();
			}
		}

		private void updateLoadingView()
		{
			if( loadingView != null )
			{
				// Stops any fade still running so a quick start and finish don't leave two
				// animations acting on the view.
				AnimatorManager.cancelAll( loadingView );
				final int animationToPlay = loading ? ViewAnimations.AnimationType.FADE_IN : ViewAnimations.AnimationType.FADE_OUT;
				ViewAnimations.AnimationBuilder.of( loadingView, animationToPlay ).start();
			}
		}

		private void notifyLoadingListener()
		{
			if( loadingListener != null )
			{
				loadingListener.onLoadingChanged();
			}
		}
	}
}
