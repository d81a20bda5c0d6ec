package com.talrerel.osmose.android.view.item;

import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An item that contains a slider.
 */
public class SliderItem extends Item {

    /**
     * The minimum acceptable value.
     */
    public double minimum;

    /**
     * The maximum acceptable value.
     */
    public double maximum;

    /**
     * The step to increase/decrease by.
     */
    public double step;

    /**
     * The scale of the value.
     */
    public int scale;

    /**
     * The value listener.
     */
    public final SliderListener listener;

    /**
     * The slider change listener.
     */
    public final OnSeekBarChangeListener seekBarListener;

    /**
     * The label to display.
     */
    public final String label;

    /**
     * The value.
     */
    public double value;

    /**
     * Stores a function which accesses this item's value. This is useful to resynchronize the item's value after some
     * parameters have changed.
     */
    private final DoubleSupplier valueSupplier;

    /**
     * Creates a SliderItem.
     *
     * @param orderNumber The row's number.
     * @param label The label to display.
     * @param minimum The minimum acceptable value.
     * @param maximum The maximum acceptable value.
     * @param valueSupplier Supplies the value of the item.
     * @param listener A change listener.
     */
    public SliderItem(
            final int orderNumber,
            final String label,
            final double minimum,
            final double maximum,
            final DoubleSupplier valueSupplier,
            final SliderListener listener) {
        // Default step and scale come after the super call. Both stay public, so callers can
        // change them after construction.
        super(ItemType.SLIDER, orderNumber);

        this.valueSupplier = valueSupplier;

        this.value = valueSupplier.get();
        this.label = label;
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = 0.01;
        this.scale = 2;
        this.listener = listener;
        // The seek bar gives integer progress, and it maps to minimum + progress × step. For
        // example, with minimum 10 and step 0.01, progress 150 gives 11.5. maximum does not enter
        // this mapping.
        this.seekBarListener = new OnSeekBarChangeListener(){

            // Runs for programmatic setProgress calls too, since fromUser is not checked.
            @Override
            public final void onProgressChanged(
                    final SeekBar seekBar,
                    final int progress,
                    final boolean fromUser) {
                // Rounding HALF_UP to scale removes floating-point noise. For example, with step
                // 0.1 and scale 2, progress 3 gives 0.30000000000000004, which is reported as 0.3.
                // step and scale are read on each event, so later changes take effect at once.
                listener.onValueChanged(
                        SliderItem.this,
                        new BigDecimal(progress * step + SliderItem.this.minimum).setScale(scale, RoundingMode.HALF_UP).doubleValue());
                // Reloaded after the listener runs, so value reflects what the model accepted, not
                // the raw progress.
                SliderItem.this.value = valueSupplier.get();
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {

            }

        };
    }

    /**
     * Refreshes the value of the item.
     */
    @Override
    public final void refresh() {
        this.value = this.valueSupplier.get();
    }

    /**
     * seekBarListener is a new anonymous object for each item, so separately built sliders never
     * compare equal. Bounds, step and scale are not compared.
     */
    @Override
    public boolean equals(final Object obj) {
        // Automatically checks type
        return super.equals(obj) &&
                (obj != null && obj.getClass() == SliderItem.class) &&
                this.label.equals(((SliderItem)obj).label) &&
                this.valueSupplier == ((SliderItem)obj).valueSupplier &&
                (this.seekBarListener == null ?
                        ((SliderItem)obj).seekBarListener == null :
                        this.seekBarListener.equals(((SliderItem)obj).seekBarListener));
    }

    @Override
    public int hashCode() {
        // label and valueSupplier must be non-null here or hashing throws NullPointerException.
        int result = super.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + (valueSupplier.hashCode());
        result = 31 * result + (seekBarListener != null ? seekBarListener.hashCode() : 0);
        return result;
    }

    /**
     * A slider value listener interface.
     */
    public interface SliderListener {
        void onValueChanged(SliderItem item, double value);
    }

}
