/*
 * A bound service that fills the local cache in two phases: first each CacheType is refreshed in
 * enum order through ObjectSyncManager, then files are loaded through PartLoader with byte-based
 * progress. Clients drive it through the binder and get progress, completion, errors and logout
 * results through the registered CacheServiceCallback, and the same progress is mirrored in a
 * notification. In cached mode, a list of Json endpoint URLs is fetched first and grouped by
 * ApiType to set the step count. Failures go to handleError, which cancels the work, may delete
 * one api's data or the whole database, and retries from the failed api up to three times. The
 * fields running, refreshing, currentApi, pendingMode, jsons and lastRefreshTime carry this state
 * between calls.
 */
package com.talrerel.osmose.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.activities.SplashScreenActivity.SplashscreenDownloadMode;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.api.ApiManager.ApiMode;
import com.talrerel.osmose.android.api.ApiManager.ApiType;
import com.talrerel.osmose.android.api.DownloadEventFunction;
import com.talrerel.osmose.android.api.JsonMapper;
import com.talrerel.osmose.android.api.ObjectSyncManager;
import com.talrerel.osmose.android.api.ResponseSuccessFunction;
import com.talrerel.osmose.android.api.ApiObjectLoader;
import com.talrerel.osmose.android.api.auth.OAuthException;
import com.talrerel.osmose.android.CacheServiceCallback;
import com.talrerel.osmose.android.CacheServiceInterface;
import com.talrerel.osmose.android.exceptions.ApiCountException;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.ErrorMessages;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.cache2.CacheDatabase.CacheType;
import com.talrerel.osmose.core.cache2.RefreshStatus;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.loader.PartLoader;
import com.talrerel.osmose.core.loader.RetryHandler;
import com.talrerel.osmose.core.loader.RetryHandler.ErrorAction;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.report.ReportCallback;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.model.objects.server.Json;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Caching service.
 */

public class CacheService extends Service implements ReportCallback, PartLoader.ProgressListener {

  /**
   * Created in onCreate. Its builder may still be null, and onReport and the success path of
   * downloadFiles check for that before reusing it.
   */
  private DownloadNotifier notifications;

  /**
   * running spans startDownload to completion, error or stop. downloading is true while step
   * progress is shown and false during byte progress. refreshing is true during the api phase.
   */
  private boolean running, downloading, refreshing;
  /**
   * Package-private so the static finishLogout can clear it after compact set it.
   */
  boolean loggingOut;
  /**
   * progress comes from the step count and dataProgress from bytes. stepIndex is the numerator of
   * progress.
   */
  private int progress, dataProgress, retryCount, stepIndex;
  private String progressText, notificationTitle;
  private CacheServiceCallback callback;
  /**
   * Denominator of step progress. applyApis replaces it with the number of grouped URLs, so in
   * cached mode each URL counts as one step.
   */
  private int totalApis = ApiManager.ApiType.requiredApisCount();
  private Long totalBytes = 0L;
  private Long downloadedBytes = 0L;

  /**
   * Set only when every CacheType finished and cleared at each refreshApi, so a FORCE_UPDATE right
   * after a full refresh can skip straight to files.
   */
  private boolean sessionRefreshed;
  /**
   * Download work is keyed by ServiceTask or CacheType. Logout work is kept in its own map because
   * stopDownload, which the logout task runs, disposes every download entry.
   */
  private final DisposableMap downloadSubscriptions = new DisposableMap();
  private final DisposableMap logoutSubscriptions = new DisposableMap();

  /**
   * Mode of the current run. setRunning(false) clears it, so it is absent whenever the service is
   * not running.
   */
  private Optional<SplashscreenDownloadMode> pendingMode = Optional.absent();
  /**
   * The CacheType being refreshed, or the one to resume from after a failure. When absent, the
   * refresh starts at the first CacheType.
   */
  private Optional<CacheType> currentApi = Optional.absent();
  /**
   * Endpoint list from the JSONS request, kept across retries so a resumed cached refresh does not
   * request it again.
   */
  private final List<Json> jsons = Lists.newArrayList();
  /**
   * Time of the last failure, read by startDownload to decide whether a resume is still allowed.
   */
  private Optional<Long> lastRefreshTime = Optional.absent();

