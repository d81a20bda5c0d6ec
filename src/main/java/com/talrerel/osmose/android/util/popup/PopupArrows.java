package com.talrerel.osmose.android.util.popup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talrerel.osmose.android.util.ViewAnimations.AnimationBuilder;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationMode;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationType;
import com.talrerel.osmose.android.util.views.ViewPresenter;

/**
 * Manages the next and previous arrows of a popup.
 */
public final class PopupArrows extends ViewPresenter {

  /**
   * Key for this presenter's saved state. It includes the popup id so several popups can save into
   * one Bundle without overwriting each other.
   */
  private final String stateKey;

  private final int nextId;
  private final int previousId;

  public ArrowsState state = ArrowsState.NO_ICONS;
  public ImageView nextIcon;
  public ImageView previousIcon;

  /**
   * Initializes a PopupArrows instance to manage the given resource IDs.
   *
   * @param popupId An identifier, may be the class name or count for example, used to avoid saved state collisions when
   *                several popups are used.
   * @param nextId An ID for the icon that triggers next item in the list.
   * @param previousId An ID for the icon that triggers previous item in the list.
   */
  public PopupArrows(final Object popupId, final int nextId, final int previousId) {
    // popupId must be non-null. For example, popupId "3" gives the key
    // "HOME_FRAGMENT_ICONS_STATE_TAG3".
    this.stateKey = "HOME_FRAGMENT_ICONS_STATE_TAG" + popupId.toString();
    this.nextId = nextId;
    this.previousId = previousId;
  }

  @Override
  public final void onAttach(final View view, final Bundle savedInstance) {
    // Restores the state written by saveState under the same key. A fresh attach starts with no
    // icons.
    if (savedInstance != null && savedInstance.containsKey(stateKey)) {
      state = (ArrowsState) savedInstance.getSerializable(stateKey);
    } else {
      state = ArrowsState.NO_ICONS;
    }

    // Both IDs are looked up in the given view, so they must belong to it. The references only
    // live until onDetach.
    nextIcon = (ImageView) view.findViewById(nextId);
    previousIcon = (ImageView) view.findViewById(previousId);
  }

  @Override
  public final void onDetach() {
    // Drops the icon references so the detached layout is not kept alive.
    nextIcon = null;
    previousIcon = null;
  }

  /**
   * Saves this popup state. Must be called prior to detaching.
   *
   * @param outStates The states holder to save data in.
   */
  public final void saveState(final Bundle outStates) {
    // Writes nothing while detached, so this must run before detaching.
    if (attached) {
      outStates.putSerializable(stateKey, state);
    }
  }

  /**
   * Does nothing while detached, because nextIcon is only set between attach and detach.
   */
  public final void animateNextIn(final AnimationMode mode) {
    if (attached) {
      final AnimationBuilder animation = AnimationBuilder.of(nextIcon, AnimationType.FADE_IN);
      animation.mode = mode;
      animation.start();
    }
  }

  public final void animateNextOut(final AnimationMode mode) {
    if (attached) {
      final AnimationBuilder animation = AnimationBuilder.of(nextIcon, AnimationType.FADE_OUT);
      animation.mode = mode;
      animation.start();
    }
  }

  /**
   * Same as the next icon: nothing happens unless attached.
   */
  public final void animatePreviousIn(final AnimationMode mode) {

    if (attached) {
      final AnimationBuilder animation = AnimationBuilder.of(previousIcon, AnimationType.FADE_IN);
      animation.mode = mode;
      animation.start();
    }
  }

  public final void animatePreviousOut(final AnimationMode mode) {
    if (attached) {
      final AnimationBuilder animation = AnimationBuilder.of(previousIcon, AnimationType.FADE_OUT);
      animation.mode = mode;
      animation.start();
    }
  }

  /**
   * Define the callback listener to call actions that should be executed when arrows are clicked.
   */
  public interface ArrowsListener {

    /**
     * Notifies that the next icon has been clicked.
     */
    void onNextClicked();

    /**
     * Notifies that the previous icon has been clicked.
     */
    void onPreviousClicked();
  }

  /**
   * Manages popup arrows state.
   */
  public static enum ArrowsState {
    NO_ICONS, PREVIOUS_ICON, NEXT_ICON, ALL_ICONS
  }
}
