/*
 * Builds fragments and fragment keys for project navigation, where every stack item must be a
 * ProjectSelection. getKey joins the project id, the content type and the inherited host into a
 * tag. createFragment sends list and search selections to ProjectListFragment and a single project
 * to ProjectDetailsFragment. Both methods cast the item, so any other StackItem type throws
 * ClassCastException.
 */
package com.talrerel.osmose.android.navigation;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.activities.projects.ProjectDetailsFragment;
import com.talrerel.osmose.android.activities.projects.ProjectListFragment;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ItemListView;

public final class ProjectNavigationFragment extends NavigationStack {
    @NonNull
    @Override
    public final String getKey(@NonNull final NavigationStack.StackItem item) {
        // Any StackItem that is not a ProjectSelection throws ClassCastException here.
        final ProjectSelection stackItem = (ProjectSelection) item;
        final StringBuilder builder = new StringBuilder("NavigationFragmentTag_");
        // Nothing is appended when the project is absent, so list keys look like
        // "NavigationFragmentTag__PROJECT_LIST_<HOST>" with a doubled underscore.
        if (stackItem.project.isPresent()) {
            builder.append(stackItem.project.get().id());
        }
        builder.append("_")
                .append(stackItem.contentType.name())
                .append("_")
                .append(host.name());
        return builder.toString();
    }

    @NonNull
    @Override
    final Fragment createFragment(@NonNull final NavigationStack.StackItem item) {
        final ProjectSelection stackItem = (ProjectSelection) item;
        final BaseFragment fragment;
        switch (stackItem.contentType) {
            case PROJECT_LIST:
                // The list fragment receives the whole selection, so its content type and project
                // are available to it.
                fragment = ProjectListFragment.newInstance(host, stackItem);
                break;
            case SINGLE_PROJECT:
                // SINGLE_PROJECT needs a present project; get() on an absent Guava Optional throws
                // IllegalStateException. The fragment receives the result of copy(), not the
                // Project held by the stack item.
                fragment = ProjectDetailsFragment.newInstance(host, stackItem.project.get().copy());
                break;
            case SEARCH_RESULT:
                // Search results share the list fragment with PROJECT_LIST; only the passed
                // selection differs.
                fragment = ProjectListFragment.newInstance(host, stackItem);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unsupported content type : " + stackItem.contentType);
        }
        return fragment;
    }

    /**
     * The host passed here is the one getKey and createFragment read.
     */
    public ProjectNavigationFragment(
            final Bundle savedState,
            @IdRes final int containerId,
            @NonNull final ItemListView itemsProvider,
            @NonNull final FragmentManagerProvider fragmentManagerProvider,
            @NonNull final ActivityScreen.ScreenDestination host
    ) {
        super(savedState, containerId, itemsProvider, fragmentManagerProvider, host);
    }
}
