/*
 * Shares one stateless editor-action listener that clears focus from the text field when the done
 * action fires and reports it handled; it reports every other action as not handled.
 */
package com.talrerel.osmose.android.util;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionHandler implements TextView.OnEditorActionListener
{
    private static final EditorActionHandler instance;

    private EditorActionHandler()
    {
    }

    public static TextView.OnEditorActionListener getInstance()
    {
        return instance;
    }

    static
    {
        instance = new EditorActionHandler();
    }

    @Override
    public final boolean onEditorAction( final TextView textView, final int n, final KeyEvent keyEvent )
    {
        // 6 is the IME "done" action
        if ( n == 6 )
        {
            textView.clearFocus();
            return true;
        }
        return false;
    }
}
