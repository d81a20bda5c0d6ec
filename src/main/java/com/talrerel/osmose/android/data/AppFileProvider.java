/*
 * Gives the core file layer its Android behaviour: it finds or creates external folders, fetches
 * remote files over HTTP into local paths, empties the app's caches and removes files or folders
 * recursively. The Context supplied at construction provides resources and cache folders, while
 * the cache directory is handed to BaseFileApp. Failures reach the caller as exceptions.
 */
package com.talrerel.osmose.android.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.exceptions.CodedException;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.core.files.BaseFileApp;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import okhttp3.Request;
import okhttp3.Response;

public final class AppFileProvider extends BaseFileApp {
    private final Context context;

    AppFileProvider(final File cacheDir, final Context context) {
        super(cacheDir);
        this.context = context;
    }

    @Override
    public final String externalDirectoryFor(final ExternalDirectoryType type) {
        final File directory;
        switch (type) {
            case DOWNLOADS:
                // Downloads use a subfolder of the public Downloads folder, named from the
                // screenshot_folder resource after FileUtils.sanitizeFileName, so the name is
                // usable on disk.
                directory = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        FileUtils.sanitizeFileName(
                                context.getString(R.string.screenshot_folder)
                        )
                );
                break;
            case SCREENSHOTS:
                directory = PhotoUtils.getScreenshotFile(context);
                break;
            default:
                throw new IllegalArgumentException("Unsuported directory type : " + type);
        }

        // Missing parent folders are created too; if the folder is absent and mkdirs fails, the
        // caller gets an IllegalArgumentException rather than a path it cannot write.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalArgumentException(
                    "Cannot create external directory : " + directory.getAbsolutePath()
            );
        }

        return directory.getAbsolutePath();
    }

    @Override
    public final void download(
            final String remoteUrl,
            final String localFileName
    ) throws IOException {
        final URL url = new URL(remoteUrl);
        final File destination = new File(localFileName);
        // The old destination file is deleted before the request, so a failed download leaves no
        // stale copy behind.
        Log.d("FileProvider", "Will download " + url + " on thread " + Thread.currentThread().getId());
        //noinspection ResultOfMethodCallIgnored
        destination.delete();

        final Request.Builder builder = new Request.Builder().url(url);
        // With data validation on, a HEAD request is sent: only the status is checked and no body
        // is written, so the destination ends up absent.
        if (TalrerelApplication.isDataValidationEnabled()) {
            builder.head();
        }
        final Response response = TalrerelApplication.defaultHttpClient.newCall(builder.build()).execute();
        // A non-success status closes the response and raises CodedException carrying the HTTP
        // code, for example 404.
        if (!response.isSuccessful()) {
            response.close();
            throw new CodedException(
                    response.code(),
                    "Http error " + response.code() + ". Cannot download file : " + url.toString()
            );
        }

        if (!TalrerelApplication.isDataValidationEnabled()) {
            final OutputStream output = new BufferedOutputStream(new FileOutputStream(destination));
            final InputStream input = new BufferedInputStream(response.body().byteStream());
            try {
                ByteStreams.copy(input, output);
                output.flush();
                Log.d("FileProvider", "Successfuly downloaded " + url + " on thread " + Thread.currentThread().getId());
            } catch (final Exception e) {
                //noinspection ResultOfMethodCallIgnored
                destination.delete();
                throw e;
            } finally {
                // Both streams and the response body are closed on success and on failure; on a
                // failed copy the partial file was already deleted before the rethrow.
                output.close();
                input.close();
                response.body().close();
            }
        }
    }

    @Override
    public final void clearFileCache() {
        // Internal and external caches are emptied through Model.files(); getExternalCacheDir
        // returns null when shared storage is unavailable, hence the check.
        Model.files().delete(context.getCacheDir().getAbsolutePath());
        final File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            Model.files().delete(externalCacheDir.getAbsolutePath());
        }
        // Glide's memory cache is cleared as well; Glide requires clearMemory to run on the main
        // thread.
        com.bumptech.glide.Glide.get(context).clearMemory();
    }

    @Override
    public final void delete(final String localPath) {
        final File local = new File(localPath);
        if (local.exists()) {
            // Recursive removal through the shell; the path is passed as a positional argument.
            try {
                final Runtime runtime = Runtime.getRuntime();
                // waitFor blocks until the rm process ends, so the shell has exited by the time
                // delete returns.
                runtime.exec(new String[]{ "sh", "-c", "rm -r \"$1\"", "--", localPath }).waitFor();
            } catch (final Exception e) {
                // If the shell cannot be started or awaited, the error is reported and
                // BaseFileApp's own delete is used instead; a path that does not exist is left
                // alone.
                ReportBuilder.error(e)
                        .report
                        .send();
                super.delete(localPath);
            }
        }
    }
}
