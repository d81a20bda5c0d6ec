package com.talrerel.osmose.android.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

public final class FieldListeners
{
    /**
     * Rejects an edit by returning the empty string, which drops the typed text. Any result that
     * does not parse as an int is rejected, such as a lone minus sign.
     */
    public static final class MaxValueFilter implements InputFilter
    {
        private final int maxValue;

        public MaxValueFilter( final int maxValue )
        {
            this.maxValue = maxValue;
        }

        // Accepts the edit (null) only when the resulting text is a number not above maxValue
        private static CharSequence filterValue( final int maxValue, final CharSequence charSequence, final int n2, final int n3, final Spanned spanned2, final int n4, final int n5 )
        {
            try
            {
                // Rebuilds the text as it would read after the edit. For example, inserting "5" at
                // offset 1 of "12" gives "152", which is then compared with maxValue.
                if ( Integer.parseInt( spanned2.toString().substring( 0, n4 ) + charSequence.subSequence( n2, n3 ).toString() + spanned2.toString().substring( n5, spanned2.toString().length() ) ) <= maxValue )
                {
                    return null;
                }
            }
            catch ( NumberFormatException ignored )
            {
            }
            return "";
        }

        @Override
        public final CharSequence filter( final CharSequence charSequence, final int n, final int n2, final Spanned spanned, final int n3, final int n4 )
        {
            return filterValue( maxValue, charSequence, n, n2, spanned, n3, n4 );
        }
    }

    /**
     * When focus is lost, clamps the field into the range minValue to maxValue. If the text is not
     * an integer, resets it to minValue.
     */
    public static final class RangeFocusListener implements android.view.View.OnFocusChangeListener
    {
        /**
         * This field is package-visible so that ResetTextRunnable can read it.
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
        public final void onFocusChange( final View view, final boolean b )
        {
            if ( !b )
            {
                try
                {
                    int max = Integer.valueOf( ( (EditText) view ).getText().toString() );
                    // With min 1 and max 10, "0" becomes 1, "25" becomes 10 and "7" stays.
                    if ( max < minValue )
                    {
                        max = minValue;
                    }
                    else if ( max > maxValue )
                    {
                        max = maxValue;
                    }
                    // The text change is posted, so it runs after this focus callback returns.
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
