package com.talrerel.osmose.visualization.gdxengine.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.talrerel.osmose.visualization.gdxengine.HeadlessGdx;
import com.talrerel.osmose.visualization.gdxengine.scene.filled.FilledEditor;
import com.talrerel.osmose.visualization.gdxengine.scene.line.LineEditor;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener.GesturePhase;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.UndoHistory;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** The mask and line editors over a photo, driven through their stage as touches. */
public class ShapeEditorTest {
    private GesturePhase[] buttons;
    private List<Vector2> points;

    @Before
    public void setUp() {
        HeadlessGdx.start();
    }

    /** A 200x100 photo shown on a 400x200 stage: a touch at (x, y) is the photo point (x/2, y/2). */
    private TextureStage stageWith(final ShapeSource source) {
        final TextureStage stage = new TextureStage(new ScreenViewport(), source);
        stage.getViewport().update(400, 200, true);
        stage.setListener(new GestureListener() {
            @Override
            public void setToolbarButtons(GesturePhase... phases) {
                buttons = phases;
            }

            @Override
            public void setPoints(List<Vector2> list) {
                points = list;
            }
        });
        stage.setTexture(new Texture(new Pixmap(200, 100, Pixmap.Format.RGBA8888)));
        return stage;
    }

    @Test
    public void maskPointGoesIntoTheNearestEdgeAndALongPressRemovesIt() {
        final TextureStage stage = stageWith(FilledEditor::new);
        final ImageOverlay editor = stage.overlay;

        editor.click(20, 20);
        editor.click(180, 20);
        editor.click(180, 180);
        assertArrayEquals(new GesturePhase[] {GesturePhase.UNDO, GesturePhase.CLEAR_ALL, GesturePhase.VALIDATE}, buttons);
        assertEquals(3, points.size());

        // a point added near the edge between the last and the first point goes between them
        editor.click(20, 100);
        assertEquals("10.0:10.0;90.0:10.0;90.0:90.0;10.0:50.0;", editor.describe());

        // a long press removes the point under the finger, and undo puts it back
        editor.longPress(180, 20);
        assertEquals("10.0:10.0;90.0:90.0;10.0:50.0;", editor.describe());
        editor.undo();
        assertEquals("10.0:10.0;90.0:10.0;90.0:90.0;10.0:50.0;", editor.describe());

        // clearing is undone as one step
        editor.clearShape();
        assertEquals("", editor.describe());
        // the empty description reads back as no points
        assertTrue(UndoHistory.deserialize(editor.describe()).isEmpty());
        editor.undo();
        assertEquals(4, editor.polygonModel.points.size());
        stage.dispose();
    }

    @Test
    public void undoKeepsTheLastFortySteps() {
        final TextureStage stage = stageWith(LineEditor::new);
        final ImageOverlay editor = stage.overlay;
        for (int i = 0; i < 45; i++) {
            editor.click(80 * i, 10);
        }
        for (int i = 0; i < 50; i++) {
            editor.undo();
        }
        // the five oldest additions can no longer be undone
        assertEquals(5, editor.polygonModel.points.size());
        assertArrayEquals(new GesturePhase[] {GesturePhase.REDO, GesturePhase.CLEAR_ALL, GesturePhase.VALIDATE}, buttons);
        for (int i = 0; i < 40; i++) {
            editor.redo();
        }
        assertEquals(45, editor.polygonModel.points.size());
        assertFalse(editor.history.canRedo());
        stage.dispose();
    }

    @Test
    public void lineEditorRemovesOnlyItsLastPoint() {
        final TextureStage stage = stageWith(LineEditor::new);
        final ImageOverlay editor = stage.overlay;
        editor.click(20, 20);
        editor.click(100, 20);
        editor.longPress(20, 20);
        assertEquals(2, editor.polygonModel.points.size());
        editor.longPress(100, 20);
        assertEquals(1, editor.polygonModel.points.size());
        assertEquals(new Vector2(10, 10), editor.polygonModel.points.get(0));
        stage.dispose();
    }
}
