/*
 * Shows a chooser of catalog parts for one screen destination, with a search and filter panel,
 * rotate and opacity toggles for the selected instance, and a bottom bar holding back and search
 * buttons. onAttach looks up the PartChooserScreen presenter for the destination and registers as
 * its listener and as a pricing listener, and onCreate builds the PartChooserBase adapter from
 * that presenter, so the presenter has to exist first. onCreateView binds view references through
 * the nested ChooserViews, and the callbacks that touch views first check views.attached. State
 * such as searchOpen, forceSectionList, the filters and the navigation stack lives in the
 * presenter's PartChooserState, not in the fragment. dismiss routes updates to refreshContent on
 * the UI thread, which rebuilds the search items and pushes the navigation level to show.
 */
package com.talrerel.osmose.android.activities.partchooser;

import static com.talrerel.osmose.android.util.ViewAnimations.AnimationMode.INSTANT;
import static com.talrerel.osmose.android.util.ViewAnimations.AnimationType.FADE_IN;
import static com.talrerel.osmose.android.util.ViewAnimations.AnimationType.FADE_OUT;
import static com.talrerel.osmose.android.util.ViewAnimations.AnimationType.SLIDE_IN_VERTICAL;
import static com.talrerel.osmose.android.util.ViewAnimations.AnimationType.SLIDE_OUT_VERTICAL_DOWN;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.PartChooserBase;
import com.talrerel.osmose.android.navigation.SectionSelection;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.BaseFragmentContract;
import com.talrerel.osmose.android.mvp.screens.Dismissable;
import com.talrerel.osmose.android.mvp.screens.ItemConsumer;
import com.talrerel.osmose.android.mvp.screens.ItemListView;
import com.talrerel.osmose.android.mvp.screens.PartChooserScreen;
import com.talrerel.osmose.android.mvp.screens.SearchListener;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.android.util.views.TalrerelImageButton;
import com.talrerel.osmose.android.util.views.TalrerelTextView;
import com.talrerel.osmose.android.util.views.LoadingIndicators;
import com.talrerel.osmose.android.util.views.Tintable;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.android.util.views.layouts.TalrerelFrameLayout;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cache.SceneController;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultiple;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultipleSubItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Subclasses fix the destination through the constructor and supply the container id, help color,
 * help text and whether the section list is skipped. These hooks are read while the views are
 * built and again in refreshContent.
 */
