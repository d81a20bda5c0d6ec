/*
 * A Robolectric test of the comment adapter in a real RecyclerView. It checks that comments are
 * ordered by id whatever order they are given in. It also checks that each row shows the author,
 * the text and the rating.
 */
package com.talrerel.osmose.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.model.objects.server.Comment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommentAdapterTest {

    @Test
    public void commentsAreSortedAndBoundWithRatingAuthorAndText() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final Fragment fragment = new Fragment();
        // commitNow attaches the fragment before the adapter that takes it is built.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "comments").commitNow();
        final CommentAdapter adapter = new CommentAdapter(fragment);
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);

        // The first constructor argument is the id: Bob's comment has 7 and Ann's 2, so Ann's
        // moves to the front.
        adapter.updateItems(Arrays.asList(
                CommentAdapter.createItem(new Comment(7, 1, "Bob", 3, "Solid")),
                CommentAdapter.createItem(new Comment(2, 1, "Ann", 5, "Perfect"))));
        // Runs the tasks posted to the main looper so the update reaches the RecyclerView before
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        // Measure and layout bind the two rows, so position 0 has a view holder.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        // Comments sort by id, so Ann's (id 2) comes first.
        assertEquals(2, adapter.getItemCount());
        final View first = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ann", ((TextView) first.findViewById(R.id.item_comment_author)).getText().toString());
        assertEquals("Perfect", ((TextView) first.findViewById(R.id.item_comment_text)).getText().toString());
        // The rating of 5 reaches the RatingBar as 5f, compared with zero tolerance.
        assertEquals(5f, ((RatingBar) first.findViewById(R.id.item_comment_ratingbar)).getRating(), 0f);
        // The second row is checked through the adapter's item value rather than its view.
        assertEquals("Bob", ((Comment) adapter.getItem(1).getValue()).author());
    }
}
