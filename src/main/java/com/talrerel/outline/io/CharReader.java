package com.talrerel.outline.io;

/**
 * Base of the character parsers: holds the input and the current character, and reports errors as
 * {@link PathParseException}.
 */
public abstract class CharReader {

	/**
	 * Reads the characters of a string one at a time; -1 at the end.
	 */
	protected static final class StringInput {
		private final String text;
		private int position;

		StringInput(String text) {
			this.text = text;
		}

		public final int read() {
			return position < text.length() ? text.charAt(position++) : -1;
		}
	}

	protected StringInput reader;

	/**
	 * The current character, -1 at the end of the input.
	 */
	protected int current;

	public final void parse(String s) {
		this.reader = new StringInput(s);
		this.current = -1;
		parse();
	}

	protected abstract void parse();

	protected void reportError(String message) {
		throw new PathParseException(message);
	}

	protected void reportUnexpectedCharacter(int ch) {
		reportError(ch == -1 ? "unexpected end of stream" : "unexpected character '" + (char) ch + "'");
	}

	/**
	 * Skips whitespace.
	 */
	protected final void skipSpaces() {
		for (;;) {
			switch (current) {
				case 0x20:
				case 0x09:
				case 0x0D:
				case 0x0A:
					current = reader.read();
					break;
				default:
					return;
			}
		}
	}

	/**
	 * Skips whitespace, then an optional comma and the whitespace after it.
	 */
	protected final void skipCommaSpaces() {
		skipSpaces();
		if (current == ',') {
			current = reader.read();
			skipSpaces();
		}
	}
}
