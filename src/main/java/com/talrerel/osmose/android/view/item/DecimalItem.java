package com.talrerel.osmose.android.view.item;

import com.talrerel.osmose.android.util.views.DecimalEditText.OnValueChangeListener;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.math.BigDecimal;

/**
 * A row which holds a decimal number value.
 */
public class DecimalItem extends Item {

    /**
     * The spec for the decimal value.
     */
    public final DecimalSpec bounds;

    /**
     * The listener that gets notified when the user modifies the decimal value.
     */
    public final OnValueChangeListener changeListener;

    /**
     * The item's label.
     */
    public final String label;

    /**
     * The decimal number it represents.
     */
    public BigDecimal value;

    /**
     * Stores a function which accesses this item's value. This is useful to resynchronize the item's value after some
     * parameters have changed.
     */
    private final DoubleSupplier valueSupplier;

    /**
     * Creates a DecimalItem.
     *
     * @param orderNumber The row's number.
     */
    public DecimalItem(
            final int orderNumber,
            final String label,
            final DoubleSupplier valueSupplier,
            final OnValueChangeListener listener,
            final DecimalSpec dimensionSpec) {
        // The supplier is called before this constructor returns, so it must already be able to
        // answer.
        super(ItemType.DECIMAL, orderNumber);

        this.valueSupplier = valueSupplier;
        this.bounds = dimensionSpec;

        // BigDecimal.valueOf(double) uses the double's canonical decimal form. For example, 0.1
        // becomes 0.1 rather than its exact binary expansion.
        this.value = BigDecimal.valueOf(valueSupplier.get());
        this.label = label;
        // Wraps the caller's listener. The caller's listener runs first so it can store newValue,
        // then value is re-read from the supplier. The stored value is therefore whatever the
        // model kept, not the raw newValue. A null listener fails only when a change fires.
        this.changeListener = newValue -> {
            listener.onValueChanged(newValue);
            DecimalItem.this.value = BigDecimal.valueOf(valueSupplier.get());
        };
    }

    /**
     * Refreshes the value of the item.
     */
    @Override
    public final void refresh() {
        // Same decimal conversion as in the constructor.
        this.value = BigDecimal.valueOf(this.valueSupplier.get());
    }

    /**
     * The supplier and bounds are compared by identity. changeListener is a new lambda for each
     * item, so two separately built items never compare equal.
     */
    @Override
    public boolean equals(final Object obj) {
        // Automatically checks type
        return super.equals(obj) &&
                (obj != null && obj.getClass() == DecimalItem.class) &&
                this.label.equals(((DecimalItem)obj).label) &&
                this.valueSupplier == ((DecimalItem)obj).valueSupplier &&
                this.bounds == ((DecimalItem)obj).bounds &&
                (this.changeListener == null ? ((DecimalItem)obj).changeListener == null :
                        this.changeListener.equals(((DecimalItem)obj).changeListener));
    }

    /**
     * bounds hashes by value while equals compares it by identity. Identical references always
     * share a hash, so the two stay consistent.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = ObjectUtils.hash(result, this.label);
        result = ObjectUtils.hash(result, this.valueSupplier);
        result = ObjectUtils.hash(result, this.bounds);
        result = ObjectUtils.hash(result, this.changeListener);
        return result;
    }

    /**
     * A DecimalSpec represents a decimal number scheme and it also indicates what are the maximal bounds for this
     * number.
     */
    public static final class DecimalSpec {

        /**
         * The number of integer digits the number can have.
         */
        private final int integerDigits;

        /**
         * The number of fractional digits the number can have.
         */
        private final int fractionDigits;

        /**
         * The minimum value acceptable for the decimal number.
         */
        private final BigDecimal minimum;

        /**
         * The maximum value acceptable for the decimal number.
         */
        private final BigDecimal maximum;

        /**
         * @return The number of integer digits the number can have.
         */
        public static int getIntegerDigits(final DecimalSpec decimalSpec) {
            return decimalSpec.integerDigits;
        }

        /**
         * @return The number of fractional digits the number can have.
         */
        public static int getFractionDigits(final DecimalSpec decimalSpec) {
            return decimalSpec.fractionDigits;
        }

        /**
         * @return The minimum value acceptable for the decimal number.
         */
        public static BigDecimal getMinimum(final DecimalSpec decimalSpec) {
            return decimalSpec.minimum;
        }

        /**
         * @return The maximum value acceptable for the decimal number.
         */
        public static BigDecimal getMaximum(final DecimalSpec decimalSpec) {
            return decimalSpec.maximum;
        }

        /**
         * Creates a new DecimalSpec.
         *
         * @param fractionDigits The number of digits the fractional part of the number can have.
         * @param integerDigits The maximum number of digits the integer part of the number can have.
         * @param maximum The maximum value acceptable for the decimal number.
         * @param minimum The minimum value acceptable for the decimal number.
         */
        public DecimalSpec(
                final int fractionDigits,
                final int integerDigits,
                final BigDecimal maximum,
                final BigDecimal minimum) {
            // Minimum and maximum may be null. They are stored without checks.
            this.integerDigits = integerDigits;
            this.fractionDigits = fractionDigits;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        @Override
        public final boolean equals(final Object obj) {
            // Automatically checks type
            return (obj != null && obj.getClass() == getClass()) &&
                    ObjectUtils.equal(this.integerDigits, ((DecimalSpec)obj).integerDigits) &&
                    ObjectUtils.equal(this.fractionDigits, ((DecimalSpec)obj).fractionDigits) &&
                    ObjectUtils.equal(this.minimum, ((DecimalSpec)obj).minimum) &&
                    ObjectUtils.equal(this.maximum, ((DecimalSpec)obj).maximum);
        }

        @Override
        public final int hashCode() {
            // Starts from zero because a DecimalSpec is not an Item and has no type or order to
            // fold in.
            int result = 0;
            result = ObjectUtils.hash(result, this.integerDigits);
            result = ObjectUtils.hash(result, this.fractionDigits);
            result = ObjectUtils.hash(result, this.minimum);
            result = ObjectUtils.hash(result, this.maximum);
            return result;
        }

    }

}
