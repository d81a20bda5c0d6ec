package com.talrerel.osmose.android.util.popup;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.adapters.PhotoPagerAdapter;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationBuilder;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationMode;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationType;
import com.talrerel.osmose.android.util.views.FixedViewPager;
import com.talrerel.osmose.android.util.views.TalrerelImageButton;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.model.objects.runtime.price.FurniturePrices;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.Collection;

/**
 * Displays informations and actions about a model or a point of information.
 */
public final class ItemPopup extends ViewPresenter {

  /**
   * Prefix for every saved-state key of this popup, including the key of its arrows.
   */
  private final String popupId;

  /**
   * Package-private so ShowItemRunnable can fade it in. It is null while detached.
   */
  ViewGroup container;

  /**
   * Only read in inflateDetails, so a change applies when the details are next inflated.
   */
  private boolean roundBottomCorners;

  private TextView nameView;
  private TextView priceView;
  private TextView descriptionView;
  private View photosContainer;
  private View background;
  private FixedViewPager photosPager;
  private TalrerelImageButton infosButton;
  private TalrerelImageButton visualizeButton;
  private TalrerelImageButton closeButton;

  /**
   * NONE means the details layout is not inflated. CREATED means it is inflated but hidden.
   * DISPLAYED means it is shown.
   */
  PopupState state;

  private PhotoPagerAdapter photoAdapter;
  private PopupArrows arrows;

  public ItemPopup(final Object popupId) {
    this.popupId = popupId.toString();
  }

  /**
   * Prefixes the given name with this popup identifier, to avoid saved state collisions.
   */
  private String key(final String name) {
    // For example, popupId "3" and name "PopupArrows" give "3PopupArrows".
    return popupId + name;
  }

  @Override
  public final void onAttach(final View view, final Bundle savedInstance) {
    container = (ViewGroup) view;

    // The adapter and the arrows are rebuilt on every attach. Photos are fitted centered and
    // decoded as ARGB_8888.
    photoAdapter = new PhotoPagerAdapter();
    photoAdapter.setScaleType(PhotoStyle.FIT_CENTER);
    photoAdapter.setBitmapConfig(Bitmap.Config.ARGB_8888);
    photoAdapter.hideSelection();

    // The key is derived from this popup's id, so two ItemPopups keep separate arrow state. Both
    // IDs must exist in item_popup_details.
    arrows = new PopupArrows(key("PopupArrows"), R.id.item_popup_next, R.id.item_popup_previous);

    // Restores the state written by saveState under the same prefixed key.
    if (savedInstance != null && savedInstance.containsKey(key("ITEM_POPUP_DETAILS_STATE_KEY"))) {
      state = (PopupState) savedInstance.getSerializable(key("ITEM_POPUP_DETAILS_STATE_KEY"));
    } else {
      state = PopupState.NONE;
    }

    // Details that were inflated before the state was saved are rebuilt now. The bundle is passed
    // on so the arrows restore their own state too.
    if (state != PopupState.NONE) {
      inflateDetails(savedInstance);
    }
  }

  @Override
  public final void onDetach() {
    container = null;
    photoAdapter = null;
    nameView = null;
    priceView = null;
    descriptionView = null;
    photosContainer = null;
    background = null;

    // Unlinks the arrows from the pager before the pager reference is dropped.
    if (photosPager != null) {
      photosPager.setAlbumArrows(null);
      photosPager = null;
    }

    // A new PopupArrows is created on the next attach.
    arrows.detach();

    infosButton = null;
    visualizeButton = null;
    closeButton = null;
  }

  /**
   * Saves this popup state. Must be called prior to detaching.
   *
   * @param outStates The states holder to save data in.
   */
  public final void saveState(final Bundle outStates) {
    // Writes nothing while detached. The arrows save into the same bundle under their own key.
    if (attached) {
      outStates.putSerializable(key("ITEM_POPUP_DETAILS_STATE_KEY"), state);
      arrows.saveState(outStates);
    }
  }

  /**
   * Sets the bottom margin of the popup container.
   *
   * @param bottomMargin The bottom margin to apply to the item popup.
   * @param show Whether the bottom corners of the popup background are rounded.
   */
  public final void setBottomMargin(final int bottomMargin, final boolean show) {
    // The container's parent must give it RelativeLayout params, or this cast throws. The
    // container is null while detached.
    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
    layoutParams.bottomMargin = bottomMargin;
    container.setLayoutParams(layoutParams);
    // Not applied to an already inflated background. It only takes effect on the next
    // inflateDetails.
    roundBottomCorners = show;
  }

