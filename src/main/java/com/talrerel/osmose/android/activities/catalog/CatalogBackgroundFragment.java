/*
 * Shows one full-screen catalog background image in a fixed container. The image is either loaded
 * from a path or is the default catalog_background drawable. The two static setBackground methods
 * find the current instance by its tag and compare the requested image with the one in its
 * arguments. They then add, replace or remove the fragment with a synchronous commit, optionally
 * animated by applyTransition. Each new instance carries its image and a background colour in its
 * argument Bundle, which onCreateView reads to load the image through Glide.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.util.PhotoStyle;

public final class CatalogBackgroundFragment extends BaseFragment
{
    /**
     * Options for the background image.
     */
    private static final com.bumptech.glide.request.RequestOptions
            imageOptions = PhotoUtils
            .getRequestOptions(PhotoStyle.CENTER_CROP)
            .sizeMultiplier(  0.75F                                            );

    /**
     * Shows the image at path, or clears the background when path is null; shape is handed to
     * applyTransition, where 0 means no animation. A path equal to the one already shown does
     * nothing, and so does a null path when no background fragment exists.
     */
    public static void setBackground (FragmentManager manager, String path, int shape) {
        // Only one background fragment is expected in the container, found by
        // CATALOG_BACKGROUND_TAG; null here means none has been added yet.
        final CatalogBackgroundFragment current = (CatalogBackgroundFragment) manager.findFragmentByTag(CATALOG_BACKGROUND_TAG);
        if (path != null) {                                         // Have a new path to display
            if (current != null) {
                final Bundle arguments = current.getArguments();
                // A current fragment showing the default drawable has no IMAGE_PATH_KEY, so
                // currentPath is null and any new path replaces it.
                final String currentPath = arguments == null ? null : arguments.getString(IMAGE_PATH_KEY, null);
                if (!path.equals(currentPath)) {
                    // The new fragment takes the other colour: a current background becomes
                    // background_darker, and any other colour becomes background, so consecutive
                    // replacements alternate.
                    final CatalogBackgroundFragment backgroundFragment =
                            current.getBackgroundColor() == R.color.background ?
                                    createWithImagePath(path, R.color.background_darker) :
                                    createWithImagePath(path, R.color.background);
                    FragmentTransaction transaction = applyTransition(shape, manager.beginTransaction());
                    // commitNow applies the change synchronously, so a following setBackground
                    // call finds the new fragment by its tag rather than the old one.
                    transaction.replace(R.id.fragment_catalog_background_container, backgroundFragment, CATALOG_BACKGROUND_TAG)
                        .commitNow();
                }
            } else {    // Have new path but no old background
                final CatalogBackgroundFragment backgroundFragment = createWithImagePath(path, R.color.background);
                FragmentTransaction transaction = applyTransition(shape, manager.beginTransaction());
                transaction.add(R.id.fragment_catalog_background_container, backgroundFragment, CATALOG_BACKGROUND_TAG)
                    .commitNow();
            }
        } else {
            if (current != null) {          // Clear current picture
                FragmentTransaction transaction = applyTransition(shape, manager.beginTransaction());
                transaction.remove(current)
                        .commitNow();
            }
        }
    }

    /**
     * Set the default background picture
     * @param manager FragmentManager context
     * @param resId transition to apply, 0 for none
     */
    public static void setBackground (FragmentManager manager, int resId) {
        final CatalogBackgroundFragment current = (CatalogBackgroundFragment) manager.findFragmentByTag(CATALOG_BACKGROUND_TAG);
        if (current != null) {                                         // Replace unless already showing the default picture
            final Bundle arguments = current.getArguments();
            // -1 stands for no drawable id; a fragment showing a path image has no IMAGE_ID_KEY,
            // reads -1 and is replaced by the default picture.
            final int currentResId = arguments == null ? -1 : arguments.getInt(IMAGE_ID_KEY, -1);
            if (R.drawable.catalog_background != currentResId) {
                final CatalogBackgroundFragment backgroundFragment =
                        current.getBackgroundColor() == R.color.background ?
                                createWithImageId(R.color.background_darker) :
                                createWithImageId(R.color.background);
                FragmentTransaction transaction = applyTransition(resId, manager.beginTransaction());
                transaction.replace(R.id.fragment_catalog_background_container, backgroundFragment, CATALOG_BACKGROUND_TAG)
                        .commitNow();
            }
        } else {        // Add new picture
            final CatalogBackgroundFragment backgroundFragment = createWithImageId(R.color.background);
            FragmentTransaction transaction = applyTransition(resId, manager.beginTransaction());
            transaction.add(R.id.fragment_catalog_background_container, backgroundFragment, CATALOG_BACKGROUND_TAG)
                    .commitNow();
        }
    }

    // A value of 0 means no transition animation
    private static FragmentTransaction applyTransition (int resId, FragmentTransaction transaction) {
        if (resId != 0) {
            // RECTANGLE selects slides to and from the right, and any other non-zero value selects
            // slides to and from the left. The same pair is set for enter/exit and pop enter/exit,
            // so popping the back stack animates the same way.
            if (resId == ViewAnimations.Shape.RECTANGLE) {
                transaction = transaction.setCustomAnimations(
                        R.anim.slide_in_right_fast, R.anim.slide_out_right_fast,
                        R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);
            } else {
                transaction = transaction.setCustomAnimations(
                        R.anim.slide_in_left_fast, R.anim.slide_out_left_fast,
                        R.anim.slide_in_left_fast, R.anim.slide_out_left_fast);
            }
        }
        return transaction;
    }

    /**
     * Argument keys; each factory below stores either IMAGE_PATH_KEY or IMAGE_ID_KEY, not both,
     * plus BACKGROUND_COLOR_KEY.
     */
    private static final String IMAGE_PATH_KEY = "IMAGE_PATH_KEY";
    private static final String IMAGE_ID_KEY = "IMAGE_ID_KEY";
    private static final String BACKGROUND_COLOR_KEY = "BACKGROUND_COLOR_KEY";
    /**
     * Shared by both setBackground methods to find the single background fragment in
     * fragment_catalog_background_container.
     */
    private static final String CATALOG_BACKGROUND_TAG = "CatalogFragmentBackgroundTag";

    /**
     * Path and colour live in the arguments because Android restores arguments when it recreates a
     * fragment through its no-argument constructor.
     */
    private static CatalogBackgroundFragment createWithImagePath (String path, int color) {
        final CatalogBackgroundFragment backgroundFragment = new CatalogBackgroundFragment();
        final Bundle args = new Bundle();
        args.putString(IMAGE_PATH_KEY, path);
        args.putInt(BACKGROUND_COLOR_KEY, color);
        backgroundFragment.setArguments(args);
        return backgroundFragment;
    }

    /**
     * Create with default picture (catalog_background)
     * @param color background color behind the picture
     */
    private static CatalogBackgroundFragment createWithImageId (int color) {
        final CatalogBackgroundFragment backgroundFragment = new CatalogBackgroundFragment();
        final Bundle args = new Bundle();
        args.putInt(IMAGE_ID_KEY, R.drawable.catalog_background);
        args.putInt(BACKGROUND_COLOR_KEY, color);
        backgroundFragment.setArguments(args);
        return backgroundFragment;
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The container is given no background drawable, leaving the fragment's root to supply the
        // colour.
        ViewAnimations.setBackgroundKeepPadding(container, (Drawable) null);
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_catalog_background, container, false);
        // The layout's first child must be a TalrerelImageView, or this cast fails.
        final TalrerelImageView image = (TalrerelImageView) root.getChildAt(0);
        // -- Add image
        final Bundle args = getArguments();
        // Without arguments the root keeps its layout background and no image is loaded.
        if (args != null) {
            root.setBackgroundResource(args.getInt(BACKGROUND_COLOR_KEY, R.color.background));
            // A path takes precedence if both keys were present.
            if (args.containsKey(IMAGE_PATH_KEY)) {
                // imageOptions loads at 0.75 of the target size, e.g. 810x1440 for a 1080x1920
                // view, and thumbnail(0.1F) shows a tenth-size version first.
                image.set(
                        com.bumptech.glide.Glide.with(this)
                            .load(args.getString(IMAGE_PATH_KEY))
                            .apply(imageOptions)
                            .thumbnail(0.1F)
                            .listener(
                                    new com.bumptech.glide.request.RequestListener() {
                                @Override
                                public final boolean onResourceReady (Object resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    // Once the image is ready the root goes to
                                    // ViewAnimations.postDelayedAction; returning false lets Glide
                                    // still place the resource into the target itself.
                                    ViewAnimations.postDelayedAction(root);
                                    return false;
                                }

                                @Override
                                public final boolean onLoadFailed (com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                                    // Returning false keeps Glide's normal failure handling; the
                                    // root still shows its background colour.
                                    return false;
                                }
                            })
                );
            } else if (args.containsKey(IMAGE_ID_KEY)) {
                // Same request as above, but loading the drawable resource id stored under
                // IMAGE_ID_KEY.
                image.set(
                        com.bumptech.glide.Glide.with(this)
                            .load(Integer.valueOf(args.getInt(IMAGE_ID_KEY)))
                            .apply(imageOptions)
                            .thumbnail(0.1F)
                            .listener(
                                    new com.bumptech.glide.request.RequestListener() {
                                @Override
                                public final boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    ViewAnimations.postDelayedAction(root);
                                    return false;
                                }

                                @Override
                                public final boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                );
            }
        }
        return root;
    }

    /**
     * Defaults to R.color.background when arguments or the key are missing; setBackground uses
     * this to pick the alternating colour.
     */
    private int getBackgroundColor () {
        final Bundle args = getArguments();
        return args == null ? R.color.background : args.getInt(BACKGROUND_COLOR_KEY, R.color.background);
    }
}
