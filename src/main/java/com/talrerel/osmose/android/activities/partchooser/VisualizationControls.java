/*
 * Builds the on-screen control buttons of the visualization for the current 3D mode and keeps
 * handles on them for later updates. The static *GroupsFor methods turn a Mode3d and the app
 * settings into lists of button groups, and each group becomes one row. showControls passes each
 * list to fadeInGroups, which inflates views through createButton and adds them as faded-in rows
 * to the left, right, top and bottom layouts of a LayoutGroup. createButton records the clickable
 * view and its root for each ControlButton, and setButtonEnabled, animateButtonEnabled and
 * replaceButtons read these later. ControlButton constants carry label, icon and help ids that are
 * rewritten at runtime, so those values are state shared across the whole process.
 */
package com.talrerel.osmose.android.activities.partchooser;

import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.*;
import static com.talrerel.osmose.android.util.ViewAnimations.AnimationType.FADE_IN;
import static com.talrerel.osmose.android.util.ViewAnimations.AnimationType.FADE_OUT;
import static com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout.ExpandPolicy.FILL;
import static com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout.ExpandPolicy.WRAP;
import static com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout.Repartition.END;
import static com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout.Repartition.EVEN;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.DirectSenderSettings;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationBuilder;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationMode;
import com.talrerel.osmose.android.util.views.TalrerelButton;
import com.talrerel.osmose.android.util.views.TalrerelImageButton;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.MarkerImageButton;
import com.talrerel.osmose.android.util.views.Tintable;
import com.talrerel.osmose.android.util.views.layouts.PendingPairRunnable;
import com.talrerel.osmose.android.util.views.layouts.PendingStateRunnable;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout.ButtonItem;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout.ViewAnchor;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener.UiAction;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.callback.ListCallback;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.ChangeText;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieve controls for given {@link Mode3d} and build layouts from them.
 */
public final class VisualizationControls {
    // Set when the last computed top groups contain the top view
    static boolean topViewVisible = false;
    /**
     * Maps each ControlButton to the view whose enabled and clickable state stands for it, which
     * is sometimes an inner widget of the inflated layout rather than its root. Entries are added
     * only when createButton runs with createClickListeners set, and replaceButtons removes the
     * entry of the button it replaces.
     */
    final Map<ControlButton, View> buttonViews = new HashMap<>();
    /**
     * Maps each ControlButton to the inflated root of its control. animateButtonEnabled fades this
     * view's alpha while it toggles the matching buttonViews entry. It is filled under the same
     * condition as buttonViews.
     */
    final Map<ControlButton, View> buttonContainers = new HashMap<>();

    /**
     * Fills each layout with the controls of the current mode, fades them in, then runs the callbacks.
     */
    static void showControls(VisualizationControls controls, LayoutGroup layouts, OnComplete[] callbacks) {
        // All fades go into one set, so they share the 200 ms duration and start together.
        final AnimatorSet set = new AnimatorSet();
        final ArrayList<Animator> animators = new ArrayList<>();
        final Context context = layouts.leftLayout.getContext();
        // The mode comes from the pricing service state at call time and is not a parameter, so
        // the controls match whatever mode that state holds when this runs.
        final Mode3d mode = AppController.getPricingService().getState().mode;
        // Rows are appended to the layouts as they are, because nothing here removes earlier
        // children. Any clearing has to happen beforehand, for instance through resetLayouts.
        controls.fadeInGroups(animators, layouts.leftLayout, buttonGroupsFor(context, mode));
        controls.fadeInGroups(animators, layouts.rightLayout, poiButtonGroupsFor(context, mode));
        controls.fadeInGroups(animators, layouts.topLayout, topViewGroupsFor(mode));
        // The bottom layout gets the groups from emptyGroupsFor, which are empty for every mode,
        // so no rows are added there.
        controls.fadeInGroups(animators, layouts.bottomLayout, emptyGroupsFor(mode));
        set.setDuration(200L);
        set.playTogether(animators);
        set.start();
        // The callbacks run right after the animator set starts, while the fades are still
        // playing, not when they end.
        for (final OnComplete callback : callbacks) {
            callback.onComplete();
        }
    }

    /**
     * Adds an already built view for a button into each layout that has an item keyed by that
     * button. The view is stored as that layout's viewsByKey pair and faded in from zero alpha.
     * Every non-null layout gets animateArrowIn, whether or not it holds the button.
     */
    static void replaceButtonView(
            LayoutGroup layouts,
            ControlButton button, View view
    ) {
        for (final TalrerelButtonLayout layout : Lists.newArrayList(
                layouts.leftLayout, layouts.topLayout, layouts.rightLayout, layouts.bottomLayout)) {
            // Layouts in the group may be null, and those are skipped.
            if (layout == null) {
                continue;
            }
            layout.animateArrowIn();
            if (layout.itemsByKey.containsKey(button)) {
                // A ViewGroup skips its own onDraw by default, and setWillNotDraw(false) turns
                // drawing back on for this layout.
                layout.setWillNotDraw(false);
                layout.viewsByKey = new Pair<>(button, view);
                layout.addView(layout.viewsByKey.second);
                // Alpha is set to zero after addView, so the fade-in starts from fully
                // transparent.
                layout.viewsByKey.second.setAlpha(0);
                AnimationBuilder.of(layout.viewsByKey.second, FADE_IN).start();
                // Asks for a layout pass so the newly added view gets measured and placed.
                layout.requestLayout();
            }
        }
    }

    /**
     * Plays animateArrowIn on all four layouts. Unlike replaceButtonView there is no null check
     * here, so every layout of the group has to be set before this is called.
     */
    static void clearLayouts(LayoutGroup layout) {
        for (final TalrerelButtonLayout layoutView : Lists.newArrayList(layout.leftLayout, layout.topLayout, layout.rightLayout, layout.bottomLayout)) {
            layoutView.animateArrowIn();
        }
    }

    /**
     * Returns the camera switch buttons to offer, in this order: SWITCH_AR when AR is among the
     * available modes, and WHITEPAGE_OPEN_CAMERA when the enable_whitepage resource is true. The
     * array length equals the number of enabled options, from 0 to 2. With both enabled the result
     * is [SWITCH_AR, WHITEPAGE_OPEN_CAMERA] and both get their detailed labels. With only the
     * white page enabled the result is [WHITEPAGE_OPEN_CAMERA] at index 0.
     */
    static ControlButton[] visibleCameraButtons(Context context) {
        boolean switchCamVisible = false;
        boolean whitepageCameraVisible = context.getResources().getBoolean(R.bool.enable_whitepage);
        if (AppPreferences.getAvailableModes3d(context).contains(Mode3d.AR)) {
            switchCamVisible = true;
        }
        // The array is sized by counting the enabled flags, so it has no empty slot.
        final ControlButton[] cameraButtons = new ControlButton[
                (switchCamVisible ? 1 : 0) + (whitepageCameraVisible ? 1 : 0)];
        if (switchCamVisible) {
            // The label is written into the enum constant itself. It therefore stays in effect for
            // every SWITCH_AR view built later in the process, including after calls where only
            // one camera is offered.
            if (whitepageCameraVisible) {
                // Can choose between two cameras now: Two long buttons
                ControlButton.SWITCH_AR.buttonText = R.string.button_switch_to_cam_detailled;
            }
            cameraButtons[0] = ControlButton.SWITCH_AR;
        }
        if (whitepageCameraVisible) {
            if (switchCamVisible) {
                // Same explanation as SWITCH_AR button above
                ControlButton.WHITEPAGE_OPEN_CAMERA.buttonText = R.string.button_whitepage_open_camera_detailled;
            }
            // The white page button takes index 1 when SWITCH_AR took index 0, and index 0
            // otherwise.
            cameraButtons[switchCamVisible ? 1 : 0] = ControlButton.WHITEPAGE_OPEN_CAMERA;
        }
        return cameraButtons;
    }

    /**
     * Returns null when the button has no registered view, for instance when it was created
     * without click listeners or has been replaced.
     */
    final View getButtonView(ControlButton button) {
        return buttonViews.get(button);
    }

