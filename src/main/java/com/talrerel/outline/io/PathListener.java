/*
 * The callback contract for a path parser: one method per path command, with absolute and relative
 * moves and lines as separate calls, plus stroke begin, end and close.
 */
package com.talrerel.outline.io;

/**
 * Receives the commands of a parsed path.
 */
public interface PathListener {
	void beginStroke();

	void endStroke();

	void moveTo(float x, float y);

	void relativeMoveTo(float x, float y);

	void lineTo(float x, float y);

	void relativeLineTo(float x, float y);

	void horizontalLineTo(float x);

	void relativeHorizontalLineTo(float x);

	void verticalLineTo(float y);

	void relativeVerticalLineTo(float y);

	void horizontalLineToOrigin();

	void closeStroke();
}
