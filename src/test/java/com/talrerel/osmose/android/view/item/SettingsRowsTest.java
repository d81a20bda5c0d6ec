/*
 * Checks under Robolectric that settings rows take their first value from a supplier, hand view
 * changes to a handler, and then show what the model kept rather than what the view sent. A Switch
 * and a SeekBar built on a test activity carry the rows' listeners, so a change goes from the view
 * to the handler to the model and back to the row. A second test sorts rows of different kinds in
 * one list by their first constructor argument.
 */
package com.talrerel.osmose.android.view.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    /** The model behind the rows: it keeps what it accepts. */
    private boolean enabled;
    /**
     * The slider row's first read of this field must give 0.5, which is checked before any view is
     * attached.
     */
    private double opacity = 0.5;

    @Test
    public void switchAndSliderRowsHandTheChangeOnAndShowTheModelValue() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Boolean> toggles = new ArrayList<>();
        // The handler records each checked state and writes it to the model, so the row can be
        // compared with both.
        final SwitchItem switchItem = new SwitchItem(1, "Grid", () -> enabled, (button, checked) -> {
            toggles.add(checked);
            enabled = checked;
        });
        // The model refuses values above 0.8, and the row shows what it kept.
        final SliderItem sliderItem = new SliderItem(2, "Opacity", 0, 1, () -> opacity,
                (item, value) -> opacity = Math.min(value, 0.8));
        // No view exists yet, so these values can only come from the suppliers: false and 0.5.
        assertTrue(!switchItem.checked);
        assertEquals(0.5, sliderItem.value, 0);

        final Switch switchView = new Switch(activity);
        switchView.setOnCheckedChangeListener(switchItem.listener);
        // performClick turns the unchecked switch on, which fires the listener once with true.
        switchView.performClick();
        assertEquals(Collections.singletonList(true), toggles);
        assertTrue(switchItem.checked);

        final SeekBar seekBar = new SeekBar(activity);
        // With max 100 and a row range of 0 to 1, progress p maps to p / 100, so 30 gives 0.3.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(sliderItem.seekBarListener);
        seekBar.setProgress(30);
        assertEquals(0.3, opacity, 1e-9);
        assertEquals(0.3, sliderItem.value, 1e-9);
        // Progress 95 maps to 0.95, which the handler clamps to 0.8; the row then shows 0.8, so
        // its value is read from the model after the handler ran.
        seekBar.setProgress(95);
        assertEquals(0.8, sliderItem.value, 1e-9);
    }

    @Test
    public void rowsSortByOrderWhateverTheirKind() {
        final List<Item> rows = new ArrayList<>();
        rows.add(new TitleItem(3, "C"));
        rows.add(new SwitchItem(1, "A", () -> true, (button, checked) -> { }));
        rows.add(new SubtitleItem(2, "B"));
        // Collections.sort needs the mixed Item subclasses to be mutually Comparable; orders 1, 2
        // and 3 come out first to last.
        Collections.sort(rows);
        assertEquals(Item.ItemType.SWITCH, rows.get(0).type);
        assertEquals(Item.ItemType.SUBTITLE, rows.get(1).type);
        assertEquals(Item.ItemType.TITLE, rows.get(2).type);
    }
}
