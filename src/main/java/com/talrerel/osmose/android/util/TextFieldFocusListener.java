/*
 * Joins a range check and a text callback on one focus listener. Every focus change goes first to
 * the RangeFocusListener and then to the optional FocusTextListener.
 */
package com.talrerel.osmose.android.util;

import android.view.View;
import android.widget.EditText;

public final class TextFieldFocusListener implements android.view.View.OnFocusChangeListener
{
    private final FieldListeners.RangeFocusListener rangeListener;
    private final FieldListeners.FocusTextListener textListener;

    private TextFieldFocusListener( final FieldListeners.RangeFocusListener rangeListener, final FieldListeners.FocusTextListener textListener )
    {
        this.rangeListener = rangeListener;
        this.textListener = textListener;
    }

    public static View.OnFocusChangeListener create( final FieldListeners.RangeFocusListener rangeListener, final FieldListeners.FocusTextListener textListener )
    {
        return new TextFieldFocusListener( rangeListener, textListener );
    }

    /**
     * On focus loss, the keyboard is hidden and the current text is committed before
     * onFocusChanged runs; onFocusChanged runs on both gain and loss. Because the range listener
     * posts its correction, the committed text is the text as typed, before clamping. A null text
     * listener skips only the callbacks.
     */
    private static void notifyTextListener( final View view, final boolean b, final FieldListeners.FocusTextListener focusTextListener )
    {
        if ( !b )
        {
            ViewAnimations.hideKeyboard( view );
            if ( focusTextListener != null )
            {
                focusTextListener.onTextCommitted( ( (EditText) view ).getText() );
            }
        }
        if ( focusTextListener != null )
        {
            focusTextListener.onFocusChanged( b );
        }
    }

    @Override
    public final void onFocusChange( final View view, final boolean b )
    {
        rangeListener.onFocusChange( view, b );
        notifyTextListener( view, b, textListener );
    }
}
