/*
 * Hosts the part choosers as tabs in a view pager and decides which tabs exist from a ShadeRequest
 * stored in its arguments. The request's mode sets the container width in onCreateView. Once
 * pricing is ready and the view exists, setFilters points the matching screen at the request's
 * category and builds the first tab. In BOTH mode the accessory and shade buttons are shown;
 * selecting an accessory with shades adds a shades tab, and selecting one without shades removes
 * it. setTabs keeps the adapter's part list sorted and the buttons' enabled state in step, while
 * the page listener keeps their activated state in step with the current tab.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.activities.partchooser.PartChooserFragment.ChooserType;
import com.talrerel.osmose.android.adapters.PartChooserPagerAdapter;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.PartChooserScreen;
import com.talrerel.osmose.android.util.views.FixedViewPager;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cache.SceneController;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository;
import com.talrerel.osmose.core.listener.AccessoryListener;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker.PoiInfo;

import java.util.Collections;
import java.util.List;

public final class ChooserContainerFragment extends BaseFragment implements AccessoryListener {
    public static Fragment newInstance(Configuration selectedConfiguration, PoiInfo poiInfo) {
        // The request is derived from the picked point and the selected configuration, then
        // serialized into the arguments for onCreate.
        ConfigurationRepository configurationRepository = AppController.getPricingService().getConfigurationRepository();
        ConfigurationRepository.ShadeRequest mode = configurationRepository.shadeRequestForPoi(poiInfo, selectedConfiguration);

        Bundle arguments = new Bundle();
        arguments.putSerializable(ToolChooserPreloadKey, mode);
        Fragment fragment = new ChooserContainerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newDefaultInstance() {
        Fragment fragment = new ChooserContainerFragment();

        ConfigurationRepository configurationRepository = AppController.getPricingService().getConfigurationRepository();
        Bundle arguments = new Bundle();
        // Without a point, the request returned by getShades() is stored; onCreate casts it back
        // to ShadeRequest.
        arguments.putSerializable(ToolChooserPreloadKey, configurationRepository.getShades());
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Created in onCreate with the child fragment manager; its parts list is the set of tabs, and
     * setTabs edits it in place.
     */
    PartChooserPagerAdapter pagerAdapter;
    /**
     * Read from the arguments in onCreate; every later method dereferences it, so it must be
     * non-null.
     */
    private ConfigurationRepository.ShadeRequest chooserMode;
    final ChooserViewsBinder views = new ChooserViewsBinder();

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        AppController.getPricingService().addListener(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        chooserMode = (ConfigurationRepository.ShadeRequest) args.getSerializable(ToolChooserPreloadKey);
        pagerAdapter = new PartChooserPagerAdapter(getChildFragmentManager());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources resources = getResources();
        final View view = inflater.inflate(R.layout.fragment_part_chooser__container, container, false);
        // Column count per mode; BOTH takes the larger of the accessory and shade counts, e.g. 3
        // and 2 give 3.
        final int itemsPerRow;
        switch (chooserMode.mode) {
        case ACCESSORIES:
            itemsPerRow = resources.getInteger(R.integer.part_chooser_accessories_recyclers_columns);
            break;
        case ACCESSORY_SHADES:
        case STRUCTURE_SHADES:
            itemsPerRow = resources.getInteger(R.integer.part_chooser_shades_recyclers_columns);
            break;
        case THEMES:
            itemsPerRow = resources.getInteger(R.integer.part_chooser_themes_recyclers_columns);
            break;
        case BOTH:
            itemsPerRow = Math.max(resources.getInteger(R.integer.part_chooser_accessories_recyclers_columns), resources.getInteger(R.integer.part_chooser_shades_recyclers_columns));
            break;
        default:
            throw new IllegalArgumentException("Unsupported chooser mode : " + chooserMode.mode);
        }
        // Any multi-column layout gets the wider fixed width; e.g. itemsPerRow 3 picks the
        // multiple-columns width and 1 picks the single width.
        final int keyLineId = itemsPerRow > 1 ? R.dimen.visualization_skin_chooser_multiple_columns_width : R.dimen.visualization_skin_chooser_width;
        view.getLayoutParams().width = resources.getDimensionPixelOffset(keyLineId);

        // The binder resolves the pager and buttons from the inflated layout, so it must attach
        // before any of them is touched.
        views.attach(view, savedInstanceState);
        views.viewPager.setAnimationDuration(200);
        views.viewPager.setAdapter(pagerAdapter);
        views.viewPager.addOnPageChangeListener(pageChangeListener);

        // Only BOTH mode gets click listeners on the two buttons; setTabs hides the buttons in
        // every other mode.
        if (chooserMode.mode.equals(ConfigurationRepository.ShadeRequest.ShadeMode.BOTH)) {
            views.accessoryButton.setOnClickListener(SaveClickListener.create(this));
            views.shadeButton.setOnClickListener(CreateClickListener.create(this));
        }

        return view;
    }

    static void showAccessoriesTab(ChooserContainerFragment fragment, View view) {
        // indexOfPart gives a negative index when the tab is absent, and in that case the page
        // stays where it is.
        int index = fragment.pagerAdapter.indexOfPart(ChooserType.ACCESSORIES);
        if (index >= 0) {
            fragment.views.viewPager.setCurrentItem(index);
        }
    }

    static void showShadesTab(ChooserContainerFragment fragment, View view) {
        int index = fragment.pagerAdapter.indexOfPart(ChooserType.SHADES);
        if (index >= 0) {
            // Tapping the shades button while its tab is already shown forwards a reselection to
            // that tab's fragment instead of switching pages.
            if (fragment.views.viewPager.getCurrentItem() == index) {
                PartChooserPagerAdapter adapter = fragment.pagerAdapter;
                ((PartChooserFragment) adapter.getItem(adapter.parts.indexOf(ChooserType.SHADES))).onTabReselected();
            } else {
                fragment.views.viewPager.setCurrentItem(index);
            }
        }
    }

    @Override
    public final void refreshScreen() {
        super.refreshScreen();
        // A refresh stands for a change of every section, so the tabs are built once pricing is
        // ready.
        setFilters();
    }

    @Override
    public final void onDestroyView() {
        views.detach();
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        AppController.getPricingService().removeListener(this);
        super.onDetach();
    }

    @Override
    public final boolean isSelected() {
        final boolean result;
        // In BOTH mode, when a later tab is showing, the pager goes back to the first tab and true
        // is returned without calling the base; otherwise the base decides.
        if (views.attached && chooserMode.mode.equals(ConfigurationRepository.ShadeRequest.ShadeMode.BOTH) && views.viewPager.getCurrentItem() > 0) {
            views.viewPager.setCurrentItem(0);
            result = true;
        } else {
            result = super.isSelected();
        }
        return result;
    }

    @Override
    public final void setFilters(final AppSettings.Section... sections) {
        // Nothing is built until pricing is ready and the view exists.
        if (AppController.getPricingService().isResumed() && views.attached) {
            // Tabs are built once: the call returns when hasSection(null, sections) is false or
            // when the adapter already has pages, e.g. on a second refreshScreen after the first
            // one built the tabs.
            if (!CatalogActivityHost.hasSection(null, sections) || pagerAdapter.getCount() > 0) {
                return;
            }

            // The mode picks one tool type; BOTH starts with accessories only, and selectAccessory
            // adds the shades tab later.
            final ChooserType toolType;
            switch (chooserMode.mode) {
            case ACCESSORIES:
            case BOTH:
                toolType = ChooserType.ACCESSORIES;
                break;
            case ACCESSORY_SHADES:
            case STRUCTURE_SHADES:
                toolType = ChooserType.SHADES;
                break;
            case THEMES:
                toolType = ChooserType.THEMES;
                break;
            default:
                throw new IllegalArgumentException("Unsupported content type : " + chooserMode.mode.name());
            }

            // Maps the tool type to the screen destination of the matching chooser fragment, so
            // that screen can receive the request's category.
            final ActivityScreen.ScreenDestination chooserType;
            switch (toolType) {
            case ACCESSORIES:
                chooserType = AccessoriesChooserFragment.chooserType;
                break;
            case SHADES:
                chooserType = ShadesChooserFragment.chooserType;
                break;
            case THEMES:
                chooserType = ThemesChooserFragment.chooserType;
                break;
            default:
                throw new IllegalArgumentException("Unsupported chooser type : " + toolType.name());
            }

            if (chooserType != null) {
                ((PartChooserScreen) productListView.getScreen(chooserType)).setCategory(chooserMode.request);
            }

            // The same mode mapping, now as the list of tabs to show; it always holds exactly one
            // type.
            final List<ChooserType> toolTypes = Lists.newArrayList();
            switch (chooserMode.mode) {
            case BOTH:
            case ACCESSORIES:
                toolTypes.add(ChooserType.ACCESSORIES);
                break;
            case ACCESSORY_SHADES:
            case STRUCTURE_SHADES:
                toolTypes.add(ChooserType.SHADES);
                break;
            case THEMES:
                toolTypes.add(ChooserType.THEMES);
                break;
            }

            setTabs(toolTypes);

            if (pagerAdapter.getCount() > 0) {
                // onPageSelected is called directly so the buttons' activated state matches the
                // first tab right after the tabs are built.
                pageChangeListener.onPageSelected(0);
            }
        }
    }

    @Override
    public final void selectAccessory(Accessory accessory) {
        if (views.attached) {
            // Only BOTH mode reacts; for an accessory with shades, the shades screen gets a
            // category built from the accessory and the first of the request's accessoryIds, which
            // must not be empty.
            if (accessory.hasShades()) {
                if (chooserMode.mode.equals(ConfigurationRepository.ShadeRequest.ShadeMode.BOTH)) {
                    ((PartChooserScreen) productListView.getScreen(ShadesChooserFragment.chooserType)).setCategory(AppController.getPricingService().getConfigurationRepository().accessoryChoice(accessory, chooserMode.request.accessoryIds.get(0)));
                    // The shades tab is added only when it is absent, so repeated selections leave
                    // the pages as they are.
                    if (pagerAdapter.indexOfPart(ChooserType.SHADES) < 0) {
                        setTabs(Lists.newArrayList(
                            ChooserType.ACCESSORIES,
                            ChooserType.SHADES
                        ));
                    }
                }
            } else if (chooserMode.mode.equals(ConfigurationRepository.ShadeRequest.ShadeMode.BOTH)) {
                // An accessory without shades removes any shades tab and returns the pager to the
                // accessories tab.
                if (pagerAdapter.indexOfPart(ChooserType.SHADES) >= 0) {
                    setTabs(Lists.newArrayList(ChooserType.ACCESSORIES));
                }
                views.viewPager.setCurrentItem(pagerAdapter.indexOfPart(ChooserType.ACCESSORIES));
            }
        }
    }

    @Override
    public final void next() {
        if (views.attached && chooserMode.mode.equals(ConfigurationRepository.ShadeRequest.ShadeMode.BOTH)) {
            views.viewPager.setCurrentItem(pagerAdapter.indexOfPart(ChooserType.SHADES));
        }
    }

    @Override
    public final void previous() {}

    @Override
    public final void showReport(SceneController.ElementLoadStatus status) {

    }

    private void setTabs(final List<ChooserType> tools) {
        final PartChooserPagerAdapter adapter = pagerAdapter;
        // Drop the tabs that are no longer requested, then append the missing ones
        for (int index = adapter.parts.size() - 1; index >= 0; index--) {
            if (tools.indexOf(adapter.parts.get(index)) < 0) {
                adapter.parts.remove(index);
            }
        }
        // Missing types are appended; e.g. parts [ACCESSORIES] with tools [ACCESSORIES, SHADES]
        // becomes [ACCESSORIES, SHADES], while tools [ACCESSORIES] removes a present SHADES.
        for (final ChooserType tool : tools) {
            if (adapter.parts.indexOf(tool) < 0) {
                adapter.parts.add(tool);
            }
        }
        // ChooserType is an enum, so sorting follows declaration order and the tab order does not
        // depend on the order of insertion.
        Collections.sort(adapter.parts);
        // The pager adapter is notified only after sorting.
        adapter.notifyDataSetChanged();

        // Buttons are visible only in BOTH mode, and each is enabled only when its tab is
        // requested.
        final boolean showButtons = chooserMode.mode.equals(ConfigurationRepository.ShadeRequest.ShadeMode.BOTH);
        views.accessoryButton.setEnabled(showButtons && tools.contains(ChooserType.ACCESSORIES));
        views.accessoryButton.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        views.shadeButton.setEnabled(showButtons && tools.contains(ChooserType.SHADES));
        views.shadeButton.setVisibility(showButtons ? View.VISIBLE : View.GONE);
    }

    private static final String ToolChooserPreloadKey = "ToolChooserPreloadKey";
    /**
     * Marks the button for the selected tab as activated and clears the other; position indexes
     * adapter.parts, so that list must match the pager's pages.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public final void onPageSelected(int position) {
            final ChooserType part = ChooserContainerFragment.this.pagerAdapter.parts.get(position);
            views.accessoryButton.setActivated(part.equals(ChooserType.ACCESSORIES));
            views.shadeButton.setActivated(part.equals(ChooserType.SHADES));
        }
    };

    /**
     * Holds the container's two buttons and its pager between attach and detach.
     */
    private static final class ChooserViewsBinder extends ViewPresenter {
        private View accessoryButton;
        private View shadeButton;
        private FixedViewPager viewPager;

        @Override
        public final void onAttach(View view, Bundle savedInstanceState) {
            accessoryButton = view.findViewById(R.id.fragment_part_chooser_accessory_btn);
            shadeButton = view.findViewById(R.id.fragment_part_chooser_shade_btn);
            viewPager = (FixedViewPager) view.findViewById(R.id.fragment_part_chooser_viewpager);
        }

        @Override
        public final void onDetach() {
            accessoryButton = null;
            shadeButton = null;
            if (viewPager != null) {
                // The pager is released before its reference is dropped.
                viewPager.release();
            }
            viewPager = null;
        }
    }
}