  public final void show(
      final ItemPopupListener listener, final ItemDetails details, final AnimationMode mode) {
    // Does nothing while detached. On the first show, the details layout is inflated first.
    if (!attached) {
      return;
    }

    if (state == PopupState.NONE) {
      inflateDetails(null);
    }

    if (state == PopupState.DISPLAYED && mode == AnimationMode.ANIMATE) {
      // A popup is already displayed: it fades out first, the new details are shown when it ends.
      final AnimationBuilder animation = AnimationBuilder.of(container, AnimationType.FADE_OUT);
      // A 100 ms fade-out is followed by a 100 ms fade-in in ShowItemRunnable, so the swap takes
      // about 200 ms.
      animation.duration = 100L;
      animation.endAction = ShowItemRunnable.create(this, listener, details);
      animation.start();
    } else {
      // Without animation, or when nothing is displayed yet, the details are bound right away,
      // even over a displayed item.
      bindDetails(listener, details);
      if (attached) {
        final AnimationBuilder animation = AnimationBuilder.of(container, AnimationType.FADE_IN);
        animation.mode = mode;
        animation.start();
      }
    }

    // Set before the deferred bind runs, so the state already reads DISPLAYED during the fade-out.
    state = PopupState.DISPLAYED;
  }

  /**
   * Hide this popup.
   *
   * @param mode Whether to animate hide animation or not.
   * @return true if this popup is hiding.
   */
  public final boolean hide(final AnimationMode mode) {
    if (!attached) {
      return false;
    }

    // In NONE or CREATED nothing is visible, so nothing is hidden and false is returned. Otherwise
    // the popup fades out and returns to CREATED, keeping its inflated views for the next show.
    switch (state) {
      case NONE:
      case CREATED:
        return false;
      default:
        if (attached) {
          final AnimationBuilder animation = AnimationBuilder.of(container, AnimationType.FADE_OUT);
          animation.mode = mode;
          animation.start();
        }

        state = PopupState.CREATED;

        return true;
    }
  }

  /**
   * Inflates the layout and binds the views.
   *
   * @param savedState A non-null instance if there is a valid and attached previous popup to get
   *                   back saved data from.
   */
  private void inflateDetails(final Bundle savedState) {
    // Clears the previous layout so repeated inflation does not stack copies.
    container.removeAllViews();

    // Not attached to the root here. The layout is added explicitly once its views are looked up.
    final View layout = LayoutInflater.from(container.getContext())
        .inflate(R.layout.item_popup_details, container, false);

    nameView = (TextView) layout.findViewById(R.id.item_popup_name);
    priceView = (TextView) layout.findViewById(R.id.item_popup_price);
    descriptionView = (TextView) layout.findViewById(R.id.item_popup_description);
    photosContainer = layout.findViewById(R.id.item_popup_photos_container);
    background = layout.findViewById(R.id.item_popup_background);
    // The top corners are always rounded. The bottom corners follow roundBottomCorners.
    final Resources res = background.getResources();
    ViewAnimations.setCornerRadii(background, res.getDimensionPixelSize(R.dimen.button_rounded_radius),
            true, true, roundBottomCorners, roundBottomCorners);

    photosPager = (FixedViewPager) layout.findViewById(R.id.item_popup_photos);
    // The arrows attach to this layout only when it has a pager, and they receive the saved
    // bundle.
    if (photosPager != null) {
      arrows.attach(layout, savedState);
      photosPager.setAlbumArrows(arrows);
    }

    infosButton = (TalrerelImageButton) layout.findViewById(R.id.item_popup_infos);
    visualizeButton = (TalrerelImageButton) layout.findViewById(R.id.item_popup_visualize);
    closeButton = (TalrerelImageButton) layout.findViewById(R.id.item_popup_close);

    container.addView(layout);
    // Keeps DISPLAYED when a displayed popup is restored. Otherwise the popup is marked as
    // inflated but hidden.
    if (state != PopupState.DISPLAYED) {
      state = PopupState.CREATED;
    }
  }

