/*
 * Tests the static AnalyticsTracker against a recording sink that keeps the events passed to send
 * apart from those passed to dispatch. Before each test Model is initialized with a plain app and
 * a new sink is installed, so recorded events belong to that test only. Usage is opened with
 * trackProject and closed with trackOptionalProject for the same mode: closing AR after a 3.1
 * second wait gives one dispatched timed event and one sent event, while closing VIEWER and
 * USE_COMPANY_VALUE right after opening gives none. Part chooser picks and application actions go
 * to send.
 */
package com.talrerel.osmose.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.core.analytics.AnalyticsSink.AnalyticsEvent;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsTrackerTest {

    /** The analytics sink as the platform gives it, keeping what it receives. */
    static final class RecordingSink implements AnalyticsSink {
        /**
         * Events passed to send, in call order.
         */
        final List<AnalyticsEvent> sent = new ArrayList<>();
        /**
         * Events passed to dispatch, in call order; in these tests only the timed usage event
         * lands here.
         */
        final List<AnalyticsEvent> dispatched = new ArrayList<>();

        @Override
        public void send(final AnalyticsEvent event) {
            sent.add(event);
        }

        @Override
        public void dispatch(final AnalyticsEvent event) {
            dispatched.add(event);
        }
    }

    /**
     * JUnit makes a new test instance per method, so both lists start empty in each test.
     */
    private final RecordingSink sink = new RecordingSink();

    @Before
    public void setUp() {
        // Model is set up before any Furniture or Project is built in a test.
        Model.initialize(new PlainModelApp(), null, null);
        // The tracker is static, so each test installs its own sink.
        AnalyticsTracker.setTracker(sink);
    }

    private static Furniture furniture(final long id) {
        final Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
        // Defaults are filled first, and id, name and reference are then set over them.
        data.initAsEmpty();
        data.id = id;
        // Name and reference follow the id: furniture(41) gives Desk 41 and DSK41.
        data.name = "Desk " + id;
        data.reference = "DSK" + id;
        return new Furniture(data);
    }

    private static Project projectWith(final Furniture furniture) {
        final Configuration configuration = new Configuration();
        configuration.setFurniture(furniture);
        final Project project = new Project();
        // The project's single configuration holds the furniture, which is where the event label
        // and the id parameter come from.
        project.addConfiguration(configuration);
        return project;
    }

    @Test
    public void usageLongerThanThreeSecondsIsSentPerMode() throws InterruptedException {
        final Furniture desk = furniture(41);
        final Project project = projectWith(desk);

        AnalyticsTracker.trackProject(Mode3d.AR, project);
        // 3.1 seconds keeps the measured duration above the 3000 ms bound checked below even with
        // timer slack.
        Thread.sleep(3_100);
        AnalyticsTracker.trackOptionalProject(Mode3d.AR, Optional.of(project));

        assertEquals(1, sink.dispatched.size());
        final AnalyticsEvent timed = sink.dispatched.get(0);
        assertEquals("product", timed.category.get());
        assertEquals("AR", timed.action.get());
        assertEquals("Desk 41", timed.label.get());
        // Only a lower bound is checked, since the real sleep can overrun.
        assertTrue(timed.durationMs.get() > 3_000);
        assertEquals(1, sink.sent.size());
        // Index 1 of the parameters holds the furniture id as text: 41 becomes "41".
        assertEquals("AR", sink.sent.get(0).mode.get());
        assertEquals("41", sink.sent.get(0).parameters.get(1));

        // The start was used up: closing again sends nothing more.
        AnalyticsTracker.trackOptionalProject(Mode3d.AR, Optional.of(project));
        assertEquals(1, sink.dispatched.size());
    }

    @Test
    public void shortUsageAndModesWithoutAnalyticsSendNothing() {
        final Project project = projectWith(furniture(42));

        // Each mode is opened and closed with no pause in between.
        AnalyticsTracker.trackProject(Mode3d.VIEWER, project);
        AnalyticsTracker.trackOptionalProject(Mode3d.VIEWER, Optional.of(project));
        AnalyticsTracker.trackProject(Mode3d.USE_COMPANY_VALUE, project);
        AnalyticsTracker.trackOptionalProject(Mode3d.USE_COMPANY_VALUE, Optional.of(project));

        assertTrue(sink.dispatched.isEmpty());
        assertTrue(sink.sent.isEmpty());
    }

    @Test
    public void partChooserPickReachesTheSinkWithItsReference() {
        final Accessory.AccessoryTempData data = new Accessory.AccessoryTempData();
        data.initAsEmpty();
        data.id = 7;
        data.name = "Drawer";
        data.reference = "DRW-7";
        final Accessory drawer = new Accessory(data);

        // The second call passes a null item and must send nothing, so the count stays at one.
        AnalyticsTracker.trackPartChooserItem(furniture(43), new PartChooserItem(0, drawer));
        AnalyticsTracker.trackPartChooserItem(furniture(43), null);

        assertEquals(1, sink.sent.size());
        final AnalyticsEvent pick = sink.sent.get(0);
        assertEquals("configurator", pick.category.get());
        assertEquals("accessory", pick.mode.get());
        assertEquals("Drawer", pick.label.get());
        // Indexes 1, 2 and 3 carry the furniture id, the accessory id and the accessory reference.
        assertEquals("43", pick.parameters.get(1));
        assertEquals("7", pick.parameters.get(2));
        assertEquals("DRW-7", pick.parameters.get(3));
        // A pick carries no duration, unlike the timed usage event.
        assertFalse(pick.durationMs.isPresent());
    }

    @Test
    public void applicationActionIsSentUnderTheApplicationCategory() {
        // The SEND_CART action is sent with the mode text sendCart.
        AnalyticsTracker.trackApplicationAction(AnalyticsSink.ApplicationAction.SEND_CART);

        assertEquals("application", sink.sent.get(0).category.get());
        assertEquals("sendCart", sink.sent.get(0).mode.get());
    }
}
