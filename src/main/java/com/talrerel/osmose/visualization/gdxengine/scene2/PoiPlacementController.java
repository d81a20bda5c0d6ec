/*
 * Lays out, fades and moves the on-screen markers (labels and POIs) of the current furniture
 * piece, and drives the accessory menu that opens on them. Layout requests (showLabels, showPois,
 * selectItem, toggleDisplay and the scene callbacks) fill selectedItems from the current piece,
 * pick a layoutMode, compute screen anchors and alpha factors, and start parallel tweens on the
 * piece. A TweenManager advances those tweens in update(). In ACTIVE mode markers go to free slots
 * in two columns beside the piece's projected box, in SPREAD mode they sit on their projected
 * points, and in SELECTED mode the chosen one moves to a screen corner while the others fade.
 * AnimationCallback ends each timed step by setting settled, committing requests staged by
 * setActive and settling item states.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;

import com.talrerel.events.Observable;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraAnimator;
import com.talrerel.osmose.visualization.gdxengine.camera.PieceTweenAccessor;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.furniture.PoiRepresentation;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.Octree;
import com.talrerel.osmose.visualization.gdxengine.geometry.query.ItemFilter;
import com.talrerel.osmose.visualization.gdxengine.input.InactiveInputHandler;
import com.talrerel.osmose.visualization.gdxengine.toolbar.SelectionToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.ToolbarScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Input processor, screen lifecycle and scene listener in one: input only records the touch point,
 * the lifecycle drives tweens and sizes, and scene events refresh categories, flags and layout.
 * The size constants set in resize are static, so every instance shares them.
 */
final public class PoiPlacementController extends InputAdapter implements ScreenLifecycle, SceneListener {
    /**
     * Only ADD_POI_AND_ACCESSORY_MENU enables the accessory-menu handling in closeDisplay,
     * onItemChanged, onNamedChildChanged and hideAccessories.
     */
    public enum PoiMenuMode {
        FULL_POI,
        ADD_POI_AND_ACCESSORY_MENU
    }

    /**
     * Int constants used both as per-item states and as the controller's layoutMode. ACTIVE places
     * markers in side columns, SPREAD leaves them on their projected points, SELECTED marks the
     * chosen marker and the mode while one is chosen, and HIDDEN skips layout and routes selection
     * to the debug overlay.
     */
    public static final class ItemState {
        public static final int ACTIVE = 1;
        public static final int SPREAD = 2;
        public static final int SELECTED = 3;
        public static final int HIDDEN = 4;

        private static final int[] VALUES_ARRAY = {
                ACTIVE,
                SPREAD,
                SELECTED,
                HIDDEN
        };

        /**
         * Returns a copy, so callers cannot reorder or change the shared constant array.
         */
        public static int[] values() {
            return VALUES_ARRAY.clone();
        }

        /**
         * The class only holds constants; the constructor adds no state.
         */
        protected ItemState() {
        }
    }

    /**
     * Set in resize to twice poiSize plus stepSize, and stepSize equals poiSize, so this is
     * poiSize * 3. For example, poiRadius 27 gives 76.95.
     */
    private static float edgeMargin;// Margin between the screen bounds and the side anchors
    /**
     * Set in resize to twice poiSize. crossesEdge ignores other markers whose projected points are
     * at most this far away.
     */
    private static float minSpacing;// Projected distance above which two POIs are checked for crossing lines

    /**
     * These values all derive from poiRadius in resize. Being static, they are shared by every
     * controller instance and are overwritten by any instance's resize.
     */
    public static float insetSmall;
    public static float insetMedium;
    public static float lineSpacing;
    public static float stepSize;
    public static float poiSize;
    public static float labelOffset;
    public static float gapSize;
    /**
     * Clamped radius in pixels, from 15 to 30. It also sets the ACTIVE column spacing (2 *
     * poiRadius + 5) and the minimum slot separation (2 * poiRadius) used by isNearAny.
     */
    public static float poiRadius;

    /**
     * Piece staged by setActive and applied by commitShow or commitHide, which then reset it to
     * null.
     */
    Furniture2 pendingPoi;
    /**
     * Receives layoutMode at the start of each setCurrentItem call, before that call may change
     * it.
     */
    int previousState;
    /**
     * Toolbar screen whose overlayLayer is hidden whenever labels or POIs are shown; it may be
     * null.
     */
    public ToolbarScreen poiListener;
    public boolean accessoryEnabled; // Passed to the POIs when an accessory is attached
    /**
     * Holds the per-piece octrees (nodeStates) and the shared query filter (tree) used by
     * updateHoverState. It must be set before the hover state of a fixed piece is updated.
     */
    public BoundsIndexer solver;          // Octree index used to check POI auto placement
    /**
     * The marker currently in SELECTED state. setCurrentItem restores the old marker's state
     * before replacing it, and AnimationCallback switches to SELECTED layout while this is
     * non-null.
     */
    private BasePointRepresentation hoveredItem;// The POI representation currently selected
    /**
     * Layer boxes of the current piece, used by animateFocus for ray tests. setCurrentPoi sets
     * them only when rayEnabled is on; the scene change handlers also set them while labels are
     * open.
     */
    private Map<Furniture2, OrientedBoundingBox> collisionBoxes; //Layer bounding boxes used for visibility.
    /**
     * Holds the toOpen value of the last toggleDisplay call; it starts as true.
     */
    private boolean previousVisible = true;
    /**
     * Set while closeDisplay's ACTIVE label close runs. toggleDisplay does nothing while it is
     * set, and the completion callback clears it.
     */
    public boolean animating;
    /**
     * Staged by setActive. When a callback created with trustFlag completes, pendingShow triggers
     * commitShow and pendingHide triggers commitHide.
     */
    public boolean pendingShow;
    public boolean pendingHide;
    /**
     * Menu released or shown by startDragging, closeDisplay and hideAccessories. closeDisplay
     * calls it in accessory menu mode, so it must be set in that mode.
     */
    public SceneController accessoryMenu;

    /**
     * The piece whose markers are laid out. It is set by setCurrentPoi, by commitShow/commitHide,
     * or by onNodeAdded when the scene holds one item. Most layout methods dereference it.
     */
    public Furniture2 currentPoi;

    /**
     * When set, computeFactor hides markers that a layer box hides from the camera, and
     * toggleDisplay runs animateFocus after a restore.
     */
    public boolean rayEnabled;       // Flags ray-based culling
    /**
     * Sources for bounds. fullBounds is used for SELECTED with labels open and for REPLACE/SHADE
     * menus. sideBounds is used for SELECTED with POIs. compactBounds is used for ACTIVE, SPREAD
     * and the other menu modes. Each must be non-null before setBoundsForMode or startDragging
     * copies it.
     */
    public com.badlogic.gdx.math.Rectangle fullBounds;
    public com.badlogic.gdx.math.Rectangle compactBounds;
    public com.badlogic.gdx.math.Rectangle sideBounds;

    /**
     * Screen position of the last touchDown.
     */
    private final Vector2 touchPoint = new Vector2();
    /**
     * Ray reused by animateFocus for each marker instead of allocating a new one.
     */
    private final Ray pickRay = new Ray();


    /**
     * Filled by castRay. The key is the distance from the ray origin; the value is the piece for a
     * layer hit, or the marker itself. firstKey gives the nearest entry, and equal distances
     * overwrite each other.
     */
    SortedMap<Float, AbstractNode> hitsByDistance = new TreeMap<>();
    /**
     * Decides whether the accessory menu handling runs in the change handlers and in closeDisplay.
     */
    public PoiMenuMode menuMode = PoiMenuMode.FULL_POI;
    // ── Signals & Observables ──
    public final Observable<Boolean> showSignal = new Observable<>();
    /**
     * closeDisplay emits false on showSignal when it closes labels and on hideSignal when it
     * closes POIs, only when its animated argument is set.
     */
    public final Observable<Boolean> hideSignal = new Observable<>();


    /**
     * Markers being laid out. setItems replaces the contents from the current piece's labels or
     * POIs. Many branches compare its size with 3 to choose between ACTIVE and SPREAD.
     */
    public Array<BasePointRepresentation> selectedItems = new Array<>();
    /**
     * Markers staged by setActive; the commit methods copy them into selectedItems.
     */
    Array<BasePointRepresentation> pendingItems = new Array<>();
    /**
     * Supplies the perspective camera used for projection and as the ray origin.
     */
    CameraRig viewport;
    /**
     * Scene model whose items, connector and dirty flag are read or written here.
     */
    public ItemManager scene;
    public VisualizationScreen context;
    /**
     * Owns every tween started here; update() advances it by the frame delta.
     */
    TweenManager tweens;
    /**
     * Cleared by a timeline's type-1 event and after selectItem re-lays out markers. Set again on
     * type-8 completion, by the commits and in the constructor.
     */
    public boolean settled;
    int lastTouch;
    /**
     * Fixed at construction. It chooses the initial layoutMode and the many viewer-only branches.
     */
    RenderModeManager.RenderMode renderMode;
    /**
     * Holds one of the ItemState constants. animateLayout, setCurrentItem and the completion
     * callback change it.
     */
    public int layoutMode;
    /**
     * Created only when profiling is enabled; selectItem uses it in HIDDEN layout.
     */
    public InactiveInputHandler debugOverlay;
    public boolean locked;               // Holds the POI layout while set
    public boolean trackingEnabled = true; // AR anchors follow the tracking while set
    public int frameCounter;             // Frames since the AR anchors were last rebuilt


