package com.talrerel.osmose.android.mvp.screens;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.navigation.NavigationStack;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationMode;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Field;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract of a screen presenter that drives a navigation stack of ITEM and a bar of ACTION
 * buttons. Views register with {@link #addListener(Object)} and leave with
 * {@link #removeListener(Object)}.
 */
public interface BaseFragmentContract<ITEM extends NavigationStack.StackItem, ACTION> {

    void addListener(Object listener);

    void removeListener(Object listener);

    /**
     * Binds the presenter to a view's container.
     *
     * @param page            Index of the view's page.
     * @param containerId     Container of the navigation fragments.
     * @param mode            How the view was opened.
     * @param fragmentManager Manager of the container.
     */
    void setup(int page, int containerId, BaseFragment.OpeningMode mode, FragmentManager fragmentManager);

    /** Marks an action as activated while its panel is open. */
    void addSearch(ACTION action);

    void removeSearch(ACTION action);

    /** Goes back to the first item of the navigation stack. */
    void showRoot();

    /**
     * The state of a screen that outlives its views: the navigation stack, the search being
     * edited, which action buttons are shown, and the measured heights the views restore.
     */
    abstract class State<ITEM extends NavigationStack.StackItem, ACTION, SEARCH extends Search>
            implements Serializable {
        /** Visible and activated action buttons. */
        public final Actions<ACTION> actions = new Actions<>();
        /** Current search; created once by {@link #createSearch()}. */
        public final SEARCH search = createSearch();
        /** Height of the bottom buttons bar, kept as the largest measured. */
        public int bottomHeight;
        /** Scroll position of the search fields. */
        public int height;
        /** Navigation stack driven by the presenter; rebuilt with the views. */
        public transient NavigationStack<ITEM> navigationFragment;
        /** Container of the navigation stack's fragments. */
        public int containerId;

        protected abstract SEARCH createSearch();
    }

    /**
     * Visible and activated flags per action.
     */
    final class Actions<ACTION> implements Serializable {
        private final Set<ACTION> visible = Sets.newHashSet();
        private final Set<ACTION> activated = Sets.newHashSet();

        public final void setVisible(final ACTION action, final boolean isVisible) {
            if (isVisible) {
                visible.add(action);
            } else {
                visible.remove(action);
            }
        }

        public final boolean isVisible(final ACTION action) {
            return visible.contains(action);
        }

        public final void setActivated(final ACTION action, final boolean isActivated) {
            if (isActivated) {
                activated.add(action);
            } else {
                activated.remove(action);
            }
        }

        public final boolean isActivated(final ACTION action) {
            return activated.contains(action);
        }
    }

    /**
     * A bar of buttons keyed by action. The bar slides in when a button becomes visible and out
     * when none is.
     */
    final class ButtonGroup {
        public final ViewGroup layout;
        private final int showAnimation;
        private final int hideAnimation;
        private final Map<Object, View> buttons;

        public ButtonGroup(final View layout, final int showAnimation, final int hideAnimation,
                           final Map<Object, View> buttons) {
            this.layout = (ViewGroup) layout;
            this.showAnimation = showAnimation;
            this.hideAnimation = hideAnimation;
            this.buttons = Maps.newHashMap(buttons);
        }

        public final View getButton(final Object key) {
            return buttons.get(key);
        }

        public final void setButtonVisible(final Object key, final boolean visible) {
            final View button = buttons.get(key);
            if (button != null) {
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            boolean anyVisible = false;
            for (final View view : buttons.values()) {
                anyVisible |= view != null && view.getVisibility() == View.VISIBLE;
            }
            final boolean shown = layout.getVisibility() == View.VISIBLE;
            if (anyVisible != shown) {
                ViewAnimations.AnimationBuilder.of(layout, anyVisible ? showAnimation : hideAnimation).start();
            }
        }
    }

    /**
     * Grid of search fields, one label and one input per field, in the search_fields_panel of the
     * given view. Subclasses give the fields and their texts and spans. The three callbacks are the
     * screen's answers to the panel's own controls (validate, reset, close), which run them;
     * showing, hiding or clearing the panel runs none of them, since each of them hides or clears it.
     */
    abstract class SearchFieldsBase {
        protected final Search search;
        /** The scrolling panel shown and hidden as a whole. */
        protected final View panel;
        private final GridLayout grid;
        protected final boolean isVertical;
        private final ScrollCallback openListener;
        private final ScrollCallback resetListener;
        private final ScrollCallback closeListener;
        public boolean visible;

        protected SearchFieldsBase(final Search search, final View view, final boolean isVertical,
                                   final ScrollCallback openListener, final ScrollCallback resetListener,
                                   final ScrollCallback closeListener) {
            this.search = search;
            this.panel = view.findViewById(R.id.search_fields_panel);
            this.grid = (GridLayout) view.findViewById(R.id.search_fields_grid);
            this.isVertical = isVertical;
            this.openListener = openListener;
            this.resetListener = resetListener;
            this.closeListener = closeListener;
            this.visible = panel.getVisibility() == View.VISIBLE;
            panel.findViewById(R.id.search_fields_validate).setOnClickListener(v -> this.openListener.run());
            panel.findViewById(R.id.search_fields_reset).setOnClickListener(v -> this.resetListener.run());
            panel.findViewById(R.id.search_fields_close).setOnClickListener(v -> this.closeListener.run());
        }

        protected abstract List<? extends Field> getFields();

        protected abstract String getLabel(Context context, Field field);

        protected abstract String getSecondLabel(Context context, Field field);

        protected abstract String getPlaceholder(Context context, Field field);

        protected abstract String getHint(Context context, Field field);

        protected abstract int columnSpan(Field field, boolean isVertical);

        protected abstract int rowSpan(Field field, boolean isVertical);

        /** True when no field is being edited, so the category list shows under the panel. */
        public final boolean isCategoryView() {
            return !search.isActivated();
        }

        public final void setVisible(final boolean isVisible, final AnimationMode mode) {
            if (visible == isVisible) {
                return;
            }
            visible = isVisible;
            final ViewAnimations.AnimationBuilder builder = ViewAnimations.AnimationBuilder.of(panel,
                    isVisible ? ViewAnimations.AnimationType.FADE_IN : ViewAnimations.AnimationType.FADE_OUT);
            builder.mode = mode;
            builder.start();
        }

        /** Empties the search and the inputs. The reset callback itself clears, so it is not run here. */
        public final void clear() {
            search.reset();
            refresh();
        }

        public final void scrollTo(final int y) {
            panel.scrollTo(0, y);
        }

        /**
         * Rebuilds one label and one input per field; a MINMAX field gets a second label and input
         * for its maximum. Each edit is saved in the search at once.
         */
        public final void refresh() {
            final Context context = grid.getContext();
            grid.removeAllViews();
            for (final Field field : getFields()) {
                final boolean minMax = field.searchType == FieldSearchType.MINMAX;
                final EditText min = addInput(context, field, getLabel(context, field));
                final EditText max = minMax ? addInput(context, field, getSecondLabel(context, field)) : null;
                final TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
                    }

                    @Override
                    public void afterTextChanged(final Editable text) {
                        if (minMax) {
                            search.saveValue(field, read(field, min), read(field, max));
                        } else {
                            search.saveValue(field, read(field, min));
                        }
                    }
                };
                min.addTextChangedListener(watcher);
                if (max != null) {
                    max.addTextChangedListener(watcher);
                }
            }
        }

        /** The input's text as the search reads it: a number still being typed (a lone ".") counts as empty. */
        private static String read(final Field field, final EditText input) {
            final String text = input.getText().toString();
            try {
                if (field.type == FieldType.NUMERIC && !text.isEmpty()) new BigDecimal(text);
                return text;
            } catch (final NumberFormatException e) {
                return "";
            }
        }

        private EditText addInput(final Context context, final Field field, final String labelText) {
            final TextView label = new TextView(context);
            label.setText(labelText);
            final EditText input = new EditText(context);
            input.setHint(getPlaceholder(context, field));
            input.setContentDescription(getHint(context, field));
            if (field.type == FieldType.NUMERIC) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            final GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, rowSpan(field, isVertical)),
                    GridLayout.spec(GridLayout.UNDEFINED, columnSpan(field, isVertical), 1f));
            grid.addView(label);
            grid.addView(input, params);
            return input;
        }
    }
}
