/*
 * Groups listeners for integer text fields. MaxValueFilter refuses any edit that would leave text
 * that is not an integer or is above a maximum. RangeFocusListener, when focus is lost, clamps the
 * text into a range or resets it to the minimum. It posts that change through SetTextRunnable or
 * ResetTextRunnable rather than setting the text inside the focus callback. FocusTextListener is
 * the callback that TextFieldFocusListener notifies.
 */
package com.talrerel.osmose.android.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

public final class FieldListeners
{
    public static final class MaxValueFilter implements InputFilter
    {
        private final int maxValue;

        public MaxValueFilter( final int maxValue )
        {
            this.maxValue = maxValue;
        }

        // Accepts the edit (null) only when the resulting text is a number not above maxValue
        private static CharSequence filterValue( final int maxValue, final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend )
        {
            try
            {
                // Builds the text as it would read after the edit: the kept prefix, the inserted
                // slice, then the kept suffix. For example, dest "12" with "5" typed at the end
                // and a max of 100 gives "125", which is refused. Emptying the field fails to
                // parse and is refused too.
                if ( Integer.parseInt( dest.toString().substring( 0, dstart ) + source.subSequence( start, end ).toString() + dest.toString().substring( dend, dest.toString().length() ) ) <= maxValue )
                {
                    return null;
                }
            }
            catch ( NumberFormatException ignored )
            {
            }
            // An empty string drops the inserted text, per the InputFilter contract.
            return "";
        }

        @Override
        public final CharSequence filter( final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend )
        {
            return filterValue( maxValue, source, start, end, dest, dstart, dend );
        }
    }

    public static final class RangeFocusListener implements android.view.View.OnFocusChangeListener
    {
        /**
         * Package-visible so that ResetTextRunnable can read it.
         */
        final int minValue;
        private final int maxValue;

        public RangeFocusListener( final int minValue, final int maxValue )
        {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        private static void postReset( final FieldListeners.RangeFocusListener rangeFocusListener, final View view )
        {
            view.post( ResetTextRunnable.create( rangeFocusListener, view ) );
        }

        @Override
        public final void onFocusChange( final View view, final boolean hasFocus )
        {
            if ( !hasFocus )
            {
                try
                {
                    // With a range of 1 to 10, "0" becomes 1, "42" becomes 10 and "5" stays 5;
                    // text that does not parse, such as an empty field, is reset to the minimum.
                    int max = Integer.valueOf( ( (EditText) view ).getText().toString() );
                    if ( max < minValue )
                    {
                        max = minValue;
                    }
                    else if ( max > maxValue )
                    {
                        max = maxValue;
                    }
                    view.post( SetTextRunnable.create( view, max ) );
                }
                catch ( NumberFormatException numberFormatException )
                {
                    postReset( this, view );
                }
            }
        }
    }

    public interface FocusTextListener
    {
        void onTextCommitted( final CharSequence text );

        void onFocusChanged( final boolean hasFocus );
    }
}
