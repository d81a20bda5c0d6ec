/*
 * Abstract base for stacks whose items are SectionSelection. It supplies getKey from content type,
 * host and section, and leaves createFragment to each subclass. The constructor is
 * package-private, so only classes in this package can extend it.
 */
package com.talrerel.osmose.android.navigation;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;

import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ItemListView;

public abstract class SectionNavigationFragment extends NavigationStack {
    @NonNull
    @Override
    public String getKey(@NonNull final NavigationStack.StackItem item) {
        // Any StackItem that is not a SectionSelection throws ClassCastException here.
        final SectionSelection stackItem = (SectionSelection) item;
        final StringBuilder builder = new StringBuilder("NavigationFragmentTag_");
        builder.append(stackItem.contentType.name())
                .append("_")
                .append(host.name())
                .append("_");

        if (stackItem.section.isPresent()) {
            builder.append(stackItem.section.get().hashCode());
        } else {
            builder.append("nosection");
        }
        return builder.toString();
    }

    SectionNavigationFragment(
            final Bundle savedState,
            @IdRes final int containerId,
            @NonNull final ItemListView itemsProvider,
            @NonNull final FragmentManagerProvider fragmentManagerProvider,
            @NonNull final ActivityScreen.ScreenDestination host
    ) {
        super(savedState, containerId, itemsProvider, fragmentManagerProvider, host);
    }
}
