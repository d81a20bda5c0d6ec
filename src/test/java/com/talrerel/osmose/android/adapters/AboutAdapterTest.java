/*
 * A Robolectric test binding about rows in a real RecyclerView. It covers a title, a licence row
 * whose click reaches the adapter's listeners, and a footer whose click opens its link. The rows
 * are given footer first, yet the adapter shows the title at position 0 and the footer at position
 * 2.
 */
package com.talrerel.osmose.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.cart.rows.FooterRow;
import com.talrerel.osmose.android.cart.rows.LicenseFileRow;
import com.talrerel.osmose.android.cart.rows.TitleRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutAdapterTest {

    @Test
    public void aboutRowsAreBoundAndTheirClicksHandedOn() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final Fragment fragment = new Fragment();
        // commitNow attaches the fragment synchronously, before the adapter that needs it is
        // built.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "about").commitNow();
        final AboutAdapter adapter = new AboutAdapter(fragment);
        final List<Object> licences = new ArrayList<>();
        // Each licence row handed on by a click is collected here.
        adapter.listeners.add(licences::add);
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);

        final LicenseFileRow licence = new LicenseFileRow(2, "Apache 2.0", 3);
        // Given in footer, licence, title order; the assertions below expect title, licence,
        // footer.
        adapter.updateItems(Arrays.asList(
                AboutAdapter.createItem(new FooterRow("Made by", "Talrerel", "https://www.example.com/")),
                AboutAdapter.createItem(licence),
                AboutAdapter.createItem(new TitleRow(1, "Licences"))));
        // Runs the tasks posted to the main looper so the update reaches the RecyclerView before
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 480 by 2000 measure and layout binds all three rows, so each has a view holder.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);

        final View title = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Licences", ((TextView) title.findViewById(R.id.item_about_label)).getText().toString());

        // A licence row is handed to the listeners.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The listener gets the same row object that was added, compared by equality.
        assertEquals(Arrays.asList(licence), licences);

        // The footer row shows its two texts and opens its link.
        final View footer = recycler.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Made by", ((TextView) footer.findViewById(R.id.item_about_label)).getText().toString());
        assertEquals("Talrerel", ((TextView) footer.findViewById(R.id.item_about_text)).getText().toString());
        footer.performClick();
        // The footer click starts an ACTION_VIEW intent whose data is the footer's URL.
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/", opened.getDataString());
    }
}
