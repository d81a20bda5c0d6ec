package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.UndoHistory;
import com.talrerel.osmose.visualization.gdxengine.scene.line.LineEditorMode;
import com.talrerel.osmose.visualization.gdxengine.scene.line.LineEvent;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Validates the lines of the line editor. An unpaired last point is dropped.
 */
public final class LineEditorValidateCommand extends Command {
	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public LineEditorValidateCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		label = "CmdLineEditorValidate";
	}

	@Override
	protected void run() {
		final LineEditorMode editor = this.context.materialLibrary;

		// Without an undo history nothing happens, not even dropping an unpaired point.
		if (editor.undoHistory != null) {
			// Points form lines in pairs. For example, 5 points drop the last one, leaving 4
			// points, which make 2 lines.
			if (editor.points.size() % 2 != 0) {
				editor.points.remove(editor.points.size() - 1);
			}
			// The trimmed list is published as the line editor's result.
			editor.undoHistory.publish(new LineEvent(editor.points, UndoHistory.serialize(editor.points, 0)));
		}
	}

	@Override
	public void undo() {
	}
}