public abstract class PartChooserFragment extends BaseFragment implements Dismissable, SearchListener, ItemConsumer,
    ItemListView
{
  /**
   * Looked up in onAttach and set to null in onDetach. getState and most methods dereference it,
   * so they only work between those two calls.
   */
  PartChooserScreen presenter;
  /**
   * Created once in onCreate. Later calls to onCreateView, resetSearch and refreshContent reuse
   * this instance.
   */
  PartChooserBase adapter;
  final ChooserViews views = new ChooserViews();
  private final ActivityScreen.ScreenDestination chooserType;

  public PartChooserFragment( final ActivityScreen.ScreenDestination chooserType )
  {
    this.chooserType = chooserType;
  }

  protected abstract boolean skipsSectionList();

  protected abstract int getContainerId();

  protected abstract int getHelpColorRes();

  protected abstract String getHelpText();

  @Override
  public void onAttach( final Context context )
  {
    super.onAttach( context );
    AppController.getPricingService().addListener( this );
    // productListView is inherited. The cast requires the screen for this destination to be a
    // PartChooserScreen, and any other type makes onAttach throw ClassCastException.
    presenter = (PartChooserScreen) productListView.getScreen( chooserType );
    presenter.addListener( this );
    // Passes the subclass container id, which is the same id onCreateView later gives the
    // navigation container, together with the child fragment manager.
    presenter.onTabAction( getContainerId(), getChildFragmentManager() );
  }

  @Override
  public void setItemAt( final Object section, final int index )
  {
    // The argument must be a SectionSelection. The search becomes the chosen section's description
    // when both the section and its selection are present, and absent otherwise. For example, a
    // section whose own selection is absent yields Optional.absent(), just as a missing section
    // does.
    final SectionSelection selection = (SectionSelection) section;
    if ( selection.section.isPresent() )
    {
      Optional sectionSelected = Optional.absent();
      sectionSelected = selection.section.get().selection.isPresent() ? selection.section.get().selection.get().description
          : sectionSelected;
      presenter.setSearch( sectionSelected );
    }
    else
    {
      presenter.setSearch( Optional.absent() );
    }
  }

  @Override
  public void onCreate( final Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    // Relies on the presenter set in onAttach, which runs before onCreate in the fragment
    // lifecycle.
    adapter = new PartChooserBase( this, presenter );
  }

  @Override
  public View onCreateView( final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedState )
  {
    final View layout = layoutInflater.inflate( R.layout.fragment_part_chooser_content, container, false );
    // The generic container id must be replaced before views.attach, because ChooserViews finds
    // the navigation container by getContainerId(). This also gives each chooser its own id for
    // presenter.onTabAction.
    layout.findViewById( R.id.fragment_part_chooser_navigation_container ).setId( getContainerId() );

    views.attach( layout, savedState );
    views.topTextContainer
        .setBackgroundTint( TextUtils2.getColorStateList( getContext(), getHelpColorRes() ) );

    registerRecycler( RecyclerUtils.createLinear( views.searchRecycler, adapter ) );
    adapter.refresh();

    views.bottomButtons
        .getButton( PartChooserScreen.PartChooserAction.BACK )
        .setOnClickListener( buttonView -> getActivity().onBackPressed() );

    // Deferred until layout, because a view reports a height of zero before it is measured. The
    // attached check skips the work if the views were released before the callback runs.
    ViewAnimations.runWhenLaidOut( layout, () ->
    {
      if ( views.attached )
      {
        refreshSearch( true );
        // Taking the maximum keeps the stored height from shrinking. For example, a stored 120 px
        // and a measured 96 px keep 120.
        getState().bottomHeight = Math.max( getState().bottomHeight, views.bottomButtons.layout.getHeight() );
        presenter.showEmpty();
      }
    } );

    return layout;
  }

  @Override
  public void accept( final Object update )
  {
    if ( views.attached )
    {
      // Each update sets both bottom buttons' visibility from the action flags in the presenter
      // state.
      views.bottomButtons.setButtonVisible( PartChooserScreen.PartChooserAction.BACK,
          getState().actions.isVisible( PartChooserScreen.PartChooserAction.BACK ) );
      final boolean searchVisible = getState().actions.isVisible( PartChooserScreen.PartChooserAction.SEARCH );
      views.bottomButtons.setButtonVisible( PartChooserScreen.PartChooserAction.SEARCH, searchVisible );

      final View searchView = views.bottomButtons.getButton( PartChooserScreen.PartChooserAction.SEARCH );
      // The click listener is set on every update, even while the search button is hidden, and a
      // tap opens the search panel.
      searchView.setOnClickListener( buttonView -> setSearchOpen( true, false ) );
      if ( searchVisible )
      {
        final Tintable tintable = (Tintable) searchView;
        // An activated search action shows the button in amber, and otherwise in the opaque
        // colors. Background, top color and icon tint always change together.
        if ( getState().actions.isActivated( PartChooserScreen.PartChooserAction.SEARCH ) )
        {
          tintable.setBackgroundTint(
              TextUtils2.getColorStateList( getContext(), R.color.buttons_background_amber ) );
          tintable.setTopColor(
              TextUtils2.getColorStateList( getContext(), R.color.button_amber_top_color ) );
          tintable.setDrawableTint(
              TextUtils2.getColorStateList( getContext(), R.color.button_amber_top_color ) );
        }
        else
        {
          tintable.setBackgroundTint(
              TextUtils2.getColorStateList( getContext(), R.color.buttons_background_opaque ) );
          tintable.setTopColor(
              TextUtils2.getColorStateList( getContext(), R.color.buttons_background_opaque_top_color ) );
          tintable.setDrawableTint(
              TextUtils2.getColorStateList( getContext(), R.color.buttons_background_opaque_top_color ) );
        }
      }
      // Rounding is reapplied on every attached update, whether or not the search button is
      // visible.
      setRoundedBackground( searchView, true );
    }
  }

  @Override
  public final void notifyChanged()
  {
  }

  @Override
  public void onDestroyView()
  {
    views.detach();
    super.onDestroyView();
  }

  @Override
  public void onDetach()
  {
    // Undoes the two registrations made in onAttach. Clearing the presenter means any later
    // getState call throws NullPointerException.
    AppController.getPricingService().removeListener( this );
    if ( presenter != null )
    {
      presenter.removeListener( this );
    }
    presenter = null;
    super.onDetach();
  }

  @Override
  public final boolean isSelected()
  {
    final boolean isHandled;
    // Back handling works in order. An open search panel is closed first and consumes the press;
    // otherwise the result of popping the navigation stack is returned; when the views are not
    // attached, the base class decides.
    if ( views.attached )
    {
      if ( getState().filters.searchOpen )
      {
        setSearchOpen( false, false );
        isHandled = true;
      }
      else
      {
        isHandled = presenter.getState().navigationFragment.pop();
      }
    }
    else
    {
      isHandled = super.isSelected();
    }
    return isHandled;
  }

  private void refreshSearch( final boolean becomeVisible )
  {
    // Does nothing until the views are attached, the fragment is added and the presenter has a
    // category. The category's startIndex serves as the instance id below.
    if ( views.attached && isAdded() && presenter.getCategory() != null )
    {
      // With a filter button count of zero or less, the whole top row is hidden instantly.
      if ( getState().filters.buttonCount() <= 0 )
      {
        final ViewAnimations.AnimationBuilder hideButtons =
            ViewAnimations.AnimationBuilder.of( views.topButtons, FADE_OUT );
        hideButtons.mode = INSTANT;
        hideButtons.start();
      }
      else
      {
        // Both ids are captured here. The click listeners therefore act on the configuration and
        // instance that were current at this refresh, not at click time.
        final long configurationId = getState().getSelectedConfiguration().instanceId();
        final long instanceId = presenter.getCategory().startIndex;
        if ( getState().filters.rotateEnabled )
        {
          // The activated state mirrors the rotation currently stored for that instance.
          views.rotateButton.setActivated( AppController.getPricingService().getState()
              .isInstanceRotated( configurationId, instanceId ) );
          views.rotateButton.setOnClickListener( buttonView ->
          {
            // The new value is the inverse of the stored one at click time, so repeated taps
            // toggle it.
            final boolean isActivated = !AppController.getPricingService().getState()
                .isInstanceRotated( configurationId, instanceId );
            final SceneController sceneController = AppController.getPricingService().getState();
            final Optional<Configuration> configuration = sceneController.currentState.getConfiguration( configurationId );
            if ( configuration.isPresent() )
            {
              // The change is written into the configuration's instance state before the listeners
              // are told. Rotation is reported first, then a project change that lists only this
              // configuration in its middle list.
              configuration.get().instanceState( instanceId ).setRotated( isActivated );
              sceneController.listener.onInstanceRotationChanged( configurationId, instanceId );
              sceneController.listener.onProjectChanged( sceneController.currentState.project, false,
                  Collections.emptyList(), Lists.newArrayList( configuration.get() ), Collections.emptyList() );
            }
            buttonView.setActivated( isActivated );
          } );
        }
        if ( getState().filters.opacityEnabled )
        {
          views.opacityButton.setActivated( AppController.getPricingService().getState()
              .isInstanceOpaque( configurationId, instanceId ) );
          // Works like the rotate toggle, but flips opacity and reports onConfigurationChanged
          // before onProjectChanged.
          views.opacityButton.setOnClickListener( buttonView ->
          {
            final boolean isActivated = !AppController.getPricingService().getState()
                .isInstanceOpaque( configurationId, instanceId );
            final SceneController sceneController = AppController.getPricingService().getState();
            final Optional<Configuration> configuration = sceneController.currentState.getConfiguration( configurationId );
            if ( configuration.isPresent() )
            {
              configuration.get().instanceState( instanceId ).setOpaque( isActivated );
              sceneController.listener.onConfigurationChanged( configurationId, instanceId );
              sceneController.listener.onProjectChanged( sceneController.currentState.project, false,
                  Collections.emptyList(), Lists.newArrayList( configuration.get() ), Collections.emptyList() );
            }
            buttonView.setActivated( isActivated );
          } );
        }
        final ViewAnimations.AnimationBuilder showButtons =
            ViewAnimations.AnimationBuilder.of( views.topButtons, FADE_IN );
        showButtons.mode = INSTANT;
        showButtons.start();

        // The row's weight sum equals the filter button count. Each toggle is faded in and enabled
        // only when its filter is on.
        views.topButtons.setWeightSum( getState().filters.buttonCount() );
        setButtonEnabled( views.rotateButton, getState().filters.rotateEnabled );
        setButtonEnabled( views.opacityButton, getState().filters.opacityEnabled );
      }

      if ( getState().filters.searchEnabled )
      {
        // Apply closes the panel with skipRefresh false, so the presenter refreshes because search
        // is enabled. Reset clears every search item.
        views.searchApplyButton.setOnClickListener( buttonView -> setSearchOpen( false, false ) );
        views.searchResetButton.setOnClickListener( buttonView -> resetSearch() );
      }

      if ( becomeVisible )
      {
        // Uses skipRefresh true, so showing the chooser closes the search panel without asking the
        // presenter to refresh.
        setSearchOpen( false, true );

        final ViewAnimations.AnimationBuilder showNavigation =
            ViewAnimations.AnimationBuilder.of( views.navigationContainer, FADE_IN );
        showNavigation.mode = INSTANT;
        showNavigation.start();
        if ( getState().filters.searchEnabled )
        {
          // The panel is faded in and then instantly slid down, which leaves it in the same
          // slid-down state that closing the search uses.
          final ViewAnimations.AnimationBuilder showSearch =
              ViewAnimations.AnimationBuilder.of( views.searchButton, FADE_IN );
          showSearch.mode = INSTANT;
          showSearch.start();
          final ViewAnimations.AnimationBuilder slideSearch =
              ViewAnimations.AnimationBuilder.of( views.searchButton, SLIDE_OUT_VERTICAL_DOWN );
          slideSearch.mode = INSTANT;
          slideSearch.start();
        }
        else
        {
          final ViewAnimations.AnimationBuilder hideSearch =
              ViewAnimations.AnimationBuilder.of( views.searchButton, FADE_OUT );
          hideSearch.mode = INSTANT;
          hideSearch.start();
        }
      }
    }
  }

  void resetSearch()
  {
    if ( adapter != null )
    {
      final PartChooserBase searchAdapter = adapter;
      // Every item value is cast to SearchItem and reset, so the adapter must hold only search
      // items here.
      for ( final TypedItem item : searchAdapter.getItems( false ) )
      {
        ( (SearchItem) item.getValue() ).reset();
      }
      // All rows are redrawn first. The value filter is then reset if one is set, and finally the
      // presenter recounts.
      searchAdapter.notifyItemRangeChanged( 0, searchAdapter.getItemCount() );
      if ( searchAdapter.search != null )
      {
        searchAdapter.search.reset();
      }
      searchAdapter.presenter.refreshSearchCount();
    }
  }

  private static void setButtonEnabled( final View button, final boolean enabled )
  {
    // Visibility and the enabled flag change together, so a faded-out button also ignores taps.
    final ViewAnimations.AnimationBuilder animation =
        ViewAnimations.AnimationBuilder.of( button, enabled ? FADE_IN : FADE_OUT );
    animation.mode = INSTANT;
    animation.start();
    button.setEnabled( enabled );
  }

  @Override
  public final boolean shouldReloadState()
  {
    return false;
  }

  @Override
  public final void setFilters( final AppSettings.Section... filters )
  {
    super.setFilters( filters );
    // A match for the null section either shows the loading bar, when showAll is set, or refreshes
    // the content. Otherwise a PART_CHOOSER_SELECTION match reloads the items.
    if ( CatalogActivityHost.hasSection( null, filters ) )
    {
      if ( presenter.getState().showAll )
      {
        onSearchOpen();
      }
      else
      {
        dismiss();
      }
    }
    else if ( CatalogActivityHost.hasSection( AppSettings.Section.PART_CHOOSER_SELECTION, filters ) )
    {
      presenter.getItems();
    }
    // Checked separately from the chain above, so it can apply together with either branch.
    if ( CatalogActivityHost.hasSection( AppSettings.Section.PRICE_CONFIGURABLE, filters ) )
    {
      presenter.dismiss();
    }
  }

  private View addBottomButton( final LayoutInflater inflater, final ViewGroup group, final boolean rounded,
      final boolean isLast, final PartChooserScreen.PartChooserAction action )
  {
    final TalrerelImageButton button =
        (TalrerelImageButton) inflater.inflate( R.layout.item_bottom_menu_icon, group, false );
    // The margin below is set after the button is added. Every button except the last gets minus 3
    // dp so neighbours overlap, and the last keeps zero.
    group.addView( button );
    ( (LinearLayout.LayoutParams) button.getLayoutParams() ).rightMargin =
        !isLast ? -TextUtils2.dpToPx( getContext(), 3 ) : 0;
    setRoundedBackground( button, rounded );
    // Only SEARCH gets an icon here; any other action throws IllegalArgumentException.
    switch ( action )
    {
      case SEARCH:
        button.setImageResource( R.drawable.ic_action_search );
        return button;
      default:
        throw new IllegalArgumentException( "Unsupported button type : " + action );
    }
  }

  private void setRoundedBackground( final View button, final boolean enabled )
  {
    // The radius comes from a dimension resource. Only the first corner flag follows enabled, and
    // the other three are always false.
    final int radii = getResources().getDimensionPixelSize( R.dimen.button_rounded_radius );
    ViewAnimations.setCornerRadii( button, radii, enabled, false, false, false );
  }

  @Override
  public final void onSearchClose()
  {
    if ( views.attached )
    {
      final PartChooserScreen.PartChooserState state = getState();
      // A missing navigation stack, or an empty top, falls back to the search text. Only an
      // ITEMS_OF_SECTION view shows the sort text.
      final SectionSelection selection = ( state.navigationFragment == null ) ? null : state.navigationFragment.top();
      final Optional<String> text;
      if ( selection != null && selection.contentType.equals( SectionSelection.SectionContentType.ITEMS_OF_SECTION ) )
      {
        text = state.sortText;
      }
      else
      {
        text = state.searchText;
      }
      // The text area fades in when text is present and out otherwise. The label changes only when
      // text exists, so a hidden area keeps its last text.
      ViewAnimations.AnimationBuilder.of( views.topTextContainer, text.isPresent() ? FADE_IN : FADE_OUT ).start();
      if ( text.isPresent() )
      {
        ViewAnimations.setTextWithAnimation( views.topText, text.orNull() );
      }
    }
  }

  @Override
  public final void onSearchOpen()
  {
    // presenter.getState() is read before the attached check, so the presenter must be set. The
    // loading bar shows only while no parts have arrived.
    if ( presenter.getState().parts.isEmpty() && views.attached )
    {
      views.loadingBar.show();
    }
  }

  void setSearchOpen( final boolean isShown, final boolean skipRefresh )
  {
    if ( views.attached )
    {
      // Opening needs searchEnabled. A request to open while search is disabled falls through to
      // the closing branch.
      if ( isShown && getState().filters.searchEnabled )
      {
        getState().filters.searchOpen = true;
        final ViewAnimations.AnimationBuilder hideNavigation =
            ViewAnimations.AnimationBuilder.of( views.navigationContainer, FADE_OUT );
        hideNavigation.invisible = true;
        hideNavigation.start();
        ViewAnimations.AnimationBuilder.of( views.searchButton, SLIDE_IN_VERTICAL ).start();
        presenter.refreshSearchCount();
      }
      else
      {
        // Closing refreshes the presenter only when search is enabled and skipRefresh is false.
        // For example, the apply button triggers a refresh, while refreshSearch(true) does not.
        if ( getState().filters.searchEnabled && !skipRefresh )
        {
          presenter.refresh();
        }
        ViewAnimations.hideKeyboard( getActivity().getCurrentFocus() );
        getState().filters.searchOpen = false;
        ViewAnimations.AnimationBuilder.of( views.navigationContainer, FADE_IN ).start();
        ViewAnimations.AnimationBuilder.of( views.searchButton, SLIDE_OUT_VERTICAL_DOWN ).start();
      }
    }
  }

  @Override
  public final void dismiss()
  {
    // runOnUiThread runs the refresh at once when called on the UI thread and posts it otherwise,
    // so refreshContent always touches views on the UI thread.
    getActivity().runOnUiThread( this::refreshContent );
  }

  void refreshContent()
  {
    if ( views.attached )
    {
      // Refreshes the filter buttons without changing the panel or navigation visibility.
      refreshSearch( false );
      if ( getState().filters.searchEnabled )
      {
        // Rebuilt from the presenter state on each refresh. A MULTIPLE item becomes a
        // MultipleSearchItem holding one SearchItemHolder per sub item, and any other item becomes
        // a single holder with no parent.
        final List list = Lists.newArrayListWithCapacity( getState().searchItems.size() );
        for ( final SearchItem item : getState().searchItems )
        {
          final PartChooserBase searchAdapter = adapter;
          final eu.davidea.flexibleadapter.items.IFlexible listItem;
          if ( item.type() == SearchItem.SearchItemType.MULTIPLE )
          {
            final PartChooserBase.MultipleSearchItem multipleItem =
                new PartChooserBase.MultipleSearchItem( item );
            for ( final SearchItemMultipleSubItem subItem : ( (SearchItemMultiple) item ).subItems() )
            {
              multipleItem.addSubItem( searchAdapter.new SearchItemHolder( subItem, multipleItem ) );
            }
            listItem = multipleItem;
          }
          else
          {
            listItem = searchAdapter.new SearchItemHolder( item, null );
          }
          list.add( listItem );
        }
        // The rebuilt list and the value filter reach the adapter only when a value filter is
        // present. Otherwise the adapter keeps its previous items.
        if ( presenter.getState().valueFilter.isPresent() )
        {
          final PartChooserBase searchAdapter = adapter;
          searchAdapter.search = presenter.getState().valueFilter.get();
          searchAdapter.setItems( list );
        }
      }
      // Pick the navigation level to display: everything, the section list, or the current section
      SectionSelection selection = getState().navigationFragment.top();
      // One part gives ALL_ITEMS_WITH_SECTIONS whatever the stack holds, and so does any chooser
      // that skips the section list. With three parts and ITEMS_OF_SECTION for a section still
      // among them, that same selection is pushed again. If that section is gone, or
      // forceSectionList is set, SECTION_LIST is pushed instead.
      if ( presenter.getState().parts.size() <= 1 )
      {
        selection = new SectionSelection( SectionSelection.SectionContentType.ALL_ITEMS_WITH_SECTIONS );
      }
      else if ( skipsSectionList() )
      {
        selection = new SectionSelection( SectionSelection.SectionContentType.ALL_ITEMS_WITH_SECTIONS );
      }
      else if ( selection == null || getState().forceSectionList
          || !( selection.contentType.equals( SectionSelection.SectionContentType.ITEMS_OF_SECTION )
          && getState().parts.contains( selection.section.orNull() ) ) )
      {
        selection = new SectionSelection( SectionSelection.SectionContentType.SECTION_LIST );
      }
      // Cleared here so the flag set by onTabReselected forces the section list for one refresh
      // only.
      getState().forceSectionList = false;
      getState().navigationFragment.push( selection, true, false );
      if ( views.attached )
      {
        views.loadingBar.hide();
      }
    }
  }

  /**
   * A tap on the tab already shown goes back to the section list.
   */
  final void onTabReselected()
  {
    if ( views.attached )
    {
      // The flag must be set before dismiss. The next refreshContent then picks SECTION_LIST,
      // unless there is at most one part or the chooser skips the section list.
      getState().forceSectionList = true;
      dismiss();
    }
  }

  @Override
  public final void onQueryChanged( final String query )
  {
    if ( views.attached )
    {
      if ( views.searchApplyButton != null )
      {
        // The apply button's label shows the current query text.
        views.searchApplyButton.setText( query );
      }
    }
  }

  private PartChooserScreen.PartChooserState getState()
  {
    // Every state read goes through the presenter, so this throws NullPointerException once
    // onDetach has cleared it.
    return presenter.getState();
  }

  public enum ChooserType
  {
    ACCESSORIES,
    SHADES,
    THEMES
  }

  /**
   * Holds view references only between attach and detach; onDetach clears every one of them.
   */
  private final class ChooserViews extends ViewPresenter
  {
    private TalrerelFrameLayout topTextContainer;
    private TalrerelTextView topText;
    private LinearLayout topButtons;
    private BaseFragmentContract.ButtonGroup bottomButtons;
    private View rotateButton;
    private View opacityButton;
    private View searchButton;
    private RecyclerView searchRecycler;
    private TextView searchApplyButton;
    private View searchResetButton;
    private View navigationContainer;
    private LoadingIndicators.LoadingIndicator loadingBar;

    @Override
    public final void onAttach( final View view, final Bundle savedState )
    {
      topTextContainer = (TalrerelFrameLayout) view.findViewById( R.id.fragment_part_chooser_toptext_container );
      topText = (TalrerelTextView) view.findViewById( R.id.fragment_part_chooser_toptext );
      topButtons = (LinearLayout) view.findViewById( R.id.fragment_part_chooser_content_top_buttons );
      rotateButton = view.findViewById( R.id.fragment_part_chooser_rotate );
      opacityButton = view.findViewById( R.id.fragment_part_chooser_opacity );
      searchButton = view.findViewById( R.id.fragment_part_chooser_search );
      searchRecycler = (RecyclerView) view.findViewById( R.id.fragment_part_chooser_search_recycler );
      searchApplyButton = (TextView) view.findViewById( R.id.fragment_part_chooser_search_apply );
      searchResetButton = view.findViewById( R.id.fragment_part_chooser_search_reset );
      // Found by the subclass id that onCreateView assigned before attaching. The loading
      // indicator below also uses the subclass help text.
      navigationContainer = view.findViewById( getContainerId() );
      loadingBar = LoadingIndicators.showLoading( view, getHelpText() );

      // Binds BACK and SEARCH to their views. The ButtonGroup built from this map serves getButton
      // and setButtonVisible in onCreateView and accept.
      final Map map = Maps.newHashMap();
      final LinearLayout bottomButtons =
          (LinearLayout) view.findViewById( R.id.fragment_part_chooser_content_bottom_buttons );
      // The bar is split into 6 weight units, and the spacer formula reserves 1 unit for search.
      // For example, a back weight of 2 from the resource leaves the spacer 6 - (2 + 1) = 3.
      bottomButtons.setWeightSum( 6f );
      final int backWeight = getResources().getInteger( R.integer.part_chooser_back_button_weight );
      final View backButton = bottomButtons.findViewById( R.id.fragment_part_chooser_content_back_button );
      ( (LinearLayout.LayoutParams) backButton.getLayoutParams() ).weight = backWeight;
      map.put( PartChooserScreen.PartChooserAction.BACK, backButton );
      // Search is added as the rounded last button, so it keeps a zero right margin.
      map.put( PartChooserScreen.PartChooserAction.SEARCH,
          addBottomButton( LayoutInflater.from( bottomButtons.getContext() ), bottomButtons, true, true,
              PartChooserScreen.PartChooserAction.SEARCH ) );

      // The spacer takes the weight left over by the back and search buttons
      ( (LinearLayout.LayoutParams) bottomButtons
          .findViewById( R.id.fragment_part_chooser_search_spacer ).getLayoutParams() ).weight =
          6 - ( backWeight + 1 );

      this.bottomButtons = new BaseFragmentContract.ButtonGroup( bottomButtons, SLIDE_IN_VERTICAL,
          SLIDE_OUT_VERTICAL_DOWN, map );
    }

    @Override
    public final void onDetach()
    {
      topText = null;
      topTextContainer = null;
      topButtons = null;
      rotateButton = null;
      opacityButton = null;
      searchButton = null;
      searchRecycler = null;
      searchApplyButton = null;
      searchResetButton = null;
      navigationContainer = null;
      loadingBar = null;
      bottomButtons = null;
    }
  }
}
