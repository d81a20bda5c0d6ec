/*
 * Runs the app's launch screen: it shows one of three panels (login, progress, error) and switches
 * between them as the bound cache service reports back. onCreate wires the views and listeners,
 * hides every panel and binds the service. Once the connection calls onReady, the intent extras,
 * stored preferences and cache state decide whether to log out, resume a running download, ask for
 * credentials, open home at once or start a download. Service callbacks and the button listeners
 * then lead to login, retry, cancel, logout or the offline-mode dialog. currentMode is shared by
 * onReady, startDownload and retry, and the chosen mode stays in preferences until openHome clears
 * it.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.api.auth.OAuthException;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.services.DownloadServiceConnection;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.ErrorMessages;
import com.talrerel.osmose.core.cache2.RefreshStatus;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.report.ReportCallback;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.util.Pair;

/**
 * The launcher: login, then download or update of the catalogue through {@link CacheService}, with
 * progress, offline mode, retry and skip; also where logout and restart lead.
 */
public class SplashScreenActivity extends AppCompatActivity
    implements ReportCallback, DownloadServiceConnection.DownloadListener {

  /**
   * Carries the enum constant's name; onReady turns it back with valueOf, so a name that is not a
   * constant would throw IllegalArgumentException.
   */
  private static final String DOWNLOAD_MODE_KEY = "SplashscreenDownloadModeKey";
  /**
   * Boolean extra that onReady removes once it has acted on it, so a later onReady for the same
   * intent does not log out again.
   */
  private static final String LOGOUT_KEY = "SplashscreenLogoutKey";

  /** What a download fetches: the photos required by {@link #downloadMode}. */
  public enum SplashscreenDownloadMode {
    DEFAULT(PhotoRequirement.REQUIRED),
    /**
     * Asks for the same photos as DEFAULT; the difference lies in onReady, where only DEFAULT with
     * no requested mode may open home without downloading.
     */
    FORCE_UPDATE(PhotoRequirement.REQUIRED),
    OFFLINE_MODE(PhotoRequirement.ALL);

    public final PhotoRequirement downloadMode;

    SplashscreenDownloadMode(final PhotoRequirement downloadMode) {
      this.downloadMode = downloadMode;
    }
  }

  private final DownloadServiceConnection serviceConnection = new DownloadServiceConnection();
  /**
   * Created on the thread that builds the activity; SplashDialog posts its show and dismiss steps
   * through it.
   */
  private final Handler handler = new Handler();
  /**
   * The last mode chosen by onReady or startDownload; retry downloads with it again.
   */
  private SplashscreenDownloadMode currentMode = SplashscreenDownloadMode.DEFAULT;

  private View loginContainer, progressContainer, errorContainer, skipButton;
  private EditText loginField, passwordField;
  private CheckBox downloadAllSwitch;
  private ProgressBar progressBar;
  private TextView progressTitle, progressText, loginError, errorText;

  public static void start(final Activity from) {
    from.startActivity(new Intent(from, SplashScreenActivity.class));
  }

  public static void start(final Activity from, final SplashscreenDownloadMode mode) {
    final Intent intent = new Intent(from, SplashScreenActivity.class);
    intent.putExtra(DOWNLOAD_MODE_KEY, mode.name());
    from.startActivity(intent);
  }

  /**
   * The two flags clear the task so this screen is left alone in it, and the caller is finished
   * too; onReady then sees LOGOUT_KEY and logs out.
   */
  public static void startLogout(final Activity from) {
    final Intent intent = new Intent(from, SplashScreenActivity.class);
    intent.putExtra(LOGOUT_KEY, true);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    from.startActivity(intent);
    from.finish();
  }

  /** Starts the app again from the splash screen, closing every screen. */
  public static void restart(final Activity from) {
    // Carries no extra, so onReady takes its normal path and picks the mode from the intent-less
    // defaults and stored preferences.
    final Intent intent = new Intent(from, SplashScreenActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    from.startActivity(intent);
    from.finish();
  }

  /**
   * Also set as the progress bar's maximum in onCreate, so every progress value shown is on this
   * scale.
   */
  public static int getMaxProgress(final Context context) {
    return context.getResources().getInteger(R.integer.splashscreen_max_progress);
  }

  /**
   * Returns the same icon whatever context is given.
   */
  public static int getNotificationIcon(final Context context) {
    return R.mipmap.ic_stat_launcher;
  }

  /** Hides the keyboard once the input fields lose the focus. */
  static void onInputFocusChange(final View view, final View focusedView, final boolean hasFocus) {
    // Acts only on focus loss; the keyboard is hidden through the window token of the view that
    // lost focus, and nothing happens if the system returns no input manager.
    if (!hasFocus) {
      final InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (manager != null) manager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splashscreen);
    loginContainer = findViewById(R.id.splashscreen_login_container);
    progressContainer = findViewById(R.id.splashscreen_progress_container);
    errorContainer = findViewById(R.id.splashscreen_error_container);
    loginField = findViewById(R.id.splashscreen_login);
    passwordField = findViewById(R.id.splashscreen_password);
    loginError = findViewById(R.id.splashscreen_login_error);
    downloadAllSwitch = findViewById(R.id.splashscreen_download_all);
    progressBar = findViewById(R.id.splashscreen_progress);
    progressTitle = findViewById(R.id.splashscreen_progress_title);
    progressText = findViewById(R.id.splashscreen_progress_text);
    errorText = findViewById(R.id.splashscreen_error_text);
    skipButton = findViewById(R.id.splashscreen_skip);
    // Set before any showProgress call, so progress values are read against the resource maximum.
    progressBar.setMax(getMaxProgress(this));
    findViewById(R.id.splashscreen_login_button).setOnClickListener(SplashFirstClickListener.create(this));
    findViewById(R.id.splashscreen_offline).setOnClickListener(SplashSecondClickListener.create(this));
    findViewById(R.id.splashscreen_logout).setOnClickListener(SplashThirdClickListener.create(this));
    findViewById(R.id.splashscreen_cancel).setOnClickListener(SplashScreenClickListener.create(this));
    skipButton.setOnClickListener(SplashScreenSkipClickListener.create(this));
    findViewById(R.id.splashscreen_retry).setOnClickListener(SplashScreenRetryClickListener.create(this));
    loginField.setOnFocusChangeListener(SplashScreenFocusListener.create(loginField));
    passwordField.setOnFocusChangeListener(SplashScreenFocusListener.create(passwordField));
    downloadAllSwitch.setChecked(AppPreferences.getBooleanPreference(this, AppPreferences.DOWNLOAD_ALL_SWITCH));
    downloadAllSwitch.setOnCheckedChangeListener(SplashScreenCheckedListener.create(this));
    // Passing null hides all three panels until onReady picks one.
    showPanel(null);
    // The connection calls onReady once bound; unbinding goes through the application context too.
    serviceConnection.listener = this;
    // BIND_AUTO_CREATE creates the service if it does not run yet; bound keeps whether binding
    // succeeded.
    serviceConnection.bound = getApplicationContext().bindService(new Intent(getApplicationContext(), CacheService.class),
        serviceConnection.connection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    // Replaces the intent so onReady reads the new extras; if the service is not connected yet,
    // the connection calls onReady later instead.
    setIntent(intent);
    if (serviceConnection.remoteService != null) onReady();
  }

  @Override
  protected void onDestroy() {
    // Disconnects before the activity is torn down, so no service callback reaches a destroyed
    // screen through this connection.
    serviceConnection.disconnect(this);
    super.onDestroy();
  }

  @Override public final void onReport(final ReportBuilder.Report report) {
    report.send();
  }

  // ===========================================================================================//
  // Service events

  @Override public final void onReady() {
    final Intent intent = getIntent();
    // The checks run in order: a logout request, then a failed state, then a running download, and
    // only then a fresh start.
    if (intent.getBooleanExtra(LOGOUT_KEY, false)) {
      intent.removeExtra(LOGOUT_KEY);
      logout();
    } else if (serviceConnection.hasFailed(this)) {
      showProgress(getString(R.string.splashscreen_logging_out), null, 0);
    } else if (serviceConnection.isDownloading(this) || serviceConnection.isRunning(this)) {
      // A download already runs (the screen was recreated): its mode is resumed
      currentMode = serviceConnection.fetchDownloadMode(this, currentMode);
      showCurrentProgress();
    } else {
      // The extra is removed after reading, so a second onReady with this intent falls back to the
      // stored mode.
      final String requested = intent.getStringExtra(DOWNLOAD_MODE_KEY);
      intent.removeExtra(DOWNLOAD_MODE_KEY);
      if (requested != null) {
        currentMode = SplashscreenDownloadMode.valueOf(requested);
      } else {
        // The stored mode lasts until openHome clears it, so a download interrupted by a restart
        // resumes in its mode; with nothing stored, DEFAULT is used.
        currentMode = AppPreferences.getDownloadMode().or(SplashscreenDownloadMode.DEFAULT);
      }
      if (!AppPreferences.getLogin().isPresent()) {
        showPanel(loginContainer);
      } else if (requested == null && currentMode == SplashscreenDownloadMode.DEFAULT
          && Repositories.instance.cache.getRefreshStatus(currentMode.downloadMode, false).equals(RefreshStatus.OK)) {
        // Reached only with no requested mode, DEFAULT mode and a cache reporting OK for the
        // required photos; a stored OFFLINE_MODE, for example, always downloads.
        openHome();
      } else {
        startDownload(currentMode);
      }
    }
  }

  /** The download is done. */
  @Override public final void onStopped() {
    openHome();
  }

  /** The logout is done. */
  @Override public final void onComplete() {
    // Both fields are emptied before the login panel shows again.
    loginField.setText(null);
    passwordField.setText(null);
    showPanel(loginContainer);
  }

  @Override public final void onFileFailed(final String fileName, final int progress) {
    showProgress(fileName, null, progress);
  }

  @Override public final void onFileFailedDetailed(final String fileName, final String message, final int progress) {
    showProgress(fileName, message, progress);
  }

  @Override public final void onFailure(final Throwable error) {
    // The report is sent in every case, before choosing which panel shows.
    final ReportBuilder.Report report = ErrorMessages.getErrorMessage(error, this);
    report.send();
    if (OAuthException.isOAuthFailure(error)) {
      // The service has logged out: the login is asked again
      loginError.setText(report.message);
      loginError.setVisibility(View.VISIBLE);
      showPanel(loginContainer);
    } else {
      errorText.setText(report.message);
      // Skipping needs data to show
      skipButton.setVisibility(Repositories.instance.cache.getRefreshStatus(PhotoRequirement.REQUIRED, true)
          .equals(RefreshStatus.EMPTY) ? View.GONE : View.VISIBLE);
      // The error panel carries the skip button, shown only when the cache is not empty.
      showPanel(errorContainer);
    }
  }

  // ===========================================================================================//
  // Actions

  private void startDownload(final SplashscreenDownloadMode mode) {
    currentMode = mode;
    // Stored before the service starts, so a restart during the download reads it back in onReady.
    AppPreferences.setDownloadMode(Optional.of(mode));
    showProgress(getString(R.string.cache_download_notification_title), null, 0);
    // When the service does not start the download, the login panel shows instead.
    if (!serviceConnection.startDownload(mode, this)) {
      showPanel(loginContainer);
    }
  }

  private void showCurrentProgress() {
    // A finished download shows only its log and progress; otherwise the status pair gives the
    // progress as first and the detail text as second.
    if (serviceConnection.isComplete(this)) {
      showProgress(serviceConnection.getDownloadLog(this), null, serviceConnection.getProgress(this));
    } else {
      final Pair<Integer, String> status = serviceConnection.getStatus(this);
      showProgress(serviceConnection.getDownloadLog(this), status.second, status.first);
    }
  }

  final void logout() {
    showProgress(getString(R.string.splashscreen_logging_out), null, 0);
    try {
      // Logging out goes through the service's compact call; the end arrives as onComplete, which
      // shows the login panel.
      serviceConnection.remoteService.compact();
    } catch (final RemoteException error) {
      // On a remote failure the error is only reported and the progress panel stays visible.
      onReport(ReportBuilder.error(error).report);
    }
  }

  final void openHome() {
    // Clearing the mode makes the next launch take the stored-mode path with nothing stored, so
    // DEFAULT.
    AppPreferences.setDownloadMode(Optional.absent());
    HomeActivity.startClearingTop(this, false);
    finish();
  }

  private void showProgress(final String title, final String text, final int progress) {
    progressTitle.setText(title);
    progressText.setText(text);
    progressBar.setProgress(progress);
    showPanel(progressContainer);
  }

  private void showPanel(final View panel) {
    // At most one container is visible at a time; any view other than the three, null included,
    // hides them all.
    loginContainer.setVisibility(panel == loginContainer ? View.VISIBLE : View.GONE);
    progressContainer.setVisibility(panel == progressContainer ? View.VISIBLE : View.GONE);
    errorContainer.setVisibility(panel == errorContainer ? View.VISIBLE : View.GONE);
  }

  // ===========================================================================================//
  // Listeners

  /** Login: the credentials are stored, then the service signs in with them and downloads. */
  final void login() {
    // The login is trimmed, the password is used as typed; either one empty keeps the login panel
    // with an error.
    final String login = loginField.getText().toString().trim();
    final String password = passwordField.getText().toString();
    if (login.isEmpty() || password.isEmpty()) {
      loginError.setText(R.string.error_bad_login);
      loginError.setVisibility(View.VISIBLE);
    } else {
      loginError.setVisibility(View.GONE);
      AppPreferences.saveCredentials(login, password);
      // The session's user is cleared before downloading with the new credentials.
      ApiManager.getSession().user = null;
      // The download-all switch, saved by setDownloadAll, picks OFFLINE_MODE when checked and
      // DEFAULT otherwise.
      startDownload(AppPreferences.getBooleanPreference(this, AppPreferences.DOWNLOAD_ALL_SWITCH)
          ? SplashscreenDownloadMode.OFFLINE_MODE : SplashscreenDownloadMode.DEFAULT);
    }
  }

  /** Offline mode: asks before downloading every file. */
  final void askOfflineMode() {
    // Building the dialog is enough: its constructor posts the step that shows it.
    new SplashDialog(this);
  }

  /** Cancel: the download stops, keeping what is stored. */
  final void cancelDownload() {
    serviceConnection.cancelDownload(this);
    // The cancel is reported as a failure that is not an OAuth one, so the error panel shows with
    // retry and, if the cache holds data, skip.
    onFailure(new InterruptedException(getString(R.string.splashscreen_cancelled)));
  }

  final void setDownloadAll(final boolean isChecked) {
    // Only saved here; login reads it when choosing the download mode.
    AppPreferences.setBooleanPreference(this, AppPreferences.DOWNLOAD_ALL_SWITCH, isChecked);
  }

  /** Retry with the last mode. */
  final void retry() {
    startDownload(currentMode);
  }

  /** Confirmation of the offline mode download. */
  static final class SplashDialog {
    private final SplashScreenActivity activity;
    private AlertDialog dialog;

    SplashDialog(final SplashScreenActivity activity) {
      this.activity = activity;
      // Showing is posted to the activity's handler instead of done inside the constructor.
      activity.handler.post(SplashDialogShowRunnable.create(this));
    }

    void showContent() {
      dialog = new AlertDialog.Builder(activity)
          .setTitle(R.string.splashscreen_offline_title)
          .setMessage(R.string.splashscreen_offline_message)
          .setPositiveButton(android.R.string.ok, SplashDialogPositiveListener.create(this))
          .setNegativeButton(R.string.splashscreen_cancel, SplashDialogNegativeListener.create(this))
          .show();
    }

    /** Confirmed: every file is downloaded. */
    void confirm() {
      // The dismiss is posted while the download starts right away, which switches the screen to
      // the progress panel.
      activity.handler.post(SplashDialogDismissRunnable.create(this));
      activity.startDownload(SplashscreenDownloadMode.OFFLINE_MODE);
    }

    void cancel() {
      activity.handler.post(SplashDialogDismissRunnable.create(this));
    }

    void dismiss() {
      // dialog stays null until showContent has run, so a dismiss that comes first does nothing.
      if (dialog != null) dialog.dismiss();
    }
  }
}
