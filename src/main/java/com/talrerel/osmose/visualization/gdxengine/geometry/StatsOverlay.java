/*
 * Keeps a hidden heads-up group of status text and two translucent guide bands. Listeners
 * registered on the tracking observables store each new value as a string field; attach later
 * writes those fields, the render frame rate and an AR frame rate into fixed text lines. The AR
 * rate comes from frameCount, which this class reads and resets about once a second but never
 * increments. Touch down shows the guide bands and touch up hides them; both return true, while
 * every other input callback returns false.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;
import com.talrerel.events.Listener;
import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.objects.RectangleModel;
import com.talrerel.osmose.visualization.gdxengine.objects.TextOverlay;
import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;
import com.talrerel.osmose.visualization.gdxengine.background.SceneRenderer;

/**
 * HUD stats overlay.
 */
public final class StatsOverlay extends Group implements InputProcessor {

    /**
     * Red at 70% alpha, used for both guide bands.
     */
    private static final Color lineColor = new Color(1, 0, 0, .7f);

    /** timestamp at last sampling. */
    private long lastSampleTime;

    /** AR frame rate.
     * This value is updated once per second. see {@link #lastSampleTime}.
     */
    private long arFps;

    /** AR frames counted since the last sampling. */
    public long frameCount;

    /**
     * AR status notification.
     */
    public String arStatus;

    /**
     * The Text overlay specialized rendering object.
     */
    private TextOverlay textOverlay;

    /**
     * Tracking level status.
     */
    private String renderMode;

    /**
     * Stability status.
     */
    private String viewMode;

    /**
     * Distance state status.
     */
    private String selectionMode;

    /**
     * Orientation state status.
     */
    private String toolMode;

    /**
     * AR state status.
     * @see TrackingObservables.ArState
     */
    private String sceneMode;

    /**
     * Tracked Z value status.
     */
    private String sceneDepth;

    /**
     * Tracked Y value status.
     */
    private String sceneRotation;

    /**
     * Tracked X value status.
     */
    private String sceneScale;

    /**
     * Two full-width bands, 30 units thick, at the top and bottom edges of a screen-centered
     * space; built once and shown only while a touch is down.
     */
    private RectangleModel guideLines;


    /**
     * new stats to be periodically shown overlayed to viewport.
     *
     * @param trackingObservables optional tracking observables;
     *                           if null, the tracking stats won't be updated.
     */
    public StatsOverlay(final TrackingObservables trackingObservables) {
        super();
        this.setName("StatsNotifier");

        // Without observables no listener is registered, so every tracking field stays null and
        // attach leaves those lines as they were.
        if (trackingObservables != null) {

            // register the tracked informations event
            trackingObservables.getTrackingLevel().addListener(new Listener() {
                @Override
                public void onEvent(final Object value) {
                    final TrackingObservables.TrackingLevel renderMode =
                            (TrackingObservables.TrackingLevel) value;
                    // Each listener casts the event value to its expected type and keeps only its
                    // text form for attach to print.
                    StatsOverlay.this.renderMode = renderMode.name();
                }
            });

            trackingObservables.getStability().addListener(
                    new Listener() {
                        @Override
                        public void onEvent(final Object value) {
                            final TrackingObservables.StabilityState viewMode = (TrackingObservables.StabilityState) value;
                            StatsOverlay.this.viewMode = viewMode.name();
                        }
                    }
            );

            trackingObservables.getDistanceState().addListener(
                    new Listener() {
                        @Override
                        public void onEvent(final Object value) {
                            final TrackingObservables.DistanceState selectionMode =
                                    (TrackingObservables.DistanceState) value;
                            StatsOverlay.this.selectionMode = selectionMode.name();
                        }
                    }
            );

            trackingObservables.getOrientationState().addListener(
                    new Listener() {
                        @Override
                        public void onEvent(final Object value) {
                            final TrackingObservables.OrientationState toolMode =
                                    (TrackingObservables.OrientationState) value;
                            StatsOverlay.this.toolMode = toolMode.name();
                        }
                    }
            );

            trackingObservables.getArState().addListener(
                    new Listener() {
                        @Override
                        public void onEvent(final Object value) {
                            final TrackingObservables.ArState sceneMode =
                                    (TrackingObservables.ArState) value;
                            StatsOverlay.this.sceneMode = sceneMode.name();
                        }
                    }
            );

            trackingObservables.getXValue().addListener(
                    new Listener() {
                        @Override
                        public void onEvent(final Object value) {
                            final Float sceneDepth = (Float) value;
                            // X values feed sceneScale, Y values sceneRotation and Z values
                            // sceneDepth; String.valueOf on a Float of 1.5 gives "1.5".
                            StatsOverlay.this.sceneScale = String.valueOf(sceneDepth);
                        }
                    }
            );

            trackingObservables.getYValue().addListener(
                    new Listener() {
                        @Override
                        public void onEvent(final Object value) {
                            final Float sceneRotation = (Float) value;
                            StatsOverlay.this.sceneRotation = String.valueOf(sceneRotation);
                        }
                    }
            );

            trackingObservables.getZValue().addListener(
                    new Listener() {
                        @Override
                        public void onEvent(final Object value) {
                            final Float sceneRotation = (Float) value;
                            StatsOverlay.this.sceneDepth = String.valueOf(sceneRotation);
                        }
                    }
            );

        }

        // set default geometry visibility
        this.visible = false;

        // create the text overlay and add it to the group
        this.textOverlay = new TextOverlay();
        this.textOverlay.setTarget(this);
        this.addChild(this.textOverlay);

        // create the lines once !

        final int screenHeight = Gdx.graphics.getHeight();

        // Screen size is read once here, so slot positions and bands keep these values if the
        // window is later resized.
        final int screenWidth = Gdx.graphics.getWidth();

        // Line slots are fixed by index: 0 and 1 hold the two frame rates, 2 and 3 tracking level
        // and AR status, 4 to 7 stability, distance, orientation and AR state at x width-400, and
        // 8 to 10 the Z, X and Y values at x width-550. On a 1920-high screen, slot 2 sits at y
        // 1860.
        this.textOverlay.addLine(0, 10, 80, "");
        this.textOverlay.addLine(1, 10, 55, "");

        this.textOverlay.addLine(2, 10, screenHeight - 60, "");
        this.textOverlay.addLine(3, 10, screenHeight - 30, "");

        this.textOverlay.addLine(4, screenWidth - 400, screenHeight - 30, "");
        this.textOverlay.addLine(5, screenWidth - 400, screenHeight - 60, "");
        this.textOverlay.addLine(6, screenWidth - 400, screenHeight - 90, "");
        this.textOverlay.addLine(7, screenWidth - 400, screenHeight - 150, "");

        this.textOverlay.addLine(8, screenWidth - 550, screenHeight - 30, "");
        this.textOverlay.addLine(9, screenWidth - 550, screenHeight - 60, "");
        this.textOverlay.addLine(10, screenWidth - 550, screenHeight - 90, "");

        this.textOverlay.setColor(SceneRenderer.DEFAULT_COLOR);

        this.textOverlay.clearLines();

        // create pointer visual aid
        this.guideLines = new RectangleModel();

        // top line, 30px high
        final Vector3 a = new Vector3(
                -Gdx.graphics.getWidth() / 2,
                Gdx.graphics.getHeight() / 2,
                -1f
        );
        // With a 1080x1920 screen the first band spans x -540 to 540 and y 960 down to 930; width
        // and height are halved with integer division, so an odd width of 1081 also gives 540.
        final Vector3 b = new Vector3(
                Gdx.graphics.getWidth() / 2,
                Gdx.graphics.getHeight() / 2 - 30f,
                -1f
        );
        // Copies are passed because a and b are set again for the second band.
        this.guideLines.addRect(a.cpy(), b.cpy(), StatsOverlay.lineColor);
        // bottom line
        a.set(
                -Gdx.graphics.getWidth() / 2,
                -Gdx.graphics.getHeight() / 2 + 30f,
                -1f
        );
        b.set(
                Gdx.graphics.getWidth() / 2,
                -Gdx.graphics.getHeight() / 2,
                -1f
        );
        this.guideLines.addRect(a.cpy(), b.cpy(), StatsOverlay.lineColor);

        this.guideLines.setTarget(this);

        this.addChild(this.guideLines);

        this.guideLines.build();

        this.guideLines.visible = false;

        // Starts the first sampling window, so arFps stays 0 until about a second after
        // construction.
        this.lastSampleTime = TimeUtils.millis();

    }

