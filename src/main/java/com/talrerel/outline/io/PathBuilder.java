/*
 * A do-nothing PathListener: every callback has an empty body.
 */
package com.talrerel.outline.io;

/**
 * A {@link PathListener} that ignores every command; subclasses handle the ones they need.
 */
public class PathBuilder implements PathListener {
	/**
	 * Since nothing here throws or records, a subclass that overrides only moveTo and lineTo, for
	 * example, silently drops every other command it receives.
	 */
	@Override
	public void beginStroke() {}

	@Override
	public void endStroke() {}

	@Override
	public void moveTo(float x, float y) {}

	@Override
	public void relativeMoveTo(float x, float y) {}

	@Override
	public void lineTo(float x, float y) {}

	@Override
	public void relativeLineTo(float x, float y) {}

	@Override
	public void horizontalLineTo(float x) {}

	@Override
	public void relativeHorizontalLineTo(float x) {}

	@Override
	public void verticalLineTo(float y) {}

	@Override
	public void relativeVerticalLineTo(float y) {}

	@Override
	public void horizontalLineToOrigin() {}

	@Override
	public void closeStroke() {}
}
