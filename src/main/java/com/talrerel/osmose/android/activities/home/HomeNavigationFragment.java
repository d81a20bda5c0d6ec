package com.talrerel.osmose.android.activities.home;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationBuilder;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationMode;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationType;
import com.talrerel.osmose.android.util.views.ViewPresenter;

/**
 * L'état actuel des panels de la navigation.
 * On n'a donc que 3 cas possibles.
 * Cette classe gère l'état des panels de la navigation de la Home.
 * On ne garde donc pas l'information de l'objet affiché ici.
 * On ne fait que déplacer les panels dans la navigation.
 */
public final class HomeNavigationFragment extends ViewPresenter {

  /* Panel currently displayed. */
  enum NavigationState {
    DEFAULT_STATE,
    DISPLAY_PRIMARY,
    DISPLAY_SECONDARY
  }

  /* == CONSTRUCTION == */

  View dimView;
  Button catalogsButton;
  View primaryContainer;
  Button slidesButton;
  View secondaryContainer;

  /**
   * Starts in DEFAULT_STATE and is overwritten in onAttach from the saved bundle when one is
   * given.
   */
  NavigationState state = NavigationState.DEFAULT_STATE;

  @Override
  public final void onAttach(View view, Bundle savedInstanceState) {
    // Restores the panel state saved under this key. Without a saved bundle the navigation always
    // starts in DEFAULT_STATE.
    if (savedInstanceState != null) {
      state = (NavigationState) savedInstanceState.getSerializable("HOME_FRAGMENT_NAVIGATION_STATE_TAG");
    } else {
      state = NavigationState.DEFAULT_STATE;
    }
    dimView = view.findViewById(R.id.fragment_home_dim);
    catalogsButton = (Button) view.findViewById(R.id.fragment_home_catalogs_button);
    primaryContainer = view.findViewById(R.id.fragment_home_primary_container);
    slidesButton = (Button) view.findViewById(R.id.fragment_home_slides_button);
    secondaryContainer = view.findViewById(R.id.fragment_home_secondary_container);
  }

  @Override
  public final void onDetach() {
    // Views are released on detach. Every other method checks attached first, so none of them
    // touches these null fields.
    dimView = null;
    catalogsButton = null;
    primaryContainer = null;
    slidesButton = null;
    secondaryContainer = null;
  }

  /* == MESURES == */
  /**
   * @return La hauteur maximum des boutons de menus.
   */
  final int getButtonsHeight() {
    // Before attach or after detach the buttons are null, so the height is reported as 0.
    if (!attached) {
      return 0;
    }
    // Uses the taller of the two buttons. For example, heights of 48 and 56 px give 56.
    return Math.max(catalogsButton.getHeight(), slidesButton.getHeight());
  }

  /* == STATE == */

  /**
   * Cache le panel affiché selon l'état de la navigation.
   * Ne fait rien si l'état n'est pas un panel affiché.
   *
   * @param animation Animation ou pas.
   *
   * @return Si le panel a été caché ou non.
   */
  final boolean hideDisplayedPanel(AnimationMode animation) {
    if (!attached) {
      return false;
    }
    // Only a displayed panel can be hidden. In DEFAULT_STATE nothing moves and false is returned.
    switch (state) {
      case DISPLAY_PRIMARY: {
        // A displayed panel is hidden by the downward slide-out. The dim always fades out
        // animated, whatever mode was requested for the panel.
        expandPrimaryPanel(animation);
        setDimVisible(false, AnimationMode.ANIMATE);
        // The state goes back to DEFAULT_STATE, so a second call returns false.
        state = NavigationState.DEFAULT_STATE;
        return true;
      }
      case DISPLAY_SECONDARY: {
        expandSecondaryPanel(animation);
        setDimVisible(false, AnimationMode.ANIMATE);
        state = NavigationState.DEFAULT_STATE;
        return true;
      }
      default: {
        return false;
      }
    }
  }

  /* == ANIMATIONS == */

  /**
   * Affiche ou cache le dim.
   *
   * @param visible Visible ou pas.
   * @param animation Animation ou pas.
   */
  final void setDimVisible(boolean visible, AnimationMode animation) {
    if (!attached) {
      return;
    }
    if (visible) {
      AnimationBuilder builder = AnimationBuilder.of(dimView, AnimationType.FADE_IN);
      builder.mode = animation;
      builder.start();
    } else {
      AnimationBuilder builder = AnimationBuilder.of(dimView, AnimationType.FADE_OUT);
      builder.mode = animation;
      builder.start();
    }
  }

  /**
   * Déplacement du panel principal en bas de la vue.
   *
   * @param animation Animation ou pas.
   */
  final void collapsePrimaryPanel(AnimationMode animation) {
    if (!attached) {
      return;
    }
    // Collapsing slides the container in vertically, while expanding slides it out downward. The
    // button icon is switched to match.
    AnimationBuilder builder = AnimationBuilder.of(primaryContainer, AnimationType.SLIDE_IN_VERTICAL);
    builder.mode = animation;
    builder.start();
    // The catalogs icon sits at the end of the button, while the slides button puts its icon at
    // the start.
    catalogsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_bottom, 0);
  }

  /**
   * Déplacement du panel principal en haut de la vue.
   *
   * @param animation Animation ou pas.
   */
  final void expandPrimaryPanel(AnimationMode animation) {
    if (!attached) {
      return;
    }
    AnimationBuilder builder = AnimationBuilder.of(primaryContainer, AnimationType.SLIDE_OUT_VERTICAL_DOWN);
    builder.mode = animation;
    builder.start();
    catalogsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_top, 0);
  }

  /**
   * Déplacement du panel secondaire en bas de la vue.
   *
   * @param animation Animation ou pas.
   */
  final void collapseSecondaryPanel(AnimationMode animation) {
    if (!attached) {
      return;
    }
    AnimationBuilder builder = AnimationBuilder.of(secondaryContainer, AnimationType.SLIDE_IN_VERTICAL);
    builder.mode = animation;
    builder.start();
    slidesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bottom, 0, 0, 0);
  }

  /**
   * Déplacement du panel secondaire en haut de la vue.
   *
   * @param animation Animation ou pas.
   */
  final void expandSecondaryPanel(AnimationMode animation) {
    if (!attached) {
      return;
    }
    AnimationBuilder builder = AnimationBuilder.of(secondaryContainer, AnimationType.SLIDE_OUT_VERTICAL_DOWN);
    builder.mode = animation;
    builder.start();
    slidesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_top, 0, 0, 0);
  }
}
