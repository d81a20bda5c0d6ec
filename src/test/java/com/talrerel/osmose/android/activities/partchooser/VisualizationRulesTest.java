package com.talrerel.osmose.android.activities.partchooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.presenters.ConfiguratorController;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker.LoadingState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Rules of the configurator screen's parts that hold without a running screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VisualizationRulesTest {

    /** Dialogs go through the screen's controller: before its host attaches it, asking for one fails. */
    @Test
    public void aControllerNotAttachedRefusesDialogs() {
        final ConfiguratorController controller = new ConfiguratorController(ScreenDestination.VISUALIZATION);
        try {
            controller.showDialog(LoadingState.LOADING, Optional.absent(), false);
            fail();
        } catch (final IllegalStateException expected) {
            assertEquals("The controller is not ready", expected.getMessage());
        }
        try {
            controller.hideDialog(LoadingState.LOADING);
            fail();
        } catch (final IllegalStateException expected) {
            assertEquals("The controller is not ready", expected.getMessage());
        }
    }

    /** The search actions' close waits in the feedback panel and runs at most once from outside. */
    @Test
    public void aPendingCloseOfTheFeedbackPanelRunsOnce() {
        final VisualizationFragment2.FeedbackPanel panel = new VisualizationFragment2().feedbackPanel;
        final AtomicInteger closed = new AtomicInteger();
        panel.pendingAction = closed::incrementAndGet;

        assertTrue(VisualizationFragment2.FeedbackPanel.runPendingAction(panel));
        assertFalse(VisualizationFragment2.FeedbackPanel.runPendingAction(panel));
        assertEquals(1, closed.get());
    }
}
