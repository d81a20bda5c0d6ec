package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.core.model.objects.server.Comment;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Adapter listing comments with their rating, author and text. Items are made through the static
 * createItem, with no adapter instance needed.
 */
public final class CommentAdapter extends ItemAdapter<CommentAdapter.CommentItem> {
    /**
     * The holder of a comment item.
     */
    public static final class CommentViewHolder extends ExpandableViewHolder {
        /**
         * The comment rating.
         */
        private RatingBar ratingBar;

        /**
         * The comment author.
         */
        private TextView authorView;

        /**
         * The comment text.
         */
         private TextView textView;

        /**
         * Comment view Holder.
         * @param view       A set of views.
         * @param adapter Base adapter.
         * @param headerOnly True if a header only hierarchy should be provided.
         */
        public CommentViewHolder(
                final View view,
                final FlexibleAdapter adapter,
                final boolean headerOnly
        ) {
            super(view, adapter);
            // Only the full hierarchy wires the three views. A header-only holder keeps them all
            // null.
            if (!headerOnly) {
                this.ratingBar = view.findViewById(R.id.item_comment_ratingbar);
                this.authorView = view.findViewById(R.id.item_comment_author);
                this.textView = view.findViewById(R.id.item_comment_text);
            }
        }
    }

    /**
     * A Comment item.
     * value : Comment ;
     * value holder and header holder : CommentViewHolder.
     */
    public static final class CommentItem extends AbstractTypedItem {
        /**
         * Default Comment initializer.
         * @param comment The comment to display.
         */
        private CommentItem(final Comment comment) {
            super(comment);
        }

        /**
         * Provides the layout that should be used to represent this item.
         * @return a layout id corresponding to the item.
         */
        @Override
        public final int getLayoutResId() {
            return R.layout.item_comment;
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
            // This holder has none of the three views, while bindHolder writes to all of them.
            // Only holders from createValueHolder can be bound.
            return new CommentViewHolder(view, adapter, true);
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
                final eu.davidea.viewholders.FlexibleViewHolder holder,
                final int position,
                final List payloads) {
            final CommentViewHolder commentHolder = (CommentViewHolder) holder;
            // The item value must be a Comment, or the cast throws ClassCastException.
            commentHolder.ratingBar.setRating(((Comment) value).rating());
            commentHolder.authorView.setText(((Comment) value).author());
            commentHolder.textView.setText(((Comment) value).text());
        }

        /**
         * Creates a ValueHolder.
         * @see #createHolder(FlexibleAdapter, View)
         */
        @Override
        public final eu.davidea.viewholders.FlexibleViewHolder createValueHolder(
                final FlexibleAdapter adapter,
                final View view
        ) {
            // The full holder, with rating bar, author and text views wired, is the one bindHolder
            // expects.
            return new CommentViewHolder(view, adapter, false);
        }
    }

    /**
     * Comment adapter constructor.
     * @param fragment Hosting fragment.
     */
    public CommentAdapter(final Fragment fragment) {
        super(fragment);
    }

    /**
     * Creates a new item from the model object.
     * @param model The model object to make use of.
     * @return An instance of concrete TypedItem representing given model object.
     */
    public static CommentItem createItem(final Comment model) {
        // Static because CommentItem is a static nested class and does not depend on an adapter.
        return new CommentItem(model);
    }
}
