package com.talrerel.outline.io;

/**
 * Thrown when a path string cannot be parsed.
 */
public class PathParseException extends RuntimeException {
	public PathParseException(String message) {
		super(message);
	}
}
