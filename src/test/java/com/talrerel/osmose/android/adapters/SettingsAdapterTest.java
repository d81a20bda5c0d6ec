/*
 * Renders SettingsAdapter rows in a laid-out RecyclerView and checks that each row shows its value
 * through its getter lambda and writes user changes back through its setter lambda into this
 * test's fields. The first test uses a title, a switch and a slider passed out of order and
 * expects them sorted by their order numbers. The second uses a decimal field whose spec caps the
 * value.
 */
package com.talrerel.osmose.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.view.item.DecimalItem;
import com.talrerel.osmose.android.view.item.SliderItem;
import com.talrerel.osmose.android.view.item.SwitchItem;
import com.talrerel.osmose.android.view.item.TitleItem;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {

    /**
     * Backing values the rows read and write: grid starts false, opacity 0.4 and coefficient 1.
     */
    private boolean grid;
    private double opacity = 0.4;
    private double coefficient = 1;

    @Test
    public void rowsShowTheirValueAndHandChangesOn() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "settings").commitNow();
        final SettingsAdapter adapter = new SettingsAdapter(fragment);
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);

        // Rows sort by their order, whatever order they come in.
        adapter.updateItems(Arrays.asList(
                adapter.createItem(new SliderItem(3, "Opacity", 0, 1, () -> opacity, (item, value) -> opacity = value)),
                adapter.createItem(new TitleItem(1, "Display")),
                adapter.createItem(new SwitchItem(2, "Grid", () -> grid, (button, checked) -> grid = checked))));
        // Idling runs the posted update, so the rows exist before the measure and layout bind
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);

        final View title = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Display", ((TextView) title.findViewById(R.id.item_settings_label)).getText().toString());

        final View switchRow = recycler.findViewHolderForAdapterPosition(1).itemView;
        final CompoundButton switchView = switchRow.findViewById(R.id.item_settings_switch);
        // The switch shows the field's initial false.
        assertEquals(false, switchView.isChecked());
        // A click toggles the switch and its listener sets the field.
        switchView.performClick();
        assertTrue(grid);

        final View sliderRow = recycler.findViewHolderForAdapterPosition(2).itemView;
        // The slider value is shown with two decimals, so 0.4 reads "0.40".
        assertEquals("0.40", ((TextView) sliderRow.findViewById(R.id.item_settings_value)).getText().toString());
        final SeekBar seekBar = sliderRow.findViewById(R.id.item_settings_slider);
        // For a range of 0 to 1, progress 40 stands for 0.4, so the bar has 100 steps across the
        // range.
        assertEquals(40, seekBar.getProgress());
        // Progress set in code still reaches the setter: 75 of 100 steps over 0 to 1 gives 0.75.
        seekBar.setProgress(75);
        assertEquals(0.75, opacity, 1e-9);
    }

    @Test
    public void aDecimalRowKeepsToTheDigitsAndRangeOfItsSpec() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "settings").commitNow();
        final SettingsAdapter adapter = new SettingsAdapter(fragment);
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // As the settings write a price coefficient's: 2 fraction digits, 3 integer digits, at most 100, at least 0
        adapter.updateItems(Arrays.asList(adapter.createItem(new DecimalItem(1, "Coefficient", () -> coefficient,
                value -> coefficient = value, new DecimalItem.DecimalSpec(2, 3, new BigDecimal(100), BigDecimal.ZERO)))));
        shadowOf(Looper.getMainLooper()).idle();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);

        final EditText field = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_settings_decimal);
        // A whole value shows without decimals, so 1 reads "1" and not "1.00".
        assertEquals("1", field.getText().toString());
        // Each edit is typed while the field has focus and followed by a focus loss; the stored
        // value is checked only after that.
        field.requestFocus();
        field.setText("2.5");
        field.clearFocus();
        assertEquals(2.5, coefficient, 1e-9);
        field.requestFocus();
        field.setText("250");
        field.clearFocus();
        // 250 is above the spec's maximum of 100, so both the stored value and the field's text
        // clamp to 100.
        assertEquals(100, coefficient, 1e-9);
        assertEquals("100", field.getText().toString());
    }
}
