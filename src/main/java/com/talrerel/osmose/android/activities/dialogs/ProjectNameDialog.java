/*
 * Shows a non-cancelable form for naming a project. The project passed to newInstance travels
 * through the fragment arguments and is restored in onCreate. configureBuilder uses it to build
 * and prefill the edit fields through ProjectFormHelper, which also starts loading tag
 * suggestions. On confirm the fields are read back into a new ProjectSummary that is handed to
 * projectCreationListener.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.listeners.result.ResultListener;
import com.talrerel.osmose.android.mvp.views.ProductListView;
import com.talrerel.osmose.android.util.ProjectFormHelper;
import com.talrerel.osmose.core.cache.ProjectSummary;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.util.Map;

public final class ProjectNameDialog extends BaseDialogFragment {

    /**
     * Filled by ProjectFormHelper.addProjectFields with the form's edit fields, then read by
     * loadTagSuggestions and by updateProjectFromFields when the dialog is confirmed.
     */
    private final Map<ProjectFormHelper.ProjectField2, EditText> nameFields = Maps.newHashMap();

    private Project project;

    /**
     * Listener invoked using a generated {@link ProjectSummary} when the dialog is validated.
     */
    public ResultListener projectCreationListener;

    /**
     * @param context
     *            used to access resources.
     * @param project
     *            used to initialize UI controls.
     * @return brand new instance of {@link ProjectNameDialog}.
     */
    public static ProjectNameDialog newInstance(final Context context,
            final Project project) {
        final ProjectNameDialog dialog = new ProjectNameDialog();
        final Bundle args = new Bundle();
        args.putBoolean("DestructiveModeKey", false);
        args.putString("TitleKey",
                context.getString(R.string.recap_project_name_dialog_title));
        args.putString("MessageKey",
                context.getString(R.string.recap_project_name_dialog_message));
        args.putString("PositiveTextKey",
                context.getString(R.string.recap_project_name_dialog_positive));
        // The project is kept in the arguments bundle rather than a field, so it is available
        // again in onCreate when the framework recreates the fragment.
        args.putSerializable("PROJECT_CREATION_PROJECT_KEY", project);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate is called, so project is already set when the base class's
        // creation logic runs.
        project = (Project) getArguments()
                .getSerializable("PROJECT_CREATION_PROJECT_KEY");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void configureBuilder(final AlertDialog.Builder builder) {
        setCancelButtonEnabled(false);
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final ViewGroup content = (ViewGroup) inflater
                .inflate(R.layout.dialog_project_creation, null, false);
        ProjectFormHelper.addProjectFields(
                project, nameFields, inflater, content, true);
        ProjectFormHelper.loadTagSuggestions(
                pendingTasks, getContext(), project, nameFields, (ProductListView) getActivity());
        builder.setView(content);
    }

    @Override
    protected boolean confirm() {
        final ProjectSummary summary = new ProjectSummary();
        ProjectFormHelper.updateProjectFromFields(summary, project, nameFields);
        // projectCreationListener is called without a null check, so it must be set before the
        // user confirms.
        projectCreationListener.onResult(summary);
        return super.confirm();
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        projectCreationListener = null;
    }

}
