package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.CartFragment;
import com.talrerel.osmose.android.navigation2.NavigationItem;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.FilterablePresenter;
import com.talrerel.osmose.android.tracking.ScreenTracker;
import com.talrerel.osmose.android.util.CartResources;

import java.util.List;

public class CartActivity extends CatalogActivityHost {
  public static Intent createIntent(final Activity from) {
    return new Intent(from, CartActivity.class);
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(CartResources.getCartString(this, CartResources.CartMessage.titleActivityCart));
    if (fragments().findByTag("cart_fragment_tag") == null) {
      super.addFragment(CartFragment.newInstance(), "cart_fragment_tag");
    }
    setMenu(R.menu.cart);
  }

  @Override
  protected final List<ActivityScreen.ScreenDestination> getScreenDestinations() {
    // Both destinations follow the inherited ones, cart before sender.
    final List<ActivityScreen.ScreenDestination> screens = super.getScreenDestinations();
    screens.add(ActivityScreen.ScreenDestination.CART_IN_ACTIVITY);
    screens.add(ActivityScreen.ScreenDestination.SENDER_IN_ACTIVITY);
    return screens;
  }

  @Override public void onStart() {
    navigationItem = NavigationItem.forType(NavigationItem.NavigationItemType.CART);
    super.onStart();
  }

  @Override protected void onResume() {
    super.onResume();
    ScreenTracker.track(ScreenTracker.Screen.CART);
  }

  @Override
  public final boolean onMenuItemClicked(final MenuItem item) {
    boolean handled;
    switch (item.getItemId()){
      case R.id.menu_empty_cart:
        // The CART_IN_ACTIVITY screen is cast to FilterablePresenter, so whatever is registered
        // under that destination must implement it or the cast throws ClassCastException.
        final FilterablePresenter cart =
            (FilterablePresenter) this.getScreen(ActivityScreen.ScreenDestination.CART_IN_ACTIVITY);
        cart.onClear();
        handled = true;
        break;
      default:
        // Items not matched here, including ones from inherited menus, keep the superclass
        // handling and its result.
        handled = super.onMenuItemClicked(item);
    }
    return handled;
  }
}
