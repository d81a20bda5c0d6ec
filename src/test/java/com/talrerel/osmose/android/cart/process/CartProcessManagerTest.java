/*
 * Checks the step sequence CartProcessManager hands out for each sender style. start picks the
 * first step for the style and keeps the callback it is given, and each advance moves one step
 * along. The store form goes from the phone-and-store popup to the mail to the store and then END.
 * The web view form has one step before END.
 */
package com.talrerel.osmose.android.cart.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.talrerel.osmose.android.cart.process.CartProcessManager.CartProcessStep;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.util.SenderStyles;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import org.junit.Test;

public class CartProcessManagerTest {

    @Test
    public void storeFormSendWalksPopupThenMailThenEnds() {
        final CartProcessManager manager = new CartProcessManager(ActivityScreen.ScreenDestination.CART_IN_ACTIVITY);
        final ScrollCallback source = () -> { };

        // The key is the destination's name with CartProcessManagerStep appended.
        assertEquals("CART_IN_ACTIVITYCartProcessManagerStep", manager.stepKey);
        assertEquals(CartProcessStep.PHONE_AND_STORE_POPUP,
                manager.start(SenderStyles.SenderStyle.STORE_FORM, source, null));
        // assertSame checks identity, so start keeps the very callback object passed to it.
        assertSame(source, manager.source);
        assertEquals(CartProcessStep.SEND_MAIL_TO_STORE, manager.advance());
        assertEquals(CartProcessStep.END, manager.advance());
        // Past the end the walk starts over, so the next advance gives the second step again.
        assertEquals(CartProcessStep.SEND_MAIL_TO_STORE, manager.advance());
    }

    @Test
    public void webViewSendHasASingleStep() {
        final CartProcessManager manager = new CartProcessManager(ActivityScreen.ScreenDestination.CART_IN_ACTIVITY);
        assertEquals(CartProcessStep.SEND_TO_WEBVIEW, manager.start(SenderStyles.SenderStyle.WEBVIEW_FORM, null, null));
        assertEquals(CartProcessStep.END, manager.advance());
    }
}
