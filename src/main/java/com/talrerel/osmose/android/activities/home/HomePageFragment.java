/*
 * Builds the home page screen from a HomePage passed in the fragment arguments: a background photo
 * plus one inflated view per shortcut, each tied to a click listener that reports back to the home
 * controller. newInstance stores the page under "HOMEPAGE_KEY", onCreate reads it back and
 * onCreateView renders it, so the page must be in the arguments before the view is built. onAttach
 * resolves the HOME screen and signals loading, and onDetach clears it; the click listeners read
 * homeController through this fragment, so they rely on it being set between those two calls.
 */
package com.talrerel.osmose.android.activities.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.HomeView;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.Map;

/**
 * Page d'accueil de l'application.
 */
public final class HomePageFragment extends BaseFragment {

  public static HomePageFragment newInstance(HomePage homePage) {
    HomePageFragment fragment = new HomePageFragment();
    Bundle arguments = new Bundle();
    arguments.putSerializable("HOMEPAGE_KEY", homePage);
    fragment.setArguments(arguments);
    return fragment;
  }

  /**
   * Shared Glide options for the large background: center-cropped, requested at 0.75 of the target
   * size, with an error placeholder if the load fails.
   */
  private static final com.bumptech.glide.request.RequestOptions photoRequestOptions =
      PhotoUtils.getRequestOptions(PhotoStyle.CENTER_CROP).sizeMultiplier(0.75f).error(R.drawable.placeholder_photo_error);
  /**
   * Filled once in the static block with one options object per PhotoStyle, each scaled by
   * TextUtils2.memoryScale, so each shortcut load only looks up its style instead of building
   * options.
   */
  private static final Map<PhotoStyle, com.bumptech.glide.request.RequestOptions> shortcutPhotoOptions = Maps.newHashMap();
  static {
    for (PhotoStyle style : PhotoStyle.values()) {
      shortcutPhotoOptions.put(style, PhotoUtils.getRequestOptions(style).sizeMultiplier(TextUtils2.memoryScale));
    }
  }

  /**
   * Package-private so the click listeners in this package can reach the controller through the
   * fragment.
   */
  HomeView homeController;
  private HomePage homePage;

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    homeController = (HomeView) productListView.getScreen(ActivityScreen.ScreenDestination.HOME);
    if (homeController == null) {
      // The screen lookup returning null makes attaching fail outright, so later code can use
      // homeController without checks.
      throw new ClassCastException(getActivity().getLocalClassName() + " must implement HomeController");
    }
    homeController.onLoading();
  }

  @Override
  public final void onDetach() {
    homeController = null;
    super.onDetach();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // homePage is only set when arguments exist; onCreateView then reads it without a check.
    if (getArguments() != null) {
      homePage = (HomePage) getArguments().getSerializable("HOMEPAGE_KEY");
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_homepage, container, false);
    TalrerelImageView photoBg = (TalrerelImageView) view.findViewById(R.id.fragment_homepage_photo);
    // The photo is loaded only when present with a non-null URL; the path goes through
    // FileCache.resolvePath, and a thumbnail at 0.1 of the size shows while the full image loads.
    if (homePage.photo().isPresent() && homePage.photo().get().url() != null) {
      photoBg.set(com.bumptech.glide.Glide.with(this).load(FileCache.resolvePath(homePage.photo().get().url())).apply(photoRequestOptions).thumbnail(0.1f));
    } else {
      // Without a photo, a plain background color is shown and the bitmap cleared.
      photoBg.setBackgroundColor(TextUtils2.getColor(getContext(), R.color.background));
      photoBg.setImageBitmap(null);
    }
    // Tapping the background sends a null shortcut to the controller, through
    // HomePageShortcutsAllClickListener.
    photoBg.setOnClickListener(HomePageShortcutsAllClickListener.create(this));
    ViewGroup shortcuts = (ViewGroup) view.findViewById(R.id.fragment_homepage_shortcuts);
    for (HomePageShortcut shortcut : homePage.getShortcuts()) {
      // Inflated with attachToRoot false so layout params come from the shortcuts container; the
      // view is added explicitly at the end of the loop.
      View shortcutView = inflater.inflate(R.layout.item_homepage_shortcut, shortcuts, false);
      View shortcutLayout = shortcutView.findViewById(R.id.item_homepage_shortcut_layout);
      TalrerelImageView shortcutPhoto = (TalrerelImageView) shortcutView.findViewById(R.id.item_homepage_shortcut_photo);
      TextView title = (TextView) shortcutView.findViewById(R.id.item_homepage_shortcut_title);
      TextView subtitle = (TextView) shortcutView.findViewById(R.id.item_homepage_shortcut_subtitle);

      boolean enable = getContext().getResources().getBoolean(R.bool.enable_home_shortcut_background);
      // When the resource flag is false, the item layout loses its background.
      if (!enable) {
        shortcutLayout.setBackground(null);
      }
      if (shortcut.photo().isPresent() && shortcut.photo().get().url() != null) {
        // Options are picked by the shortcut's own photo style from the prebuilt map.
        shortcutPhoto.set(com.bumptech.glide.Glide.with(this).load(FileCache.resolvePath(shortcut.photo().get().url())).apply(shortcutPhotoOptions.get(shortcut.getPhotoStyle())));
      } else {
        shortcutPhoto.setBackgroundColor(TextUtils2.getColor(getContext(), R.color.background));
        shortcutPhoto.setImageBitmap(null);
      }

      String shortcutTitle = shortcut.getTitle();
      if (shortcutTitle.isEmpty()) {
        // An empty title is hidden with GONE, so it takes no space; the subtitle below follows the
        // same rule.
        title.setVisibility(View.GONE);
      } else {
        title.setText(shortcutTitle);
      }

      String shortcutSubtitle = shortcut.getSubtitle();
      if (shortcutSubtitle.isEmpty()) {
        subtitle.setVisibility(View.GONE);
      } else {
        subtitle.setText(shortcutSubtitle);
      }
      // The listener captures this fragment and this shortcut.
      shortcutLayout.setOnClickListener(HomePageShortcutClickListener.create(this, shortcut));
      shortcuts.addView(shortcutView);
    }
    return view;
  }
}
