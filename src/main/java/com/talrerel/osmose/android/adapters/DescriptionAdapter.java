/*
 * Lists the sections of a product description, each item wrapping a DescriptionTab whose tab picks
 * both the layout and the holder subclass. Holders only look up their views. All filling is left
 * to the DescriptionListener: bindHolder hands it each holder together with its tab, and the
 * listener can cast the holder by tab. Selecting the COMMENTS tab also calls onCommentsSelected
 * before the base selection check. DescriptionItem is an inner class, so each item made by
 * createItem stays tied to the listener of the adapter that built it.
 */
package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class DescriptionAdapter extends ItemAdapter {
    /**
     * Must be non-null, because bindHolder and canSelectItem call it with no check.
     */
    private final DescriptionListener listener;

    public interface DescriptionListener {
        void onCommentsSelected();

        /**
         * The holder is the subclass chosen in createValueHolder for the tab. For example, an
         * ALBUM tab arrives with an AlbumViewHolder and a COMMENTS tab with a ReviewsViewHolder.
         */
        void onTabAction(eu.davidea.viewholders.FlexibleViewHolder holder, DescriptionTab descriptionTab);
    }

    public DescriptionAdapter(Fragment fragment, DescriptionListener descriptionListener) {
        super(fragment);
        this.listener = descriptionListener;
    }

    @Override
    public final boolean canSelectItem(TypedItem typedItem, int position) {
        DescriptionItem descriptionItem = (DescriptionItem) typedItem;
        // COMMENTS is the only tab that calls the listener here. Every tab still goes through the
        // base check.
        if (descriptionItem.value.tab == FurnitureDescTabs.COMMENTS) {
            this.listener.onCommentsSelected();
        }
        return super.canSelectItem(descriptionItem, position);
    }

    public final DescriptionItem createItem(DescriptionTab descriptionTab) {
        return new DescriptionItem(descriptionTab);
    }

    /**
     * Non-static so bindHolder can reach the enclosing adapter's listener.
     */
    public final class DescriptionItem extends AbstractTypedItem<DescriptionTab, eu.davidea.viewholders.FlexibleViewHolder> {
        public DescriptionItem(boolean isFooter, int height) {
            super(isFooter, height);
        }

        private DescriptionItem(DescriptionTab descriptionTab) {
            super(descriptionTab);
        }

        @Override
        public final eu.davidea.viewholders.FlexibleViewHolder createHolder(FlexibleAdapter adapter, View view) {
            // An empty anonymous subclass that looks up no views.
            return new eu.davidea.viewholders.FlexibleViewHolder(view, adapter) {};
        }

        @Override
        public final eu.davidea.viewholders.FlexibleViewHolder createValueHolder(FlexibleAdapter adapter, View view) {
            ExpandableViewHolder detailsViewHolder;
            // A tab not listed here gets a DividerViewHolder, which matches the divider layout
            // that getLayoutResId returns by default. The two switches have to stay in step, or
            // the listener will get a holder that does not fit the inflated layout.
            switch (value.tab) {
                case ALBUM:
                    detailsViewHolder = new AlbumViewHolder(view, adapter);
                    break;
                case COMMENTS:
                    detailsViewHolder = new ReviewsViewHolder(view, adapter);
                    break;
                case DETAILS:
                    detailsViewHolder = new DetailsViewHolder(view, adapter);
                    break;
                case DETAILS_MORE:
                    detailsViewHolder = new MoreInfoViewHolder(view, adapter);
                    break;
                case FULL_DESC:
                    detailsViewHolder = new FullDescViewHolder(view, adapter);
                    break;
                default:
                    detailsViewHolder = new DividerViewHolder(view, adapter);
                    break;
            }
            return detailsViewHolder;
        }

        @Override
        public final void bindHolder(FlexibleAdapter adapter, eu.davidea.viewholders.FlexibleViewHolder holder, int position, List list) {
            // No view work happens here, and every tab, dividers included, is forwarded to the
            // listener.
            DescriptionAdapter.this.listener.onTabAction(holder, value);
        }

        @Override
        public final int getLayoutResId() {
            switch (value.tab) {
                case ALBUM:
                    return R.layout.fragment_description_album;
                case COMMENTS:
                    return R.layout.fragment_description_review;
                case DETAILS:
                    return R.layout.fragment_description_details;
                case DETAILS_MORE:
                    return R.layout.fragment_description_details_moreinfo;
                case FULL_DESC:
                    return R.layout.fragment_description_details_full_desc;
                default:
                    return R.layout.fragment_description_divider;
            }
        }
    }

    public static final class AlbumViewHolder extends ExpandableViewHolder {
        public final ViewPager albumPager;

        public AlbumViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.albumPager = (ViewPager) view.findViewById(R.id.fragment_description_album_pager);
        }
    }

    public static final class DividerViewHolder extends ExpandableViewHolder {
        public DividerViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }

    /**
     * A tab's identity is the pair of its tab and its position. The position drives sorting.
     */
    public static final class DescriptionTab implements Serializable, Comparable<DescriptionTab> {
        public final FurnitureDescTabs tab;
        private final int position;

        @Override
        public final int compareTo(DescriptionTab obj) {
            // Orders by position alone, so two tabs made with the one-argument constructor compare
            // as 0 (-1 against -1) whatever their tab, even though equals treats them as
            // different.
            return Integer.valueOf(this.position).compareTo(Integer.valueOf(obj.position));
        }

        public DescriptionTab(FurnitureDescTabs furnitureDescTabs) {
            this.tab = furnitureDescTabs;
            // -1 marks "no position given" and sorts before any non-negative position.
            this.position = -1;
        }

        public DescriptionTab(FurnitureDescTabs furnitureDescTabs, int position) {
            this.tab = furnitureDescTabs;
            this.position = position;
        }

        @Override
        public final boolean equals(Object obj) {
            boolean equal = false;
            // The exact class must match before the cast, so objects of any other type are
            // unequal.
            if (!obj.getClass().equals(getClass())) {
                return false;
            }
            DescriptionTab descriptionTab = (DescriptionTab) obj;
            // Both fields must match. For example, (ALBUM, 0) and (ALBUM, -1) are not equal.
            if (ObjectUtils.equal(this.tab, descriptionTab.tab) && ObjectUtils.equal(Integer.valueOf(this.position), Integer.valueOf(descriptionTab.position))) {
                equal = true;
            }
            return equal;
        }

        @Override
        public final int hashCode() {
            // Chains the hash over tab and then the boxed position, the same two fields that
            // equals compares, so equal tabs hash alike.
            return ObjectUtils.hash(ObjectUtils.hash(0, this.tab), Integer.valueOf(this.position));
        }
    }

    /**
     * Fields are public so the DescriptionListener can fill them when it gets this holder for a
     * DETAILS tab.
     */
    public static final class DetailsViewHolder extends ExpandableViewHolder {
        public final LinearLayout buttonsContainer1;
        public final LinearLayout buttonsContainer2;
        public final TextView ecotax;
        public final View indicativePrice;
        public final TextView name;
        public final TextView price;
        public final TextView reference;

        public DetailsViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.reference = (TextView) view.findViewById(R.id.fragment_description_details_reference);
            this.name = (TextView) view.findViewById(R.id.fragment_description_details_name);
            // Kept as a plain View rather than cast to TextView, unlike its neighbours.
            this.indicativePrice = view.findViewById(R.id.fragment_description_details_indicative_price);
            this.price = (TextView) view.findViewById(R.id.fragment_description_details_price);
            this.ecotax = (TextView) view.findViewById(R.id.fragment_description_details_ecotax);
            this.buttonsContainer1 = (LinearLayout) view.findViewById(R.id.fragment_description_details_buttons_container_1);
            this.buttonsContainer2 = (LinearLayout) view.findViewById(R.id.fragment_description_details_buttons_container_2);
        }
    }

    public static final class MoreInfoViewHolder extends ExpandableViewHolder {
        public final ViewGroup moreInfoContainer;
        public final ViewGroup moreInfoContainer2;
        public final View middle;

        public MoreInfoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.moreInfoContainer = (ViewGroup) view.findViewById(R.id.fragment_description_details_moreinfo_container);
            this.moreInfoContainer2 = (ViewGroup) view.findViewById(R.id.fragment_description_details_moreinfo_container2);
            this.middle = view.findViewById(R.id.middle);
        }
    }

    public static final class FullDescViewHolder extends ExpandableViewHolder {
        public final TextView collectionDescription;
        public final TextView collectionName;
        public final TextView description;

        FullDescViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.collectionName = (TextView) view.findViewById(R.id.fragment_description_details_collection_name);
            this.collectionDescription = (TextView) view.findViewById(R.id.fragment_description_details_collection_description);
            this.description = (TextView) view.findViewById(R.id.fragment_description_details_description);
        }
    }

    public static final class ReviewsViewHolder extends ExpandableViewHolder {
        public final LinearLayout reviewsContainer;
        public final TextView reviewsMore;
        public final TextView reviewsTitle;
        public final View rootView;

        public ReviewsViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Keeps the inflated view itself, which is the same view passed to the base holder.
            this.rootView = view;
            this.reviewsTitle = (TextView) view.findViewById(R.id.fragment_description_reviews_title);
            this.reviewsContainer = (LinearLayout) view.findViewById(R.id.fragment_description_reviews_container);
            this.reviewsMore = (TextView) view.findViewById(R.id.fragment_description_reviews_more);
        }
    }
}
