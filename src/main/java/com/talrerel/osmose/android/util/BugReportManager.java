/*
 * Handles the outcome of a download check. Collected document ids are either sent as one error
 * report or, in debug mode, handed to a background job, while a debug check with no ids shows an
 * all-clear message. A CatalogActivityHost shows the outcome at once as a crouton; for any other
 * activity the outcome is kept in lastReportResult until showReportStatus displays it. With data
 * validation enabled, both the clean path and onReportWritten end in finishReport, which refreshes
 * the cache, clears credentials and restarts from the splash screen.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;
import android.view.View;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.loader.PartLoader;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.report.ReportCallback;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.storage.Repositories;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

public final class BugReportManager {
    /**
     * Pending result for showReportStatus: absent means nothing to show, true means a
     * faulty-download report was produced, and false means no errors were found. It is only set
     * when the activity could not show a crouton itself.
     */
    static Optional<Boolean> lastReportResult = Optional.absent();

    public static void checkDownloads(final DisposableMap disposables, final ReportCallback reportCallback, final Activity activity) {
        // PartLoader.loadedIds is shared static state. It is copied and then cleared, so each id
        // is handled by one check only and the next check starts empty.
        if (!PartLoader.loadedIds.isEmpty()) {
            final HashSet failedIds = Sets.newHashSet(PartLoader.loadedIds);
            PartLoader.loadedIds.clear();
            // In debug mode the ids are processed only when data validation or reporting is
            // enabled; otherwise they are dropped.
            if (TalrerelApplication.isDebugMode()) {
                if (TalrerelApplication.isDataValidationEnabled() || AppController.getSettings().isReportEnabled()) {
                    // The job runs on the io scheduler. On completion, ActivityRunnable is run on
                    // the UI thread; an error from the job is sent as a report.
                    disposables.replace("DEBUG_DOWNLOAD", Completable.fromRunnable(RunnableSetCallback.create(failedIds, reportCallback)).subscribeOn(Schedulers.io()).subscribe(() -> activity.runOnUiThread(ActivityRunnable.create(activity)), e -> reportCallback.onReport(ReportBuilder.error(e).report)));
                }
            } else {
                // Outside debug mode the ids become one error report with the ids joined by commas
                // as its note, so ids 4 and 9 give 4,9 or 9,4, in set order.
                reportCallback.onReport(ReportBuilder.error(new IllegalStateException("Failed to download some documents")).withNote(Joiner.on(",").join(failedIds)).report);
            }
        } else if (TalrerelApplication.isDebugMode()) {
            // With nothing collected in debug mode, any stored result and any report file from an
            // earlier run are discarded first.
            lastReportResult = Optional.absent();
            final File reportFile = getReportFile();
            if (reportFile.exists()) {
                reportFile.delete();
            }
            // A catalog host shows the all-clear at once; other activities store false so that
            // showReportStatus can show it later.
            if (activity instanceof CatalogActivityHost) {
                ((CatalogActivityHost) activity).showCrouton(new CroutonBuilder().setMessage("Aucune erreur détectée").setLayout(R.layout.crouton_message).setDuration(-1).config);
            } else {
                lastReportResult = Optional.of(false);
            }
            // With data validation on, a clean check goes straight to finishReport.
            if (TalrerelApplication.isDataValidationEnabled()) {
                finishReport(activity);
            }
        }
    }

    /**
     * Writes an HTML report listing the documents that failed to download.
     */
    static void writeReport(final HashSet failedIds, final ReportCallback reportCallback) {
        // Builds one HTML paragraph for each document returned for the ids: a link to its URL
        // labelled with the document id, or No URL, then a French label for the file type and for
        // the owning object, then the owner id. For example, a PHOTO of a FURNITURE with owner id
        // 12 and no URL gives No URL : La photo  du meuble  d'id 12. followed by two line breaks.
        // An empty list gives an empty body.
        final List<Document> documents = DataLayerFactory.documents().loadDocumentsFor(failedIds);
        final StringBuilder builder = new StringBuilder(4000).append("<!DOCTYPE html><html><body>");
        for (final Document document : documents) {
            if (document.url().isPresent()) {
                builder.append("<a target=\"_blank\" href=\"").append(document.url().get())
                        .append("\">Lien vers le fichier (").append(document.id()).append(")</a> : ");
            } else {
                builder.append("No URL : ");
            }
            final String fileLabel;
            switch (document.fileType()) {
                case ANCHOR:
                    fileLabel = "L'ancre ";
                    break;
                case CATALOG_BACKGROUND:
                    fileLabel = "Le fond du catalogue ";
                    break;
                case MARKSET_XML:
                    fileLabel = "Le xml ";
                    break;
                case MARKERSET_DAT:
                    fileLabel = "Le dat ";
                    break;
                case MODEL:
                    fileLabel = "Le g3dj ";
                    break;
                case PARAM:
                    fileLabel = "Le fichier paramétrique ";
                    break;
                case PHOTO:
                    fileLabel = "La photo ";
                    break;
                case TEXTURE:
                    fileLabel = "La texture ";
                    break;
                case TTF:
                    fileLabel = "La police de caractère ";
                    break;
                // Any other file type is written as its server value.
                default:
                    fileLabel = document.fileType().serverValue();
                    break;
            }
            builder.append(fileLabel);
            final String ownerLabel;
            switch (document.fileableType()) {
                case FILEABLE_TYPE_PERSONALIZATION:
                    ownerLabel = " de la personnalisation ";
                    break;
                case FILEABLE_TYPE_ACCESSORY:
                    ownerLabel = " de l'accessoire ";
                    break;
                case FILEABLE_TYPE_ASSEMBLY_THEME:
                    ownerLabel = " du thème d'assemblage ";
                    break;
                case FILEABLE_TYPE_CATALOG:
                    ownerLabel = " du catalogue ";
                    break;
                case FILEABLE_TYPE_CATEGORY:
                    ownerLabel = " de la catégorie ";
                    break;
                case FILEABLE_TYPE_COLLECTION:
                    ownerLabel = " de la collection ";
                    break;
                case FILEABLE_TYPE_FURNITURE:
                    ownerLabel = " du meuble ";
                    break;
                case FILEABLE_TYPE_HOMEPAGE:
                    ownerLabel = " de la page d'accueil ";
                    break;
                case FILEABLE_TYPE_HOMEPAGE_SHORTCUTS:
                    ownerLabel = " du raccourci ";
                    break;
                case FILEABLE_TYPE_MARKERSET:
                    ownerLabel = " du marqueur ";
                    break;
                case FILEABLE_TYPE_POINT_OF_INFORMATION:
                    ownerLabel = " du point d'information ";
                    break;
                case FILEABLE_TYPE_SERVER_CAPTURE:
                    ownerLabel = " de la capture serveur ";
                    break;
                case FILEABLE_TYPE_SHADE:
                    ownerLabel = " du coloris ";
                    break;
                case FILEABLE_TYPE_STRUCTURE:
                    ownerLabel = " de la structure ";
                    break;
                case FILEABLE_TYPE_THEME:
                    ownerLabel = " du thème ";
                    break;
                case FILEABLE_TYPE_TREND:
                    ownerLabel = " de la tendance ";
                    break;
                // Any other owner type is written as its server value.
                default:
                    ownerLabel = document.fileableType().serverValue();
                    break;
            }
            builder.append(ownerLabel).append(" d'id ").append(document.fileableId()).append(".<br/><br/>");
        }
        final StringBuilder html = builder.append("</body></html>");
        final File reportFile = getReportFile();
        // An old report is deleted before writing. When none exists, the directory may be missing
        // as well, so it is created first.
        if (reportFile.exists()) {
            reportFile.delete();
        } else {
            final File reportDirectory = getReportDirectory();
            if (!reportDirectory.exists()) {
                reportDirectory.mkdirs();
            }
        }
        try {
            // A write failure is sent through reportCallback instead of being thrown.
            Model.files().writeStringToFile(reportFile.getAbsolutePath(), html.toString());
        } catch (final IOException e) {
            reportCallback.onReport(ReportBuilder.error(e).report);
        }
    }

    /**
     * Announces a produced report. A catalog host shows it as an error crouton, and other
     * activities store true for showReportStatus. With data validation on, it then calls
     * finishReport.
     */
    static void onReportWritten(final Activity activity) {
        if (activity instanceof CatalogActivityHost) {
            ((CatalogActivityHost) activity).showCrouton(new CroutonBuilder().setMessage("Un rapport de téléchargement défectueux a été généré !").setLayout(R.layout.crouton_error).setDuration(-1).config);
        } else {
            lastReportResult = Optional.of(true);
        }
        if (TalrerelApplication.isDataValidationEnabled()) {
            finishReport(activity);
        }
    }

    /**
     * Shows and consumes the stored result in debug mode. All current croutons are cancelled first
     * so that this one replaces any queued ones. ALERT style marks a report and INFO the
     * all-clear, and the result is reset to absent so it appears only once.
     */
    public static void showReportStatus(final Activity activity) {
        if (TalrerelApplication.isDebugMode() && lastReportResult.isPresent()) {
            Crouton.cancelAllCroutons();
            final String message = lastReportResult.get() ? "Un rapport de téléchargement défectueux a été généré !" : "Aucune erreur détectée";
            final Style style = lastReportResult.get() ? Style.ALERT : Style.INFO;
            final Crouton crouton = Crouton.makeText(activity, message, style);
            final Configuration.Builder configBuilder = new Configuration.Builder();
            configBuilder.setDuration(-1);
            crouton.setConfiguration(configBuilder.build());
            crouton.setOnClickListener(ClickListenerDelegate.create(crouton));
            crouton.show();
            lastReportResult = Optional.absent();
        }
    }

    /**
     * Hides the given crouton.
     */
    static void dismissCrouton(final Crouton crouton, final View view) {
        crouton.hide();
    }

    /**
     * Builds an error report for e and sends it immediately, without going through a
     * ReportCallback.
     */
    static void reportError(final Throwable e) {
        ReportBuilder.error(e).report.send();
    }

    /**
     * Starts an asynchronous cache refresh with no option given and errors routed to
     * ThrowableErrorHandler, clears stored credentials, then restarts from the splash screen using
     * the given activity.
     */
    static void finishReport(final Activity activity) {
        Repositories.instance.cache.refreshAsync(Optional.absent(), ThrowableErrorHandler.getInstance());
        AppPreferences.clearCredentials();
        SplashScreenActivity.restart(activity);
    }

    /**
     * Rapport.html inside a Rapports de bugs folder of the external downloads directory;
     * writeReport and the clean path of checkDownloads both use this path.
     */
    static File getReportFile() {
        return new File(getReportDirectory(), "Rapport.html");
    }

    static File getReportDirectory() {
        return new File(Model.files().externalDirectoryFor(ExternalDirectoryType.DOWNLOADS), "Rapports de bugs");
    }
}
