/*
 * A scene2d table holding a single toggle button, shown near a touch point. Touch down on the
 * primary pointer flips the button and calls commit or reset on the listener, keeping the expanded
 * flag in step. Touch up reapplies that flag, and suppressChange lets this change through while
 * the change listener cancels other changes made while expanded. show places the table inside the
 * bounds rectangle and fades it in, refresh repeats the last placement, and hide turns off touch
 * and fades out. Every setX, setY and setPosition call also updates the position vector.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.geometry.Density;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

/**
 * A floating toolbar with a toggle button, shown next to a touch position.
 */
public final class FloatingToolbar extends Table implements Disposable, MenuView {

    /**
     * Receives commit when the toggle turns on and reset when it turns off.
     */
    private final ToolbarListener callbacks;
    private Skin skin;
    private Button toggleButton;

    /**
     * True only during touchUp's setChecked call, so the change listener lets that change pass.
     */
    private boolean suppressChange;
    public boolean expanded;

    private final Rectangle bounds;

    final Vector2 position;

    private int touchX;
    private int touchY;

    /**
     * Shared by every instance and overwritten by the constructor and updateButtonSize; it sets
     * cell sizes, padding and edge margins.
     */
    private static int buttonSize = 60;

    public FloatingToolbar(final Skin skin, final ToolbarListener callbacks, final Rectangle bounds) {
        this.skin = skin;
        this.callbacks = callbacks;
        this.bounds = bounds;

        // Add special listeners to prevent event from going through.
        final Button b = new Button(this.skin, "buttonUpSel");
        b.setName("up");
        b.addListener(new ChangeListener() {
            @Override
            public final void changed(final ChangeEvent event, final Actor actor) {
                // Cancel changes not made from touchUp while expanded
                if (!suppressChange && expanded) {
                    event.cancel();
                }
            }
        });
        b.addListener(new InputListener() {
            @Override
            public final boolean touchDown(
                final InputEvent event, final float x, final float y, final int pointer, final int button
            ) {
                boolean handled = true;
                // Only pointer 0 toggles; any other pointer returns false, so the touch is not
                // claimed.
                switch (pointer) {
                    case 0:
                        if (!toggleButton.isChecked()) {
                            callbacks.commit();
                            expanded = true;
                            toggleButton.setChecked(true);
                        } else {
                            callbacks.reset();
                            expanded = false;
                            toggleButton.setChecked(false);
                        }
                        break;
                    default:
                        handled = false;
                }

                return handled;
            }

            @Override
            public final void touchUp(
                final InputEvent event, final float x, final float y, final int pointer, final int button
            ) {
                switch (pointer) {
                    case 0:
                        suppressChange = true;
                        // Brings the checked state back in line with expanded after any other
                        // change during the click; suppressChange stops the change listener from
                        // cancelling this one.
                        toggleButton.setChecked(expanded);
                        suppressChange = false;
                        break;
                    default:
                        // Touch up from any other pointer is cancelled.
                        event.cancel();
                        break;
                }
            }
        });
        toggleButton = b;

        // Must be set before layoutButtons, which reads it for cell sizes.
        buttonSize = computeButtonSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        this.position = new Vector2(0, 0);

        layoutButtons();

        // At first, not visible
        setVisible(false);
    }

    /**
     * @param width  Width of the screen
     * @param height Height of the screen
     * @return The size of the default button
     */
    public static int computeButtonSize(final int width, final int height) {
        // Picks a fixed pixel size for each density, smaller on iOS for HDPI and above; QHD and
        // DEFAULT use a twentieth of the longer screen side, so 1920x1080 gives 96. A density that
        // matches no case leaves 0.
        int size = 0;
        // Here we target each density:
        switch (VisualizationListener.screenDensity) {
            case Density.LDPI:
                size = 48;
                break;
            case Density.MDPI:
                size = 48;
                break;
            case Density.HDPI:
                final boolean iPad = Gdx.app.getType() == Application.ApplicationType.iOS;
                size = iPad ? 48 : 72;
                break;
            case Density.XHDPI:
                final boolean iPadRetina = Gdx.app.getType() == Application.ApplicationType.iOS;
                size = iPadRetina ? 72 : 96;
                break;
            case Density.QHD:
                size = Math.max(width, height) / 20;
                break;
            case Density.XXHDPI:
            case Density.XXXHDPI:
                final boolean apple = Gdx.app.getType() == Application.ApplicationType.iOS;
                size = apple ? 96 : 144;
                break;
            case Density.DEFAULT:
                size = Math.max(width, height) / 20;
                break;
        }
        return size;
    }

