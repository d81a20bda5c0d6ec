/*
 * Handles the buttons of the delete confirmation dialog for the cart presenter's selected row.
 * Negative drops the selection. Positive builds a delete Completable that depends on the row kind,
 * observes it on the main thread and subscribes. The subscription is handed to the task runner
 * under REMOVE. Success refreshes the cart and failure is reported through the host activity.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;
import android.util.Log;

import com.google.common.collect.Lists;

import com.talrerel.osmose.android.cart.process.rows.ConfigRow;
import com.talrerel.osmose.android.cart.process.rows.ProjectRow;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.cart.CartTable;

final class DeleteOneClickListener implements DialogInterface.OnClickListener {
    /**
     * Package-visible, so the presenter's selected row, task runner and activity are read and
     * written directly through it.
     */
    final ThemeLoader target;

    DeleteOneClickListener(final ThemeLoader target) {
        this.target = target;
    }

    public static DialogInterface.OnClickListener create(final ThemeLoader themeLoader) {
        return new DeleteOneClickListener(themeLoader);
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // With the selection cleared, a later positive click finds nothing and schedules
                // no delete.
                target.selectedItem = null;
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Stays null when nothing is selected or the kind is neither CONFIG nor PROJECT,
                // and then nothing is scheduled.
                io.reactivex.Completable deleteFlow = null;
                if (target.selectedItem != null) {
                    switch (target.selectedItem.kind) {
                        case CONFIG:
                            // A config row is deleted by the id of its recap, wrapped in a
                            // one-element list.
                            deleteFlow = Repositories.cart().deleteByIds(
                                    Lists.newArrayList(

                                            ((ConfigRow) target.selectedItem).recap.getId())
                            );
                            break;
                        case PROJECT:
                            final CartTable cartTable = Repositories.cart();
                            final Long projectId = ((ProjectRow) target.selectedItem).project.id();
                            deleteFlow = cartTable.deleteProject(projectId);
                            break;
                    }
                }
                if (deleteFlow != null) {
                    // subscribe starts the delete at once; the returned subscription goes to the
                    // task runner under REMOVE.
                    target.taskRunner.replace(
                        ThemeLoader.CartTask.REMOVE,
                        deleteFlow
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                () -> target.refresh(),
                                error -> target.activity.onReport(
                                        ReportBuilder.error(error).report
                                )
                            )
                    );
                }
                break;
            default:
                // Any other button, such as neutral, is only logged.
                Log.i("TalrerelCartActivity", "Delete dialog button not handled.");
                break;
        }
    }
}
