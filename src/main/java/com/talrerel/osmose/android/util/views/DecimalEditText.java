package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;

import com.google.common.base.Optional;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Pattern;

/**
 * A numeric field with a limited number of integer and decimal digits. On focus loss the value is
 * clamped to [minValue, maxValue] and reformatted.
 */
public class DecimalEditText extends TalrerelEditText {
    private boolean useDefaultValue = true;
    private BigDecimal minValue;
    private BigDecimal maxValue;
    private DecimalFormat decimalFormat;
    private OnValueChangeListener listener;

    /**
     * Simple constructor to use when creating a view from code.
     * <p/>
     * <p/>
     * The value is defined as float, but validated to meet two decimal scheme (i.e. 3.14).
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public DecimalEditText(final Context context) {
        super(context);
        loadAttributes(null);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * <p/>
     * <p/>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @see #DecimalEditText(Context, AttributeSet, int)
     */
    public DecimalEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a
     * theme attribute. This constructor of View allows subclasses to use their
     * own base style when they are inflating. For example, a Button class's
     * constructor would call this version of the super class constructor and
     * supply <code>R.attr.buttonStyle</code> for <var>defStyleAttr</var>; this
     * allows the theme's button style to modify all of the base view attributes
     * (in particular its background) as well as the Button class's attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     * @see #DecimalEditText(Context, AttributeSet)
     */
    public DecimalEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    private void loadAttributes(final AttributeSet attrs) {
        // apply values from attr
        int intPart, fractionalPart;
        // Defaults used when no attributes are given, or as fallbacks for missing attributes. The
        // input filter takes no sign, so the minimum is zero.
        minValue = BigDecimal.ZERO;
        maxValue = new BigDecimal(1000000);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (attrs != null) {
            final TypedArray array = getContext().obtainStyledAttributes(attrs, com.talrerel.osmose.android.acovapro.R.styleable.DecimalEditText);
            // Defaults: 3 integer places and 2 decimal places.
            intPart = array.getInteger(0, 3);
            fractionalPart = array.getInteger(1, 2);
            minValue = new BigDecimal(array.getFloat(2, minValue.floatValue()));
            maxValue = new BigDecimal(array.getFloat(3, maxValue.floatValue()));
            array.recycle();
        } else {
            intPart = 3;
            fractionalPart = 2;
        }

        // Argument order is decimals first, then whole places. configure() also reassigns minValue
        // and maxValue.
        configure(fractionalPart, intPart, maxValue, minValue);
    }

    public void setUseDefaultValue(boolean useDefaultValue) {
        this.useDefaultValue = useDefaultValue;
    }

    public final void setMinValue(BigDecimal minValue) {
        this.minValue = minValue;
    }

    public final void setMaxValue(BigDecimal maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        if (!focused) {
            // With useDefaultValue true, empty text is committed too: it fails to parse and
            // becomes minValue. With it false, empty text stays empty and the listener is not
            // called.
            final Optional<BigDecimal> validValue = commitValue(!useDefaultValue);
            if (listener != null && validValue.isPresent()) {
                listener.onValueChanged(validValue.get().doubleValue());
            }
        }
        // Runs after the commit, so the reformatted text is in place when focus handling
        // continues.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public final Optional<BigDecimal> commitValue(final boolean keepEmptyValuesAbsent) {
        Optional<BigDecimal> value;
        if (!keepEmptyValuesAbsent || (getText() != null && getText().length() > 0)) {
            try {
                // Clamps into range. With min 0 and max 10, "12.5" becomes 10.
                final double cappedValue = Math.max(minValue.doubleValue(), Math.min(maxValue.doubleValue(), Double.valueOf(getText().toString())));
                value = Optional.of(new BigDecimal(cappedValue));
            } catch (NumberFormatException ignored) {  // User has put bogus data in the text field
                // Text that does not parse falls back to minValue, not to the previous value.
                value = Optional.of(minValue);
            }
        } else {
            value = Optional.absent();
        }
        // Rewrites the text in the configured format, or clears it when no value results.
        setText(value.isPresent() ? decimalFormat.format(value.get()) : null);
        return value;
    }

    public final void configure(final int decimalPlacesCount, final int wholeNumberPlacesCount, final BigDecimal max, final BigDecimal min) {
        this.minValue = min;
        this.maxValue = max;
        final StringBuilder builder = new StringBuilder(6);  // 3 integer places, a separator and 2 decimal places fit in 6 characters
        // Whole 3 and decimals 2 give "###.##", so 3.14159 shows as "3.14". Integer digits are not
        // capped when formatting; only the input filter limits typing.
        for (int i = 0; i < wholeNumberPlacesCount; i++)
            builder.append('#');
        if (decimalPlacesCount > 0)
            builder.append(".");
        for (int i = 0; i < decimalPlacesCount; i++)
            builder.append('#');
        decimalFormat = new DecimalFormat(builder.toString());
        final DecimalFormatSymbols formatSymbols = decimalFormat.getDecimalFormatSymbols();
        // Forced to '.' whatever the locale, so the formatted text matches the filter pattern and
        // parses with Double.valueOf.
        formatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(formatSymbols);
        // Replaces every input filter already set on the field.
        setFilters(new InputFilter[]{new
                DecimalInputFilter(wholeNumberPlacesCount, decimalPlacesCount)
        });
    }

    public void setValue(final BigDecimal value) {
        final BigDecimal bigDecimalValue;
        // Clamps into [minValue, maxValue] before formatting. The formatting goes through double.
        if (maxValue.compareTo(value) < 0) {
            bigDecimalValue = maxValue;
        } else if (minValue.compareTo(value) > 0) {
            bigDecimalValue = minValue;
        } else bigDecimalValue = value;
        final InputFilter[] filters = getFilters();
        setFilters(new InputFilter[0]);
        setText(decimalFormat.format(bigDecimalValue.doubleValue()));
        setFilters(filters);
    }

    public void setListener(final OnValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Simple interface defining a listener for EditText value changes.
     * Cannot use {@link android.text.TextWatcher} because of the formatting it has to undergo.
     */
    public interface OnValueChangeListener {
        /**
         * Called when the value must have changed.
         *
         * @param newValue the new value.
         */
        void onValueChanged(double newValue);
    }

    /**
     * Rejects any edit whose resulting text does not match the allowed digit layout.
     */
    private static final class DecimalInputFilter implements InputFilter {
        private final Pattern pattern;
        private String lastText;

        private DecimalInputFilter(int wholePartLength, int decimalPartLength) {
            // With 3 and 2 this accepts up to 3 digits plus an optional '.' with up to 2 digits,
            // an empty text, or a lone '.'. For example, "12.3" passes and "1234" does not.
            pattern = Pattern.compile("[0-9]{0," + (wholePartLength) + "}+((\\.[0-9]{0," + decimalPartLength + "})?)||(\\.)?");
        }

        @Override
        public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
            // The full text as it would read after the edit is applied.
            lastText = new StringBuilder(6).append(dest, 0, dstart)
                    .append(source, start, end)
                    .append(dest, dend, dest.length()).toString();
            // null keeps the edit and "" drops it. An empty source (a deletion) is always kept.
            if (pattern.matcher(lastText).matches() || source.length() <= 0)
                return null;
            else
                return "";
        }
    }
}