    /**
     * Layout the buttons
     */
    private void layoutButtons() {
        // Layout children
        setFillParent(true);
        left().top();
        /*
         *  Layout different buttons
		 */
        defaults()
            .size(buttonSize, buttonSize);
        // An empty first cell comes before the toggle button's row.
        add();

        // row() returns the defaults for cells in the new row, so this padding, spacing and size
        // apply to the toggle cell.
        row()
            .pad(2, 0, 2, 0)
            .space(5)
            .height(buttonSize)
            .width(buttonSize);
        add(toggleButton);

        row()
            .pad(2, 0, 2, 0)
            .space(5)
            .height(buttonSize)
            .width(buttonSize);

        // Set the origin to the bottom left corner
        this.setOriginX(0f);
        this.setOriginY(0f);

        // Set the position to 0
        this.setX(0);
        // These go through the overrides below, so position is reset to zero as well.
        this.setY(0);
    }

    @Override
    public final void show(final int x, final int y) {
        this.touchX = x;
        this.touchY = y;

        //  Listen to touch events again
        setTouchable(Touchable.enabled);

        if (!isVisible()) {
            setVisible(true);
        }

        // Define constants needed for precise computations
        final float padding = buttonSize;
        final float screenWidth = bounds.getWidth();
        final float screenHeight = bounds.getHeight();
        final float widgetWidth = getMinWidth() + padding;
        // The widget's extent is its minimum size plus one button of padding. The first point
        // flips y from top-down touch coordinates: a height of 1000, y of 200 and widget height of
        // 180 give 620.
        final float widgetHeight = getMinHeight() + padding;

        // Initial placement
        final Vector2 point = new Vector2(x, screenHeight - y - widgetHeight);

        // Check for overflow

        // X overflow
        if (x < (buttonSize / 2 + bounds.getX())) { //too close to the left
            // Left clamp with integer division: with buttonSize 60 and a bounds x of 0, any x
            // below 30 becomes 30.
            point.x = buttonSize / 2 + bounds.getX();
        } else if (x > screenWidth - widgetWidth / 2f) { //too close to the right
            // Applies once x comes within half the widget width of the right edge, then aligns the
            // widget's right side with the screen width.
            point.x = screenWidth - widgetWidth;
        }

        // Y overflow
        if (point.y > -bounds.getY() - buttonSize * 2) { //Top
            // With a bounds y of 0 and buttonSize 60, any y above -120, such as 620, becomes -120.
            point.y = -buttonSize * 2 - bounds.getY();
        } else if (point.y < widgetHeight - screenHeight - (buttonSize / 2)) { //Bottom
            // Reached only when the top check did not apply; a height of 1000, widget height of
            // 180 and buttonSize 60 give -850.
            point.y = widgetHeight - screenHeight - (buttonSize / 2);
        }

        // Finally position the widget
        setX(point.x);
        setY(point.y);

        // Fades in over 0.3 seconds, the same time hide uses.
        addAction(Actions.fadeIn(0.3f));
    }

    @Override
    public final void setToolType(final int type) { }

    @Override
    public final void refresh() {
        // Re-position from the last touch
        this.show(touchX, touchY);
    }

    public static void updateButtonSize(final int width, final int height) {
        // Static, so it affects every toolbar, but cells that are already laid out keep their size
        // until layoutButtons runs again through setEnabled(true).
        buttonSize = computeButtonSize(width, height);
    }

    @Override
    public final void hide() {
        // Turning off touch first blocks input during the fade; the table stays visible, so show
        // only turns touch back on and fades in.
        setTouchable(Touchable.disabled);
        addAction(Actions.fadeOut(0.3f));
    }

    @Override
    public final void setEnabled(final boolean active) {
        if (active) {
            // Table.reset clears all cells and table settings, so layoutButtons rebuilds them with
            // the current buttonSize.
            this.reset();
            // Re-layout the buttons
            layoutButtons();
        } else {
            hide();
        }
    }

    @Override
    public final void setPosition(final float x, final float y) {
        super.setPosition(x, y);
        // Keeps position matching the actor's coordinates.
        position.set(x, y);
    }

    @Override
    public final void setX(final float x) {
        super.setX(x);
        position.x = x;
    }

    @Override
    public final void setY(final float y) {
        super.setY(y);
        position.y = y;
    }

    @Override
    public final void dispose() {
        // Only drops the references; the skin is not disposed here.
        skin = null;
        toggleButton = null;
    }
}
