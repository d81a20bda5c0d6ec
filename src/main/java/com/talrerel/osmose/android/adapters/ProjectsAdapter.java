/*
 * Shows projects as rows bound with a name, last-update date, main photo and side margins. Header
 * and footer spacers use the same Item class through its boolean and height constructor, and setup
 * lets them appear from the first update. Clicking a row or its remove button builds a
 * single-project selection and passes it to every registered ProjectsScreen, which opens or
 * deletes the project. The listener set is read at click time, so listeners added after binding
 * still receive later clicks.
 */
package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.screens.ProjectsScreen;
import com.talrerel.osmose.android.navigation.ProjectSelection;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * List of projects. A click on a row opens the project, its remove button deletes it; both go to
 * the registered {@link ProjectsScreen} listeners.
 */
public final class ProjectsAdapter extends ItemAdapter<ProjectsAdapter.Item> {

    /**
     * A HashSet ignores duplicate listeners, and the notification order is not fixed.
     */
    public final Set<ProjectsScreen> listeners = new HashSet<>();
    /** Left and right margin of the rows. */
    private final int sideMargin;

    /**
     * The margin is in pixels, since it is written straight into the layout params' left and right
     * margins.
     */
    public ProjectsAdapter(final Fragment fragment, final int sideMargin) {
        super(fragment);
        this.sideMargin = sideMargin;
    }

    /** Shows the spacer rows from the first update. */
    public final void setup() {
        // Without this, header and footer spacers would not be displayed from the first update.
        setDisplayHeadersAtStartUp(true);
    }

    /** A project row, or a header or footer spacer. */
    public final class Item extends AbstractTypedItem<Project, FlexibleViewHolder> {

        public Item(final Project project) {
            super(project);
        }

        public Item(final boolean isFooter, final int height) {
            super(isFooter, height);
        }

        @Override
        public final int getLayoutResId() {
            return R.layout.item_project;
        }

        @Override
        public final FlexibleViewHolder createHolder(final FlexibleAdapter adapter, final View view) {
            return new ProjectViewHolder(view, adapter);
        }

        @Override
        public final FlexibleViewHolder createValueHolder(final FlexibleAdapter adapter, final View view) {
            return new ProjectViewHolder(view, adapter);
        }

        @Override
        public final void bindHolder(final FlexibleAdapter adapter, final FlexibleViewHolder holder,
                                     final int position, final List payloads) {
            final ProjectViewHolder projectHolder = (ProjectViewHolder) holder;
            // Built once per bind and captured by both click lambdas, so each click refers to the
            // project bound at that moment.
            final ProjectSelection selection =
                    new ProjectSelection(ProjectSelection.ProjectContentType.SINGLE_PROJECT, Optional.of(value));
            // Margins are written again on every bind because holders are recycled across rows.
            final ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) projectHolder.itemView.getLayoutParams();
            params.leftMargin = sideMargin;
            params.rightMargin = sideMargin;
            projectHolder.nameView.setText(value.name());
            // A null date gives empty text so a recycled row does not keep the previous project's
            // date; the date uses the default locale's medium style.
            projectHolder.dateView.setText(value.getLastUpdateDate() == null ? ""
                    : DateFormat.getDateInstance().format(value.getLastUpdateDate()));
            if (value.mainPhoto().isPresent()) {
                projectHolder.photoView.set(requestManager(projectHolder.itemView.getContext())
                        .load(value.mainPhoto().get()));
            } else {
                // Cancels any pending load on the recycled view so an older project's photo cannot
                // cover the placeholder.
                requestManager(projectHolder.itemView.getContext()).clear(projectHolder.photoView);
                projectHolder.photoView.setImageResource(R.drawable.placeholder_no_photo);
            }
            // setOnClickListener replaces the previous listener, so a recycled row reports only
            // the project it is currently bound to.
            projectHolder.itemView.setOnClickListener(v -> {
                for (final ProjectsScreen listener : listeners) {
                    listener.openProject(selection);
                }
            });
            projectHolder.removeButton.setOnClickListener(v -> {
                for (final ProjectsScreen listener : listeners) {
                    listener.deleteProject(selection);
                }
            });
        }
    }

    static final class ProjectViewHolder extends FlexibleViewHolder {
        final TextView nameView;
        final TextView dateView;
        final TalrerelImageView photoView;
        final View removeButton;

        ProjectViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            nameView = (TextView) view.findViewById(R.id.item_project_name);
            dateView = (TextView) view.findViewById(R.id.item_project_date);
            photoView = (TalrerelImageView) view.findViewById(R.id.item_project_photo);
            removeButton = view.findViewById(R.id.item_project_remove);
        }
    }
}
