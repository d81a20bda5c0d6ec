/*
 * Turns primary-button touches into scene picks and menu actions. touchDown records the origin,
 * schedules a half-second long-press task when the POI menu can open, and picks at once in the
 * empty-selection case; touchDragged cancels tap and long press once the pointer leaves the
 * tapSlop square; touchUp picks on a short tap. pick searches screen-space nodes first, falls back
 * to a camera ray against 3D nodes, updates the menu highlight, then offers the hits to listeners
 * in order. The tapEnabled and longPressTriggered flags carry state between these calls, so a
 * press already picked is not picked again on touchUp.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import static com.talrerel.osmose.visualization.gdxengine.geometry.Density.*;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.talrerel.osmose.visualization.gdxengine.collision.CompositeNode;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNodeRegistry;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.SelectableList;
import com.talrerel.osmose.visualization.gdxengine.scene2.SelectionSet;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

public final class PickingInputProcessor implements InputProcessor, Disposable {

    /**
     * Pixel distance a touch may move on each axis and still count as a tap; static, so each new
     * instance's constructor sets it for all.
     */
    public static int tapSlop = 5;
    /**
     * Must be assigned before touches arrive, since the empty-selection test reads its node count.
     */
    public SelectionSet sceneView;
    private final LongPressTask longPressTask;
    private final Vector2 touchOrigin = new Vector2();
    private final SelectableList listeners;
    private final Camera camera;

    private RenderModeManager renderConfig;
    private VisualizationScreen menuController;

    /**
     * True from touchDown until the pointer moves beyond tapSlop.
     */
    private boolean touchValid;
    /**
     * Cleared when a pick already happened on touchDown or in the long-press task, so touchUp
     * skips its own pick; touchUp sets it back whenever it does not pick.
     */
    private boolean tapEnabled = true;
    /**
     * Set by LongPressTask just before it calls pick, so pick opens the menu for the hit piece;
     * pick then clears it.
     */
    private boolean longPressTriggered;

    public PickingInputProcessor(Camera camera, RenderModeManager config, VisualizationScreen controller) {
        this.renderConfig = config;
        menuController = controller;
        // Fix for variable density screen
        switch (VisualizationListener.screenDensity) {
            case LDPI:
                tapSlop = 5;
                break;
            case MDPI:
                tapSlop = 10;
                break;
            case HDPI:
                tapSlop = 15;
                break;
            case XHDPI:
                tapSlop = 15;
                break;
            case XXHDPI:
                tapSlop = 20;
                break;
            case XXXHDPI:
                tapSlop = 30;
                break;
            case QHD:
                tapSlop = 30;
                break;
        }
        listeners = new SelectableList();
        this.camera = camera;
        longPressTask = new LongPressTask();
    }

    /**
     * Inclusive, e.g. 105 against 100 with tolerance 5 passes and 106 fails.
     */
    public static boolean isWithinTolerance(int x2, int x1, int tolerance) {
        return Math.abs(x2 - x1) <= tolerance;
    }

    private boolean canOpenMenu() {
        // True in POI menu mode when the viewer is enabled or the render mode is not viewer.
        return isPoiMenuMode() && (menuController.viewerEnabled || renderConfig.controller != RenderModeManager.RenderMode.RENDER_MODE_VIEWER);
    }

    private boolean isPoiMenuMode() {
        return menuController.sceneController.menuMode == PoiPlacementController.PoiMenuMode.ADD_POI_AND_ACCESSORY_MENU;
    }

    private boolean isEmptySelection() {
        // In this case touchDown picks straight away and touchUp does not.
        return sceneView.nodes.size == 0 && renderConfig.controller != RenderModeManager.RenderMode.RENDER_MODE_VIEWER;
    }

    public final void addListener(SelectableList.Selectable selectable) {
        listeners.entries.add(selectable);
    }

    // ---- Interface Impl ---

    // Keyboard Listener

    @Override
    public final boolean keyDown(int i) {
        return false;
    }

    @Override
    public final boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public final boolean keyTyped(char character) {
        return false;
    }

    // Mouse / Touch listener

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Only the first pointer with the primary button starts a gesture; returning false lets
        // later processors see the event too.
        if (pointer == 0 && button == 0) {
            touchOrigin.set(screenX, screenY);
            touchValid = true;
            // Long press case
            if (canOpenMenu()) {
                longPressTask.touchX = screenX;
                longPressTask.touchY = screenY;
                // The task takes the latest coordinates, and is not scheduled again while a press
                // is already pending.
                if (!longPressTask.isScheduled()) {
                    Timer.schedule(longPressTask, 0.5f);
                }
            }
            if (isEmptySelection()) {
                pick(screenX, screenY);
                tapEnabled = false;
            }
        }
        return false;
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        boolean handled;
        // Helps managing tap / long-tap
        if (canOpenMenu()) {
            longPressTask.cancel();
        }
        // A tap needs no earlier pick, no drag beyond tapSlop and both axes within tapSlop of the
        // origin: down at (100, 200) and up at (104, 209) with tapSlop 5 fails on y.
        if (tapEnabled && touchValid && pointer == 0 && button == 0
                && isWithinTolerance(screenX, (int) touchOrigin.x, tapSlop)
                && isWithinTolerance(screenY, (int) touchOrigin.y, tapSlop) && !isEmptySelection()) {
            pick(screenX, screenY);
            handled = true;
        } else {
            handled = false;
            tapEnabled = true;
        }
        return handled;
    }

    public final void pick(int screenX, int screenY) {
        // --- Registry search: screen-space elements
        SceneNodeRegistry registry = SceneNodeRegistry.getInstance();
        // Screen-space nodes are tested with y counted up from the bottom of the window, while
        // touch y counts down from the top.
        Vector2 pt = new Vector2(screenX, Gdx.graphics.getHeight() - screenY);
        SceneNodeRegistry.SortedNodes result = new SceneNodeRegistry.SortedNodes();
        for (SceneNode sceneNode : registry.nodes) {
            if (sceneNode.visible && sceneNode.containsPoint(pt)) {
                if (sceneNode instanceof CompositeNode) {
                    // Screen-space hits have no depth, so every one is keyed by 0f.
                    result.leafByDepth.put(0f, (CompositeNode) sceneNode);
                } else if (sceneNode instanceof Group) {
                    result.groupByDepth.put(0f, (Group) sceneNode);
                }
            }
        }

        // --- Registry search: Fail-over case
        if (result.groupByDepth.isEmpty() && result.leafByDepth.isEmpty()) {
            // --- Registry search: 3D elements
            SceneNodeRegistry test = SceneNodeRegistry.getInstance();
            Ray ray = camera.getPickRay(screenX, screenY);
            result = new SceneNodeRegistry.SortedNodes();
            for (SceneNode sceneNode : test.nodes) {
                if (sceneNode.visible && !(sceneNode instanceof BasePointRepresentation)) {
                    float dst = sceneNode.intersect(ray);
                    if (dst >= 0f) {
                        if (sceneNode instanceof CompositeNode) {
                            result.leafByDepth.put(dst, (CompositeNode) sceneNode);
                        } else if (sceneNode instanceof Group) {
                            result.groupByDepth.put(dst, (Group) sceneNode);
                        }
                    }
                }
            }
        }

        // --- Selection / de-selection
        // Manage long press, selection / de-selection if enabled
        if (canOpenMenu()) {
            CompositeNode first = result.getFirstLeaf();
            // After a long press the menu opens for the furniture at the root of the first leaf,
            // and the flag is consumed whether or not anything was hit; a plain pick on empty
            // space clears the highlight.
            if (longPressTriggered) {
                // Trigger menu on piece
                if (first != null && SceneNode.getRoot(first) instanceof Furniture2) {
                    menuController.animateSelection(((Furniture2) SceneNode.getRoot(first)).getSerialId(), true);
                }
                longPressTriggered = false;
            } else if (first == null) {
                // reset highlight
                menuController.sceneModel.container.clear();
                menuController.animateSelection(-1, false);
            }
        } else {
            // Here a hit on furniture with hidden labels opens its menu only in POI mode with the
            // viewer off; a miss clears the highlight in POI mode, and in other modes unless an
            // item is in the SELECTED layout state.
            CompositeNode first = result.getFirstLeaf();
            if (first != null && SceneNode.getRoot(first) instanceof Furniture2
                    && !((Furniture2) SceneNode.getRoot(first)).labelsVisible
                    && isPoiMenuMode() && !menuController.viewerEnabled) {
                // Trigger menu on piece
                menuController.animateSelection(((Furniture2) SceneNode.getRoot(first)).getSerialId(), true);
            } else if ((first == null && isPoiMenuMode())
                    || (first == null && !isPoiMenuMode() && menuController.sceneController.layoutMode != PoiPlacementController.ItemState.SELECTED)) {
                // reset highlight
                menuController.sceneModel.container.clear();
                menuController.animateSelection(-1, false);
            }
        }
        // --- End Selection / de-selection
        // Dispatch
        for (SelectableList.Selectable selectable : listeners.entries) {
            if (selectable.enabled && selectable.accepts(result)) {
                break;
            }
        }
    }

    // Checks if coordinate is far enough from coordinate touch origin
    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        // Once the first pointer leaves the tapSlop square the touch can no longer be a tap, and
        // any pending long press is cancelled.
        if (touchValid && pointer == 0 && (!isWithinTolerance(screenX, (int) touchOrigin.x, tapSlop) || !isWithinTolerance(screenY, (int) touchOrigin.y, tapSlop))) {
            touchValid = false;
            if (canOpenMenu()) {
                longPressTask.cancel();
                longPressTriggered = false;
            }
        }
        return false;
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public final void dispose() {
        if (listeners != null) {
            listeners.dispose();
        }
    }

    // ---- Long Press Handling ----

    public final class LongPressTask extends Timer.Task {
        /**
         * Coordinates of the latest qualifying touchDown, replayed by run.
         */
        int touchX;
        int touchY;

        @Override
        public final void run() {
            // The flag is set before pick so pick takes the menu branch, and tapEnabled is cleared
            // so the following touchUp does not pick again.
            longPressTriggered = true;
            pick(touchX, touchY);
            tapEnabled = false;
        }
    }
}
