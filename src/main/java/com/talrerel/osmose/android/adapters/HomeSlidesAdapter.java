package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.view.View;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.listeners.HomeSlideListener;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.model.objects.server.Photo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Adapter of the home slides. Each selection attempt is reported to every registered listener
 * before the base class decides whether the item can be selected.
 */
public final class HomeSlidesAdapter extends ItemAdapter {
    /**
     * The holder of a home slide item.
     */
    public static final class HomeSlideViewHolder extends ExpandableViewHolder {
        /**
         * The image representing the slide.
         */
        private TalrerelImageView photoView;

        /**
         * HomeSlide view Holder.
         * @param view       A set of views.
         * @param adapter Base adapter.
         * @param headerOnly True if a header only hierarchy should be provided.
         */
        public HomeSlideViewHolder(
                final View view,
                final FlexibleAdapter adapter,
                final boolean headerOnly
        ) {
            super(view, adapter);
            // Only the full hierarchy gets the fixed height and the photo view. A header-only
            // holder keeps photoView null, while bindHolder writes to it, so only holders from
            // createValueHolder can be bound.
            if (!headerOnly) {
                // The dimension overrides the height the item layout declares, and
                // getDimensionPixelOffset truncates to whole pixels, e.g. 120.7 px gives 120. The
                // inflated view must already carry layout params, since they are written directly.
                final int height = view.getResources().getDimensionPixelOffset(R.dimen.homeslides_recyclers_item_height);
                view.getLayoutParams().height = height;
                photoView = view.findViewById(R.id.item_slide_photo);
            }
        }
    }

    /**
     * A HomeSlide item.
     */
    public final class HomeSlideItem extends AbstractTypedItem {
        /**
         * Standard AbstractTypedItem initializer.
         */
        public HomeSlideItem(final boolean headerOnly, final int headerLayoutId) {
            super(headerOnly, headerLayoutId);
        }

        /**
         * Default HomeSlide initializer.
         * @param slide The slide to display.
         */
        private HomeSlideItem(final HomeSlide slide) {
            // Items are made only through createItem. The class is not static because binding uses
            // the enclosing adapter's request manager.
            super(slide);
        }

        /**
         * Provides the layout that should be used to represent this item.
         * @return a layout id corresponding to the item.
         */
        @Override
        public final int getLayoutResId() {
            return R.layout.item_slide;
        }

        /**
         * Creates the holder of the header only hierarchy.
         * @param adapter The adapter.
         * @param view    The inflated view.
         * @return A new ViewHolder for the item.
         */
        @Override
        public final eu.davidea.viewholders.FlexibleViewHolder createHolder(
                final FlexibleAdapter adapter,
                final View view
        ) {
            return new HomeSlideViewHolder(view, adapter, true);
        }

        /**
         * Bind view holder.
         * @param adapter  Holder's creator.
         * @param holder   View to use.
         * @param position Relative position in the adapter.
         * @param payloads -
         */
        @Override
        public final void bindHolder(
                final FlexibleAdapter adapter,
                final FlexibleViewHolder holder,
                final int position,
                final List payloads
        ) {
            final HomeSlideViewHolder slideHolder = (HomeSlideViewHolder) holder;
            // A photo is loaded only when the slide has one and its url is non-null. The url goes
            // through FileCache.resolvePath before it is requested.
            if (((HomeSlide) value).photo().isPresent() && ((HomeSlide) value).photo().get().url() != null) {
                // The shared photoOptions decode in RGB_565, two bytes per pixel instead of four.
                // For example, a 1000 x 500 photo takes about 1 MB rather than 2 MB, and it has no
                // alpha.
                slideHolder.photoView.set(
                        HomeSlidesAdapter.this.requestManager(slideHolder.photoView.getContext()).load(FileCache.resolvePath(((HomeSlide) value).photo().get().url())).apply(photoOptions)
                );
            } else {
                // Both background and bitmap are reset so a recycled holder shows no photo from
                // the slide it held before.
                slideHolder.photoView.setBackgroundColor(TextUtils2.getColor(slideHolder.photoView.getContext(), R.color.background));
                slideHolder.photoView.setImageBitmap(null);
            }
        }

        /**
         * Creates a ValueHolder.
         * @see #createHolder(FlexibleAdapter, View)
         */
        @Override
        public final FlexibleViewHolder createValueHolder(
                final FlexibleAdapter adapter,
                final View view
        ) {
            return new HomeSlideViewHolder(view, adapter, false);
        }
    }

    /**
     * Options used to resolve the home slide photos.
     */
    private static final RequestOptions photoOptions = new RequestOptions().sizeMultiplier(TextUtils2.memoryScale)
            .format(DecodeFormat.PREFER_RGB_565)
            .centerCrop()
            .error(R.drawable.placeholder_photo_error);

    /**
     * Standard adapter implementation.
     * @param mFragment HomeSlides hosting fragment.
     */
    public HomeSlidesAdapter(final Fragment mFragment) {
        super(mFragment);
    }

    /**
     * Creates a new item from the model object.
     * @param model The model object to make use of.
     * @return An instance of concrete TypedItem representing given model object.
     */
    public final HomeSlideItem createItem(final HomeSlide model) {
        return new HomeSlideItem(model);
    }

    /**
     * Notifies the listeners of the slide before the default handling.
     */
    @Override
    public final boolean canSelectItem(TypedItem item, int position) {
        // The item must be a HomeSlideItem holding a HomeSlide, or the casts throw
        // ClassCastException.
        HomeSlide slide = (HomeSlide) ((HomeSlideItem) item).value;
        // Listeners run on every attempt, even one that super then refuses. HashSet order is
        // unspecified, and a listener added twice is called once.
        for (HomeSlideListener listener : listeners) {
            listener.onSlideSelected(slide);
        }
        return super.canSelectItem(item, position);
    }

    /**
     * A set of adapter events listeners.
     */
    public final Set<HomeSlideListener> listeners = new HashSet<>();
}
