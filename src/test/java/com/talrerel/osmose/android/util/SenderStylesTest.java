/*
 * Checks how the app's resources choose the way a quote is sent. SenderStyles reads the configured
 * style and gives the button label for a style and an action. DirectSenderSettings reports whether
 * direct sending is on and which sender handles mail or links. With these resources the style is
 * the store form and direct sending is enabled.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.talrerel.osmose.android.acovapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resources pick the store form for quotes (sender_style_value) and enable direct sending. */
@RunWith(RobolectricTestRunner.class)
public class SenderStylesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void picksHowAQuoteIsSentFromTheResources() {
        // getSenderString maps the store-form style and the SEND action to the store button label.
        assertEquals(SenderStyles.SenderStyle.STORE_FORM, SenderStyles.getSenderStyle(context));
        assertEquals(context.getString(R.string.send_button_store), SenderStyles.getSenderString(context,
                SenderStyles.getSenderStyle(context), SenderStyles.SenderAction.SEND));

        assertEquals(DirectSenderSettings.SenderStyle.ENABLED, DirectSenderSettings.getStyle(context));
        assertTrue(DirectSenderSettings.isEnabled(context));
        // The store form sends no mail, so direct sending keeps it and offers no link.
        assertEquals(SenderStyles.SenderStyle.STORE_FORM, DirectSenderSettings.getMailSender(context).get());
        assertFalse(DirectSenderSettings.getLinkSender(context).isPresent());
    }

    @Test
    public void eachStyleHasItsSendLabel() {
        // Each style has its own SEND label: the connector uses the quote label and mail uses the
        // mail label.
        assertEquals(context.getString(R.string.send_button_quote), SenderStyles.getSenderString(context,
                SenderStyles.SenderStyle.CONNECTOR, SenderStyles.SenderAction.SEND));
        assertEquals(context.getString(R.string.send_button_mail), SenderStyles.getSenderString(context,
                SenderStyles.SenderStyle.MAIL, SenderStyles.SenderAction.SEND));
        // Of these two styles, only MAIL asks for a screenshot.
        assertTrue(SenderStyles.SenderStyle.MAIL.needsScreenshot());
        assertFalse(SenderStyles.SenderStyle.CONNECTOR.needsScreenshot());
    }
}
