package com.talrerel.osmose.android.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.talrerel.osmose.android.CacheServiceInterface;
import com.talrerel.osmose.android.CacheServiceCallback;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.report.ReportCallback;
import com.talrerel.osmose.core.util.Pair;

/**
 * Holds download file connection to {@link com.talrerel.osmose.android.services.CacheService}.
 */
public final class DownloadServiceConnection {
    /**
     * Null until onServiceConnected runs, and again after disconnect or onServiceDisconnected.
     * Every query below checks it together with bound.
     */
    public CacheServiceInterface remoteService;
    public DownloadListener listener;
    /**
     * The code shown here only ever clears this flag. Whoever binds the service must set it to
     * true, or every query returns its default value.
     */
    public boolean bound;

    /**
     * Internal callback handler.
     */
    final Handler handler = new Handler();

    /**
     * Setup connection to service.
     */
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            remoteService = CacheServiceInterface.CacheBinder.asInterface(service);
            try {
                // A failed registration is ignored and onReady still fires. The caller then gets
                // ready without ever receiving download events.
                remoteService.registerCallback(callback);
            } catch (final RemoteException ignored) {
            }
            // listener must be set before binding. Otherwise this throws on the main thread.
            listener.onReady();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // bound stays true here. Queries still return their defaults because remoteService is
            // null.
            remoteService = null;
        }
    };

    /**
     * One callback per connection. It is registered again on every reconnect.
     */
    private final CacheServiceCallback callback = new DownloadCallback(this);

    /**
     * Clears the service's state, drops the reference, and unbinds at most once. Calling it again,
     * or before any connection, is harmless.
     */
    public final void disconnect(final Context context) {
        final Context appContext = context.getApplicationContext();
        try {
            // The NullPointerException catch covers a call made when no service is connected.
            remoteService.clearAll();
        } catch (final RemoteException | NullPointerException ignored) {
        }
        remoteService = null;
        if (bound) {
            bound = false;
            // Unbinds through the application context, so the binding must have been made with the
            // application context as well.
            appContext.unbindService(connection);
        }
    }

    /**
     * Whether or not the service is actually downloading.
     *
     * @param reportCallback used for errors.
     * @return whether the service is downloading. Default if exception has occurred or {@link #remoteService} is null.
     */
    public final boolean isDownloading(final ReportCallback reportCallback) {
        boolean result = false;
        if (remoteService != null && bound) {
            try {
                // Returns the service's isReady result. It is false when not connected or when the
                // remote call fails.
                result = remoteService.isReady();
            } catch (final RemoteException error) {
                reportCallback.onReport(ReportBuilder.error(error).report);
            }
        }
        return result;
    }

    /**
     * Fetch the download mode.
     *
     * @param reportCallback used for errors.
     * @param defaultValue   the default mode to apply in case of read error.
     * @return the actual mode.
     */
    public final SplashScreenActivity.SplashscreenDownloadMode fetchDownloadMode(final ReportCallback reportCallback, final SplashScreenActivity.SplashscreenDownloadMode defaultValue) {
        SplashScreenActivity.SplashscreenDownloadMode result = defaultValue;
        if (remoteService != null && bound) {
            try {
                final String mode = remoteService.getCacheDirectory();
                // A null or empty value keeps defaultValue.
                if (mode != null && !mode.isEmpty()) {
                    // An unknown name makes valueOf throw IllegalArgumentException, which is not
                    // caught here.
                    result = SplashScreenActivity.SplashscreenDownloadMode.valueOf(mode);
                }
            } catch (final RemoteException error) {
                reportCallback.onReport(ReportBuilder.error(error).report);
            }
        }
        return result;
    }

    /**
     * Start downloading for given mode.
     *
     * @param mode           the mode to process, in {@link com.talrerel.osmose.android.activities.SplashScreenActivity.SplashscreenDownloadMode}
     * @param reportCallback used for error handling.
     * @return whether the service has mode and thus has started.
     */
    public final boolean startDownload(final SplashScreenActivity.SplashscreenDownloadMode mode, final ReportCallback reportCallback) {
        boolean result = false;
        if (remoteService != null && bound) {
            try {
                // mode must not be null. The result is whether the service runs once asked to start
                // the mode, and false when not connected.
                remoteService.removePage(mode.name());
                result = remoteService.isReady();
            } catch (final RemoteException error) {
                reportCallback.onReport(ReportBuilder.error(error).report);
            }
        }
        return result;
    }

    /**
     * Cancel downloading.
     *
     * @param reportCallback used for storing errors.
     */
    public final void cancelDownload(final ReportCallback reportCallback) {
        if (remoteService != null && bound) {
            try {
                // Does nothing when not connected. Stops without wiping the cache.
                remoteService.setCacheEnabled(false);
            } catch (final RemoteException error) {
                reportCallback.onReport(ReportBuilder.error(error).report);
            }
        }
    }

    /**
     * Whether or not the download is complete.
     *
     * @param reportCallback used for reporting errors.
     * @return whether the download is complete. Default is false.
     */
    public final boolean isComplete(final ReportCallback reportCallback) {
        boolean result = false;
        if (remoteService != null && bound) {
            try {
                // Maps to the service's isExpired.
                result = remoteService.isExpired();
            } catch (final RemoteException error) {
                reportCallback.onReport(ReportBuilder.error(error).report);
            }
        }
        return result;
    }

    /**
     * Whether or not the download has failed.
     *
     * @param reportCallback used for error handling.
     * @return whether the download has failed. Default is false.
     */
    public final boolean hasFailed(final ReportCallback reportCallback) {
        boolean result = false;
        if (remoteService != null && bound) {
            try {
                // Maps to the service's isFull.
                result = remoteService.isFull();
            } catch (final RemoteException error) {
                reportCallback.onReport(ReportBuilder.error(error).report);
            }
        }
        return result;
    }

    public final boolean isRunning(final ReportCallback reportCallback) {
        boolean result = false;
        if (remoteService != null && bound) {
            try {
                // Maps to the service's isPaused.
                result = remoteService.isPaused();
            } catch (final RemoteException error) {
                reportCallback.onReport(ReportBuilder.error(error).report);
            }
        }
        return result;
    }

    public final int getProgress(final ReportCallback reportCallback) {
        int result = 0;
        if (remoteService != null && bound) {
            try {
                // Maps to the service's getPageCount. It is 0 when not connected.
                result = remoteService.getPageCount();
            } catch (final RemoteException error) {
                reportCallback.onReport(ReportBuilder.error(error).report);
            }
        }
        return result;
    }

    public final Pair<Integer, String> getStatus(final ReportCallback reportCallback) {
        Pair<Integer, String> result = new Pair<>(0, "");
        if (remoteService != null && bound) {
            try {
                // Two separate remote calls. If the second one fails, the first value is dropped
                // and (0, "") is returned.
                result = new Pair<>(remoteService.getMaxSize(), remoteService.getVersion());
            } catch (final RemoteException error) {
                reportCallback.onReport(ReportBuilder.error(error).report);
            }
        }
        return result;
    }

    public final String getDownloadLog(final ReportCallback reportCallback) {
        // Stays null when not connected or on error, so callers must handle null.
        String result = null;
        if (remoteService != null && bound) {
            try {
                result = remoteService.getStatus();
            } catch (final RemoteException error) {
                reportCallback.onReport(ReportBuilder.error(error).report);
            }
        }
        return result;
    }

    /**
     * Every method runs on the handler's thread. The service callbacks map to them as follows:
     * onCleared to onComplete, onComplete to onStopped, onProgress to onFileFailed, onPageLoaded
     * to onFileFailedDetailed, and onResult to onFailure.
     */
    public interface DownloadListener {
        void onReady();

        void onStopped();

        void onComplete();

        void onFileFailed(String fileName, int progress);

        void onFileFailedDetailed(String fileName, String message, int progress);

        void onFailure(final Throwable error);
    }
}
