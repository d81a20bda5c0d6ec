/*
 * Sets an EditText's text to the integer given at creation, formatted with %d in the default
 * locale; RangeFocusListener posts it with the clamped value after focus is lost.
 */
package com.talrerel.osmose.android.util;

import android.view.View;
import android.widget.EditText;

import java.util.Locale;

final class SetTextRunnable implements Runnable
{
    private final View view;
    private final int value;

    private SetTextRunnable( final View view, final int value )
    {
        this.view = view;
        this.value = value;
    }

    public static Runnable create( final View view, final int value )
    {
        return new SetTextRunnable( view, value );
    }

    @Override
    public final void run()
    {
        ( (EditText) view ).setText( String.format( Locale.getDefault(), "%d", value ) );
    }
}
