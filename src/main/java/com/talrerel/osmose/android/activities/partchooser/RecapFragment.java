/*
 * Shows the recap panel. It holds a child container with either the configuration list
 * (RecapFragment2) or one configuration's details (RecapItemFragment), plus an empty view, a price
 * block, a back-to-list button and up to two action buttons. onAttach registers with the pricing
 * service, gets its ProjectDetailsView from productListView by targetedController, registers with
 * it and fetches the sender RecapScreen; onDetach undoes each of these. The controller calls back
 * through showRecap, onCommentsSelected and setRecapVisible, each of which does nothing until the
 * views are attached. Exports whose origin is not PHOTO are handed back to the controller on a
 * posted runnable.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ProjectDetailsView;
import com.talrerel.osmose.android.mvp.screens.RecapHost;
import com.talrerel.osmose.android.mvp.screens.RecapScreen;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.DirectSenderSettings;
import com.talrerel.osmose.android.util.SenderStyles;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationBuilder;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationType;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.chooser.config.ScreenshotController;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.FileExportListener;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.price.ConfigurationPrices;
import com.talrerel.osmose.core.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class RecapFragment extends BaseFragment implements RecapHost, FileExportListener {
  private final ViewHolder views = new ViewHolder();
  /**
   * Package-private so OpenCartClickListener and RecapFragmentClickListener read it at click time;
   * null outside onAttach..onDetach.
   */
  ProjectDetailsView controller;
  /**
   * Returned by getRecapScreen; set in onAttach and cleared in onDetach.
   */
  private RecapScreen sender;

  /**
   * The destination goes into the fragment arguments together with OpeningMode.NORMAL, so it is
   * still there when Android recreates the fragment.
   */
  public static RecapFragment newInstance(final ActivityScreen.ScreenDestination destination) {
    final RecapFragment fragment = new RecapFragment();
    final Bundle args = new Bundle();
    putOpeningArguments(args, OpeningMode.NORMAL, destination);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    // Paired with removeListener in onDetach so the pricing service never keeps a detached
    // fragment.
    AppController.getPricingService().addListener(this);
    // Resolved in onAttach because onCreate runs afterwards and already loads the project into the
    // controller.
    controller = (ProjectDetailsView) productListView.getScreen(targetedController);
    // Lets the controller call showRecap and the other RecapHost methods; undone by removeView in
    // onDetach.
    controller.addView(this);
    sender =
        (RecapScreen) productListView.getScreen(ActivityScreen.ScreenDestination.SENDER_IN_ACTIVITY);
    sender.onAction(openingMode);
  }

  @Override
  public void onCreate(final Bundle args) {
    super.onCreate(args);
    // Depends on controller being set in onAttach, which always runs before onCreate.
    controller.loadProject(AppController.getPricingService().getState().currentState);
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_recap, container, false);
    views.attach(view, savedInstanceState);
    // Counts the visible action buttons and becomes the weight sum, so the buttons share the row
    // equally. For example, in RECAP_SEND with a mail sender and style LINK, main send plus open
    // link gives 2. RECAP_ONLY leaves 0 and sets up no buttons.
    int columns = 0;
    switch (targetedController) {
      case RECAP_ONLY:
        // Nothing
        break;
      case RECAP_CART:
        columns = 2;
        // Cart mode fills both slots: add to cart takes the second button and open cart takes the
        // first.
        setupButton(ButtonType.ADD_TO_CART);
        setupButton(ButtonType.OPEN_CART);
        break;
      case RECAP_SEND:
        if (DirectSenderSettings.getMailSender(getContext()).isPresent()) {
          columns++;
          setupButton(ButtonType.DIRECT_SEND_MAIN);
        }
        // Secondary send and open link both use the second button, but their style conditions
        // exclude each other, so at most one of them claims it.
        if (DirectSenderSettings.getLinkSender(getContext()).isPresent()
            && !DirectSenderSettings.getStyle(getContext()).equals(DirectSenderSettings.SenderStyle.LINK)) {
          columns++;
          setupButton(ButtonType.DIRECT_SEND_SECONDARY);
        }
        if (DirectSenderSettings.getStyle(getContext()).equals(DirectSenderSettings.SenderStyle.LINK)) {
          columns++;
          setupButton(ButtonType.OPEN_LINK);
        }
        break;
      default:
        // Any destination other than the three recap ones is rejected here.
        throw new IllegalArgumentException("Unsuported controller : " + targetedController.name());
    }
    views.cartButtons.setWeightSum(columns);
    views.backToListButton.setOnClickListener(RecapFragmentClickListener.of(this));
    // These run after views.attach, so the attached guards in these methods let them build the
    // first child fragment and fill in the prices.
    showRecap();
    onCommentsSelected();
    return view;
  }

  /**
   * Picks the button slot, label and listener for one action. It then shows the button and records
   * it in buttonsByAction for updateButtonsEnabled. For the send types it calls get() on the
   * sender Optional, so it must be called only after the matching isPresent check in onCreateView.
   */
  private void setupButton(final ButtonType action) {
    final Button button;
    final String text;
    final View.OnClickListener listener;
    switch (action) {
      case ADD_TO_CART:
        button = views.secondButton;
        text =
            CartResources.getCartString(
                getContext(),
                CartResources.CartMessage.recapAddAndCartButton);
        listener = AddToCartInstanceListener.getInstance();
        break;
      case OPEN_CART:
        button = views.firstButton;
        text =
            CartResources.getCartString(
                getContext(), CartResources.CartMessage.recapGoToCartButton);
        listener = OpenCartClickListener.of(this);
        break;
      case DIRECT_SEND_MAIN:
        button = views.firstButton;
        text =
            SenderStyles.getSenderString(
                getContext(),
                DirectSenderSettings.getMailSender(getContext()).get(),
                SenderStyles.SenderAction.SEND);
        listener = DirectSendMainInstanceListener.getInstance();
        break;
      case DIRECT_SEND_SECONDARY:
        button = views.secondButton;
        text =
            SenderStyles.getSenderString(
                getContext(),
                DirectSenderSettings.getLinkSender(getContext()).get(),
                SenderStyles.SenderAction.SEND);
        listener = DirectSendSecondaryInstanceListener.getInstance();
        break;
      case OPEN_LINK:
        button = views.secondButton;
        text = getString(R.string.recap_direct_send_link);
        listener = OpenLinkClickListener.of(this);
        break;
      default:
        // Unreachable for the five current values; guards against a new ButtonType added without a
        // case here.
        throw new IllegalArgumentException("Unsuported button : " + action.name());
    }
    button.setVisibility(View.VISIBLE);
    button.setText(text);
    button.setOnClickListener(listener);
    views.buttonsByAction.put(action, button);
  }

  @Override
  public void onDestroyView() {
    // Drops the view references and the recorded buttons before the base class tears the view
    // down.
    views.detach();
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    AppController.getPricingService().removeListener(this);
    controller.removeView(this);
    // Nulling these lets the posted export runnable and isSelected detect that the fragment is
    // detached.
    controller = null;
    sender = null;
    super.onDetach();
  }

  @Override
  public boolean isSelected() {
    final boolean selected;
    // When the controller's mode shows the back button (a detail opened from the list), this steps
    // back to the list and reports the selection as handled. Otherwise the base class decides.
    if (controller != null && controller.getViewMode().displayBackButton()) {
      controller.showList();
      selected = true;
    } else {
      selected = super.isSelected();
    }
    return selected;
  }

  @Override
  public void setFilters(final AppSettings.Section... filters) {
    super.setFilters(filters);
    // Runs without the attached check the other callbacks use, so it expects the price views to
    // exist.
    updatePrices();
  }

  @Override
  public void showRecap() {
    if (views.attached) {
      // No child fragment yet means this is the first display: fades are used instead of slides.
      final boolean fromNothing = getChildFragmentManager().findFragmentById(R.id.fragment_recap_container) == null;
      final ProjectDetailsView.DetailsMode mode = controller.getViewMode();
      updateButtonsEnabled();
      // The back button and the action-button row always animate in opposite directions, so only
      // one of them is shown at a time.
      AnimationBuilder.of(
              views.backToListButton,
              mode.displayBackButton() ? AnimationType.FADE_IN : AnimationType.FADE_OUT)
          .start();
      AnimationBuilder.of(
              views.cartButtons,
              mode.displayBackButton() ? AnimationType.FADE_OUT : AnimationType.FADE_IN)
          .start();
      // Without content, any child is removed and the empty view fades in. With content, the empty
      // view fades out and a new child replaces the old one.
      if (!mode.hasContent()) {
        final Fragment root = getChildFragmentManager().findFragmentById(R.id.fragment_recap_container);
        if (root != null) {
          getChildFragmentManager()
              .beginTransaction()
              .setCustomAnimations(
                  fromNothing ? android.R.anim.fade_in : R.anim.slide_in_left,
                  fromNothing ? android.R.anim.fade_out : R.anim.slide_out_left)
              .remove(root)
              .commit();
        }
        AnimationBuilder.of(views.emptyView, AnimationType.FADE_IN).start();
      } else {
        AnimationBuilder.of(views.emptyView, AnimationType.FADE_OUT).start();
        if (mode.displayList()) {
          final FragmentTransaction transaction =
              getChildFragmentManager()
                  .beginTransaction()
                  .setCustomAnimations(
                      fromNothing ? android.R.anim.fade_in : R.anim.slide_in_right,
                      fromNothing ? android.R.anim.fade_out : R.anim.slide_out_right);
          // Each call builds a new list fragment with the same targetedController rather than
          // reusing the current child.
          final RecapFragment2 listFragment = new RecapFragment2();
          final Bundle args = new Bundle();
          RecapFragment2.putOpeningArguments(args, OpeningMode.NORMAL, targetedController);
          listFragment.setArguments(args);
          transaction.replace(R.id.fragment_recap_container, listFragment).commit();
        } else {
          final FragmentTransaction transaction =
              getChildFragmentManager()
                  .beginTransaction()
                  .setCustomAnimations(
                      fromNothing ? android.R.anim.fade_in : R.anim.slide_in_left,
                      fromNothing ? android.R.anim.fade_out : R.anim.slide_out_left);
          // The mode has content and is not a list, so a selected configuration is expected; get()
          // fails if there is none.
          final Configuration configuration =
              controller.getSelectedConfiguration().get();
          final RecapItemFragment itemFragment = new RecapItemFragment();
          final Bundle args = new Bundle();
          RecapItemFragment.putOpeningArguments(args, OpeningMode.NORMAL, targetedController);
          // The key must match the one RecapItemFragment.onCreate reads back.
          args.putSerializable("tool_recap_item_configuration_key", configuration);
          itemFragment.setArguments(args);
          transaction.replace(R.id.fragment_recap_container, itemFragment).commit();
        }
      }
    }
  }

  @Override
  public void onCommentsSelected() {
    if (views.attached) {
      updatePrices();
    }
  }

  @Override
  public void setRecapVisible(final boolean visible) {
    if (views.attached && visible) {
      updateButtonsEnabled();
    }
  }

  @Override
  public RecapScreen getRecapScreen() {
    return sender;
  }

  /**
   * The project photo taken for an add to cart or a direct send: the controller goes on with the
   * action. The photo button's screenshots are shown by the visualization instead.
   */
  @Override
  public void export(final File file, final ScreenshotController.ScreenshotRequest request) {
    if (request.origin != ActionListener.UiAction.PHOTO) {
      // The null check covers the fragment detaching between posting and running, since onDetach
      // clears controller.
      postRunnable(() -> {
        if (controller != null) {
          controller.requestOrigin(Optional.fromNullable(file), request.origin);
        }
      });
    }
  }

  /**
   * Only add to cart and the two send buttons depend on a selected configuration; open cart and
   * open link stay enabled. Types that setupButton did not configure are absent from the map and
   * skipped.
   */
  private void updateButtonsEnabled() {
    final boolean enabled = controller.hasSelectedConfiguration();
    for (final ButtonType action :
        Lists.newArrayList(
            ButtonType.ADD_TO_CART, ButtonType.DIRECT_SEND_MAIN, ButtonType.DIRECT_SEND_SECONDARY)) {
      final View button = views.buttonsByAction.get(action);
      if (button == null) {
        continue;
      }
      button.setEnabled(enabled);
    }
  }

  private void updatePrices() {
    final ProjectDetailsView.DetailsMode mode = controller.getViewMode();
    boolean show = false;
    // The price block is shown if any configuration in the selection map has furniture and
    // displays its price, whether or not that configuration is selected.
    for (final Map.Entry<Configuration, Boolean> preference : controller.getConfigurationSelection().entrySet()) {
      if (preference.getKey().hasFurniture() && preference.getKey().displayPrice()) {
        show = true;
        break;
      }
    }
    views.priceContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    if (!show) {
      return;
    }
    // Defaults shown when no price applies: a dash for the price and an empty ecotax.
    String priceText = "-", ecotaxText = "";
    if (mode.hasContent()) {
      if (mode.displayList()) {
        // In list mode, only configurations whose map value is true are summed. For example, A
        // true and B false totals [A]. An empty string from totalPriceAndEcotax keeps the default,
        // so the price falls back to "-".
        if (controller.hasSelectedConfiguration()) {
          final List<Configuration> enabledConfigurations = Lists.newArrayList();
          for (final Map.Entry<Configuration, Boolean> item : controller.getConfigurationSelection().entrySet()) {
            if (item.getValue()) {
              enabledConfigurations.add(item.getKey());
            }
          }
          final Pair<String, String> prices =
              ConfigurationPrices.totalPriceAndEcotax(enabledConfigurations);
          priceText = prices.first.isEmpty() ? priceText : prices.first;
          ecotaxText = prices.second.isEmpty() ? ecotaxText : prices.second;
        }
      } else {
        // In detail mode, the selected configuration's own totals are used, but only if it
        // displays its price.
        final Configuration configuration = controller.getSelectedConfiguration().get();
        if (configuration.displayPrice()) {
          priceText = configuration.prices().totalAsString();
          ecotaxText = configuration.prices().totalEcotaxAsString();
        }
      }
    }
    ViewAnimations.setTextWithFade(views.priceView, priceText);
    ViewAnimations.setTextWithFade(views.ecotaxView, ecotaxText);
    // The label reads item total only in DETAILS_FROM_LIST; every other mode shows the overall
    // total label.
    ViewAnimations.setTextWithFade(
        views.priceLabelView,
        getString(
            mode.equals(ProjectDetailsView.DetailsMode.DETAILS_FROM_LIST)
                ? R.string.recap_item_total
                : R.string.recap_total));
  }

  /**
   * Each value maps in setupButton to one of the two button slots, its label and its listener.
   */
  private enum ButtonType {
    ADD_TO_CART,
    OPEN_CART,
    OPEN_LINK,
    DIRECT_SEND_MAIN,
    DIRECT_SEND_SECONDARY,
  }

  /**
   * The view references are valid only between onAttach and onDetach.
   */
  private static final class ViewHolder extends ViewPresenter {
    /**
     * Holds only the buttons setupButton configured for the current view.
     */
    private final Map<ButtonType, Button> buttonsByAction = Maps.newHashMap();
    private View emptyView;
    private TextView priceView;
    private TextView priceLabelView;
    private TextView ecotaxView;
    private View priceContainer;
    private Button backToListButton;
    private LinearLayout cartButtons;
    private Button firstButton;
    private Button secondButton;

    @Override
    public void onAttach(final View view, final Bundle savedInstanceState) {
      emptyView = view.findViewById(R.id.fragment_recap_empty);
      priceView = (TextView) view.findViewById(R.id.fragment_recap_price);
      priceLabelView = (TextView) view.findViewById(R.id.fragment_recap_price_label);
      ecotaxView = (TextView) view.findViewById(R.id.fragment_recap_ecotax);
      priceContainer = view.findViewById(R.id.fragment_recap_price_container);
      backToListButton = (Button) view.findViewById(R.id.fragment_recap_backtolist);
      cartButtons = (LinearLayout) view.findViewById(R.id.fragment_recap_buttons_cart);
      firstButton = (Button) view.findViewById(R.id.fragment_recap_first_button);
      secondButton = (Button) view.findViewById(R.id.fragment_recap_second_button);
    }

    @Override
    public void onDetach() {
      emptyView = null;
      priceView = null;
      priceLabelView = null;
      ecotaxView = null;
      priceContainer = null;
      backToListButton = null;
      cartButtons = null;
      firstButton = null;
      secondButton = null;
      // Clearing it keeps buttons from a destroyed view from being enabled or disabled after the
      // view is rebuilt.
      buttonsByAction.clear();
    }
  }
}
