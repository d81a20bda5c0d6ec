package com.talrerel.osmose.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchHarnessTest {
    static final class A extends ItemAdapter<I> { A(Fragment f) { super(f); } }
    static final class I extends AbstractTypedItem<String, FlexibleViewHolder> {
        I(String s) { super(s); }
        public FlexibleViewHolder createHolder(FlexibleAdapter a, View v) { return new FlexibleViewHolder(v, a) {}; }
        public FlexibleViewHolder createValueHolder(FlexibleAdapter a, View v) { return new FlexibleViewHolder(v, a) {}; }
        public void bindHolder(FlexibleAdapter a, FlexibleViewHolder h, int p, List l) {
            ((TextView) h.itemView.findViewById(R.id.item_comment_author)).setText(value);
        }
        public int getLayoutResId() { return R.layout.item_comment; }
    }

    @Test
    public void harness() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        final A adapter = new A(fragment);
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        adapter.updateItems(Arrays.asList(new I("b"), new I("a")));
        shadowOf(Looper.getMainLooper()).idle();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals(2, adapter.getItemCount());
        final TextView first = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_comment_author);
        assertEquals("a", first.getText().toString());
    }
}
