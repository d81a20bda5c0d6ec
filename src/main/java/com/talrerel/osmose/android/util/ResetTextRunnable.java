/*
 * Sets an EditText's text to the given RangeFocusListener's minimum, formatted with %d in the
 * default locale and read when run. RangeFocusListener posts it when the field's text fails to
 * parse.
 */
package com.talrerel.osmose.android.util;

import android.view.View;
import android.widget.EditText;

import java.util.Locale;

final class ResetTextRunnable implements Runnable
{
    private final FieldListeners.RangeFocusListener listener;
    private final View view;

    private ResetTextRunnable( final FieldListeners.RangeFocusListener listener, final View view )
    {
        this.listener = listener;
        this.view = view;
    }

    public static Runnable create( final FieldListeners.RangeFocusListener listener, final View view )
    {
        return new ResetTextRunnable( listener, view );
    }

    @Override
    public final void run()
    {
        ( (EditText) view ).setText( String.format( Locale.getDefault(), "%d", listener.minValue ) );
    }
}