    /**
     * Shows or hides a button's container and toggles its enabled and clickable state. INSTANT
     * sets alpha at once, and every other mode animates alpha from its current value to 1 or 0
     * over 200 ms. The enabled and clickable flags change immediately in both cases, so a button
     * that is fading out stops reacting before it has disappeared.
     */
    final void animateButtonEnabled(
            final ControlButton button,
            final boolean enable,
            final AnimationMode animationMode
    ) {
        final View buttonContainer = buttonContainers.get(button);
        final View buttonView = buttonViews.get(button);
        // Not all button have custom views, we can only animate them if there are
        if (
                buttonContainer == null
                        || buttonView == null
        ) {
            return;
        }
        switch (animationMode) {
            case INSTANT:
                if (enable) {
                    buttonContainer.setAlpha(1);
                    buttonView.setEnabled(true);
                    buttonView.setClickable(true);
                } else {
                    buttonContainer.setAlpha(0);
                    buttonView.setEnabled(false);
                    buttonView.setClickable(false);
                }
                break;
            // The fades start from getAlpha, so a call made in the middle of an earlier fade
            // continues from the current value instead of jumping.
            default:
                if (enable) {
                    ObjectAnimator.ofFloat(
                            buttonContainer,
                            "alpha",
                            buttonContainer.getAlpha(),
                            1
                    ).setDuration(200).start();
                    buttonView.setEnabled(true);
                    buttonView.setClickable(true);
                } else {
                    ObjectAnimator.ofFloat(
                            buttonContainer,
                            "alpha",
                            buttonContainer.getAlpha(),
                            0
                    ).setDuration(200).start();
                    buttonView.setEnabled(false);
                    buttonView.setClickable(false);
                }
                break;
        }
    }

    /**
     * Enables or disables a button, if it has a view
     */
    final void setButtonEnabled(ControlButton button, boolean enabled) {
        // Unlike animateButtonEnabled, only the enabled flag changes here, and alpha and
        // clickability stay as they are.
        final View buttonView = buttonViews.get(button);
        if (buttonView != null) {
            buttonView.setEnabled(enabled);
        }
    }

    final void replaceButton(
            LayoutGroup layouts,
            ControlButton oldButton, ControlButton newButton
    ) {
        replaceButtons(layouts, oldButton, Lists.newArrayList(newButton));
    }

    /**
     * Swaps the row that holds oldButton for a new row made of newButtons, at the same row index
     * in the same layout. The whole row is replaced, and every item in it fades out, not only
     * oldButton. For example, with rows [[A, B], [C]], replacing A by [D] removes row 0, fades out
     * A and B (B also slides toward A), and inserts [D] as row 0 ahead of [C]. The method returns
     * early if oldButton is in no layout or its item is found in no row.
     */
    final void replaceButtons(LayoutGroup layouts, ControlButton oldButton, List<ControlButton> newButtons) {
        // The old button's handles are dropped first, so getButtonView returns null for it even
        // when the method returns early below.
        buttonViews.remove(oldButton);
        buttonContainers.remove(oldButton);
        final TalrerelButtonLayout layout = findLayout(layouts, oldButton);
        if (layout == null) {
            return;
        }
        // The new views get click listeners and are registered in the handle maps at this point,
        // before the old row has been located.
        final List<ButtonItem> newItems = createButtons(newButtons, layout, true, false);
        // Removing the item from itemsByKey detaches the old button from key lookup. The rows are
        // searched separately because they hold the item objects themselves.
        ButtonItem changedView = layout.itemsByKey.remove(oldButton);
        List<ButtonItem> items = null;
        // index keeps its default of 0 only when no row matched. In that case items stays null and
        // the method returns.
        int index = 0;
        if (changedView != null) {
            for (int i = 0; i < layout.rows.size(); i++) {
                if (layout.rows.get(i).contains(changedView)) {
                    items = layout.rows.get(i);
                    index = i;
                    break;
                }
            }
        }
        if (items == null) {
            return;
        }
        // The row leaves the layout's row list now, but its views stay attached while they fade
        // out. The end action set on each fade runs when that fade finishes.
        layout.rows.remove(index);
        ButtonItem target = null;
        for (int i = 0; i < items.size(); i++) {
            final ButtonItem current = items.get(i);
            // The first item of the old row is the target that the other items move toward.
            if (i == 0) {
                target = current;
            }
            // Each old view gets a ViewAnchor built from the layout's primaryMeasure and position.
            // The anchor is added to the layout's anchors and later handed to the fade's end
            // action.
            final ViewAnchor anchor = new ViewAnchor(ButtonItem.getView(current), layout.primaryMeasure, layout.position);
            layout.anchors.add(anchor);
            // The target does not slide. Every other item is animated on the layout's position
            // property over 150 ms with a decelerating curve.
            if (current != target) {
                final AnimationBuilder slide = AnimationBuilder.of(
                        ButtonItem.getView(current),
                        layout.getPositionProperty()
                );
                slide.interpolator = new DecelerateInterpolator(1.9f);
                slide.duration = 150L;
                slide.start();
            }
            final AnimationBuilder fadeOut = AnimationBuilder.of(
                    ButtonItem.getView(current),
                    FADE_OUT
            );
            // The end action is set before start, so it is in place when the fade finishes.
            fadeOut.endAction = PendingStateRunnable.create(layout, anchor, current);
            fadeOut.start();
        }

        // The new row goes back in at the index the old row had, keeping its place among the other
        // rows.
        layout.insertRow(newItems, index);
        for (int i = 0; i < newItems.size(); i++) {
            final ButtonItem current = newItems.get(i);
            if (i == 0) {
                target = current;
            }
            // New views start transparent. Their runnable waits until the view has been laid out,
            // and it receives the layout, the item and the first new item as the target.
            ButtonItem.getView(current).setAlpha(0);
            ViewAnimations.runWhenLaidOut(ButtonItem.getView(current), PendingPairRunnable.create(layout, current, target));
        }

        // Requests the layout pass that places the inserted row.
        layout.requestLayout();
    }

    /**
     * A control button click sends the button's action to the editor presenter.
     */
    static void onButtonClick(final ControlButton button, final View view) {
        // Sends the button's UiAction to the pricing service. The clicked view is not read.
        AppController.getPricingService().onAction(button.buttonInput);
    }

    /**
     * Each of the three top handlers sends one fixed UiAction and ignores its View parameter.
     */
    static void onTopPriceClick(final View view) {
        AppController.getPricingService().onAction(UiAction.PROJECT_TOP_PRICE);
    }

    static void onTopSelectionClick(final View view) {
        AppController.getPricingService().onAction(UiAction.PROJECT_TOP_CURRENT_SELECTION);
    }

    static void onTopLabelClick(final View view) {
        AppController.getPricingService().onAction(UiAction.PROJECT_TOP_LABEL);
    }

    /**
     * True when any of the four layouts holds an item for the button.
     */
    static boolean hasButton(LayoutGroup layouts, ControlButton oldButton) {
        return findLayout(layouts, oldButton) != null;
    }

    /**
     * Checks left, top, right and then bottom, and returns the first layout that holds the button,
     * or null. If a button were in more than one layout, the earlier one in this order would win.
     * Unlike in resetLayouts, none of the four layouts may be null here.
     */
    private static TalrerelButtonLayout findLayout(LayoutGroup layouts, ControlButton oldButton) {
        if (layouts.leftLayout.hasItem(oldButton)) {
            return layouts.leftLayout;
        } else if (layouts.topLayout.hasItem(oldButton)) {
            return layouts.topLayout;
        } else if (layouts.rightLayout.hasItem(oldButton)) {
            return layouts.rightLayout;
        } else if (layouts.bottomLayout.hasItem(oldButton)) {
            return layouts.bottomLayout;
        }
        return null;
    }