  /**
   * Binds the given details to the popup views.
   *
   * @param listener The callback to listen to the popup events.
   * @param details The details to bind.
   */
  void bindDetails(final ItemPopupListener listener, final ItemDetails details) {
    // Package-private for ShowItemRunnable. It requires inflateDetails to have run.
    nameView.setText(details.name());

    final Optional<String> price = details.price();
    // The price view is hidden when no price is present.
    if (price.isPresent()) {
      priceView.setVisibility(View.VISIBLE);
    } else {
      priceView.setVisibility(View.GONE);
    }
    priceView.setText(price.orNull());

    descriptionView.setText(details.description().orNull());

    // Old photos are cleared first so the previous item's photos do not remain. The photo area is
    // hidden when there are none.
    photoAdapter.clearPhotos();
    photoAdapter.addPhotos(details.photos());
    photosContainer.setVisibility(details.photos().isEmpty() ? View.GONE : View.VISIBLE);

    // Restarts the pager on the first photo.
    photosPager.restoredItem = 0;
    photosPager.setLoopEnabled(true);
    photosPager.setAnimationDuration(400);
    photosPager.setAdapter(photoAdapter);

    // The buttons are hidden when not applicable. Their listeners are still replaced so they refer
    // to these details.
    infosButton.setVisibility(details.hasDatasheet() ? View.VISIBLE : View.GONE);
    infosButton.setOnClickListener(InfosClickListener.create(listener, details));

    visualizeButton.setVisibility(details.isDisplayable() ? View.VISIBLE : View.GONE);
    visualizeButton.setOnClickListener(VisualizeClickListener.create(listener, details));

    closeButton.setOnClickListener(CloseClickListener.create(listener));
  }

  /**
   * Listens to details popup events.
   */
  public interface ItemPopupListener {

    /**
     * Notifies that the close button has been clicked.
     */
    void onCloseClicked();

    /**
     * Notifies that the visualize button has been clicked.
     *
     * @param details The details of the edited or clicked item.
     */
    void onVisualizeClicked(final ItemDetails details);

    /**
     * Notifies that the infos button has been clicked.
     *
     * @param details The details of the edited or clicked item.
     */
    void onInfosClicked(final ItemDetails details);
  }

  public interface ItemDetails {

    Optional<String> price();

    String name();

    Optional<String> description();

    Collection<Photo> photos();

    boolean hasDatasheet();

    boolean isDisplayable();
  }

  public static final class FurnitureDetails implements ItemDetails {

    public final Furniture furniture;

    public FurnitureDetails(final Furniture furniture) {
      this.furniture = furniture;
    }

    @Override
    public final Optional<String> price() {
      // A price is only given when the furniture allows its display.
      return furniture.displayPrice() ? Optional.of(FurniturePrices.priceAsString(furniture))
          : Optional.<String>absent();
    }

    @Override
    public final String name() {
      return furniture.name();
    }

    @Override
    public final Optional<String> description() {
      return furniture.shortDescription();
    }

    @Override
    public final Collection<Photo> photos() {
      return furniture.photos();
    }

    @Override
    public final boolean hasDatasheet() {
      return furniture.hasDatasheet();
    }

    @Override
    public final boolean isDisplayable() {
      return furniture.isDisplayable();
    }
  }

  public static final class PointOfInterestDetails implements ItemDetails {

    public final PointOfInformation pointOfInformation;

    public PointOfInterestDetails(final PointOfInformation pointOfInformation) {
      this.pointOfInformation = pointOfInformation;
    }

    @Override
    public final Optional<String> price() {
      // Points of information never have a price, a datasheet or a visualize action, so those
      // views stay hidden.
      return Optional.absent();
    }

    @Override
    public final String name() {
      return pointOfInformation.getName();
    }

    @Override
    public final Optional<String> description() {
      return Optional.fromNullable(pointOfInformation.getDescription());
    }

    @Override
    public final Collection<Photo> photos() {
      return pointOfInformation.photos();
    }

    @Override
    public final boolean hasDatasheet() {
      return false;
    }

    @Override
    public final boolean isDisplayable() {
      return false;
    }
  }

  /**
   * Enum values are serializable, so the state can be put in the saved Bundle.
   */
  private static enum PopupState {
    NONE, CREATED, DISPLAYED
  }
}