  @Override
  public void onCreate() {
    notifications = new DownloadNotifier(this);
    super.onCreate();
    Log.d("CacheService", "Service created");
  }

  /**
   * binder is set at field initialisation, so it exists before the first bind.
   */
  @Override public IBinder onBind(final Intent intent) { return binder; }

  @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // The system does not restart the service after killing it, since all work is started through
    // the binder.
    return Service.START_NOT_STICKY;
  }

  @Override public void onTaskRemoved(final Intent rootIntent) {
    Log.d("CacheService", "Service task removed");
    // The whole database is wiped and the user logged out only if a download was running while
    // nothing required was cached yet. Otherwise stopDownload deletes just the api being
    // refreshed.
    stopDownload(this.running && Repositories.instance.cache.getRefreshStatus(PhotoRequirement.REQUIRED, true).equals(RefreshStatus.EMPTY));
    logoutSubscriptions.disposeAll();
    super.onTaskRemoved(rootIntent);
  }

  @Override public void onDestroy() {
    Log.d("CacheService", "Service destroyed");
    stopDownload(this.running && Repositories.instance.cache.getRefreshStatus(PhotoRequirement.REQUIRED, true).equals(RefreshStatus.EMPTY));
    logoutSubscriptions.disposeAll();
    super.onDestroy();
  }

  /**
   * During the api phase this is true if the FULL_DOWNLOAD preference or the use_cached_json
   * resource is set; otherwise it equals running. handleError calls it after setRunning(false), so
   * a failure in the file phase always counts as full and is never retried.
   */
  private boolean isCacheUsable() {
    if(this.refreshing)
    return AppPreferences.getBooleanPreference(this, "FULL_DOWNLOAD") || getResources().getBoolean(R.bool.use_cached_json);
    else
      return this.running;
  }

  private void handleError(final Throwable error) {
    // Captured before setRunning(false) clears running, so errors after a stop are not reported or
    // retried.
    final boolean wasRunning = this.running;
    this.downloadSubscriptions.disposeAll();
    PartLoader.resetExecutor();
    // Local copy, because setRunning(false) on the next line clears the field.
    final Optional<SplashscreenDownloadMode> pendingMode = this.pendingMode;
    setRunning(false);
    // Starts the one-hour window checked by startDownload.
    lastRefreshTime = Optional.of(System.currentTimeMillis());
    resetProgress();
    final boolean isOAuthError = OAuthException.isOAuthError(error);
    boolean resetApi = false, retry = false, full = !isCacheUsable();
    // A full failure drops the resume point. If one existed, resetApi later restarts the refresh
    // at the first CacheType.
    if(full) {
      resetApi = currentApi.isPresent();
      currentApi = Optional.absent();
    }
    if(isOAuthError) {
      deleteCache(Optional.absent(), true);// - Logged out
    } else if(this.refreshing) {
      // When currentApi was just cleared, this deletes the whole database and sets FULL_DOWNLOAD.
      deleteCache(currentApi, false);// - Reset api
      if(resetApi) {// - Move to first
        this.currentApi = Optional.of(CacheType.values()[0]);
      }
    }
    this.refreshing = false;
    if(wasRunning) {
      ++this.retryCount;
      // Example: in cached mode the third CacheType fails for the second time in a row, so
      // retryCount is 2 and startDownload resumes at that api with the kept jsons. After the
      // fourth consecutive failure the counter resets and the error reaches the client. Each
      // successful api step in refreshApi sets retryCount back to 0.
      retry = !full && pendingMode.isPresent() && currentApi.isPresent() && retryCount <= 3;
      if(retry) {
        startDownload(pendingMode.get());// - Retry refresh
        // A retried error is only sent as a report; the client is not told.
        ReportBuilder.error(error).report.send();
        Log.d("CacheService", "Retrying for : "+ currentApi.get().name()+" (retry no"+ retryCount +")");
      } else {
        this.retryCount = 0;
        reportError(error);
      }
    }
  }

  /**
   * Turns an existing progress notification (id 1, shared with downloadFiles) into a dismissible
   * error notification.
   */
  @Override public final void onReport(final ReportBuilder.Report report) {
    report.send();
    if(this.notifications.builder != null) {
      this.notifications.builder.setContentTitle(getString(R.string.cache_download_notification_title_error)).setContentText("")
        .setProgress(0, 0, false).setAutoCancel(true).setOngoing(false);
      DownloadNotifier.getNotificationManager(this).notify(1, this.notifications.builder.build());
    }
  }

  private void reportError(final Throwable error) {
    if(this.callback != null)
    try {
      final Bundle bundle = new Bundle();
      bundle.putSerializable("THROWABLE_KEY", error);
      this.callback.onResult(bundle);
      notifications.dismiss(this);
    } catch(final RemoteException unused) { onReport(ErrorMessages.getErrorMessage(error, this)); }
    else {
      onReport(ErrorMessages.getErrorMessage(error, this));
    }
  }

  // ===========================================================================================//

  private void updateProgressNotification(final boolean refresh, final Optional<Integer> indexOverride) {
    // Ignored when not running. The step is set explicitly, reset to 0 when a refresh starts, or
    // advanced by one.
    if(this.running) {
      final String text = getString(R.string.cache_download_notification_title);
      this.downloading = true;
      this.notificationTitle = text;
      if(indexOverride.isPresent()) this.stepIndex = indexOverride.get();
      else if(refresh) this.stepIndex = 0;
      else ++this.stepIndex;
      // Example: if getMaxProgress returns 100, with stepIndex 3 and totalApis 12, progress is 25.
      this.progress = (int) ((float) (SplashScreenActivity.getMaxProgress(this) * this.stepIndex) / this.totalApis);
      if(this.callback != null) try { this.callback.onProgress(text, this.progress); } catch(RemoteException ign) {}
      // A new refresh creates the notification; later steps only update it.
      if(refresh) this.notifications.createNotification(this, text);
      else this.notifications.showProgress(this, text, null, this.progress);
    }
  }

  @Override public final void onProgress(final long update) {
    if(this.running) {
      // Clamped so progress never passes the total.
      this.downloadedBytes = Math.min(this.downloadedBytes + update, this.totalBytes);
      // Example: 12,345,678 of 25,000,000 bytes with a maximum of 100 gives 49.
      final int newProgress = (int) ((float) this.downloadedBytes * SplashScreenActivity.getMaxProgress(this) / this.totalBytes);
      final String text = getString(R.string.cache_download_notification_title_data);
      final String unit = getString(R.string.cache_download_units);
      // Multiplying by 1E-6 shows millions of bytes with one decimal, rounded half up. The values
      // above give "12.3 <unit> / 25.0 <unit>".
      final String newTotalString = new BigDecimal(this.totalBytes * 1E-6).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
      final String newProgressString = new BigDecimal(this.downloadedBytes * 1E-6).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
      final String progressString = new StringBuilder(10).append(newProgressString).append(" ").append(unit).append(" / ").append(newTotalString).append(" ").append(unit).toString();
      // false tells isExpired readers that byte progress is now shown.
      this.downloading = false;
      this.notificationTitle = text;
      this.dataProgress = newProgress;
      this.progressText = progressString;
      if(this.callback != null) try { this.callback.onPageLoaded(text, progressString, newProgress); } catch(RemoteException ign) {}
      this.notifications.showProgress(this, text, progressString, newProgress);
    }
  }

  /**
   * Leaves progress and stepIndex as they are, since updateProgressNotification sets them again.
   */
  private void resetProgress() {
    this.downloading = false;
    this.notificationTitle = null;
    this.dataProgress = 0;
    this.progressText = null;
  }

  private void resetByteCounters() {
    this.totalBytes = 0L;
    this.downloadedBytes = 0L;
    // Clearing the saved size stops the next downloadFiles from treating the file download as a
    // resume.
    AppPreferences.setDownloadSize(0L);
  }

  // ===========================================================================================//
  private void startDownload(final SplashScreenActivity.SplashscreenDownloadMode mode) {
    setRunning(true);
    this.pendingMode = Optional.of(mode);
    // Resources decide whether APIs are driven by the fetched JSON list (CACHED) or called
    // directly.
    final ApiMode targetApiMode = getResources().getBoolean(R.bool.use_cached_json) ? ApiMode.CACHED : ApiMode.DIRECT;
    final RefreshStatus itemsToDownload = Repositories.instance.cache.getRefreshStatus(mode.downloadMode, false);
    final boolean immediateDownload = ((this.sessionRefreshed || !mode.equals(SplashScreenActivity.SplashscreenDownloadMode.FORCE_UPDATE)) && (itemsToDownload.equals(RefreshStatus.FILES_TO_DOWNLOAD) || itemsToDownload.equals(RefreshStatus.OK)));// - Skip the api refresh when only files are left, unless an update is forced before any refresh
    if(immediateDownload) downloadFiles(mode);
    else {
      // Api refresh phase: progress restarts at step 0 and a new notification is created before
      // refreshing is set.
      resetByteCounters();
      updateProgressNotification(true, Optional.absent());
      this.refreshing = true;
      ApiManager.loadEntries(this);
      if(this.currentApi.isPresent() && this.lastRefreshTime.isPresent() && System.currentTimeMillis() - this.lastRefreshTime.get() > 3600000L) {
        this.currentApi = Optional.absent();// - Restart the refresh from scratch if the last failure is more than one hour old
        this.jsons.clear();
        deleteCache(Optional.absent(), false);
      }
      // Cleared here so a later failure records a fresh time.
      this.lastRefreshTime = Optional.absent();
      if(targetApiMode.equals(ApiMode.CACHED)) {// - Reuse the already requested jsons or request new ones
        // Resume with the kept jsons only when an api is pending; otherwise the list is fetched
        // again.
        if(this.currentApi.isPresent() && !this.jsons.isEmpty()) {
          Log.d("CacheService", "Using already requested jsons.");
          applyApis(mode, targetApiMode);
        } else {
          Log.d("CacheService", "Requesting new jsons.");
          this.jsons.clear();
          // The JSON list is always requested in DIRECT mode. ApiCountException or any other
          // exception thrown by applyApis in the success handler is caught and sent to
          // handleError.
          this.downloadSubscriptions.replace(ServiceTask.JSONS,
            ApiObjectLoader.fetchObjects(this, ApiManager.ApiMode.DIRECT, ApiManager.ApiType.JSONS).get(0).map(JsonMapper.getInstance())
            .toList().subscribe((final List<Json> json) ->
              { try {
                this.jsons.addAll(json);
                applyApis(mode, targetApiMode);
              } catch (final Exception ex) { handleError(ex); } },
            this::handleError)
          );
        }
      } else {
        // Direct mode skips the JSON list, so totalApis keeps its current value.
        prepareRefresh(mode, targetApiMode);
      }
    }
  }

  private void applyApis(final SplashScreenActivity.SplashscreenDownloadMode mode, final ApiMode targetApiMode) {
    // - Group urls by api type and count total urls found
    final Pair<Map<ApiType, List<String>>, Integer> groupedUrlsResult = groupJsonsByEndpoint();
    // Needs at least requiredApisCount distinct ApiTypes. totalApis then becomes the URL count;
    // for example, 5 types with 3 URLs each give 15 steps.
    if(groupedUrlsResult.first.size() >= ApiManager.ApiType.requiredApisCount()) {
      this.totalApis = groupedUrlsResult.second;
      ApiManager.loadEntriesWith(this, groupedUrlsResult.first);
      prepareRefresh(mode, targetApiMode);
    } else {
      // Thrown inside startDownload's success handler, whose catch routes it to handleError.
      throw new ApiCountException("Retrieved "+ groupedUrlsResult.first.size() +" apis ("+ ApiManager.ApiType.requiredApisCount() +" required)");
    }
  }

  /**
   * Entries whose endpoint maps to no ApiType are skipped and not counted, and duplicate URLs are
   * kept. Example: endpoints A, A, B and an unknown one give {A: [u1, u2], B: [u3]} with a count
   * of 3.
   */
  private Pair<Map<ApiType, List<String>>, Integer> groupJsonsByEndpoint() {
    final Map<ApiType, List<String>> map = Maps.newHashMap();
    int count = 0;
    for(Json json : this.jsons) {
      final ApiType apitype = ApiType.from(json.endpoint);
      if(apitype != null) {
        List<String> urls = map.get(apitype);
        if(urls == null) {
          urls = Lists.newArrayList();
          map.put(apitype, urls);
        }
        urls.add(json.url);
        ++count;
      }
    }
    return new Pair<>(map, count);
  }

  private void prepareRefresh(final SplashScreenActivity.SplashscreenDownloadMode mode, final ApiMode targetApiMode) {
    Date.clearCache();
    // Resuming passes isUpdating to the first sync only. refreshApi passes false for every later
    // CacheType.
    final boolean isUpdating = currentApi.isPresent();
    final CacheType startApi = this.currentApi.isPresent() ? currentApi.get() : CacheType.values()[0];
    int newProgress = 0;
    // In cached mode the starting step is the URL count of every CacheType before startApi, in the
    // same units as totalApis. Example: resuming at the third type after types with 4 and 2 URLs
    // gives 6. In direct mode one CacheType is one step.
    if(targetApiMode.equals(ApiManager.ApiMode.CACHED)) {
      final Map<ApiType, List<String>> jsonsMap = groupJsonsByEndpoint().first;
      for(final CacheType type : CacheType.values()) {
        if(type.equals(startApi)) {
          break;
        } else {
          newProgress += jsonsMap.get(ObjectSyncManager.getObjectType(type)).size();
        }
      }
    } else {
      newProgress = startApi.ordinal();
    }
    updateProgressNotification(false, Optional.of(newProgress));
    refreshApi(mode, startApi, targetApiMode, isUpdating);// - Start reset or resume process
  }

  /**
   * Each emitted result advances one step. On completion the next CacheType is refreshed; after
   * the last one the file download begins.
   */
  private void refreshApi(final SplashscreenDownloadMode mode, final CacheType cacheType, final ApiMode targetApiMode, final boolean isUpdating) {
    Log.d("CacheService", "Refreshing : "+ cacheType.name());
    // Cleared so a refresh stopped partway cannot let a later FORCE_UPDATE skip straight to files.
    this.sessionRefreshed = false;
    // Recorded before subscribing so handleError and stopDownload know which api to delete or
    // resume.
    this.currentApi = Optional.of(cacheType);
    this.downloadSubscriptions.replace(cacheType, ObjectSyncManager.sync(this, targetApiMode, cacheType, isUpdating)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe((result) -> {
        Log.d("CacheService", "Refreshed : "+ cacheType.name());
        this.retryCount = 0;
        updateProgressNotification(false, Optional.absent());
      },
      this::handleError,
      () -> {
        if(cacheType.ordinal() >= CacheType.values().length - 1) {
          this.refreshing = false;
          this.sessionRefreshed = true;
          this.currentApi = Optional.absent();
          AppPreferences.setLastCacheUpdate(new java.util.Date());
          downloadFiles(mode);
        } else {
          refreshApi(mode, CacheType.values()[cacheType.ordinal() + 1], targetApiMode, false);
        }
      }
    ));
  }

  private void downloadFiles(final SplashscreenDownloadMode mode) {
    // Entering the file phase ends any api resume.
    this.currentApi = Optional.absent();
    this.jsons.clear();
    this.lastRefreshTime = Optional.absent();
    Model.files().clearFileCache();
    // first is the number of bytes still to load; second emits whether the load finished.
    final Pair<Long, Single<Boolean>> loadResult = PartLoader.loadFurniture(mode.downloadMode, this);
    // Example: a saved size of 50 MB with 20 MB left gives 30 MB done, so progress resumes at 60
    // percent. With no saved size, downloadedBytes is 0, so the total is saved and loadedIds
    // cleared.
    this.totalBytes = Math.max(loadResult.first, AppPreferences.getDownloadSize());
    this.downloadedBytes = Math.max(0L, this.totalBytes - loadResult.first);
    if(this.downloadedBytes <= 0L) {
      AppPreferences.setDownloadSize(this.totalBytes);
      PartLoader.loadedIds.clear();
    }
    // Skipped when nothing remains, so onProgress is never called here with a zero total.
    if(this.totalBytes > 0L) onProgress(0);
    this.downloadSubscriptions.replace(ServiceTask.FILES,
      loadResult.second
      .subscribeOn(Schedulers.io())
      .flatMap(isFullRequired -> {
        // A true result, when FULL_DOWNLOAD is set, clears the flag and sends the DIRECT request.
        // Its errors are reported by the predicate and turned into completion, so the result is
        // still TRUE. A false result reaches the success handler, which then does nothing.
        return isFullRequired ? Single.just(Boolean.valueOf(AppPreferences.getBooleanPreference(this, "FULL_DOWNLOAD")))
               .flatMap((final Boolean full) -> {
                 if(full) {
                   AppPreferences.setBooleanPreference(this, "FULL_DOWNLOAD", false);
                   final Completable request = ApiManager.getService(ApiManager.ApiMode.DIRECT)
                     .flatMap(DownloadEventFunction.getInstance())
                     .map(ResponseSuccessFunction.getInstance())
                     .ignoreElement().subscribeOn(Schedulers.io());
                   final Predicate<Throwable> predicate = ErrorLoggingPredicate.getInstance();
                   return request.onErrorComplete(predicate).toSingleDefault(Boolean.TRUE);
                 }
                 return Single.just(Boolean.TRUE);
               })
               : Single.just(Boolean.FALSE);
      })
      .subscribe((final Boolean success) -> {
          // Success resets all run state and the saved download mode. The notification is
          // dismissed if the client was told, or else shown as done at full progress.
          if(success) {
            setRunning(false);
            this.refreshing = false;
            resetProgress();
            resetByteCounters();
            AppPreferences.setDownloadMode(Optional.absent());
            boolean notified = false;
            if(this.callback != null) {
              try { this.callback.onComplete(); notified = true; } catch(final RemoteException ex) {}
            }
            if(notified) this.notifications.dismiss(this);
            else if(this.notifications.builder != null) {
              this.notifications.builder.setContentTitle(getString(R.string.cache_download_notification_title_done)).setContentText("")
                .setProgress(SplashScreenActivity.getMaxProgress(this), SplashScreenActivity.getMaxProgress(this), false).setAutoCancel(true).setOngoing(false);
              DownloadNotifier.getNotificationManager(this).notify(1, this.notifications.builder.build());
            }
          }
        },
        (final Throwable thr) -> {
          // Errors classified as SILENCE are dropped without changing any state.
          final ErrorAction action = RetryHandler.classify(thr).first;
          if(!action.equals(ErrorAction.SILENCE))
            handleError(thr);
        })
    );
  }

  // ===========================================================================================//
  private void stopDownload(final boolean deleteCache) {
    // Runs before disposal so errors raised while cancelling are neither retried nor reported.
    setRunning(false);
    this.downloadSubscriptions.disposeAll();
    PartLoader.resetExecutor();
    this.retryCount = 0;
    // With deleteCache the whole database is wiped and the user logged out. Otherwise only the api
    // in progress is deleted; the logout flag has no effect for a single api.
    if(deleteCache) this.currentApi = Optional.absent();
    else if(this.refreshing && this.currentApi.isPresent()) deleteCache(this.currentApi, true);
    this.notifications.dismiss(this);
    resetProgress();
    if(deleteCache) deleteCache(Optional.absent(), true);
  }

  // Stops the download and keeps the logging out state for at least 700 ms
  static void finishLogout(final CacheService service, final long startTimeMs) {
    service.stopDownload(true);
    final long elapsedTime = System.currentTimeMillis() - startTimeMs;
    if(elapsedTime < 700L) {
      try {
        Thread.sleep(700L - elapsedTime);
      } catch(final InterruptedException ignored) {}
    }
    service.loggingOut = false;
  }

  private void setRunning(boolean state) {
    this.running = state;
    if(!state) this.pendingMode = Optional.absent();
  }

  /**
   * An absent type wipes the whole database and sets FULL_DOWNLOAD, which isCacheUsable and
   * downloadFiles read later. Failures of the async refresh are sent through onReport.
   */
  private void deleteCache(final Optional<CacheType> cacheType, final boolean logout) {
    Log.d("CacheService", cacheType.isPresent() ? "Delete current api ("+ cacheType.get().name()+")" : "Deleting full database");
    if(!cacheType.isPresent()) AppPreferences.setBooleanPreference(this, "FULL_DOWNLOAD", true);
    Repositories.instance.cache.refreshAsync(cacheType, e -> this.onReport(ReportBuilder.error(e).report));
    // Only a full wipe with logout clears credentials, the download mode and the session user.
    if(!cacheType.isPresent() && logout) {
      Log.d("CacheService", "Reseting connected user");
      AppPreferences.saveCredentials((String)null, (String)null);
      AppPreferences.setDownloadMode(Optional.absent());
      ApiManager.getSession().user = null;
    }
  }

  /**
   * Maps the binder methods onto service state: getters expose the fields, and actions start, stop
   * or log out.
   */
  private final CacheServiceInterface.CacheBinder binder = new CacheServiceInterface.CacheBinder() {
    //Interface for activitys controlling service
    @Override public final void registerCallback(final CacheServiceCallback callback) {
      CacheService.this.callback = callback;
    }

    @Override public final void clearAll() {
      CacheService.this.callback = null;
    }

    @Override public final void removePage(final String targetRef) {
      // targetRef must be the exact name of a SplashscreenDownloadMode, or valueOf throws
      // IllegalArgumentException.
      startDownload(SplashscreenDownloadMode.valueOf(targetRef));
    }

    @Override public final boolean isReady() { return CacheService.this.running; }

    // - Current state
    @Override public final boolean isExpired() { return CacheService.this.downloading; }

    @Override public final boolean isFull() { return CacheService.this.loggingOut; }

    @Override public final boolean isPaused() { return isCacheUsable(); }

    @Override public final int getPageCount() { return CacheService.this.progress; }

    @Override public final int getMaxSize() { return CacheService.this.dataProgress; }

    // Empty whenever the service is not running, since pendingMode is then absent.
    @Override public final String getCacheDirectory() { return CacheService.this.pendingMode.isPresent() ? CacheService.this.pendingMode.get().name() : ""; }

    @Override public final String getVersion() { return CacheService.this.progressText; }

    @Override public final String getStatus() { return CacheService.this.notificationTitle; }

    @Override public final boolean hasPage(final String targetRef) {
      // True when an api refresh is pending resume or only files remain for that mode.
      return CacheService.this.currentApi.isPresent() || Repositories.instance.cache.getRefreshStatus(SplashscreenDownloadMode.valueOf(targetRef).downloadMode, false).equals(RefreshStatus.FILES_TO_DOWNLOAD);
    }

    // - Actions
    @Override public final void setCacheEnabled(final boolean stopFiles) {
      // true wipes the cache and logs out; false keeps completed data.
      CacheService.this.stopDownload(stopFiles);
    }

    @Override public final void compact() {
      // Set before the async work, so isFull reports the logout at once. finishLogout clears it
      // after at least 700 ms.
      CacheService.this.loggingOut = true;
      final long startTimeMs = System.currentTimeMillis();
      CacheService.this.logoutSubscriptions.replace(ServiceTask.LOGOUT,
        Completable.fromRunnable(DelayedStopRunnable.create(CacheService.this, startTimeMs))
         .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
         .subscribe(() -> { if(CacheService.this.callback != null) try { CacheService.this.callback.onCleared(); } catch(final RemoteException ign) {} },
            CacheService.this::reportError)
      );
    }
  };

  /**
   * Keys for the subscription maps, separate from the CacheType keys used per api.
   */
  private enum ServiceTask {
    FILES, JSONS, LOGOUT, VERSION;
  }

}
