/*
 * Runnable that sets a fixed string on a TextView when run, so the text can be posted to that
 * view's UI thread.
 */
package com.talrerel.osmose.android.util;

import android.widget.TextView;

final class TextSetter implements Runnable
{
    private final TextView textView;
    private final String text;

    private TextSetter(final TextView textView, final String text)
    {
        this.textView = textView;
        this.text = text;
    }

    public static Runnable createTextSetter(final TextView textView, final String text)
    {
        return new TextSetter(textView, text);
    }

    @Override
    public final void run()
    {
        textView.setText(text);
    }
}