    /**
     * Format and lay out all stats out when it's time to.
     *
     */
    @Override
    public void attach(final CameraRig rig) {
        // draw tracking status data if it's enabled
        if (this.textOverlay != null) {

            // Lines are rewritten on each call: the 3D rate comes from libGDX, while the AR rate
            // is the value from the last completed sample, since the refresh below runs after
            // these lines are set.
            this.textOverlay.setLine(0, "3D FPS : " + Gdx.graphics.getFramesPerSecond());
            this.textOverlay.setLine(1, "AR FPS : " + arFps);

            // A null or empty AR status leaves slot 3 with its previous text.
            if (this.arStatus != null && !this.arStatus.isEmpty()) {
                this.textOverlay.setLine(3, String.valueOf(this.arStatus));
            }

            // A field still null, with no event received yet, leaves its slot unchanged.
            if (this.renderMode != null) {
                this.textOverlay.setLine(2, this.renderMode);
            }

            if (this.viewMode != null) {
                this.textOverlay.setLine(4, this.viewMode);
            }

            if (this.selectionMode != null) {
                this.textOverlay.setLine(5, this.selectionMode);
            }

            if (this.toolMode != null) {
                this.textOverlay.setLine(6, this.toolMode);
            }

            if (this.sceneMode != null) {
                this.textOverlay.setLine(7, this.sceneMode);
            }

            if (this.sceneScale != null) {
                this.textOverlay.setLine(9, this.sceneScale);
            }

            if (this.sceneRotation != null) {
                this.textOverlay.setLine(10, this.sceneRotation);
            }

            if (this.sceneDepth != null) {
                this.textOverlay.setLine(8, this.sceneDepth);
            }

        }

        // refresh the AR frame rate once per second
        final float elapsedTimeSeconds = (TimeUtils.millis() - this.lastSampleTime) / 1000f;
        // Example: after 1.25 s with frameCount 40, arFps becomes 40 and the count restarts; the
        // rate is frames per window, not scaled by the elapsed time, and a new millis() call is
        // taken for the next window.
        if (elapsedTimeSeconds >= 1f) {
            this.lastSampleTime = TimeUtils.millis();
            this.arFps = this.frameCount;
            this.frameCount = 0;
        }

    }

    @Override
    public boolean keyDown(final int keycode) {
        // Key, drag, move and scroll callbacks all return false so these events pass to other
        // processors.
        return false;
    }

    @Override
    public boolean keyUp(final int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(final char character) {
        return false;
    }

    @Override
    public boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
        // The event is consumed so later processors do not see it; the bands stay visible until
        // touch up.
        this.guideLines.visible = true;
        return true;
    }

    @Override
    public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
        // Hides the bands on release; any pointer or button triggers both handlers, since neither
        // checks them.
        this.guideLines.visible = false;
        return true;
    }

    @Override
    public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(final int screenX, final int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(final float amountX, final float amountY) {
        return false;
    }
}
