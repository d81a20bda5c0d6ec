package com.talrerel.osmose.visualization.gdxengine.commands.actions;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.collision2.SnapSolver;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.models.exceptions.FurnitureNotFoundException;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.SceneListener;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * Removes an item, or one of its accessories, from the current scene.
 */
public final class UnloadCommand extends Command {
	/**
	 * Target ID to delete in the scene.
	 */
	public long furnitureId;
	/**
	 * (May be null) Path of the accessory to remove.
	 */
	public String accessoryType;
	/**
	 * If {@link #accessoryType} isn't empty, then this correspond to the ID of the anchor to use.
	 */
	public long anchorId;
	/**
	 * If the layout solver should separate the item from the other items first.
	 */
	public boolean replaceAll;

	/**
	 * Constructs base command.
	 *
	 * @param visualizationScreen .
	 */
	public UnloadCommand(final VisualizationScreen visualizationScreen) {
		super(visualizationScreen);
		// Not undoable; undo below does nothing.
		label = "CmdUnload";
		undoable = false;
	}

	@Override
	protected void run() throws FurnitureNotFoundException, AccessoryException {
		// A missing id throws before anything in the scene is touched.
		Furniture2 furniture = context.sceneModel.findItemById(furnitureId);
		if (furniture == null) {
			throw new FurnitureNotFoundException("Furniture ID " + furnitureId + " does not exist");
		}

		// A null or empty accessoryType removes the whole item. Otherwise only the accessory at
		// anchorId is removed.
		if (accessoryType == null || accessoryType.isEmpty()) {

			if (replaceAll) {
				final ItemManager itemManager = context.sceneModel;
				final SnapSolver solver = itemManager.layout;
				final Array<Furniture2> itemArray = itemManager.items;
				// The offset is set to the item's center before separate runs. Keep this order.
				solver.offset.set(furniture.getCenter());
				solver.separate(solver.separate, furniture, itemArray);
			}

			// Notifies the scene listeners of the removal
			final VisualizationScreen screen = this.context;
			// Listeners run after the optional separation, so they see the layout it produced.
			for (final SceneListener listener : screen.viewListeners) {
				listener.onNodeRemoved(furniture);
			}
			// A refresh happens only when one is already pending.
			if (screen.sceneModel.dirty) {
				screen.sceneModel.rebuildItemGroup();
			}

		} else {
			final AbstractNode accessory = furniture.findAccessory(accessoryType, anchorId);
			// When no accessory is found, the error is logged and thrown, and nothing is disposed
			// or notified.
			if (accessory == null) {
				Gdx.app.error("Accessory unload error", "No accessory available to be removed from this anchor");
				throw new AccessoryException(null, furniture, "No accessory to remove from this anchor");
			}
			// The screen is notified before the accessory is disposed.
			context.onAccessoryReplaced(furniture, accessoryType, anchorId);
			accessory.disposeNode();
		}
	}

	@Override
	protected void undo() {
	}
}
