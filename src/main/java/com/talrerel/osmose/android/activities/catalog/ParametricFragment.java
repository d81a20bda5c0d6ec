/*
 * Base for option-selection screens in the catalog: it builds a shared frame with a title, a
 * validate button and a scroll view, into which each subclass inflates its own content. Arguments
 * carry a serialized CatalogDisplayState and an opening mode. onAttach fetches the CatalogView
 * controller, and onCreate reads the state and marks the shared parametric state as modified when
 * it has a configuration. Pressing the button asks the subclass to prepare and report its
 * selection, checks it against the controller's parametric state, and hands the result back to the
 * subclass.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.catalog.display.ParametricState;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.views.ViewPresenter;

import java.util.Set;

/**
 * ParametricFragment
 *
 * Base Fragment for user options.
 */
public abstract class ParametricFragment extends BaseFragment
{
    private static final String CATALOG_ITEM_KEY = "CATALOG_ITEM_KEY";

    protected CatalogDisplayState catalogItem;
    protected CatalogView catalogController;

    /**
     * Destinations shown in the drawer open in DRAWER mode, all others in NORMAL.
     */
    public static Bundle createArguments (CatalogDisplayState catalogItem, ActivityScreen.ScreenDestination destination) {
        final Bundle result = new Bundle();
        final OpeningMode openingMode = destination.isInDrawer() ? OpeningMode.DRAWER : OpeningMode.NORMAL;
        putOpeningArguments(result, openingMode, destination);
        result.putSerializable(CATALOG_ITEM_KEY, catalogItem);
        return result;
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // Android calls onAttach before onCreate, so the controller is in place when onCreate and
        // onCreateView use it.
        catalogController = (CatalogView) productListView.getScreen(targetedController);
        if (catalogController == null) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement CatalogController");
        }
    }

    @Override
    public final void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments catalogItem stays null; when present, the serialized state is the
            // one stored by createArguments.
            catalogItem = (CatalogDisplayState) getArguments().getSerializable(CATALOG_ITEM_KEY);
            catalogController.getParametricState()
                    .getState().modified = catalogItem.getConfiguration().isPresent();
        }
    }

    @Override
    public View onCreateView (
            LayoutInflater layoutInflater,
            final ViewGroup container,
            Bundle savedInstanceState
    ) {
        final View view = layoutInflater.inflate(
                R.layout.fragment_parametric__base, container, false);
        final ViewGroup contentLayoutRoot = view.findViewById(R.id.fragment_parametric_scrollview);
        contentLayoutRoot.addView(
                layoutInflater.inflate(getContentLayoutId(), contentLayoutRoot, false));
        // getViewHolder must return the same holder on every call, since the title and button used
        // below are set by this attach.
        getViewHolder().attach(view, savedInstanceState);
        // Bottom padding goes on the inner scroll content, added to the layout's existing padding
        // (the host shows the screen below its toolbar).
        final int bottomPadding = catalogController.getSearchFactory().bottomHeight;
        contentLayoutRoot.setPadding(
                contentLayoutRoot.getPaddingLeft(), contentLayoutRoot.getPaddingTop(),
                contentLayoutRoot.getPaddingRight(), contentLayoutRoot.getPaddingBottom() + bottomPadding);
        getViewHolder().title.setText(getTitle());
        getViewHolder().validateButton.setText(getButtonLabel());
        getViewHolder().validateButton.setOnClickListener(clickedView -> {
            // Clicks are ignored while the controller is inactive.
            if (catalogController.isActive()) {
                // Runs before the subclass's selected options and values are read.
                prepareSelection();
                final Set<ParametricState.ParametricValues.DimensionKey> selectedOptions =
                        catalogController.getParametricState().getState()
                                .missingDimensions(getSelectedOptions());
                final Set<ParametricState.ParametricValues.CountKey> selectedValues =
                        catalogController.getParametricState().getState()
                                .missingCounts(getSelectedValues());
                // The subclass always receives the dimension set, even when it is empty.
                updateSelection(selectedOptions);
                final boolean nothingSelected = selectedOptions.isEmpty() && selectedValues.isEmpty();
                // Only when both returned sets are empty is the keyboard hidden and
                // onNothingSelected called.
                if (nothingSelected) {
                    ViewAnimations.hideKeyboard(getActivity().getCurrentFocus());
                    onNothingSelected();
                }
            }
        });
        return view;
    }

    protected abstract static class ViewHolder extends ViewPresenter
    {
        /**
         * Set by onAttach and cleared by onDetach, so they are null outside the attached view's
         * lifetime.
         */
        TextView title;
        Button validateButton;

        @Override
        public void onAttach (View view, Bundle savedInstanceState) {
            title = view.findViewById(R.id.fragment_parametric_title);
            validateButton = view.findViewById(R.id.fragment_parametric_validate);
        }

        @Override
        public void onDetach () {
            title = null;
            validateButton = null;
        }
    }

    @Override
    public void onDestroyView () {
        // Detaching before super clears the holder's view references as the view is torn down.
        getViewHolder().detach();
        super.onDestroyView();
    }

    @Override
    public void onDetach () {
        // Dropped so the detached fragment keeps no reference to the host's controller.
        catalogController = null;
        super.onDetach();
    }

    abstract protected int getContentLayoutId ();

    abstract protected ViewHolder getViewHolder ();

    abstract protected String getTitle ();

    abstract protected String getButtonLabel ();

    abstract protected void prepareSelection ();

    abstract protected ParametricState.ParametricValues.DimensionKey[] getSelectedOptions ();

    abstract protected ParametricState.ParametricValues.CountKey[] getSelectedValues ();

    abstract protected void onNothingSelected ();

    abstract protected void updateSelection (Set<ParametricState.ParametricValues.DimensionKey> selectedOptions);
}