    /**
     * Empties every non-null layout and sets its distribution and sizing for the mode. Left always
     * uses END. Right uses EVEN only in WHITEPAGE_CAMERA and END otherwise. Top and bottom always
     * use EVEN with WRAP. MASK_EDITOR is the only mode in which left and right switch to FILL, so
     * in MASK_EDITOR both side layouts become END with FILL, while in WHITEPAGE_CAMERA the right
     * layout becomes EVEN with WRAP.
     */
    public static void resetLayouts(LayoutGroup layouts, Mode3d mode) {
        if (layouts.leftLayout != null) {
            // Children are removed without animation. Any fade-out has to play before this, which
            // is how ControlsAnimationListener uses it by calling it when the animation ends.
            layouts.leftLayout.removeAllViews();
            layouts.leftLayout.setRepartition(END);
            layouts.leftLayout.setExpandPolicy(mode == Mode3d.MASK_EDITOR ? FILL : WRAP);
        }
        if (layouts.rightLayout != null) {
            layouts.rightLayout.removeAllViews();
            layouts.rightLayout.setRepartition(mode == Mode3d.WHITEPAGE_CAMERA ? EVEN : END);
            layouts.rightLayout.setExpandPolicy(mode == Mode3d.MASK_EDITOR ? FILL : WRAP);
        }
        if (layouts.topLayout != null) {
            layouts.topLayout.removeAllViews();
            layouts.topLayout.setRepartition(EVEN);
            layouts.topLayout.setExpandPolicy(WRAP);
        }
        if (layouts.bottomLayout != null) {
            layouts.bottomLayout.removeAllViews();
            layouts.bottomLayout.setRepartition(EVEN);
            layouts.bottomLayout.setExpandPolicy(WRAP);
        }
    }

    /**
     * Builds one ButtonItem per button, keeping the input's size and order. Views are inflated
     * with the layout as parent for their layout params but are not added to it, and the caller
     * adds them, as replaceButtons does through insertRow.
     */
    public final List<ButtonItem> createButtons(
            final List<ControlButton> buttons, final TalrerelButtonLayout layout,
            boolean createClickListeners, boolean createHelpViews
    ) {
        final List<ButtonItem> items = Lists.newArrayListWithCapacity(buttons.size());
        for (final ControlButton button : buttons) {
            items.add(createButton(button, layout, createClickListeners, createHelpViews));
        }
        return items;
    }

    /**
     * Inflates the layout for the button's type and fills in its text, icon or content
     * description. It also picks two Tintable targets, one for the background and one for the
     * drawable. With createClickListeners set, it attaches the listener for that type and
     * registers the clickable view and the root in buttonViews and buttonContainers. Tint
     * overrides, the default enabled state and the optional help view are then applied the same
     * way for every type.
     */
    private ButtonItem createButton(
            ControlButton button,
            TalrerelButtonLayout innerLayout,
            boolean createClickListeners,
            boolean createHelpViews
    ) {
        final Context context = innerLayout.getContext();
        // attachToRoot is false, so the parent only supplies layout params and the view is added
        // later by the layout's row methods.
        final View buttonView = LayoutInflater.from(context).inflate(button.type.layoutId, innerLayout, false);
        final Tintable tintableDrawable;
        final Tintable tintableBackground;

        // Each branch assigns both final Tintable locals, because Java requires them to be
        // definitely assigned before the tint code below reads them.
        switch (button.type) {
            case BASIC:
                // For BASIC the inflated root is the button itself, so it serves as the clickable
                // view, the container and both tint targets.
                final TalrerelButton basic = (TalrerelButton) buttonView;
                tintableDrawable = basic;
                basic.setText(button.buttonText);
                basic.setCompoundDrawablesWithIntrinsicBounds(0, button.buttonIcon, 0, 0);
                if (createClickListeners) {
                    basic.setOnClickListener(ItemClickListener.create(button));
                    buttonViews.put(button, basic);
                    buttonContainers.put(button, buttonView);
                }
                tintableBackground = tintableDrawable;
                break;
            case BASIC_COUNT:
                // BASIC_COUNT tints its inner icon for the drawable and the root for the
                // background, and the whole root is the clickable view.
                final TextView count = buttonView.findViewById(R.id.fragment_visualization_controls_text);
                count.setText(button.buttonText);
                final TalrerelImageView countImage =
                        buttonView.findViewById(R.id.fragment_visualization_controls_icon);
                tintableDrawable = countImage;
                countImage.setImageResource(button.buttonIcon);
                tintableBackground = (Tintable) buttonView;
                if (createClickListeners) {
                    buttonView.setOnClickListener(ItemClickListener.create(button));
                    buttonViews.put(button, buttonView);
                    buttonContainers.put(button, buttonView);
                }
                break;
            case ICON:
            case ICON_EMPHASIS:
                // ICON and ICON_EMPHASIS share this setup and differ only in the layout they
                // inflate. The inner image button is the click target, the registered view and
                // both tint targets, while the root with its label is the container.
                final TextView textView = buttonView.findViewById(R.id.fragment_visualization_controls_text);
                TalrerelImageButton imageButton = buttonView.findViewById(R.id.fragment_visualization_controls_button);
                tintableBackground = imageButton;
                textView.setText(button.buttonText);
                imageButton.setImageResource(button.buttonIcon);
                if (createClickListeners) {
                    imageButton.setOnClickListener(ActivityItemClickListener.create(button));
                    buttonViews.put(button, imageButton);
                    buttonContainers.put(button, buttonView);
                }
                tintableDrawable = tintableBackground;
                break;
            case TOP_VIEW:
                // The root of the price strip is cast to Tintable and gets a ControlsViewHolder as
                // its tag, and that holder is read back from the tag just below.
                tintableDrawable = (Tintable) buttonView;
                ControlsViewHolder.attach(buttonView);
                if (createClickListeners) {
                    final ControlsViewHolder holder = (ControlsViewHolder) buttonView.getTag();
                    // Listen for clicks on each named area, they each correspond to one action
                    holder.labelLayouts.get(1).setOnClickListener(CollapseClickListener.instance());
                    holder.labelLayouts.get(0).setOnClickListener(ScrollTopClickListener.instance());
                    holder.labelLayouts.get(2).setOnClickListener(ExpandClickListener.instance());
                    // The state of a check box is provided from external events
                    // So, no click listener, only checked change listener, configured in holder
                    holder.selectionCheckBox.setOnCheckedChangeListener(holder.selectionListener);
                    // Both handle maps point to the root for TOP_VIEW. Section layout 3 gets no
                    // click listener, so only the check box inside it reacts.
                    buttonViews.put(button, buttonView);
                    buttonContainers.put(button, buttonView);
                }
                tintableBackground = tintableDrawable;
                break;
            case ROUND:
            case ROUND_BIG_ICON:
                // ROUND and ROUND_BIG_ICON inflate an image button as the root. With no visible
                // label, their text id becomes the content description that accessibility services
                // read.
                TalrerelImageButton simpleRoundButton = (TalrerelImageButton) buttonView;
                tintableDrawable = simpleRoundButton;
                simpleRoundButton.setImageResource(button.buttonIcon);
                simpleRoundButton.setContentDescription(context.getString(button.buttonText));
                if (createClickListeners) {
                    simpleRoundButton.setOnClickListener(ItemSelectClickListener.create(button));
                    buttonViews.put(button, simpleRoundButton);
                    buttonContainers.put(button, buttonView);
                }
                tintableBackground = tintableDrawable;
                break;
            case ROUND_COUNTER:
                // ROUND_COUNTER takes clicks on the whole root, tints the inner image for the
                // drawable and tints the root for the background.
                TalrerelImageView roundCenterButton = buttonView.findViewById(R.id.fragment_visualization_controls_button);
                tintableDrawable = roundCenterButton;
                tintableBackground = (Tintable) buttonView;
                roundCenterButton.setImageResource(button.buttonIcon);
                buttonView.setContentDescription(context.getString(button.buttonText));
                if (createClickListeners) {
                    buttonView.setOnClickListener(SectionSelectClickListener.create(button));
                    buttonViews.put(button, buttonView);
                    buttonContainers.put(button, buttonView);
                }
                break;
            case TRACKING_BUTTON:
                // TRACKING_BUTTON uses the inner marker button as the click target and both tint
                // targets, with a separate text label beside it.
                final TextView trackingLabel = buttonView.findViewById(R.id.fragment_visualization_controls_text);
                MarkerImageButton trackingButton = buttonView.findViewById(
                        R.id.fragment_visualization_controls_markerbutton
                );
                tintableBackground = trackingButton;
                trackingLabel.setText(button.buttonText);
                trackingButton.setImageResource(button.buttonIcon);
                if (createClickListeners) {
                    trackingButton.setOnClickListener(SectionDeselectClickListener.create(button));
                    buttonViews.put(button, trackingButton);
                    buttonContainers.put(button, buttonView);
                }
                tintableDrawable = trackingButton;
                break;
            default:
                // Every ButtonType value has its own branch above, so this branch is never reached
                // with the current types. It exists to give the final locals a value, and it
                // leaves both tints unset.
                tintableBackground = null;
                tintableDrawable = null;
        }

        // Tints can be overridden per button
        if (
                tintableBackground != null &&
                        button.backgroundTintOverride >= 0
        ) {
            // Only ids of zero or more are applied, and -1, the default of the five-argument
            // constructor, keeps the layout's themed tint. For example, WHITEPAGE_TAKE_PHOTO has
            // drawable tint -1 and background tint buttons_background_opaque, so only its
            // background is overridden.
            tintableBackground.setBackgroundTint(TextUtils2.getColorStateList(context, button.backgroundTintOverride));
        }

        if (
                tintableDrawable != null
                        && button.drawableTintOverride >= 0
        ) {
            tintableDrawable.setDrawableTint(TextUtils2.getColorStateList(context, button.drawableTintOverride));
        }

        // defaultState is applied to the inflated root. For ICON and TRACKING_BUTTON that root is
        // not the view kept in buttonViews. Every constant defined below has defaultState true.
        buttonView.setEnabled(button.defaultState);

        TextView helpView = null;
        // Help views are built only on request. fadeInGroups and replaceButtons pass false, so
        // their items carry a null help view.
        if (createHelpViews) {
            helpView = (TextView) LayoutInflater.from(innerLayout.getContext()).inflate(
                    R.layout.fragment_visualization_controls__help,
                    innerLayout,
                    false
            );
            // A helpText of -1 leaves the text that comes with the help layout. CART and POIC
            // receive real ids only after buttonGroupsFor or poiButtonGroupsFor has run.
            if (button.helpText >= 0) {
                helpView.setText(button.helpText);
            }
        }

        return new ButtonItem(buttonView, helpView, button);
    }