    /**
     * Editor-like and AR render modes start in SPREAD, and viewer-like modes start in ACTIVE. Any
     * other render mode leaves layoutMode at 0, which matches no ItemState case.
     */
    public PoiPlacementController(VisualizationScreen context, CameraRig viewport, RenderModeManager.RenderMode renderMode) {
        this.viewport = viewport;
        scene = context.sceneModel;
        this.context = context;
        tweens = new TweenManager();
        settled = true;
        lastTouch = 0;
        this.renderMode = renderMode;
        switch (renderMode) {
            case RENDER_MODE_EDITOR:
            case RENDER_MODE_Y_UP_EDITION:
            case RENDER_MODE_AR:
            case RENDER_MODE_WHITE_PAGE_EDITOR:
            case RENDER_MODE_LINE_EDITOR:
                this.layoutMode = ItemState.SPREAD;
                break;
            case RENDER_MODE_VIEWER:
            case RENDER_MODE_FREEZE:
            case RENDER_MODE_WHITE_PAGE_VIEWER:
                this.layoutMode = ItemState.ACTIVE;
                break;
        }

        // Registers the accessor with the tween engine's static registry, so the numeric tween
        // types used on Furniture2 below are handled by PieceTweenAccessor.
        Tween.registerAccessor(Furniture2.class, new PieceTweenAccessor());

        // Created here, before resize runs; buildAnchors refills this list in place.
        anchorPoints = new ArrayList<>();

        // Starts as the whole screen. setBoundsForMode and startDragging later overwrite it in
        // place with set().
        bounds = new com.badlogic.gdx.math.Rectangle(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Computes the size constants. currentPoi is still null here, so resize skips its layout
        // branches.
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        if (VisualizationListener.profilingEnabled) {
            debugOverlay = new InactiveInputHandler(viewport);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Only records the position. Returning false lets later input processors also handle the
        // touch.
        touchPoint.set(screenX, screenY);
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public boolean touchDragged(int screenX, int screenY, int pointer) {
        // Dragging is not handled; returning false passes the event on.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Release is not handled; returning false passes the event on.
        return false;
    }

    /**
     * Lays out and animates the POIs of the current piece according to the layout mode.
     *
     * @param pendingPoi The piece whose bounds frame the side anchors
     * @param toOpen     {@code true} for the labels, {@code false} for the POIs
     */
    private void animateLayout(Furniture2 pendingPoi, boolean toOpen) {


        // Refreshes every marker's projection first. Markers at scale 0 or .001 have their anchor
        // reset onto their projected point, so their next move starts from their own position.
        for (BasePointRepresentation item : selectedItems) {
            item.refreshProjection(viewport);
            if (item.scaleFactor == 0 || item.scaleFactor == .001f) {
                item.setScreenAnchor(item.getProjected());
            }
        }


        // The mode is chosen again unless a marker is selected. Outside AR with fewer than 3
        // markers, viewer-like modes go to ACTIVE and other modes keep their mode; in AR, or with
        // 3 or more markers, the layout becomes SPREAD. For example, 2 markers in the viewer give
        // ACTIVE and 5 give SPREAD.
        if (layoutMode != ItemState.SELECTED) {
            if (renderMode != RenderModeManager.RenderMode.RENDER_MODE_AR && selectedItems.size < 3) {

                if (renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                        || renderMode == RenderModeManager.RenderMode.RENDER_MODE_FREEZE
                        || renderMode == RenderModeManager.RenderMode.RENDER_MODE_WHITE_PAGE_VIEWER) {
                    layoutMode = ItemState.ACTIVE;
                }
            } else {
                layoutMode = ItemState.SPREAD;
            }
        }


        // HIDDEN does nothing, SPREAD and SELECTED delegate, and ACTIVE computes the column
        // anchors inline.
        switch (layoutMode) {

            case ItemState.HIDDEN:
                break;
            case ItemState.SPREAD:
                animateSpread(toOpen);
                break;
            case ItemState.SELECTED:
                animateToggle(toOpen);
                break;
            case ItemState.ACTIVE:
                // ACTIVE projects the piece's bounding box to the screen and places markers in
                // free slots of a left and a right column just outside it. It then swaps anchors
                // of crossing leader lines and tweens positions and alphas together.
                OrientedBoundingBox oBox = pendingPoi.getBounds();
                float bounRight = bounds.getWidth() + bounds.getX();


                //get proj points of the OBB for screen
                Array<Vector3> points = cornerPoints(oBox);

                Rectangle rect;

                // Interleaved x, y pairs of the eight projected corners; project() overwrites each
                // corner vector in place.
                float[] screenPoints = new float[points.size * 2];

                for (int i = 0; i < points.size; i++) {
                    Vector3 point = points.get(i);
                    viewport.perspectiveCamera.project(point);

                    screenPoints[2 * i] = point.x;
                    screenPoints[2 * i + 1] = point.y;

                }
                // Screen-space bounding rectangle of the projected corners.
                float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY,
                        maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;

                for (int i = 0; i < screenPoints.length; i += 2) {
                    if (screenPoints[i] < minX) minX = screenPoints[i];
                    if (screenPoints[i] > maxX) maxX = screenPoints[i];
                    if (screenPoints[i + 1] < minY) minY = screenPoints[i + 1];
                    if (screenPoints[i + 1] > maxY) maxY = screenPoints[i + 1];
                }


                rect = new Rectangle(minX, minY, maxX - minX, maxY - minY);


                // Padding autour du rectangle de selection BOX
                float padding = 50f;

                // Left
                float leftX = rect.getX() - padding;
                // Keeps the left column at least edgeMargin inside the bounds. For example, with
                // edgeMargin 76.95 and a box starting at x 100, leftX 50 is moved to 76.95.
                if (leftX - edgeMargin <= bounds.getX()) {
                    leftX = bounds.getX() + edgeMargin;
                }

                // Right
                float rightX = rect.getX() + rect.getWidth() + padding;
                // Applies the same clamp on the right: rightX is pulled to bounRight - edgeMargin
                // when it comes within edgeMargin of that edge.
                if (rightX + edgeMargin >= bounRight) {
                    rightX = bounRight - edgeMargin;
                }

                // Y base
                float baseY = bounds.getY();
                // Rows start edgeMargin past bounds.y.
                float startY = baseY + edgeMargin;

                // h is the row limit: bounds.y + height - poiRadius, raised to the box's far edge
                // when the box extends beyond it.
                float h = bounds.getHeight() + bounds.getY() - poiRadius;
                h = rect.getY() + rect.getHeight() > h ? rect.getY() + rect.getHeight() : h;

                float stepY = baseY + padding;
                float spacing = (poiRadius * 2) + 5; // espace entre items

                // For example, bounds 0,0,1080,1920 with poiRadius 27 give spacing 59, h 1893 and
                // stepY 50, so floor(1843 / 59) = 31 rows per column, starting at y 76.95. A zero
                // or negative count produces no rows.
                int nbSteps = (int) Math.floor((h - stepY) / spacing);

                // Maps each slot to the marker holding it, or to null while the slot is free. This
                // local map shadows the anchorPoints field, which is left untouched here.
                Map<Vector2, BasePointRepresentation> anchorPoints = new HashMap<>();

                for (int i = 0; i < nbSteps; i++) {
                    Vector2 p = new Vector2(leftX, startY + i * spacing);
                    // A slot closer than 2 * poiRadius to an existing slot is skipped. With
                    // spacing 59 and radius 27, rows in one column never conflict, but
                    // right-column slots are dropped when the two columns are less than 54 pixels
                    // apart.
                    if (!isNearAny(p, anchorPoints.keySet())) {
                        anchorPoints.put(p, null);
                    }
                }

                for (int i = 0; i < nbSteps; i++) {
                    Vector2 p = new Vector2(rightX, startY + i * spacing);
                    if (!isNearAny(p, anchorPoints.keySet())) {
                        anchorPoints.put(p, null);
                    }
                }

                // Full candidate list for placeItem. placeItem works on copies and removes tried
                // slots from those, so this list stays complete for every marker.
                ArrayList<Vector2> allAnchorPoints = new ArrayList<>();
                allAnchorPoints.addAll(anchorPoints.keySet());

                // Screen anchors as x, y pairs
                float[] factor = new float[selectedItems.size * 2];
                // One alpha target per marker, in selectedItems order, filled by computeFactor.
                float[] newZoom = new float[this.selectedItems.size];
                Ray ray = new Ray();
                Map<Furniture2, OrientedBoundingBox> hashPoints = this.currentPoi.getLayers();

                // Here state is only a running index into newZoom.
                int state = 0;
                for (BasePointRepresentation item : this.selectedItems) {
                    item.setState(ItemState.ACTIVE);
                    item.setLastScreen(item.getScreenAnchor());
                    // compute points anchor to free positions
                    placeItem(item, anchorPoints, allAnchorPoints);
                    // Alpha is computed after placement because the ray branch checks the screen
                    // anchor that placeItem has just set.
                    computeFactor(newZoom, state, ray, item, hashPoints);

                    state++;
                }


                //check if anothers POIs intersect action line with current poi action line, so swap each position end
                Array<BasePointRepresentation> newItems = new Array<>(selectedItems); // check all items


                // In this pass, whenever two leader lines (projected point to anchor) intersect,
                // the anchors of the two markers are swapped. Each ordered pair, including a
                // marker with itself, is visited once.
                for (BasePointRepresentation item : this.selectedItems) {

                    for (BasePointRepresentation surrouding : newItems) {
                        if (Intersector.intersectSegments(item.getProjected(), item.getScreenAnchor(), surrouding.getProjected(), surrouding
                                .getScreenAnchor(), null)) {


                            // The current anchor is copied before it is overwritten, so the other
                            // marker receives the old value.
                            Vector2 anchorHold = item.getScreenAnchor().cpy();
                            item.setScreenAnchor(surrouding.getScreenAnchor());
                            surrouding.setScreenAnchor(anchorHold);
                        }
                    }
                }

                // Packs the final anchors into x, y pairs in the same marker order as the alpha
                // array.
                state = 0;
                for (BasePointRepresentation item : this.selectedItems) {
                    factor[state++] = item.getScreenAnchor().x;
                    factor[state++] = item.getScreenAnchor().y;
                }

                // Labels use tween types 1 and 3, POIs use 7 and 4; both tweens run for .5 s in
                // parallel.
                BaseTween tween = Timeline.createParallel().push(Tween.to(currentPoi, toOpen ? 1 : 7, .5f).target(factor)).push(Tween.to(currentPoi, toOpen ? 3 : 4, .5f).target(newZoom));
                // Trigger mask 9 sets bits 1 and 8, the two event types that AnimationCallback
                // handles.
                tween.setCallbackTriggers(9);
                tween.setCallback(new AnimationCallback(this, false));
                ((Timeline) tween).start(tweens);
                break;

        }
        // Marks the scene for redraw after any layout, including HIDDEN.
        scene.dirty = true;

    }

    /**
     * Fades the non-selected POIs of the current piece and sets them to spread state.
     *
     * @param darken {@code true} for the labels, {@code false} for the POIs
     */
    private void animateToggle(boolean darken) {
        // One alpha per marker, in selectedItems order. The selected marker stays at 1; the others
        // get computeFactor's value and SPREAD state. No position tween runs, so the anchors stay
        // where they are.
        final float[] newZoom = new float[selectedItems.size]; //new zoom
        int index = 0;
        Ray ray = new Ray();

        Map<Furniture2, OrientedBoundingBox> layers = this.currentPoi.getLayers();
        for (BasePointRepresentation item : selectedItems) {
            if (item.state != ItemState.SELECTED) {
                computeFactor(newZoom, index, ray, item, layers);

                item.setState(ItemState.SPREAD);
                index++;
            } else {
                newZoom[index++] = 1f;
            }
        }

        // Type 3 is used for labels and type 4 for POIs, following the darken flag.
        Timeline.createParallel().push(Tween.to(currentPoi, darken ? 3 : 4, .5f).target(newZoom)).start(tweens);

    }


    /**
     * Moves the POIs of the current piece back to their projected points in spread mode.
     *
     * @param spread {@code true} for the labels, {@code false} for the POIs
     */
    private void animateSpread(boolean spread) {
        // factor holds alphas: 1 for the selected marker, and the ray or displayability result for
        // the others.
        final float[] factor = new float[this.selectedItems.size];
        int index = 0;

        Ray ray = new Ray();
        Map<Furniture2, OrientedBoundingBox> hashPoints = this.currentPoi.getLayers();

        // x and y become the projected point of a selected marker when the layout is not SELECTED.
        // Otherwise they stay 0, 0, and the type-2 tween targets that point.
        float x = 0;
        float y = 0;


        for (BasePointRepresentation item : this.selectedItems) {

            // Reprojected here because the anchor is reset onto the projected point below.
            item.refreshProjection(viewport);


            if (item.state != ItemState.SELECTED) {
                // Records where the marker was before it is snapped onto its projected point.
                item.setLastScreen(item.getScreenAnchor());
                computeFactor(factor, index, ray, item, hashPoints);
                item.setScreenAnchor(item.getProjected());
                item.setState(ItemState.SPREAD);

                index++;
            } else {
                factor[index++] = 1f;

                if (this.layoutMode != ItemState.SELECTED) {

                    item.setScreenAnchor(item.getProjected());


                    x = item.getScreenAnchor().x;
                    y = item.getScreenAnchor().y;


                }
                //in selected mode, we dont have to move the position.
            }
        }

        // Type 2 moves to x, y while type 3 (labels) or type 4 (POIs) applies the alphas, both
        // over .5 s.
        Timeline.createParallel().push(Tween.to(currentPoi, 2, .5f).target(x, y)).push(Tween.to(currentPoi, spread ? 3 : 4, .5f).target(factor)).start(tweens);

    }


    /**
     * Shows the labels of the current piece.
     */
    public final void showLabels() {
        // The flag is raised before layout, so isOpened() is true during it. With no items, only
        // the flag and the overlay change.
        currentPoi.labelsVisible = true;

        if (selectedItems.size > 0) {
            animateLayout(currentPoi, true);
        }


        // Hides the toolbar overlay layer whenever labels are shown.
        if (poiListener != null && poiListener.overlayLayer != null) {
            poiListener.overlayLayer.setVisible(false);
        }
    }


    /**
     * Shows the POIs of the current piece.
     */
    public final void showPois() {

        // Unlike showLabels, this refreshes the piece's visibility right after raising the POI
        // flag.
        this.currentPoi.poisVisible = true;
        this.currentPoi.refreshVisibility();

        if (selectedItems.size > 0) {
            animateLayout(currentPoi, false);
        }


        if (poiListener != null && poiListener.overlayLayer != null) {
            poiListener.overlayLayer.setVisible(false);
        }
    }

    /**
     * Computes alpha factor of point at specified index depending on ray if needed.
     */
    private void computeFactor(float[] factor, int i, Ray tmp, BasePointRepresentation item, Map<Furniture2, OrientedBoundingBox>
            hashPoints) {
        // The ray runs from the camera toward the marker's world position. The marker gets alpha 1
        // only when the nearest entry in hitsByDistance is the marker itself and its anchor is not
        // (0, 0); otherwise it gets .001.
        if (rayEnabled) {
            tmp.set(this.viewport.perspectiveCamera.position, item.getWorldPosition().cpy().sub(this.viewport.perspectiveCamera.position).nor());
            castRay(tmp, item, hashPoints);
            factor[i] = hitsByDistance.get(hitsByDistance.firstKey()) != null && hitsByDistance.get(hitsByDistance.firstKey()).self() ==
                    item
                    && !item.getScreenAnchor().equals(new Vector2()) ? 1F : .001F;

        } else {
            // Without ray tests, only POI markers that report they cannot display get .001.
            factor[i] = item.asPoi() != null && !item.asPoi().canDisplay() ? .001F : 1F;
        }
    }

    /**
     * Casts a ray through the given layer boxes and fills <code>hitsByDistance</code> with the hits
     * and the given item, sorted by distance from the ray origin.
     *
     * @param ray The ray to cast
     */
    private void castRay(Ray ray, BasePointRepresentation item, Map<Furniture2, OrientedBoundingBox> hashPoints) {

        // Cleared on each call, so hits from the previous marker cannot affect this one.
        hitsByDistance.clear();
        Vector3 vec3Holder = new Vector3();
        for (OrientedBoundingBox box : hashPoints.values()) {

            // intersectRay writes the hit point into vec3Holder, and its distance from the origin
            // becomes the key.
            if (box.intersectRay(ray, vec3Holder)) {
                hitsByDistance.put(ray.origin.dst(vec3Holder), currentPoi);

            }

        }


        // The marker is entered 10 units nearer than its real distance, so a box surface up to 10
        // units in front of it does not hide it. For example, a marker at 200 and a box hit at 195
        // give keys 190 and 195, so the marker wins; a hit at 180 wins over 190.
        hitsByDistance.put(ray.origin.dst(item.getWorldPosition()) - 10, item);
        hitsByDistance.remove(-1.f);

    }

    /**
     * True when c lies closer than two radii to any existing slot; it scans the keys linearly.
     */
    private static boolean isNearAny(Vector2 c, Set<Vector2> points) {
        for (Vector2 p : points) {
            if (c.dst(p) < poiRadius * 2) return true;
        }
        return false;
    }

    /**
     * Recursively finds the nearest available position and places the given POI
     */
    private void placeItem(BasePointRepresentation poi,
                           Map<Vector2, BasePointRepresentation> available,
                           ArrayList<Vector2> allAnchorPoints
    ) {
        // Works on a copy, so removing tried slots does not shrink the caller's list. Each
        // recursive call receives a list one slot shorter, so the recursion depth is at most the
        // slot count.
        ArrayList<Vector2> tmpAll = new ArrayList<>(allAnchorPoints);

        // With an empty list nearestPoint returns (0, 0). Vector2 compares by value, so unless a
        // slot sits exactly there the marker keeps its projected point.
        Vector2 closest = nearestPoint(poi.getProjected(), tmpAll);

        // If no available point remains, keep original
        if (!available.containsKey(closest)) {
            poi.setScreenAnchor(poi.getProjected());
            return;
        }

        // For an occupied slot, the marker whose projected point is nearer wins it and the other
        // retries on the remaining slots. For example, a slot 40 pixels from the new marker and 90
        // from the occupier goes to the new marker, and the occupier is placed again.
        BasePointRepresentation occupier = available.get(closest);

        // If free point found, check collision/crossing
        if (occupier == null) {
            // A free slot is taken unless the new leader line crosses one already placed.
            // Otherwise it is dropped from this attempt's list and the next nearest slot is tried.
            if (!crossesEdge(poi, closest, available)) {
                poi.setScreenAnchor(closest);
                available.put(closest, poi); // occupies it
            } else {
                tmpAll.remove(closest);
                placeItem(poi, available, tmpAll); // try next
            }
            return;
        }

        // Occupied: compare with occupier to see who goes to closest
        tmpAll.remove(closest);
        float distPoi = poi.getProjected().dst(closest);
        float distOcc = occupier.getProjected().dst(closest);

        if (distPoi < distOcc) {
            if (crossesEdge(poi, closest, available)) {
                placeItem(poi, available, tmpAll); // poi bloqué, delegate
            } else {
                poi.setScreenAnchor(closest);
                available.put(closest, poi);
            }
            // The displaced occupier then searches the slots that remain in this list.
            placeItem(occupier, available, tmpAll); // occupant relocalisé
        } else {
            // occupant stays, delegate poi
            placeItem(poi, available, tmpAll);
        }
    }

    /**
     * Returns true if the line from this POI to its anchor crosses another POI/line
     */
    private static boolean crossesEdge(
            BasePointRepresentation poi,
            Vector2 anchor,
            Map<Vector2, BasePointRepresentation> available
    ) {
        // Tests the segment from the candidate anchor to the marker's projected point against
        // every placed marker's segment. Free slots (null values) are skipped, as are markers
        // whose projected points lie within minSpacing.
        Vector2 intersection = new Vector2();

        for (BasePointRepresentation other : available.values()) {
            if (other == null) continue;

            // skip POI trop proches
            if (poi.getProjected().dst(other.getProjected()) <= minSpacing) continue;

            // check intersection between poi line and each other line
            if (Intersector.intersectSegments(
                    anchor, poi.getProjected(),
                    other.getScreenAnchor(), other.getProjected(),
                    intersection
            )) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the nearest available anchor point to the given point.
     */
    private static Vector2 nearestPoint(Vector2 p, ArrayList<Vector2> points) {
        // Returns a new vector copied from the nearest point, or (0, 0) when the list is empty. On
        // ties the first point found is kept.
        float min = Float.POSITIVE_INFINITY;
        Vector2 closest = new Vector2();

        for (Vector2 pt : points) {
            float d = p.dst(pt);
            if (d < min) {
                min = d;
                closest.set(pt);
            }
        }
        return closest;
    }


    /**
     * Closes the labels or the POIs of the given piece.
     *
     * @param pendingPoi   The piece whose labels or POIs are closed
     * @param skipIfSpread {@code true} to close the labels, {@code false} to close the POIs
     * @param animated     {@code true} to notify the matching signal
     */
    public final void closeDisplay(Furniture2 pendingPoi, boolean skipIfSpread, boolean animated) {
        // Clears the selection first. This restores the hovered marker's state and chooses
        // layoutMode again from the item count, so the branches below see the restored mode.
        setCurrentItem(null);
        // The label branch needs skipIfSpread set and labels visible; the POI branch needs
        // skipIfSpread clear and POIs visible. Otherwise only the selection reset and the dirty
        // flag apply.
        if (skipIfSpread && pendingPoi != null && pendingPoi.labelsVisible) {
            if (menuMode == PoiMenuMode.ADD_POI_AND_ACCESSORY_MENU && this.accessoryMenu.isActive()) {
                this.accessoryMenu.release();
            }
            Array<BasePointRepresentation> pendingSet = pendingPoi.getLabels();
            // With no labels no tween runs, so the flag is cleared here directly.
            if (pendingSet.size == 0) {
                pendingPoi.labelsVisible = false;
            } else {

                // Positions (x, y pairs) are filled only in ACTIVE layout; alphas always go to 0.
                int index = 0;
                int indexPosition = 0;
                float[] pieceFactors = new float[2 * pendingSet.size];
                float[] pieceFactors2 = new float[pendingSet.size];

                for (BasePointRepresentation item : pendingSet) {
                    item.setLastScreen(item.getScreenAnchor());

                    if (this.layoutMode == ItemState.ACTIVE) {
                        pieceFactors[indexPosition++] = item.getProjected().x;
                        pieceFactors[indexPosition++] = item.getProjected().y;
                    }

                    pieceFactors2[index++] = 0f;
                }

                // In ACTIVE layout the labels slide back to their projected points while they
                // fade. animating blocks toggleDisplay until the completion callback clears it.
                // Other modes only fade.
                if (this.layoutMode == ItemState.ACTIVE) {
                    animating = true;
                    BaseTween tween = Timeline.createParallel().push(Tween.to(pendingPoi, 1, .5f).target(pieceFactors)).push(Tween.to(pendingPoi, 3, .5f).target(pieceFactors2));
                    tween.setCallbackTriggers(9);
                    tween.setCallback(new AnimationCallback(this, false));
                    ((Timeline) tween).start(tweens);
                } else {
                    Timeline.createParallel().push(Tween.to(pendingPoi, 3, .5f).target(pieceFactors2)).start(tweens);
                }

            }
            // Listeners receive false once the close has started, and only when requested.
            if (animated) {
                showSignal.emit(false);
            }

        } else if (!skipIfSpread && pendingPoi != null && pendingPoi.poisVisible) {
            // Runs the same steps for POIs with tween types 7 and 4; unlike the label branch, it
            // does not set animating.
            Array<BasePointRepresentation> pendingSet = pendingPoi.getPois();
            if (pendingSet.size == 0) {
                pendingPoi.poisVisible = false;
            } else {
                int index = 0;
                int indexPosition = 0;
                float[] pieceFactors = new float[2 * pendingSet.size];
                float[] pieceFactors2 = new float[pendingSet.size];

                for (BasePointRepresentation item : pendingSet) {
                    item.setLastScreen(item.getScreenAnchor());
                    if (this.layoutMode == ItemState.ACTIVE) {
                        pieceFactors[indexPosition++] = item.getProjected().x;
                        pieceFactors[indexPosition++] = item.getProjected().y;
                    }

                    pieceFactors2[index++] = 0f;
                }

                if (this.layoutMode == ItemState.ACTIVE) {
                    BaseTween tween = Timeline.createParallel().push(Tween.to(pendingPoi, 7, .5f).target(pieceFactors)).push(Tween.to(pendingPoi, 4, .5f).target(pieceFactors2));
                    tween.setCallbackTriggers(9);
                    tween.setCallback(new AnimationCallback(this, false));
                    ((Timeline) tween).start(tweens);
                } else {
                    Timeline.createParallel().push(Tween.to(pendingPoi, 4, .5f).target(pieceFactors2)).start(tweens);
                }

            }
            if (animated) {
                hideSignal.emit(false);
            }
        }
        // Clears the scene's dirty flag, which layout sets.
        scene.dirty = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public void init() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public void resize(int width, int height) {
        // poiRadius is the smaller side / 40 in integer division, clamped to 15..30. For example,
        // 800 gives 20, 480 gives 15 (12 raised) and 1440 gives 30 (36 lowered).
        int baseSize = Math.min(width, height);  // take the smaller side

        // Integer division; min 15, max 30
        if (baseSize / 40 < 15) {
            poiRadius = 15;
        } else {
            poiRadius = baseSize / 40 > 30 ? 30 : baseSize / 40;
        }

        // Every other size follows poiRadius. For example, radius 27 gives poiSize 25.65,
        // edgeMargin 76.95, minSpacing 51.3 and lineSpacing about 50.02.
        poiSize = poiRadius * 0.95f;

        labelOffset = poiRadius * 0.2f;
        gapSize = poiRadius * 0.25f;
        insetSmall = poiRadius * 0.15f;
        insetMedium = poiRadius * 0.20f;


        lineSpacing = poiSize * 1.95f;

        stepSize = poiSize;
        edgeMargin = poiSize * 2 + stepSize;

        minSpacing = poiSize * 2;

        // Lays out the open markers again for the new sizes, only when there are fewer than 3;
        // POIs are checked before labels.
        if (isClosed() && selectedItems.size < 3) {
            animateLayout(currentPoi, false);
        } else if (isOpened() && selectedItems.size < 3) {
            animateLayout(currentPoi, true);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    final public void pause() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public void resume() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public void hide() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void dispose() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public void update() {
        // Advances every tween and fires its callbacks. Without a call each frame, no animation,
        // settled flag or staged commit progresses.
        tweens.update(Gdx.graphics.getDeltaTime());
    }

    // Anchor points around the bounds of the screen
    public final ArrayList<Vector2> anchorPoints;
    /**
     * Screen area that anchors must stay inside; it is final and changed in place with set().
     */
    public final com.badlogic.gdx.math.Rectangle bounds;

    public final void buildAnchors() {
        // Builds four corner anchors inset by edgeMargin. For example, bounds 0,0,1080,1920 with
        // edgeMargin 76.95 give x 76.95 or 1003.05 and y 76.95 or 1843.05.
        anchorPoints.clear();
        // Corner points around the bounds of the screen
        anchorPoints.add(new Vector2(bounds.x + edgeMargin, bounds.y + edgeMargin));
        anchorPoints.add(new Vector2(bounds.x + edgeMargin, bounds.y + bounds.getHeight() - edgeMargin));
        anchorPoints.add(new Vector2(bounds.x + bounds.getWidth() - edgeMargin, bounds.y + edgeMargin));
        anchorPoints.add(new Vector2(bounds.x + bounds.getWidth() - edgeMargin, bounds.y + bounds.getHeight() - edgeMargin));
    }

    /**
     * Animates the POIs of the given piece to the given alpha value and, in active layout,
     * back to their projected points.
     */
    public final void animateAlpha(Furniture2 pendingPoi, float factor2) {
        // Selected POIs stay at alpha 1 and the others go to factor2. In ACTIVE layout the
        // non-selected ones also move back to their projected points with tween type 8; the
        // position array is filled only for non-selected markers, in order.
        Array<BasePointRepresentation> pendingSet = pendingPoi.getPois();
        final float[] factors = new float[pendingSet.size * 2];
        final float[] factors2 = new float[pendingSet.size];


        int index2 = 0;
        int index = 0;

        for (BasePointRepresentation item : pendingSet) {
            if (item.state == ItemState.SELECTED) factors2[index2++] = 1f;
            else {
                factors2[index2++] = factor2;
                if (this.layoutMode == ItemState.ACTIVE) {
                    item.setLastScreen(item.getScreenAnchor());
                    factors[index++] = item.getProjected().x;
                    factors[index++] = item.getProjected().y;
                }
            }
        }

        if (this.layoutMode == ItemState.ACTIVE) {
            BaseTween tween = Timeline.createParallel().push(Tween.to(pendingPoi, 4, .5f).target(factors2)).push(Tween.to(pendingPoi, 8, .5f).target(factors));
            tween.setCallbackTriggers(9);
            tween.setCallback(new AnimationCallback(this, false));
            ((Timeline) tween).start(tweens);
        } else {
            Timeline.createParallel().push(Tween.to(pendingPoi, 4, .5f).target(factors2)).start(tweens);
        }
    }


    /**
     * Animates the labels of the given piece using the given <code>alpha</code> and, with few items,
     * back to their projected points.
     *
     * @param pendingPoi The piece to animate the labels for
     * @param alpha      The target alpha value
     */
    public final void animateAlphaPosition(Furniture2 pendingPoi, float alpha) {
        // Picks an alpha per label, first match wins: a selected label gets 1; a POI that cannot
        // display gets .001; a label at scale .5 or more, or any label when alpha is .001, gets
        // alpha; any other keeps its current scaleFactor. For example, with alpha 1 a label at
        // scale .3 stays at .3 and one at .7 goes to 1.
        Array<BasePointRepresentation> pendingSet = pendingPoi.getLabels();
        final float[] factors = new float[pendingSet.size * 2];
        final float[] factors2 = new float[pendingSet.size];

        int index2 = 0;
        int index = 0;

        for (BasePointRepresentation item : pendingSet) {
            if (item.state == ItemState.SELECTED) {
                factors2[index2++] = 1f;

            } else if (item.asPoi() != null && !item.asPoi().canDisplay()) {
                factors2[index2++] = .001f;

            } else if (item.scaleFactor >= .5f || alpha == .001f) {
                factors2[index2++] = alpha;

            } else {
                factors2[index2++] = item.scaleFactor;

            }

            // Positions are collected only when there are at most 3 items, and never for the
            // selected label, which stays where it is.
            if (selectedItems.size > 3 || item.state == ItemState.SELECTED)
                continue;
            item.setLastScreen(item.getScreenAnchor());
            factors[index++] = item.getProjected().x;
            factors[index++] = item.getProjected().y;

        }

        // With at most 3 items the labels also move back (type 6) and the completion callback is
        // attached; otherwise only the alphas change.
        if (selectedItems.size <= 3) {
            BaseTween tween = Timeline.createParallel().push(Tween.to(pendingPoi, 3, .5f).target(factors2)).push(Tween.to(pendingPoi, 6, .5f).target(factors));
            tween.setCallbackTriggers(9);
            tween.setCallback(new AnimationCallback(this, false));
            ((Timeline) tween).start(tweens);
        } else {

            Timeline.createParallel().push(Tween.to(pendingPoi, 3, .5f).target(factors2)).start(tweens);

        }
    }


    /**
     * Makes the given <code>item</code> active and sets the state of all the other items to layout state.
     */
    public final boolean selectItem(BasePointRepresentation item) {

        // In HIDDEN layout the chosen marker goes to the debug overlay. A marker turns the overlay
        // and the render controller on, and null turns them off; this relies on profiling having
        // created debugOverlay.
        if (layoutMode == ItemState.HIDDEN) {

            debugOverlay.touchHandler = item;
            if (item != null) {
                debugOverlay.enabled = true;
                context.renderController.enable();
            } else {
                debugOverlay.enabled = false;
                context.renderController.disable();
            }
        }

        // A null argument or an already selected marker deselects. It acts only in SELECTED layout
        // with a current piece, and this branch returns false.
        if (item == null || item.state == ItemState.SELECTED) {
            if (currentPoi != null && layoutMode == ItemState.SELECTED) {
                // setCurrentItem(null) leaves SELECTED layout, so setBoundsForMode then picks
                // compactBounds.
                setCurrentItem(null);
                setBoundsForMode(layoutMode);
                if (currentPoi.labelsVisible) {
                    // This holds only in viewer mode, for a piece that is not selected, while the
                    // camera animator is in STEP_ONE; then only the alphas fade to .001. Otherwise
                    // the markers are laid out again and settled is cleared.
                    if (!currentPoi.selected
                            && (renderMode != RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                            || context.viewDelegate.tween.animator.state == CameraAnimator.AnimationPhase.STEP_ONE)
                            && renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
                        animateAlphaPosition(currentPoi, .001f);
                    } else {
                        showLabels();
                        settled = false;
                    }

                } else if (currentPoi.poisVisible) {
                    if (!currentPoi.selected
                            && (renderMode != RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                            || context.viewDelegate.tween.animator.state == CameraAnimator.AnimationPhase.STEP_ONE)
                            && renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
                        animateAlpha(currentPoi, .001f);
                    } else {
                        showPois();
                        settled = false;
                    }
                }

                // Runs only in the viewer for a piece that is not selected; the view delegate's
                // pose animation is started with false.
                if (renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                        && !currentPoi.selected) {
                    context.viewDelegate.animateToPose(false);
                }
            }
            return false;
        }

        // In the viewer, moving into a selection from another layout activates the view delegate
        // first.
        if (layoutMode != ItemState.SELECTED && renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
            context.viewDelegate.activate();
        }
        // Marks the marker SELECTED and sets SELECTED layout, so bounds become fullBounds with
        // labels open, or sideBounds otherwise, before the corner anchors are built.
        setCurrentItem(item);
        setBoundsForMode(layoutMode);

        // Move the selected POI to the screen corner nearest to its anchor
        if (renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {

            // The marker moves to the nearest of the four inset corners over 1 s; in the viewer no
            // completion callback is attached.
            buildAnchors();
            Vector2 targetPos = GeometryUtils.nearestPoint(
                    anchorPoints,
                    item.getScreenAnchor()
            );

            item.setLastScreen(item.getScreenAnchor());
            item.setScreenAnchor(targetPos);

            Timeline.createParallel().push(Tween.to(currentPoi, 2, 1f).target(targetPos.x, targetPos.y)).start(tweens);

        } else {
            // Outside the viewer the move gets a trustFlag callback, so requests staged by
            // setActive are committed when it completes.
            buildAnchors();
            Vector2 targetPos = GeometryUtils.nearestPoint(
                    anchorPoints,
                    item.getScreenAnchor()
            );

            item.setLastScreen(item.getScreenAnchor());
            item.setScreenAnchor(targetPos);
            BaseTween tween = Timeline.createParallel().push(Tween.to(currentPoi, 2, 1f).target(targetPos.x, targetPos.y));
            tween.setCallbackTriggers(9);
            tween.setCallback(new AnimationCallback(this, true));
            ((Timeline) tween).start(tweens);
        }
        // The other markers are then updated, with the same viewer-only alpha shortcut as on
        // deselection but fading to 1.
        if (currentPoi.labelsVisible) {
            if (!currentPoi.selected
                    && (renderMode != RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                    || context.viewDelegate.tween.animator.state == CameraAnimator.AnimationPhase.STEP_ONE)
                    && renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
                animateAlphaPosition(currentPoi, 1f);
            } else {
                showLabels();
                settled = false;
            }

        } else if (currentPoi.poisVisible) {
            if (!currentPoi.selected
                    && (renderMode != RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                    || context.viewDelegate.tween.animator.state == CameraAnimator.AnimationPhase.STEP_ONE)
                    && renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
                animateAlpha(currentPoi, 1f);
            } else {
                showPois();
                settled = false;
            }
        }

        // Runs only in the viewer for a piece that is not selected: the view delegate's fit
        // animation runs for the chosen marker.
        if (renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER
                && !currentPoi.selected) {
            context.viewDelegate.animateFit(item, currentPoi);
        }

        return true;
    }


    /**
     * Copies the matching rectangle into bounds. HIDDEN and unknown modes leave bounds unchanged.
     * The source rectangle must be non-null.
     */
    public final void setBoundsForMode(final int mode) {
        switch (mode) {
            case ItemState.ACTIVE:
            case ItemState.SPREAD:
                bounds.set(compactBounds);
                break;
            case ItemState.SELECTED:
                if (isOpened()) {
                    bounds.set(fullBounds);
                } else {
                    bounds.set(sideBounds);
                }
                break;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final void onNodeAdded(AbstractNode node) {
        // The first item added becomes the current piece; later additions leave it as it is. The
        // cast requires the node to be a Furniture2.
        if (scene.items.size == 1) {
            currentPoi = scene.items.first();
        }

        // Recomputes the button and FILTERED flags of the new piece's labels.
        updateFlags((Furniture2) node);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onNodeRemoved(AbstractNode node) {

    }

    /**
     * When an item changes, updates the categories and flags of its piece's POIs.
     */
    @Override
    public final void onItemChanged(Item node) {

        // The labels belong to the changed item's root piece; the item's parent supplies the
        // serial id that a label must match to attach.
        final Furniture2 item = (Furniture2) SceneNode.getRoot(node);
        updateCategory(item, node.itemName, ((Furniture2) node.parent).getSerialId(), node);
        updateFlags((Furniture2) SceneNode.getRoot(node));

        // While labels are open, it recomputes auto placement, refreshes the ray boxes and the
        // selected items, then lays out the labels again.
        if (currentPoi != null && currentPoi.labelsVisible) {
            updateHoverState((Furniture2) SceneNode.getRoot(node));
            collisionBoxes = currentPoi.getLayers();
            setItems(currentPoi.getLabels());
            showLabels();

            if (hoveredItem != null) {
                if (menuMode == PoiMenuMode.ADD_POI_AND_ACCESSORY_MENU) {
                    // In accessory mode, a visible item turns off the rotate button of its
                    // parent's focused item. An anchored hovered POI whose item has no active mode
                    // opens the replace menu.
                    if (!node.hidden && ((Furniture2) node.parent).getFocusedItem() != null) {
                        ((Furniture2) node.parent).getFocusedItem().state.showRotate = false;
                    }
                    if (hoveredItem.asPoi().isAnchored() && !hoveredItem.asPoi().anchorItem.isModeActive()) {
                        startDragging(hoveredItem.asPoi(), hoveredItem.asPoi().anchorItem, SelectionToolbar.Mode.REPLACE);
                    }
                }
                if (renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
                    context.viewDelegate.animateFit(hoveredItem, currentPoi);
                }
            }
        }
    }


    @Override
    public final void onNamedChildChanged(AbstractNode node, String name, long id) {
        // An id of -1 stands for the piece's own serial id. Passing no item makes updateCategory
        // detach the matching labels.
        Furniture2 item = (Furniture2) node;
        updateCategory(item, name, id == -1 ? item.getSerialId() : id, null);
        if (menuMode == PoiMenuMode.ADD_POI_AND_ACCESSORY_MENU) {
            // In accessory mode, a rotatable item with no visible pickable child shows its rotate
            // button.
            Item parentNode = item.findById(id);
            boolean found = false;
            if (parentNode != null) {
                // Look for a pickable child that is not hidden
                for (AbstractNode child : parentNode.children) {
                    if (child.isPickable() && !((Item) child).hidden) {
                        found = true;
                        break;
                    }
                }
                if (!found && parentNode.state.rotatable) {
                    parentNode.state.showRotate = true;
                }
            }
        }

        // Same relayout as onItemChanged, but running type-3 tweens are killed first.
        if (currentPoi != null && currentPoi.labelsVisible) {
            updateHoverState((Furniture2) SceneNode.getRoot(node));
            cancelAnimation();
            collisionBoxes = currentPoi.getLayers();
            setItems(currentPoi.getLabels());
            showLabels();
        }


    }


    /**
     * Updates the auto placement flag of the labels of a fixed piece: a label whose position falls in an
     * octree node holding other items than its parent is not auto placed.
     *
     * @param poi The poi host.
     * @see BoundsIndexer
     */
    public final void updateHoverState(final Furniture2 poi) {
        // Only fixed pieces are processed. Every label first gets autoPlace true, and only labels
        // in state NONE can lose it.
        if (poi.fixed) {

            for (BasePointRepresentation item : poi.getLabels()) {
                item.asPoi().autoPlace = true;

                if (item.asPoi().poiState == PoiRepresentation.PoiState.NONE) {
                    BoundsIndexer indexer = solver;
                    // The label's world position is brought into the piece's local space with the
                    // inverse transform before the octree query.
                    Vector3 localPosition = item.getWorldPosition().mul(poi.getTransform().inv());
                    SceneNode parent = item.parent;
                    Octree octree = indexer.nodeStates.get(poi);
                    boolean placeable = true;
                    if (octree != null) {
                        // The shared filter is reset field by field before use. point is assigned
                        // after the reset because the reset sets it to null; the mode is NEAR.
                        ItemFilter filter = indexer.tree;
                        int mode = ItemFilter.FilterMode.NEAR;
                        filter.matches.clear();
                        filter.container = null;
                        filter.boxes.clear();
                        filter.point = null;
                        filter.mode = mode;
                        indexer.tree.point = localPosition;
                        octree.root.accept(indexer.tree);
                        for (Octree.OctreeNode node : indexer.tree.matches) {
                            // A matching node that holds elements, none of them the label's
                            // parent, blocks auto placement. An empty node, or one holding the
                            // parent, does not.
                            if (!node.ownElements.isEmpty() && !node.ownElements.containsKey(parent)) {
                                placeable = false;
                                break;
                            }
                        }
                    }
                    if (!placeable) {
                        item.asPoi().autoPlace = false;
                    }
                }
            }
        }
    }

    private void updateCategory(Furniture2 item, String category, long id, Item changedItem) {


        // For each label whose keywords contain the category and whose parent piece has the given
        // serial id, the changed item is attached, or detached when changedItem is null.
        final Array<BasePointRepresentation> pois = item.getLabels();
        for (BasePointRepresentation poi : pois) {
            // Attach the new item to the POIs whose keywords match the category
            if (changedItem != null && poi.asPoi().keywords.contains(category) && poi.parent != null &&
                    ((Furniture2) poi.parent).getSerialId() == id) {
                poi.asPoi().attachTo(changedItem, pois, this.accessoryEnabled, this.menuMode);
            }

            // Detach the matching POIs when no item is given
            if (changedItem == null &&
                    poi.asPoi().keywords.contains(category) &&
                    ((Furniture2) poi.parent).getSerialId() == id) {
                poi.asPoi().attachTo(null, pois, this.accessoryEnabled, this.menuMode);
            }

            // Separately, a label becomes FILTERED when its owner has slot names and either (a)
            // the label has no keywords and the owner has no anchor ids, or (b) its keywords match
            // none of the slot names and it has no anchor item with anchor ids. This method only
            // sets that state, never clears it.
            if (poi.owner.slotNames != null &&
                    (poi.asPoi().keywords.isEmpty() && poi.owner.anchorIds.isEmpty() ||
                            !poi.asPoi().keywords.isEmpty() &&
                                    !GeometryUtils.containsAny(poi.owner.slotNames, poi.asPoi().keywords, poi.asPoi().exclusive) &&
                                    (poi.asPoi().anchorItem == null || poi.asPoi().anchorItem.anchorIds.isEmpty()))) {
                poi.asPoi().poiState = PoiRepresentation.PoiState.FILTERED; // hide from editor
            }
        }
    }


    private static void updateFlags(final Furniture2 item) {
        // flag1 means no keywords and no owner anchor ids. flag2 adds no slot names, so flag2
        // implies flag1. flag3 means keywords that match none of the owner's slot names.
        for (BasePointRepresentation poi : item.getLabels()) {
            final boolean flag1 = poi.asPoi().keywords.isEmpty() && poi.owner.anchorIds.isEmpty();
            final boolean hasSlots = poi.owner.slotNames != null;
            final boolean flag2 = !hasSlots && poi.owner.anchorIds.isEmpty() && poi.asPoi().keywords.isEmpty();
            final boolean flag3 = !poi.asPoi().keywords.isEmpty() && hasSlots && !GeometryUtils.containsAny(poi.owner.slotNames, poi.asPoi().keywords, poi.asPoi().exclusive);
            // An anchored label shows replace unless flag1 or flag3 is set, shows shade unless
            // flag2 is set, and is kept if any of its four buttons shows. An unanchored label is
            // kept only when no flag is set. Every label not kept becomes FILTERED. For example,
            // an unanchored label with no keywords whose owner has no anchors has flag1 set and is
            // filtered.
            if (poi.asPoi().isAnchored()) {
                poi.asPoi().anchorItem.state.showReplace = !(flag1 || flag3);
                poi.asPoi().anchorItem.state.showShade = !flag2;
                if (poi.asPoi().anchorItem.state.showDelete || poi.asPoi().anchorItem.state.showReplace
                        || poi.asPoi().anchorItem.state.showShade || poi.asPoi().anchorItem.state.showRotate)
                    continue;
            } else if (!(flag1 || flag2 || flag3)) {
                continue;
            }

            poi.asPoi().poiState = PoiRepresentation.PoiState.FILTERED; // hide from editor
        }
    }


    /**
     * Event handler for layout timelines; it holds a strong reference to its controller.
     */
    static final class AnimationCallback implements TweenCallback {
        private final PoiPlacementController controller;
        private final boolean trustFlag;

        /**
         * @param controller The container.
         * @param trustFlag  Whether pending show or hide requests are committed when the animation completes.
         */
        private AnimationCallback(final PoiPlacementController controller,
                                  final boolean trustFlag) {
            this.controller = controller;
            this.trustFlag = trustFlag;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onEvent(final int type, final BaseTween<?> source) {
            if (controller != null) {
                // Type 8 marks the controller settled and commits staged requests when trusted. It
                // switches to SELECTED layout when a marker is hovered, and puts non-selected
                // markers in SPREAD when there are more than 3 or one is selected. Type 1 clears
                // settled.
                switch (type) {
                    case 8:
                        controller.settled = true;
                        // Both commits may run on the same event, but setActive sets only one of
                        // the two flags.
                        if (trustFlag && controller.pendingShow) {
                            controller.commitShow();
                        }
                        if (trustFlag && controller.pendingHide) {
                            controller.commitHide();
                        }
                        if (controller.hoveredItem != null) {
                            controller.layoutMode = ItemState.SELECTED;
                        }

                        if (controller.selectedItems.size > 3 || controller.layoutMode == ItemState.SELECTED) {
                            for (BasePointRepresentation item : controller.selectedItems) {
                                if (item.state != ItemState.SELECTED) {
                                    item.setState(ItemState.SPREAD);
                                }
                            }
                        }
                        if (controller.animating) {
                            controller.animating = false;
                        }
                        break;
                    case 1:
                        controller.settled = false;
                        break;
                }
            }
        }
    }


    /**
     * Dims the labels or POIs of the current piece, or shows them again.
     *
     * @param toOpen {@code true} to dim, {@code false} to show again
     */
    public final void toggleDisplay(boolean toOpen) {

        // Dimming and restoring run only in ACTIVE layout and not while closeDisplay's label
        // animation runs; the ray check below runs in any layout.
        if (selectedItems.size > 0) {
            if (layoutMode == ItemState.ACTIVE && !animating) {
                if (this.currentPoi != null && this.currentPoi.labelsVisible) {
                    // Dims labels quickly (.1 s): the selected label stays at 1, anchored or
                    // undisplayable POIs go to .001, and the rest go to .05.
                    if (toOpen) {
                        Furniture2 pendingPoi = this.currentPoi;
                        final Array<BasePointRepresentation> pendingSet = pendingPoi.getLabels();
                        final float[] pieceFactors = new float[pendingSet.size];
                        int index = 0;
                        for (BasePointRepresentation item : pendingSet) {

                            if (item.state == ItemState.SELECTED) {
                                pieceFactors[index++] = 1f;
                            } else if (item.asPoi() != null && (item.asPoi().isAnchored() || !item.asPoi().canDisplay())) {
                                pieceFactors[index++] = .001f;
                            } else {
                                pieceFactors[index++] = .05f;
                            }
                        }
                        Timeline
                                .createParallel()
                                .push(Tween.to(pendingPoi, 3, .1f)
                                        .target(pieceFactors))
                                .start(tweens);

                    } else {
                        showLabels();
                    }
                } else if (this.currentPoi != null && this.currentPoi.poisVisible) {
                    if (toOpen) {
                        // Dimming POIs also fades out the scene connector; restoring fades it back
                        // in.
                        if (scene.connector != null) {
                            scene.connector.active = false;
                            context.viewDelegate.tween.animator.fade(scene.connector, false);
                        }

                        Furniture2 pendingPoi = this.currentPoi;
                        final Array<BasePointRepresentation> pendingSet = pendingPoi.getPois();
                        final float[] pieceFactors = new float[pendingSet.size];
                        int index = 0;
                        for (BasePointRepresentation item : pendingSet) {
                            pieceFactors[index++] = item.state == ItemState.SELECTED ? 1f :
                                    .05f;
                        }
                        Timeline
                                .createParallel()
                                .push(Tween.to(pendingPoi, 4, .1f)
                                        .target(pieceFactors))
                                .start(tweens);
                    } else {
                        if (scene.connector != null) {
                            scene.connector.active = false;
                            context.viewDelegate.tween.animator.fade(scene.connector, true);
                        }
                        showPois();
                    }
                }
            }

            // When the last call dimmed and this one restores, with ray tests on, hidden markers
            // are recomputed with animated alphas. The initial true value makes the first restore
            // run this too.
            if (previousVisible && !toOpen && rayEnabled) {
                previousVisible = false;
                animateFocus(true);
            }
            previousVisible = toOpen;

        }
    }

    /**
     * Casts a ray from the camera to each non-selected POI and shows it only if nothing hides it.
     *
     * @param skip {@code true} to animate the alpha values, {@code false} to set them directly
     */
    final void animateFocus(boolean skip) {
        // factor3 has one entry per marker in selectedItems order. With skip false the
        // non-selected entries stay 0 but are unused, because the tween runs only when skip is
        // set.
        int i = 0;

        float[] factor3 = new float[this.selectedItems.size];

        for (BasePointRepresentation item : this.selectedItems) {

            if (item.state != ItemState.SELECTED) {

                pickRay.set(
                        this.viewport.perspectiveCamera.position,
                        item.getWorldPosition()
                                .cpy()
                                .sub(this.viewport.perspectiveCamera.position)
                                .nor()
                );

                // Reads collisionBoxes, which must already hold the current piece's layers.
                castRay(pickRay, item, collisionBoxes);

                // The marker is hidden when the nearest hit is not the marker itself or its anchor
                // is (0, 0).
                if (hitsByDistance.get(hitsByDistance.firstKey()) == null
                        || hitsByDistance.get(hitsByDistance.firstKey()).self() != item
                        || item.getScreenAnchor().equals(new Vector2())) {
                    if (skip) {
                        factor3[i] = .001f;
                    } else {
                        item.setScale(.001f);
                    }
                } else if (!skip) {
                    item.setScale(1f);
                } else {
                    factor3[i] = 1F;
                }

            } else {
                factor3[i] = 1F;
            }
            i++;
        }

        // The animated variant runs only in the viewer, using type 3 when labels are open and type
        // 4 otherwise.
        if (skip && renderMode == RenderModeManager.RenderMode.RENDER_MODE_VIEWER) {
            Timeline
                    .createParallel()
                    .push(Tween.to(currentPoi, isOpened() ? 3 : 4,
                            .5f)
                            .target(factor3))
                    .start(tweens);
        }
    }

    /**
     * True when the current piece shows labels; false when there is no piece.
     */
    public final boolean isOpened() {
        return currentPoi != null && currentPoi.labelsVisible;
    }

    /**
     * True when the current piece shows POIs. This and isOpened read separate flags, so both can
     * be true.
     */
    public final boolean isClosed() {
        return currentPoi != null && currentPoi.poisVisible;
    }

    /**
     * Replaces the contents rather than the array, so references to selectedItems stay valid.
     */
    public final void setItems(final Array<BasePointRepresentation> items) {
        selectedItems.clear();
        selectedItems.addAll(items);
    }


    /**
     * Restores the previously selected item, selects the given one and updates the layout mode.
     */
    private void setCurrentItem(final BasePointRepresentation item) {

        // The mode is saved before this method may change it.
        previousState = layoutMode;
        // Restore
        if (hoveredItem != null) {
            // The old hovered marker gets its own previous state back by direct assignment. If it
            // was a selected anchored POI, its anchor item is hidden first.
            final BasePointRepresentation tmpItem = hoveredItem;
            if (tmpItem.asPoi() != null && tmpItem.state == ItemState.SELECTED) {
                if (tmpItem.asPoi().isAnchored()) {
                    tmpItem.asPoi().anchorItem.setMode(SceneNode.Mode.HIDDEN);
                }
            }
            tmpItem.state = tmpItem.previousState;
        }
        // Update
        hoveredItem = item;
        // A new marker becomes SELECTED and forces SELECTED layout.
        if (hoveredItem != null) {
            item.setState(ItemState.SELECTED);
            layoutMode = ItemState.SELECTED;
        }

        // selectedItems is refreshed from the labels when they are open, otherwise from the POIs.
        // With neither visible it keeps its contents.
        if (currentPoi != null && currentPoi.labelsVisible) {
            setItems(currentPoi.getLabels());
        } else if (currentPoi != null && currentPoi.poisVisible) {
            setItems(currentPoi.getPois());
        }

        // With a selection, the other markers spread. Without one, the layout is ACTIVE for up to
        // 3 markers and SPREAD beyond; for example, 3 labels give ACTIVE and 4 give SPREAD.
        if (hoveredItem != null) { // Selected
            for (BasePointRepresentation items : selectedItems) {
                if (items.state != ItemState.SELECTED) {
                    items.setState(ItemState.SPREAD);
                }
            }
        } else if (selectedItems.size <= 3) {
            layoutMode = ItemState.ACTIVE;
        } else {
            layoutMode = ItemState.SPREAD;
        }

    }

    /**
     * Stores the piece and items to show once the running animation completes.
     *
     * @param item     The piece for the POI
     * @param asLabels {@code true} for the labels, {@code false} for the POIs
     */
    public final void setActive(final Furniture2 item, final boolean asLabels) {
        // Exactly one of pendingShow and pendingHide is set. Nothing is applied until a trustFlag
        // callback completes or a commit method is called. item must be non-null.
        pendingShow = asLabels;
        pendingHide = !asLabels;
        pendingPoi = item;
        pendingItems.clear();
        pendingItems.addAll(asLabels ? item.getLabels() : item.getPois());
    }

    /**
     * Applies the staged piece and items, shows the labels and clears the staging. An empty staged
     * list keeps the current items.
     */
    public final void commitShow() {
        if (pendingPoi != null) {
            setCurrentPoi(pendingPoi);
        }
        if (pendingItems.size > 0) {
            setItems(pendingItems);
        }
        settled = true;
        showLabels();
        pendingPoi = null;
        pendingItems.clear();
        pendingShow = false;
    }

    /**
     * Same as commitShow, but ends by showing the POIs and clearing pendingHide.
     */
    public final void commitHide() {
        if (pendingPoi != null) {
            setCurrentPoi(pendingPoi);
        }
        if (pendingItems.size > 0) {
            setItems(pendingItems);
        }
        settled = true;
        showPois();

        pendingPoi = null;
        pendingItems.clear();
        pendingHide = false;
    }

    /**
     * Stops the alpha tweens of the current piece.
     */
    /** The eight corners of the box. */
    private static Array<Vector3> cornerPoints(final OrientedBoundingBox box) {
        // Each corner is a fresh vector, because the caller's project() overwrites them in place.
        final Array<Vector3> points = new Array<>(8);
        points.add(box.getCornerNNN(new Vector3()));
        points.add(box.getCornerNNP(new Vector3()));
        points.add(box.getCornerNPN(new Vector3()));
        points.add(box.getCornerNPP(new Vector3()));
        points.add(box.getCornerPNN(new Vector3()));
        points.add(box.getCornerPNP(new Vector3()));
        points.add(box.getCornerPPN(new Vector3()));
        points.add(box.getCornerPPP(new Vector3()));
        return points;
    }

    public final void hideAccessories() {
        // Only the accessory menu mode has a menu to release.
        if (menuMode == PoiMenuMode.ADD_POI_AND_ACCESSORY_MENU && accessoryMenu != null && accessoryMenu.isActive()) {
            accessoryMenu.release();
        }
    }

    /**
     * Kills only type-3 tweens on the current piece; position tweens and type-4 alpha tweens keep
     * running.
     */
    public final void cancelAnimation() {
        if (currentPoi != null) {
            tweens.killTarget(currentPoi, 3);
        }
    }

    /**
     * Uses the labels or the POIs of the current piece as the selected items.
     *
     * @param type The representation type
     */
    public final void applyLayout(int type) {
        // With no current piece, or a type other than LABEL or POI, selectedItems stays unchanged.
        if (currentPoi != null) {
            if (type == BasePointRepresentation.Type.LABEL) {
                setItems(currentPoi.getLabels());
            } else if (type == BasePointRepresentation.Type.POI) {
                setItems(currentPoi.getPois());
            }
        }
    }

    public final void setCurrentPoi(Furniture2 value) {
        currentPoi = value;
        // Layer boxes are cached only when ray tests are on, so turning rayEnabled on later needs
        // another call before animateFocus.
        if (rayEnabled) {
            collisionBoxes = value.getLayers();
        }
    }

    /**
     * Shows the accessory menu for the given item, or releases it.
     */
    public final boolean startDragging(
            final PoiRepresentation pendingPoi,
            final Item currentItem,
            final SelectionToolbar.Mode state
    ) {

        // Returns true whenever both arguments are non-null and the mode is not FREE, including
        // the branch that only releases an active menu. Null arguments release the menu and return
        // false.
        boolean displayed = false;

        if (accessoryMenu != null) {
            if (pendingPoi != null && currentItem != null) {
                // An item that already has an active mode releases the menu.
                if (currentItem.isModeActive()) {
                    accessoryMenu.release();
                } else if (currentItem.state != null) {

                    // FREE first notifies the menu that it is ready, and any active menu is
                    // released before the new one is built.
                    if (state == SelectionToolbar.Mode.FREE) {
                        accessoryMenu.notifyReady();
                    }

                    // Item is already under edition
                    if (accessoryMenu.isActive()) {
                        accessoryMenu.release();
                    }

                    // REPLACE and SHADE use full bounds; the other modes use compact bounds.
                    switch (state) {
                        case REPLACE:
                        case SHADE:
                            bounds.set(fullBounds);
                            break;
                        case DELETE:
                        case ROTATE:
                        case FREE:
                            bounds.set(compactBounds);
                            break;
                    }

                    SceneController actionMenu = accessoryMenu;
                    // The previously edited item is hidden before the menu switches to the new
                    // item and POI.
                    if (actionMenu.world != null) {
                        actionMenu.world.setMode(SceneNode.Mode.HIDDEN);
                    }

                    actionMenu.world = currentItem;
                    actionMenu.scene = pendingPoi;

                    // Copies the item's four button flags into the renderer's existing visibility
                    // object rather than replacing that object.
                    if (actionMenu.world != null) {
                        final SelectionToolbar.Visibility newVisibility = actionMenu.world.state;
                        final SelectionToolbar.Visibility oldVisibility = actionMenu.renderer.visibility;
                        oldVisibility.showDelete = newVisibility.showDelete;
                        oldVisibility.showReplace = newVisibility.showReplace;
                        oldVisibility.showShade = newVisibility.showShade;
                        oldVisibility.showRotate = newVisibility.showRotate;
                    }

                    // Show the menu
                    actionMenu = accessoryMenu;
                    // Shows the new item and opens the menu at the current pointer position in the
                    // requested mode.
                    if (actionMenu.world != null) {
                        actionMenu.world.setMode(SceneNode.Mode.SHOWN);
                        actionMenu.renderer.show(
                                Gdx.input.getX(),
                                Gdx.input.getY()
                        );
                        actionMenu.renderer.setMode(state);
                    }

                } else if (accessoryMenu.isActive()) {
                    // An item without state only closes an active menu.
                    accessoryMenu.release();
                }

                if (state != SelectionToolbar.Mode.FREE) {
                    displayed = true;
                }
            } else {
                accessoryMenu.release();
            }
        }
        return displayed;
    }
}
