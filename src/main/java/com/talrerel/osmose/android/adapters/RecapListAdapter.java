/*
 * Lists the configurations of a recap, each row showing a furniture photo, name, price and check
 * box. Every Item carries its checked state fixed at creation, and binding sets the box from it
 * before attaching listeners. Toggling the box reports the configuration and new state to every
 * check listener, and tapping the row reports it to every click listener. Both listener sets are
 * read when the event fires, not when the row is bound.
 */
package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.interfaces.listeners.ConfigurationCheckListener;
import com.talrerel.osmose.android.interfaces.listeners.ConfigurationClickListener;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * List of the configurations of a recap: photo, name, price and a check box. A click on a row goes
 * to the click listeners, a toggle of its box to the check listeners.
 */
public final class RecapListAdapter extends ItemAdapter<RecapListAdapter.Item> {

    /**
     * Both sets are public for direct registration; a HashSet ignores duplicates and has no fixed
     * notification order.
     */
    public final Set<ConfigurationClickListener> clickListeners = new HashSet<>();
    public final Set<ConfigurationCheckListener> checkListeners = new HashSet<>();
    /** Style of the furniture photos. */
    private final PhotoStyle photoStyle;

    public RecapListAdapter(final Fragment fragment, final PhotoStyle photoStyle) {
        super(fragment);
        this.photoStyle = photoStyle;
    }

    /** A configuration with its checked state. */
    public final class Item extends AbstractTypedItem<Configuration, FlexibleViewHolder> {
        /**
         * Fixed when the Item is made, so the adapter must be given new Items for a rebind to show
         * a different state.
         */
        private final boolean checked;

        public Item(final Configuration configuration, final boolean checked) {
            super(configuration);
            this.checked = checked;
        }

        @Override
        public final int getLayoutResId() {
            return R.layout.item_recap_configuration;
        }

        @Override
        public final FlexibleViewHolder createHolder(final FlexibleAdapter adapter, final View view) {
            return new ConfigurationViewHolder(view, adapter);
        }

        @Override
        public final FlexibleViewHolder createValueHolder(final FlexibleAdapter adapter, final View view) {
            return new ConfigurationViewHolder(view, adapter);
        }

        @Override
        public final void bindHolder(final FlexibleAdapter adapter, final FlexibleViewHolder holder,
                                     final int position, final List payloads) {
            final ConfigurationViewHolder configurationHolder = (ConfigurationViewHolder) holder;
            final Configuration configuration = value;
            // Empty text without furniture, so a recycled row does not keep another
            // configuration's name.
            configurationHolder.nameView.setText(configuration.hasFurniture() ? configuration.furniture().name() : "");
            // The total is shown only when the configuration allows price display; otherwise the
            // field is blanked.
            configurationHolder.priceView.setText(configuration.displayPrice() ? configuration.prices().totalAsString() : "");
            // A photo is loaded only when there is furniture with a main photo, with options
            // rebuilt from the adapter's style on each bind.
            if (configuration.hasFurniture() && configuration.furniture().mainPhoto().isPresent()) {
                configurationHolder.photoView.set(requestManager(configurationHolder.itemView.getContext())
                        .load(configuration.furniture().mainPhoto().get())
                        .apply(PhotoUtils.getRequestOptions(photoStyle)));
            } else {
                configurationHolder.photoView.setImageResource(R.drawable.placeholder_no_photo);
            }
            // The old listener is removed first so the setChecked below does not report a change
            // for the configuration this view showed before.
            configurationHolder.checkBox.setOnCheckedChangeListener(null);
            configurationHolder.checkBox.setChecked(checked);
            // Attached after the state is restored, so only user toggles reach the check
            // listeners.
            configurationHolder.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
                for (final ConfigurationCheckListener listener : checkListeners) {
                    listener.setConfigurationSelected(configuration, isChecked);
                }
            });
            // Replaces any earlier row listener, so a recycled view reports only its current
            // configuration.
            configurationHolder.itemView.setOnClickListener(v -> {
                for (final ConfigurationClickListener listener : clickListeners) {
                    listener.onConfigurationSelected(configuration);
                }
            });
        }
    }

    /**
     * Views are looked up once per inflated row and reused on every bind.
     */
    static final class ConfigurationViewHolder extends FlexibleViewHolder {
        final TextView nameView;
        final TextView priceView;
        final TalrerelImageView photoView;
        final CheckBox checkBox;

        ConfigurationViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            nameView = (TextView) view.findViewById(R.id.item_recap_configuration_name);
            priceView = (TextView) view.findViewById(R.id.item_recap_configuration_price);
            photoView = (TalrerelImageView) view.findViewById(R.id.item_recap_configuration_photo);
            checkBox = (CheckBox) view.findViewById(R.id.item_recap_configuration_check);
        }
    }
}
