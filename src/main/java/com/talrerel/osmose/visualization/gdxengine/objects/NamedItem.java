package com.talrerel.osmose.visualization.gdxengine.objects;

import com.talrerel.model.loader.BoundedModel;

/**
 * A scene model with an identifier and an optional label.
 */
public abstract class NamedItem extends SceneModel {

	/**
	 * Identifier of the item.
	 */
	protected final String name;

	/**
	 * Label of the item.
	 */
	protected String label;

	/**
	 * @param name Name for the item.
	 */
	NamedItem(final String name) {
		this.name = name;
		// Both constructors mark the model as owned by this item.
		this.ownsModel = true;
	}

	/**
	 * Constructor for an item built on a given model.
	 *
	 * @param model Shared model.
	 */
	NamedItem(final BoundedModel model) {
		// Items built on a model have a null name.
		this.name = null;
		this.model = model;
		this.ownsModel = true;
	}

	/**
	 * The label stays null until set.
	 */
	public final void setLabel(final String label) {
		this.label = label;
	}

	/**
	 * Refresh the model.
	 */
	public abstract void refresh();

	/**
	 * Post-cleanup.
	 */
	public abstract void release();
}