    /**
     * Adds one animator per child of parent, fading each child from its current alpha to 0. The
     * animators are not started here, so the caller plays them, for example in an AnimatorSet. A
     * null parent adds nothing.
     */
    static void fadeOutChildren(Collection<Animator> animators, ViewGroup parent) {
        if (
                parent != null
        ) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                animators.add(ObjectAnimator.ofFloat(
                        child,
                        "alpha",
                        child.getAlpha(),
                        0
                ));
            }
        }
    }

    /**
     * Creates each group's buttons with click listeners and appends them as one row of parent,
     * collecting a fade from 0 to 1 for every view. A null parent is skipped before any view is
     * created, so its buttons get no entry in the handle maps either.
     */
    private void fadeInGroups(
            Collection<Animator> animators,
            TalrerelButtonLayout parent,
            List<List<ControlButton>> buttonGroupsFor) {
        if (
                parent != null
        ) {
            for (final List<ControlButton> group : buttonGroupsFor) {
                // All items of a group are built first, so addRow receives the complete row at
                // once.
                final List<ButtonItem> items = Lists.newArrayListWithCapacity(group.size());
                for (final ControlButton item : group) {
                    items.add(createButton(
                            item,
                            parent,
                            true,
                            false
                    ));
                }
                for (final ButtonItem item : items) {
                    // Alpha is zeroed before the animator reads getAlpha, so each fade starts at 0
                    // and the view stays invisible until the caller starts the animators.
                    item.view.setAlpha(0);
                    animators.add(ObjectAnimator.ofFloat(
                            item.view,
                            "alpha",
                            item.view.getAlpha(),
                            1
                    ));
                }
                parent.addRow(items);
            }
        }
    }

    /**
     * Retrieve expected buttons for given mode
     */
    public static List<List<ControlButton>> buttonGroupsFor(
            Context context,
            final Mode3d mode
    ) {
        // Each group becomes one row in the left layout when showControls uses this list. Every
        // call below adds a single-button group, except the camera array, which has exactly one
        // element when it is used. The capacity of 4 is only an initial size.
        final List<List<ControlButton>> groups = new ArrayList<>(4);
        final boolean displayDirectSendButton = DirectSenderSettings.isEnabled(context);
        final boolean enableScreenshotGeneration = context.getResources().getBoolean(R.bool.use_screenshot_generation);
        // When the resource enables it, the screenshot tools group is always the first row, ahead
        // of the mode's own buttons, and it is added even for an unknown mode.
        if (enableScreenshotGeneration) {
            addGroup(groups, SCREENSHOTATOR_TOOLS);
        }
        switch (mode) {
            case AR:
                addGroup(groups, RESET_AR);
                // In AR, SWITCH_360 is offered only when VIEWER is among the available modes.
                if (AppPreferences.getAvailableModes3d(context).contains(Mode3d.VIEWER)) {
                    addGroup(groups, SWITCH_360);
                }
                addGroup(groups, PHOTO);
                if (displayDirectSendButton) {
                    addGroup(groups, DIRECT_SEND);
                }
                // Each check reloads the version through DataLayerFactory rather than reading a
                // cached local.
                if (DataLayerFactory.version().loadVersion().displayWebLinkIn3d) {
                    addGroup(groups, WEB);
                }
                if (DataLayerFactory.version().isCartDisplayed()) {
                    addGroup(groups, CART);
                }
                if (DataLayerFactory.version().loadVersion().enableUserCaptures) {
                    addGroup(groups, PROJECT_CREATE_CAPTURE);
                }
                break;
            case VIEWER:
                addGroup(groups, RESET);
                final ControlButton[] cameraButtons = visibleCameraButtons(context);
                // One camera option shows that button directly, two options collapse into the
                // CAMERA_MODES button, and no option adds no group. For example, with AR available
                // and the white page disabled, cameraButtons is [SWITCH_AR] and becomes its own
                // row.
                if (cameraButtons.length == 1) {
                    addGroup(groups, cameraButtons);
                } else if (cameraButtons.length > 1) {
                    addGroup(groups, CAMERA_MODES);
                }
                addGroup(groups, PHOTO);
                if (displayDirectSendButton) {
                    addGroup(groups, DIRECT_SEND);
                }
                if (DataLayerFactory.version().loadVersion().displayWebLinkIn3d) {
                    addGroup(groups, WEB);
                }
                if (DataLayerFactory.version().isCartDisplayed()) {
                    addGroup(groups, CART);
                }
                // Here rooms are created only when projects are displayed, whereas AR offers
                // PROJECT_CREATE_CAPTURE under the user capture flag.
                if (DataLayerFactory.version().areProjectsDisplayed()) {
                    addGroup(groups, PROJECT_CREATE_ROOM);
                }
                break;
            case FREEZE:
                // FREEZE always offers SWITCH_AR, without consulting visibleCameraButtons.
                addGroup(groups, SWITCH_AR);
                addGroup(groups, PHOTO);
                if (displayDirectSendButton) {
                    addGroup(groups, DIRECT_SEND);
                }
                if (DataLayerFactory.version().isCartDisplayed()) {
                    addGroup(groups, CART);
                }
                if (DataLayerFactory.version().loadVersion().enableUserCaptures) {
                    addGroup(groups, PROJECT_EDIT);
                }
                break;
            case FREEZE_WHITE_PAGE:
                // FREEZE_WHITE_PAGE yields SWITCH_360, PHOTO, then the optional direct send, cart
                // and project groups. FREEZE_PRECOMPUTED yields the same list without SWITCH_360.
                addGroup(groups, SWITCH_360);
                // Falls through to the precomputed freeze buttons
            case FREEZE_PRECOMPUTED:
                addGroup(groups, PHOTO);
                if (displayDirectSendButton) {
                    addGroup(groups, DIRECT_SEND);
                }
                if (DataLayerFactory.version().isCartDisplayed()) {
                    addGroup(groups, CART);
                }
                if (DataLayerFactory.version().areProjectsDisplayed()) {
                    addGroup(groups, PROJECT_CREATE_ROOM);
                }
                break;
            case WHITEPAGE_CAMERA:
            case WHITEPAGE_EDITOR:
                addGroup(groups, WHITEPAGE_CANCEL);
                break;
            case MASK_EDITOR:
                addGroup(groups, DRAWING_CLEAR);
                addGroup(groups, DRAWING_UNDO);
                addGroup(groups, DRAWING_REDO);
                break;
            case ERASER:
                addGroup(groups, ERASER_CORRECTION_CANCEL);
                break;
            case EXPOSURE_FIX:
                addGroup(groups, EXPOSURE_CORRECTION_CANCEL);
                break;
            case LINE_EDITOR:
                addGroup(groups, LINE_EDITOR_CLEAR);
                break;
            // VERTICALITY has no left buttons, because its RESET and validate buttons come from
            // poiButtonGroupsFor.
            case VERTICALITY:
                break;
            default:
                // An unknown mode is reported as an error rather than thrown. The groups collected
                // so far are returned, which is at most the screenshot group.
                AppController.getSettings().onReport(
                        ReportBuilder.error(
                                new IllegalStateException("Unknown 3D  mode")
                        ).report
                );
                break;
        }

        // Adapt cart content and dynamic resources depending on app version
        CART.buttonText = CartResources.getCartStringId(context, CartResources.CartMessage.buttonCart);
        CART.helpText = CartResources.getCartStringId(context, CartResources.CartMessage.helpButtonCart);
        CART.buttonIcon = CartResources.getCartDrawableId(context, CartResources.CartAction.addAction);

        return groups;
    }

    /**
     * Retrieve expected buttons for given mode
     */
    public static List<List<ControlButton>> poiButtonGroupsFor(
            Context context,
            final Mode3d mode
    ) {
        // Builds the groups that showControls places in the right layout. AR, VIEWER and every
        // freeze mode get POI buttons, themes and furniture together, while the editor modes get
        // their confirm and reset actions instead.
        final List<List<ControlButton>> groups = new ArrayList<>(4);
        switch (mode) {
            case AR:
                // In AR with displayPoii and POIC enabled and multimeuble disabled, the result is
                // [[POII], [POIC], [THEMES]].
                final boolean displayPoii =
                        DataLayerFactory.version().loadVersion().displayPoii;
                if (displayPoii) {
                    addGroup(groups, POII);
                }
                if (DataLayerFactory.version().canDisplayPoic()) {
                    addGroup(groups, POIC);
                }
                addGroup(groups, THEMES);
                if (DataLayerFactory.version().loadVersion().enableMultimeuble) {
                    addGroup(groups, ADD_FURNITURE);
                }
                break;
            case VIEWER:
                if (DataLayerFactory.version().loadVersion().displayPoii) {
                    addGroup(groups, POII);
                }
                if (DataLayerFactory.version().canDisplayPoic()) {
                    addGroup(groups, POIC);
                }
                addGroup(groups, THEMES);
                if (DataLayerFactory.version().loadVersion().enableMultimeuble) {
                    addGroup(groups, ADD_FURNITURE);
                }
                break;
            case FREEZE_WHITE_PAGE:
            case FREEZE:
            case FREEZE_PRECOMPUTED:
                if (DataLayerFactory.version().loadVersion().displayPoii) {
                    addGroup(groups, POII);
                }
                if (DataLayerFactory.version().canDisplayPoic()) {
                    addGroup(groups, POIC);
                }
                addGroup(groups, THEMES);
                if (DataLayerFactory.version().loadVersion().enableMultimeuble) {
                    addGroup(groups, ADD_FURNITURE);
                }
                break;
            case WHITEPAGE_CAMERA:
                addGroup(groups, WHITEPAGE_TAKE_PHOTO);
                break;
            case WHITEPAGE_EDITOR:
                // WHITEPAGE_EDITOR has no right buttons, so the right layout stays empty in that
                // mode.
                break;
            case MASK_EDITOR:
                addGroup(groups, DRAWING_VALIDATE);
                break;
            case ERASER:
                addGroup(groups, ERASER_CORRECTION_RESET);
                addGroup(groups, ERASER_CORRECTION_APPLY);
                addGroup(groups, ERASER_CORRECTION_VALIDATE);
                break;
            case EXPOSURE_FIX:
                addGroup(groups, EXPOSURE_CORRECTION_RESET);
                addGroup(groups, EXPOSURE_CORRECTION_APPLY);
                addGroup(groups, EXPOSURE_CORRECTION_VALIDATE);
                break;
            case LINE_EDITOR:
                addGroup(groups, LINE_EDITOR_VALIDATE_RESULT);
                break;
            case VERTICALITY:
                addGroup(groups, RESET);
                addGroup(groups, VERTICALITY_VALIDATE);
                break;
            default:
                AppController.getSettings().onReport(
                        ReportBuilder.error(
                                new IllegalStateException("Unknown 3D  mode")
                        ).report
                );
                break;
        }

        // Adapt cart content depending on app version
        POIC.buttonText = CartResources.getCartStringId(context, CartResources.CartMessage.buttonPoic);
        POIC.helpText = CartResources.getCartStringId(context, CartResources.CartMessage.helpButtonPoic);

        return groups;
    }

    /**
     * Returns a single TOP_VIEW group for AR, VIEWER and the freeze modes and no group otherwise,
     * and updates the static topViewVisible flag to match. For example, VIEWER gives [[TOP_VIEW]]
     * and sets the flag to true, while MASK_EDITOR gives an empty list and sets it to false.
     */
    static List<List<ControlButton>> topViewGroupsFor(Mode3d mode) {
        final List<List<ControlButton>> groups = new ArrayList<>(1);
        // The flag is cleared first, so every mode that adds no top view, including an unknown
        // one, leaves it false.
        topViewVisible = false;
        switch (mode) {
            case AR:
            case VIEWER:
            case FREEZE_WHITE_PAGE:
            case FREEZE:
            case FREEZE_PRECOMPUTED:
                topViewVisible = true;
                addGroup(groups, TOP_VIEW);
                if (DataLayerFactory.version().loadVersion().displayAdvancedSettings) {
                }
                break;
            case WHITEPAGE_CAMERA:
            case WHITEPAGE_EDITOR:
            case MASK_EDITOR:
            case ERASER:
            case EXPOSURE_FIX:
            case LINE_EDITOR:
            case VERTICALITY:
                break;
            default:
                AppController.getSettings().onReport(
                        ReportBuilder.error(
                                new IllegalStateException("Unknown 3D  mode")
                        ).report
                );
                break;
        }

        return groups;
    }

    /**
     * Returns an empty list for every mode. The switch only reports modes that it does not list.
     */
    static List<List<ControlButton>> emptyGroupsFor(
            final Mode3d mode
    ) {
        final List<List<ControlButton>> groups = new ArrayList<>(1);
        switch (mode) {
            case FREEZE_WHITE_PAGE:
            case FREEZE:
            case FREEZE_PRECOMPUTED:
            case VIEWER:
            case AR:
            case WHITEPAGE_CAMERA:
            case WHITEPAGE_EDITOR:
            case MASK_EDITOR:
            case ERASER:
            case EXPOSURE_FIX:
            case LINE_EDITOR:
            case VERTICALITY:
                break;
            default:
                AppController.getSettings().onReport(
                        ReportBuilder.error(
                                new IllegalStateException("Unknown 3D  mode")
                        ).report
                );
                break;
        }

        return groups;
    }

    /**
     * Wraps the given buttons in a new mutable list and appends it as one group. Passing an array,
     * as buttonGroupsFor does with cameraButtons, puts all of its elements into the same group.
     */
    private static void addGroup(List<List<ControlButton>> groups, ControlButton... buttons) {
        groups.add(Lists.newArrayList(buttons));
    }

    /**
     * Ties each visual style to the layout resource that createButton inflates. The switch in
     * createButton decides which inner views of that layout are looked up, so a new type needs
     * both a layout id and a branch there.
     */
    private enum ButtonType {
        BASIC(R.layout.fragment_visualization_controls_basic),
        BASIC_COUNT(R.layout.fragment_visualization_controls_count),
        ICON(R.layout.fragment_visualization_controls_icon),
        ICON_EMPHASIS(R.layout.fragment_visualization_controls_icon_emphasis),
        TOP_VIEW(R.layout.fragment_visualization_controls_price),
        ROUND(R.layout.fragment_visualization_controls_round),
        ROUND_BIG_ICON(R.layout.fragment_visualization_controls_round_big_icon),
        ROUND_COUNTER(R.layout.fragment_visualization_controls_round_counter),
        TRACKING_BUTTON(R.layout.fragment_visualization_controls_trackingbutton);
        private final int layoutId;
        ButtonType(final int layoutId) {
            this.layoutId = layoutId;
        }
    }

    /**
     * Controls displayed on visualization, 3D and 2D.
     * <p>
     * All controls are automatically created and removed from layouts from each mode definition:
     * Mode changes destroy current layout controls and create new ones.
     * <p>
     * To update a control visually (for instance, locking it or indicating some state),
     * reference it globally here.
     */
    public enum ControlButton {
        /**
         * The eight-argument form takes type, label, icon, action, help text, drawable tint,
         * background tint and default enabled state. The five-argument form uses -1, -1 and true
         * for the last three.
         */
        ADD_FURNITURE(
                ButtonType.ROUND,
                R.string.button_add_furniture_help,
                R.drawable.ic_action_add,
                UiAction.ADD_FURNITURE,
                R.string.button_add_furniture_help,
                R.color.button_themable_neutral_top_color,
                R.color.buttons_themable_neutral_background,
                true
        ),
        CAMERA_MODES(
                ButtonType.ICON,
                R.string.button_switch_to_cam,
                R.drawable.ic_switch_cam,
                UiAction.CAMERA_MODES,
                R.string.button_switch_help
        ),
        /**
         * Sends the same CAMERA_MODES action as CAMERA_MODES, with a close label and a
         * previous-item icon.
         */
        CAMERA_MODES_OPENED(
                ButtonType.ICON,
                R.string.button_switch_close,
                R.drawable.ic_previous_item,
                UiAction.CAMERA_MODES,
                R.string.button_switch_help
        ),
        /**
         * Label, icon and help are -1 here, and buttonGroupsFor resolves them at runtime from
         * CartResources.
         */
        CART(
                ButtonType.ICON_EMPHASIS,
                -1,
                -1,
                UiAction.CART,
                -1
        ),
        CAPTURE_EDIT(
                ButtonType.ICON,
                R.string.button_capture_edit,
                R.drawable.ic_edit,
                UiAction.EDIT_CAPTURE,
                R.string.button_capture_edit_help
        ),
        DIRECT_SEND(
                ButtonType.ICON_EMPHASIS,
                R.string.button_direct_project_send,
                R.drawable.ic_send,
                UiAction.DIRECT_SEND,
                R.string.button_direct_project_send_help
        ),
        DRAWING_CLEAR(
                ButtonType.ICON,
                R.string.button_drawing_clear,
                R.drawable.ic_delete,
                UiAction.DRAWING_CLEAR,
                R.string.button_drawing_clear_help
        ),
        DRAWING_VALIDATE(
                ButtonType.ICON,
                R.string.button_drawing_validate,
                R.drawable.ic_save,
                UiAction.DRAWING_VALIDATE,
                R.string.button_drawing_validate_help
        ),
        DRAWING_REDO(
                ButtonType.ICON,
                R.string.button_drawing_redo,
                R.drawable.ic_redo,
                UiAction.DRAWING_REDO,
                R.string.button_drawing_redo_help
        ),
        DRAWING_UNDO(
                ButtonType.ICON,
                R.string.button_drawing_undo,
                R.drawable.ic_undo,
                UiAction.DRAWING_UNDO,
                R.string.button_drawing_undo_help
        ),
        ERASER_CORRECTION_APPLY(
                ButtonType.ICON,
                R.string.button_eraser_fix_apply,
                R.drawable.ic_eraser,
                UiAction.ERASER_FIX_APPLY,
                R.string.button_eraser_fix_apply_help
        ),
        ERASER_CORRECTION_CANCEL(
                ButtonType.ICON,
                R.string.button_eraser_fix_cancel,
                R.drawable.ic_delete,
                UiAction.ERASER_FIX_CANCEL,
                R.string.button_eraser_fix_cancel_help
        ),
        ERASER_CORRECTION_RESET(
                ButtonType.ICON,
                R.string.button_eraser_fix_reset,
                R.drawable.ic_track,
                UiAction.ERASER_FIX_RESET,
                R.string.button_eraser_fix_reset_help
        ),
        ERASER_CORRECTION_VALIDATE(
                ButtonType.ICON,
                R.string.button_eraser_fix_validate,
                R.drawable.ic_save,
                UiAction.ERASER_FIX_VALIDATE,
                R.string.button_eraser_fix_validate_help
        ),
        EXPOSURE_CORRECTION_APPLY(
                ButtonType.ICON,
                R.string.button_exposure_fix_apply,
                R.drawable.ic_exposure,
                UiAction.EXPOSURE_FIX_APPLY,
                R.string.button_exposure_fix_apply_help
        ),
        EXPOSURE_CORRECTION_CANCEL(
                ButtonType.ICON,
                R.string.button_exposure_fix_cancel,
                R.drawable.ic_delete,
                UiAction.EXPOSURE_FIX_CANCEL,
                R.string.button_exposure_fix_cancel_help
        ),
        EXPOSURE_CORRECTION_RESET(
                ButtonType.ICON,
                R.string.button_exposure_fix_reset,
                R.drawable.ic_track,
                UiAction.EXPOSURE_FIX_RESET,
                R.string.button_exposure_fix_reset_help
        ),
        EXPOSURE_CORRECTION_VALIDATE(
                ButtonType.ICON,
                R.string.button_exposure_fix_validate,
                R.drawable.ic_save,
                UiAction.EXPOSURE_FIX_VALIDATE,
                R.string.button_exposure_fix_validate_help
        ),
        LINE_EDITOR_CLEAR(
                ButtonType.ICON,
                R.string.button_drawing_clear,
                R.drawable.ic_delete,
                UiAction.LINE_EDITOR_CLEAR,
                R.string.button_drawing_clear_help
        ),
        LINE_EDITOR_VALIDATE_RESULT(
                ButtonType.ICON,
                R.string.button_drawing_validate,
                R.drawable.ic_save,
                UiAction.LINE_EDITOR_VALIDATE_RESULT,
                R.string.button_drawing_validate_help
        ),
        /**
         * Label and help stay -1 until poiButtonGroupsFor assigns them. Only the drawable tint is
         * overridden, and the background keeps the theme tint.
         */
        POIC(
                ButtonType.ICON,
                -1,
                R.drawable.ic_config_accessories,
                UiAction.POIC,
                -1,
                R.color.icons_tint_darker_no_pressed,
                -1,
                true
        ),
        POII(
                ButtonType.ICON,
                R.string.button_poii,
                R.drawable.ic_poii,
                UiAction.POII,
                R.string.button_poii_help,
                R.color.icons_tint_darker_no_pressed,
                -1,
                true
        ),
        SCREENSHOTATOR_TOOLS(
                ButtonType.ICON,
                R.string.button_screenshotator,
                R.drawable.ic_edit,
                UiAction.SCREENSHOTATOR_TOOLS_OPENING,
                R.string.button_screenshotator_help
        ),
        /**
         * TOP_VIEW has zero text and icon ids and a null action. createButton's TOP_VIEW branch
         * reads none of them and wires click listeners on the section layouts instead.
         */
        TOP_VIEW(
                ButtonType.TOP_VIEW,
                0,
                0,
                null,
                -1
        ),
        /**
         * PROJECT_CREATE_CAPTURE and PROJECT_CREATE_ROOM send the same PROJECT_CREATE action and
         * differ in icon and tints.
         */
        PROJECT_CREATE_CAPTURE(
                ButtonType.ROUND,
                R.string.button_capture_take_help,
                R.drawable.ic_action_pause,
                UiAction.PROJECT_CREATE,
                R.string.button_capture_take_help,
                R.color.button_themable_neutral_top_color,
                R.color.buttons_themable_neutral_background,
                true
        ),
        PROJECT_CREATE_ROOM(
                ButtonType.ROUND,
                R.string.button_project_create_help,
                R.drawable.ic_action_projects,
                UiAction.PROJECT_CREATE,
                R.string.button_project_create_help,
                -1,
                -1,
                true
        ),
        PROJECT_EDIT(
                ButtonType.ROUND,
                R.string.button_project_edit_help,
                R.drawable.ic_action_edit,
                UiAction.PROJECT_EDIT,
                R.string.button_project_edit_help,
                -1,
                -1,
                true
        ),
        REMOVE_FURNITURE(
                ButtonType.ROUND,
                R.string.button_remove_furniture,
                R.drawable.ic_action_remove,
                UiAction.REMOVE_FURNITURE,
                R.string.button_remove_furniture_help,
                R.color.button_cancel_top_color,
                R.color.buttons_background_cancel,
                true
        ),
        REPLACE_FURNITURE(
                ButtonType.ROUND,
                R.string.button_replace_furniture,
                R.drawable.ic_action_replace,
                UiAction.REPLACE_FURNITURE,
                R.string.button_replace_furniture_help,
                R.color.button_themable_neutral_top_color,
                R.color.buttons_themable_neutral_background,
                true
        ),
        RESET(
                ButtonType.ICON,
                R.string.button_reset,
                R.drawable.ic_track,
                UiAction.RESET,
                R.string.button_reset_help
        ),
        /**
         * Shares the RESET action with RESET but uses the tracking-button layout with a marker
         * image button.
         */
        RESET_AR(
                ButtonType.TRACKING_BUTTON,
                R.string.button_ar_reset,
                R.drawable.ic_track,
                UiAction.RESET,
                R.string.button_ar_reset_help
        ),
        SETTINGS(
                ButtonType.BASIC,
                R.string.button_settings,
                0,
                UiAction.SETTINGS,
                -1
        ),
        /**
         * SWITCH_360 and SWITCH_AR both send SWITCH_3D and differ only in label and icon.
         */
        SWITCH_360(
                ButtonType.ICON,
                R.string.button_switch_to_360,
                R.drawable.ic_switch_360,
                UiAction.SWITCH_3D,
                R.string.button_switch_help
        ),
        SWITCH_AR(
                ButtonType.ICON,
                R.string.button_switch_to_cam,
                R.drawable.ic_switch_cam,
                UiAction.SWITCH_3D,
                R.string.button_switch_help
        ),
        THEMES(
                ButtonType.ICON,
                R.string.button_themes,
                R.drawable.ic_config_shades,
                UiAction.THEMES,
                R.string.button_themes_help
        ),
        PHOTO(
                ButtonType.ICON,
                R.string.button_photo,
                R.drawable.ic_photo,
                UiAction.PHOTO,
                R.string.button_photo_help
        ),
        VERTICALITY_VALIDATE(
                ButtonType.ICON,
                R.string.button_verticality_validate,
                R.drawable.ic_save,
                UiAction.VERTICALITY_VALIDATE,
                R.string.button_verticality_validate_help
        ),
        WEB(
                ButtonType.ICON,
                R.string.button_web,
                R.drawable.ic_web,
                UiAction.WEB,
                R.string.button_web_help
        ),
        WHITEPAGE_OPEN_CAMERA(
                ButtonType.ICON,
                R.string.button_whitepage_open_camera,
                R.drawable.ic_whitepage,
                UiAction.WHITEPAGE_OPEN_CAMERA,
                R.string.button_whitepage_open_camera_help
        ),
        WHITEPAGE_TAKE_PHOTO(
                ButtonType.ROUND_BIG_ICON,
                R.string.button_whitepage_take_photo_help,
                R.drawable.ic_photo,
                UiAction.WHITEPAGE_TAKE_PHOTO,
                R.string.button_whitepage_take_photo_help,
                -1,
                R.color.buttons_background_opaque,
                true
        ),
        WHITEPAGE_CANCEL(
                ButtonType.ICON,
                R.string.button_whitepage_cancel,
                R.drawable.ic_action_close,
                UiAction.WHITEPAGE_CANCEL,
                R.string.button_whitepage_cancel_help,
                R.color.button_cancel_stronger_top_color,
                R.color.buttons_background_cancel_stronger,
                true
        );
        /**
         * Selects both the inflated layout and the branch of createButton that is used.
         */
        private final ButtonType type;
        // Labels and icons can be changed at runtime (see cart and camera buttons)
        private int buttonText;
        /**
         * Rewritten for CART by buttonGroupsFor.
         */
        private int buttonIcon;
        /**
         * The action that onButtonClick sends. It is null for TOP_VIEW.
         */
        private final UiAction buttonInput;
        /**
         * Read only when help views are built, and -1 skips setting the text. Rewritten for CART
         * and POIC at runtime.
         */
        private int helpText;
        /**
         * The tint overrides are color resource ids, or -1 to keep the theme tint.
         */
        private final int drawableTintOverride;
        private final int backgroundTintOverride;
        /**
         * The initial enabled state that createButton sets on the root view.
         */
        private final boolean defaultState;
        ControlButton(
                ButtonType type,
                int buttonText,
                int buttonIcon,
                UiAction buttonInput,
                int helpText
        ) {
            this(
                    type, buttonText, buttonIcon, buttonInput, helpText,
                    // Default themed tints
                    -1, -1,
                    // Enabled
                    true
            );
        }
        ControlButton(
                ButtonType type,
                int buttonText,
                int buttonIcon,
                UiAction buttonInput,
                int helpText,
                int drawableTintOverride,
                int backgroundTintOverride,
                boolean defaultState
        ) {
            this.type = type;
            this.buttonText = buttonText;
            this.buttonIcon = buttonIcon;
            this.buttonInput = buttonInput;
            this.helpText = helpText;
            this.drawableTintOverride = drawableTintOverride;
            this.backgroundTintOverride = backgroundTintOverride;
            this.defaultState = defaultState;
        }
    }

    /**
     * Callback that showControls runs right after it starts its fades.
     */
    interface OnComplete {
        void onComplete();
    }

    /**
     * View holder attached as the tag of the TOP_VIEW control. It owns four sections, indexed 0 to
     * 3 in labelLayouts, with three dividers, 0 to 2, between them, and it remembers whether each
     * section was last shown. All sections and dividers start hidden, and a section animates only
     * when its requested visibility changes.
     */
    static final class ControlsViewHolder {
        private final Map<Integer, View> labelLayouts = Maps.newHashMap();
        private final Map<Integer, View> dividers = Maps.newHashMap();
        /**
         * Last requested visibility per section index. A missing key counts as hidden, which
         * matches the GONE state set in the constructor.
         */
        private final Map<Integer, Boolean> visibilityFlags = Maps.newHashMap();
        private final TextView labelView;
        private final TextView secondaryLabelView;
        private final TextView selectionLabelView;
        private final CheckBox selectionCheckBox;
        /**
         * Kept in a field so setSelectionChecked can detach and reattach the same listener.
         */
        private final CompoundButton.OnCheckedChangeListener selectionListener = SelectionChangeListener.instance();
        /**
         * Used when a section is shown or hidden, while fadeTransition is used for text changes
         * inside a section.
         */
        private final TransitionSet transitions = new TransitionSet();
        private final Transition fadeTransition;
        /**
         * Not assigned anywhere in this class, so it starts as null.
         */
        PriceMode priceMode;
        final TextView priceLegendView;

        enum PriceMode {
            INDICATIVE_PRICE_SIMPLE,
            INDICATIVE_PRICE_VARIANTS
        }

        /**
         * Sends PROJECT_TOP_MULTISELECTION and reads neither of its parameters.
         */
        static void onSelectionChanged(final CompoundButton compoundButton, final boolean isChecked) {
            AppController.getPricingService().onAction(UiAction.PROJECT_TOP_MULTISELECTION);
        }

        /**
         * Has to run before createButton reads the tag back in its TOP_VIEW branch.
         */
        static void attach(View view) {
            view.setTag(new ControlsViewHolder(view));
        }

        /**
         * Looks up the section layouts, dividers and text views once, so the setters need no
         * further findViewById calls.
         */
        private ControlsViewHolder(View view) {
            final Transition explodeTransition = new Fade(2)
                    .setInterpolator(new DecelerateInterpolator(0.5f))
                    .setDuration(200);
            final Transition bounceTransition = new ChangeBounds()
                    .setInterpolator(new OvershootInterpolator(1.0f))
                    .setDuration(300);
            final Transition collapseTransition = new Fade(1)
                    .setInterpolator(new DecelerateInterpolator(0.5f))
                    .setDuration(200);
            // The three transitions are combined into one set that is passed to
            // beginDelayedTransition when a section changes visibility, so fades and bounds
            // changes of neighbouring views animate in one pass.
            transitions.addTransition(explodeTransition)
                    .addTransition(bounceTransition)
                    .addTransition(collapseTransition);
            // Text changes fade the old text out and then the new text in, over 200 ms.
            fadeTransition = new ChangeText().setChangeBehavior(ChangeText.CHANGE_BEHAVIOR_OUT_IN).setDuration(200);

            dividers.put(0, view.findViewById(R.id.fragment_visualization_controls_divider));
            dividers.put(1, view.findViewById(R.id.fragment_visualization_controls_divider1));
            dividers.put(2, view.findViewById(R.id.fragment_visualization_controls_divider2));

            labelLayouts.put(0, view.findViewById(R.id.fragment_visualization_controls_label_layout));
            labelLayouts.put(1, view.findViewById(R.id.fragment_visualization_controls_price_layout));
            labelLayouts.put(2, view.findViewById(R.id.fragment_visualization_controls_selection_label_layout));
            labelLayouts.put(3, view.findViewById(R.id.fragment_visualization_controls_selection_activation_layout));

            labelView = view.findViewById(R.id.fragment_visualization_controls_label);
            secondaryLabelView = view.findViewById(R.id.fragment_visualization_controls_secondary_label);
            priceLegendView = (TextView) view.findViewById(R.id.fragment_visualization_controls_price_legend);
            selectionLabelView = view.findViewById(R.id.fragment_visualization_controls_selection_label);
            selectionCheckBox = view.findViewById(R.id.fragment_visualization_controls_selection_activation);

            // Every section and divider starts GONE, consistent with an empty visibilityFlags map.
            for (final View labelLayout : labelLayouts.values()) {
                labelLayout.setVisibility(View.GONE);
            }
            for (final View divider : dividers.values()) {
                divider.setVisibility(View.GONE);
            }
        }

        /**
         * Hide or show a labeled item.
         * <p>
         * Only animate when current state is different from new state.
         *
         * @param isShown       {@code true} to animate in (show), {@code false} to animate out (hide)
         * @param sectionIndice Section index (0 to 3)
         * @param onComplete    Called when the section is shown, with {@code true} if it just appeared
         */
        private void animateSection(final boolean isShown, final int sectionIndice, final ListCallback<Boolean> onComplete) {
            // A section that was never set counts as hidden.
            final boolean itemShown = visibilityFlags.containsKey(sectionIndice) && visibilityFlags.get(sectionIndice);
            final boolean animate = itemShown != isShown;
            // On a new holder, setLabel(true, "A") finds section 0 hidden, so it sets the text and
            // reveals the section. A second setLabel(true, "B") finds it shown and only fades the
            // text. setLabel(false, ...) hides the section and leaves its text unchanged.
            if (animate) {
                if (isShown) {
                    // The content callback runs before the visibility change, so the section
                    // already carries its new content when it appears.
                    onComplete.call(true);
                }
                final View label = labelLayouts.get(sectionIndice);
                // updateDividers uses isShown for this section instead of the stored flag, so it
                // can run before visibilityFlags is updated.
                updateDividers(sectionIndice, isShown);
                // beginDelayedTransition captures the parent's current state, so the visibility
                // change that follows is animated with the combined transition.
                TransitionManager.beginDelayedTransition((ViewGroup) label.getParent(), transitions);
                label.setVisibility(isShown ? View.VISIBLE : View.GONE);
                visibilityFlags.put(sectionIndice, isShown);
                updateDividers(sectionIndice, isShown);
            } else if (isShown) {
                // When the section is already shown, only its content is updated, with justShown
                // false. A hidden section that stays hidden calls nothing.
                onComplete.call(false);
            }
        }

        /**
         * Section 1. The text is set when the section has just appeared or was already visible,
         * and not when it is being hidden.
         */
        final void setSecondaryLabel(final boolean isShown, final String title) {
            animateSection(isShown, 1, justShown -> {
                TransitionManager.beginDelayedTransition((ViewGroup) secondaryLabelView.getParent(), fadeTransition);
                secondaryLabelView.setText(title);
            });
        }

        /**
         * Section 0, with the same rules as setSecondaryLabel.
         */
        final void setLabel(final boolean isShown, final String title) {
            animateSection(isShown, 0, justShown -> {
                TransitionManager.beginDelayedTransition((ViewGroup) labelView.getParent(), fadeTransition);
                labelView.setText(title);
            });
        }

        /**
         * Section 2, with the same rules as the other text setters.
         */
        final void setSelectionLabel(final boolean isShown, final String title) {
            animateSection(isShown, 2, justShown -> {
                TransitionManager.beginDelayedTransition((ViewGroup) selectionLabelView.getParent(), fadeTransition);
                selectionLabelView.setText(title);
            });
        }

        /**
         * Section 3. Unlike the text setters, it updates the check box without a transition.
         */
        final void setSelectionChecked(final boolean isShown, final boolean checked) {
            animateSection(isShown, 3, justShown -> {
                // Do not send a check-change action (that will be redundant since there is already one)
                selectionCheckBox.setOnCheckedChangeListener(null);
                selectionCheckBox.setChecked(checked);
                // Reattaching the listener afterwards keeps user taps reporting as before.
                selectionCheckBox.setOnCheckedChangeListener(selectionListener);
            });
        }

        /**
         * Let dividers appear between visible sections
         *
         * @param prepostedSection Section about to be shown or hidden
         * @param preparingIn      Visibility state expected for that section
         */
        private void updateDividers(final int prepostedSection, final boolean preparingIn) {
            // Dividers are separating items
            // If there are labels A, B, C and D, A to C have a divider (0, 1, 2), C to D (D = nothing after) has not (3)
            // So compute index of last displayed element
            final List<Integer> shownSections = Lists.newArrayList();
            // Sections 0 and 2 shown, with section 3 about to appear, give [0, 2, 3]. Dropping the
            // last leaves [0, 2], so dividers 0 and 2 become visible and divider 1 is hidden.
            for (int i = 0; i <= 3; i++) {
                // Use expected-shown value for the batch
                if (i == prepostedSection) {
                    if (preparingIn) {
                        shownSections.add(i);
                    }
                } else if (visibilityFlags.containsKey(i) && visibilityFlags.get(i)) {
                    shownSections.add(i);
                }
            }
            // No divider after the last shown section
            if (!shownSections.isEmpty()) {
                // With only one shown section the list becomes empty, and every divider is hidden.
                shownSections.remove(shownSections.size() - 1);
            }
            // dividers has only keys 0 to 2, so section 3 never has a divider after it.
            for (final Map.Entry<Integer, View> divider : dividers.entrySet()) {
                divider.getValue().setVisibility(shownSections.contains(divider.getKey()) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Holds the four layouts that receive controls. Left and right are public, while top and
     * bottom are package-private. resetLayouts, fadeInGroups and replaceButtonView skip null
     * entries, whereas findLayout and clearLayouts use all four directly.
     */
    public static final class LayoutGroup {
        public TalrerelButtonLayout leftLayout;
        public TalrerelButtonLayout rightLayout;
        TalrerelButtonLayout topLayout;
        TalrerelButtonLayout bottomLayout;
    }
}
