/*
 * Reads an SVG path string one character at a time and reports move, line, horizontal, vertical
 * and close commands to its listener, opening with beginStroke and, once the end of input is
 * reached, reporting endStroke. Curve and arc commands (c, s, C, S, q, Q, t, T, a, A) have their
 * numbers consumed so the parse stays in step, but nothing is reported for them. parse drives a
 * loop over the shared current character; readFloat, skipSeparator and the skip helpers each leave
 * current on the first character they did not consume, and the next step switches on it.
 * Unexpected input is reported, and reading resumes at the next m or M command.
 */
package com.talrerel.outline.io;

/**
 * Parses an SVG path string and reports the commands to a {@link PathListener}.
 */
public final class PathParser extends CharReader {


	/**
	 * Powers of ten from 10^0 to 10^127 that readFloat uses to scale its mantissa; its range
	 * checks keep the index inside this table.
	 */
	private static final double[] POWERS_OF_TEN = new double[128];

	static {
		for (int i = 0; i < POWERS_OF_TEN.length; i++) {
			POWERS_OF_TEN[i] = Math.pow(10, i);
		}
	}

	/**
	 * Defaults to a PathBuilder; setListener replaces it, and must be called before parsing for
	 * the new listener to receive the calls.
	 */
	protected PathListener listener;

	public PathParser() {
		this.listener = new PathBuilder();
	}

	/**
	 * Parses one number starting at current and leaves current on the character after it. Up to
	 * nine significant digits are gathered into the int mantissa m, and the decimal exponent e
	 * records where the point sits relative to m's last digit; the result is m times 10^e. E.g.
	 * 12.5e2: m becomes 125 with e=-1 from the fraction digit, the explicit exponent adds 2, so
	 * e=1 and the result is 125*10=1250.
	 */
	private float readFloat() {

		int e = 0; // exponent
		int m = 0; // mantissa
		int us = 0; // unique significant digits
		int x = 0; // count of explicit exponent digits, then the explicit exponent
		// 0 means negative and 1 positive; exp_sign below uses the same coding for the exponent.
		int s; // sign
		int exp_sign = 1;
		// Marks that an integer part has been read, which lets a point with no digits after it
		// follow, as in "5.".
		boolean r = false; // is number

		switch (current) {
			case '-':
				s = 0;
				current = reader.read();
				break;
			case '+':
				s = 1;
				current = reader.read();
				break;
			default:
				s = 1;
				break;
		}

		mantissa: {
			digits: switch (current) {
				// A leading point has no integer part; r stays false, so at least one digit must
				// follow the point.
				case '.':
					break mantissa;
				// Leading zeros add nothing to the mantissa; a lone 0 followed by something other
				// than a digit, point or exponent returns 0 at once.
				case '0':
					// skip leading zeros
					while (true) {
						current = reader.read();
						switch (current) {
							case '.':
							case 'e':
							case 'E':
								r = true;
								break mantissa;
							case '0':
								continue;
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								break digits;
							// A plain 0, as in "0,5", ends here with current left on the
							// separator.
							default:
								return 0;
						}
					}
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					break;
				default:
					reportUnexpectedCharacter(current);
					return 0;
			}

			while (true) {
				// Only the first nine digits fit in the int mantissa; later integer digits are
				// dropped but each one raises e so the magnitude stays right, e.g. 12345678901
				// keeps m=123456789 with e=2.
				if (us < 9) {
					us++;
					m = m * 10 + (current - '0');
				} else {
					e++;
				}
				current = reader.read();
				switch (current) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						continue;
					default:
						r = true;
						break;
				}
				break;
			}
		}

		fraction: {
			if (current == '.') {
				current = reader.read();
				leading: switch (current) {
					case '0':
						// With no significant digit yet, as in 0.05, each zero after the point
						// only lowers e; reading the 5 then sets m=5 and e=-2, giving 0.05.
						if (us == 0) {
							// zeros right after the point only shift the exponent
							while (true) {
								current = reader.read();
								e--;
								switch (current) {
									case '0':
										continue;
									case '1':
									case '2':
									case '3':
									case '4':
									case '5':
									case '6':
									case '7':
									case '8':
									case '9':
										break leading;
									// Input like ".00" has no significant digit and returns 0;
									// after an integer part, as in "0.00e1", the exponent is still
									// read.
									default:
										if (!r) {
											return 0;
										}
										break fraction;
								}
							}
						}
						break;
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						break;
					// A point with no digits after it is accepted only after an integer part; a
					// lone point is reported.
					default:
						if (!r) {
							reportUnexpectedCharacter(current);
							return 0;
						}
						break fraction;
				}

				while (true) {
					// Fraction digits past the ninth significant digit are dropped without
					// changing e, since they lie below the kept precision.
					if (us < 9) {
						us++;
						m = m * 10 + (current - '0');
						e--;
					}
					current = reader.read();
					switch (current) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							continue;
						default:
							break;
					}
					break;
				}
			}
		}

		exponent: switch (current) {

			case 'e':
			case 'E': {
				current = reader.read();
				// An exponent sign must be followed by a digit, and an e with neither a sign nor a
				// digit after it is reported.
				switch (current) {
					case '-':
						exp_sign = 0;
						// fall through
					case '+':
						current = reader.read();
						switch (current) {
							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								break;
							default:
								reportUnexpectedCharacter(current);
								return 0;
						}
						break;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						break;
					default:
						reportUnexpectedCharacter(current);
						return 0;
				}

				int ev; // exponent value
				// Leading zeros of the exponent are skipped; an exponent made only of zeros leaves
				// x at 0.
				leadingZeros: switch (current) {
					case '0':
						while (true) {
							current = reader.read();
							switch (current) {
								case '0':
									continue;
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									ev = 0;
									break leadingZeros;
								default:
									break exponent;
							}
						}
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						ev = 0;
						break;
					default:
						break exponent;
				}

				while (true) {
					// Only the first three exponent digits are added into ev; x counts them here
					// and then takes ev's value when the digits end.
					if (x < 3) {
						x++;
						ev = ev * 10 + (current - '0');
					}
					current = reader.read();
					switch (current) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							continue;
						default:
							x = ev;
							break exponent;
					}
				}
			}

			default:
				break;
		}

		// Combines the digit-position exponent with the explicit one; e.g. 1.5e-3 gives e=-1 from
		// the fraction and -3 from the exponent, so e=-4 and m=15 yields 0.0015.
		e += (exp_sign == 0) ? -x : x;

		if (s == 0) {
			m = -m;
		}

		// Very small magnitudes and a zero mantissa become 0; together with the next check this
		// keeps the index into POWERS_OF_TEN between 0 and 127.
		if (e < -125 || m == 0) {
			return 0;
		}

		if (e >= 128) {
			return (m > 0) ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
		}

		if (e == 0) {
			return m;
		}

		if (m >= 0x4000000) {
			m++;
		}

		// Scales in double and narrows to float once; a negative e divides by the positive power
		// instead of multiplying by a fraction.
		return (float) ((e > 0) ? m * POWERS_OF_TEN[e] : m / POWERS_OF_TEN[-e]);
	}

	public final void setListener(PathListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports beginStroke, loops over commands until the end of input (-1), then reports
	 * endStroke. Each command reads one argument group and keeps reading groups while numbers
	 * follow, so repeated groups need no repeated letter; a non-number ends the command and
	 * control returns to the command switch with current unchanged.
	 */
	@Override
	protected final void parse() {
		listener.beginStroke();

		current = reader.read();

		try {
			commands: while (true) {
				// Tells whether the last group ended with a comma; if it did, another number must
				// follow, and its absence is reported.
				boolean more = true;
				switch (current) {
					case -1:
						// reached end of stream
						break commands;

					// white space
					case ' ':
					case '\r':
					case '\n':
					case '\t':
						current = reader.read();
						break;
					// Six numbers per group (two control points and an end point), read only so
					// the parse stays aligned; no point is reported for this segment.
					case 'c': { // relative cubic curve to
							current = reader.read();
							skipSpaces();
							do {
								switch (current) {
									case '+':
									case '-':
									case '.':
									case '0':
									case '1':
									case '2':
									case '3':
									case '4':
									case '5':
									case '6':
									case '7':
									case '8':
									case '9':
										// the values are read but not used
										readFloat();
										skipCommaSpaces();
										readFloat();
										skipCommaSpaces();
										readFloat();
										skipCommaSpaces();
										readFloat();
										skipCommaSpaces();
										readFloat();
										skipCommaSpaces();
										readFloat();
										// skipSeparator returns true only when it ate a comma, so
										// a trailing comma before the next command letter is
										// reported.
										more = skipSeparator();
										break;
									default:
										// Without a pending comma, a non-number simply ends this
										// command's groups.
										if (more) {
											failAndSkip();
										}
										continue commands;
								}
							} while (true);
						}
					// Four numbers per group: one control point and the end point.
					case 's': { // relative cubic smooth curve to
							current = reader.read();
							skipSpaces();
							do {
								switch (current) {
									case '+':
									case '-':
									case '.':
									case '0':
									case '1':
									case '2':
									case '3':
									case '4':
									case '5':
									case '6':
									case '7':
									case '8':
									case '9':
										// the values are read but not used
										readFloat();
										skipCommaSpaces();
										readFloat();
										skipCommaSpaces();
										readFloat();
										skipCommaSpaces();
										readFloat();
										more = skipSeparator();
										break;
									default:
										if (more) {
											failAndSkip();
										}
										continue commands;
								}
							} while (true);
						}
					// Same six-number layout as c, in absolute coordinates, and likewise
					// unreported.
					case 'C': // absolute cubic curve to
						current = reader.read();
						skipSpaces();
						do {
							switch (current) {
								case '+':
								case '-':
								case '.':
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									// the values are read but not used
									readFloat();
									skipCommaSpaces();
									readFloat();
									skipCommaSpaces();
									readFloat();
									skipCommaSpaces();
									readFloat();
									skipCommaSpaces();
									readFloat();
									skipCommaSpaces();
									readFloat();
									more = skipSeparator();
									break;
								default:
									if (more) {
										failAndSkip();
									}
									continue commands;
							}
						} while (true);
					case 'l': // relative line to
						current = reader.read();
						skipSpaces();
						// More is true here, so at least one x,y pair must follow the letter or
						// the error path is taken.
						parseLinePoints(true);
						break;
					case 'L': // absolute line to
						current = reader.read();
						skipSpaces();
						parseAbsoluteLinePoints(true);
						break;
					case 'S': { // cubic smooth curve to
							current = reader.read();
							skipSpaces();
							do {
								switch (current) {
									case '+':
									case '-':
									case '.':
									case '0':
									case '1':
									case '2':
									case '3':
									case '4':
									case '5':
									case '6':
									case '7':
									case '8':
									case '9':
										// the values are read but not used
										readFloat();
										skipCommaSpaces();
										readFloat();
										skipCommaSpaces();
										readFloat();
										skipCommaSpaces();
										readFloat();
										more = skipSeparator();
										break;
									default:
										if (more) {
											failAndSkip();
										}
										continue commands;
								}
							} while (true);
						}
					// A move takes one pair; any further pairs become relative line-to points, and
					// whether a comma followed the first pair decides if another pair is required.
					case 'm': { // relative move to
							current = reader.read();
							skipSpaces();
							float x = readFloat();
							skipCommaSpaces();
							float y = readFloat();
							listener.relativeMoveTo(x, y);
							more = skipSeparator();
							parseLinePoints(more);
						}
						break;
					// Same as m, except that later pairs are reported as absolute lineTo calls.
					case 'M': { // absolute move to
							current = reader.read();
							skipSpaces();
							float x = readFloat();
							skipCommaSpaces();
							float y = readFloat();
							listener.moveTo(x, y);
							more = skipSeparator();
							parseAbsoluteLinePoints(more);
						}
						break;
					// Each number is reported on its own as a vertical offset, with no x value
					// read.
					case 'v': // relative vertical line to
						current = reader.read();
						skipSpaces();
						do {
							switch (current) {
								case '+':
								case '-':
								case '.':
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									float y = readFloat();
									listener.relativeVerticalLineTo(y);
									more = skipSeparator();
									break;
								default:
									if (more) {
										failAndSkip();
									}
									continue commands;
							}
						} while (true);
					case 'V': // absolute vertical line to
						current = reader.read();
						skipSpaces();
						do {
							switch (current) {
								case '+':
								case '-':
								case '.':
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									float y = readFloat();
									listener.verticalLineTo(y);
									more = skipSeparator();
									break;
								default:
									if (more) {
										failAndSkip();
									}
									continue commands;
							}
						} while (true);
					case 'h': // relative horizontal line to
						current = reader.read();
						skipSpaces();
						for (;;) {
							switch (current) {
								case '+':
								case '-':
								case '.':
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									float x = readFloat();
									listener.relativeHorizontalLineTo(x);
									more = skipSeparator();
									break;
								default:
									if (more) {
										failAndSkip();
									}
									continue commands;
							}
						}
					case 'H': // absolute horizontal line to
						current = reader.read();
						skipSpaces();
						do {
							switch (current) {
								case '+':
								case '-':
								case '.':
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									float x = readFloat();
									listener.horizontalLineTo(x);
									more = skipSeparator();
									break;
								default:
									if (more) {
										failAndSkip();
									}
									continue commands;
							}
						} while (true);
					// Four numbers per group (control point and end point), consumed without
					// reporting.
					case 'q': { // relative quadric curve to
							current = reader.read();
							skipSpaces();
							do switch (current) {

								case '+':
								case '-':
								case '.':
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									// the values are read but not used
									readFloat();
									skipCommaSpaces();
									readFloat();
									skipCommaSpaces();
									readFloat();
									skipCommaSpaces();
									readFloat();
									more = skipSeparator();
									break;
								default:
									if (more) {
										failAndSkip();
									}
									continue commands;
							} while (true);
						}
					case 'Q': { // absolute quadric curve to
							current = reader.read();
							skipSpaces();
							do switch (current) {

								case '+':
								case '-':
								case '.':
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									// the values are read but not used
									readFloat();
									skipCommaSpaces();
									readFloat();
									skipCommaSpaces();
									readFloat();
									skipCommaSpaces();
									readFloat();
									more = skipSeparator();
									break;
								default:
									if (more) {
										failAndSkip();
									}
									continue commands;
							} while (true);
						}
					// Two numbers per group, only the end point, since the control point is
					// implied.
					case 't': { // relative quadric smooth curve to
							current = reader.read();
							skipSpaces();
							do {
								switch (current) {
									case '+':
									case '-':
									case '.':
									case '0':
									case '1':
									case '2':
									case '3':
									case '4':
									case '5':
									case '6':
									case '7':
									case '8':
									case '9':
										// the values are read but not used
										readFloat();
										skipCommaSpaces();
										readFloat();
										more = skipSeparator();
										break;
									default:
										if (more) {
											failAndSkip();
										}
										continue commands;
								}
							} while (true);
						}
					case 'T': // quadric smooth curve to
						current = reader.read();
						skipSpaces();
						do {
							switch (current) {
								case '+':
								case '-':
								case '.':
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									// the values are read but not used
									readFloat();
									skipCommaSpaces();
									readFloat();
									more = skipSeparator();
									break;
								default:
									if (more) {
										failAndSkip();
									}
									continue commands;
							}
						} while (true);
					// Seven values per group: two radii, a rotation, two flags and the end point.
					case 'a': // relative arc to
						current = reader.read();
						skipSpaces();
						do {
							switch (current) {
								case '+':
								case '-':
								case '.':
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									// the values are read but not used
									readFloat();
									skipCommaSpaces();
									readFloat();
									skipCommaSpaces();
									readFloat();
									skipCommaSpaces();
									// The two flags are single characters 0 or 1 read directly
									// rather than through readFloat, so they may run into the next
									// value, as in "0110,20" for flags 0 and 1 and end point
									// 10,20; any other character is reported.
									switch (current) {
										case '0':
										case '1':
											current = reader.read();
											skipCommaSpaces();
											switch (current) {
												case '0':
												case '1':
													current = reader.read();
													skipCommaSpaces();
													readFloat();
													skipCommaSpaces();
													readFloat();
													more = skipSeparator();
													break;
												default:
													failAndSkip();
													continue commands;
											}
											break;
										default:
											failAndSkip();
											continue commands;
									}
									break;
								default:
									if (more) {
										failAndSkip();
									}
									continue commands;
							}
						} while (true);
					// Same seven-value layout as a, in absolute coordinates.
					case 'A': // absolute arc to
						current = reader.read();
						skipSpaces();
						do switch (current) {
							case '+':
							case '-':
							case '.':
							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								// the values are read but not used
								readFloat();
								skipCommaSpaces();
								readFloat();
								skipCommaSpaces();
								readFloat();
								skipCommaSpaces();
								switch (current) {
									case '0':
									case '1':
										current = reader.read();
										skipCommaSpaces();
										switch (current) {
											case '0':
											case '1':
												current = reader.read();
												skipCommaSpaces();
												readFloat();
												skipCommaSpaces();
												readFloat();
												more = skipSeparator();
												break;
											default:
												failAndSkip();
												continue commands;
										}
										break;
									default:
										failAndSkip();
										continue commands;
								}
								break;
							default:
								if (more) {
									failAndSkip();
								}
								continue commands;
						} while (true);
					// Closing reports closeStroke but does not stop the loop; later commands still
					// go to the same listener.
					case 'z': // close stroke
					case 'Z':
						current = reader.read();
						listener.closeStroke();
						break;
					default:
						// to handle un-expected char, discard commands till
						// parsable command found.
						failAndSkip();
						break;
				}
			}
		} catch (PathParseException pe) {
			// Before rethrowing, current is moved to the next move command or the end of input, so
			// the reader is left at a command boundary.
			skipToCommand();
			throw pe;
		}

		skipSpaces();
		if (current != -1) {
			reportError("end.of.stream.expected, Current : " + current);
		}

		// EOS has been reached
		listener.endStroke();
	}

	/**
	 * Shared by l and by the pairs after m: reports each x,y pair as relativeLineTo until current
	 * is not a number, then returns with current on that character. The incoming more decides
	 * whether that first non-number is an error.
	 */
	private void parseLinePoints(boolean more) {
		do switch (current) {
			case '+':
			case '-':
			case '.':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				float x = readFloat();
				skipCommaSpaces();
				float y = readFloat();
				listener.relativeLineTo(x, y);
				more = skipSeparator();
				break;
			default:
				if (more) {
					failAndSkip();
				}
				return;
		} while (true);
	}

	/**
	 * Absolute counterpart of parseLinePoints, used by L and by the pairs after M.
	 */
	private void parseAbsoluteLinePoints(boolean more) {
		do switch (current) {
			case '+':
			case '-':
			case '.':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				float x = readFloat();
				skipCommaSpaces();
				float y = readFloat();
				listener.lineTo(x, y);
				more = skipSeparator();
				break;
			default:
				if (more) {
					failAndSkip();
				}
				return;
		} while (true);
	}

	/**
	 * Discards characters until m, M or the end of input, the only places parsing resumes after an
	 * error; current is left on that letter, so the main loop handles it next.
	 */
	private void skipToCommand() {
		for (;;) {
			switch (current) {
				// EOS reached
				case -1:
					return;
				case 'm':
				case 'M':
					return;
				default:
					current = reader.read();
			}
		}
	}

	private void failAndSkip() {
		// to handle un-expected input, discard commands till parsable command
		// found.

		reportUnexpectedCharacter(current);
		skipToCommand();
	}

	/**
	 * Eats whitespace, then at most one comma and the whitespace after it. Returns true only if a
	 * comma was eaten; e.g. " , 5" leaves current on 5 and returns true, while " 5" leaves it on 5
	 * and returns false.
	 */
	private boolean skipSeparator() {
		for (;;) {
			switch (current) {
				// eat white space
				case ' ':
				case '\r':
				case '\n':
				case '\t':
					current = reader.read();
					continue;
			}
			break;
		}

		// white + comma
		if (current == ',') {
			for (;;) {
				switch (current = reader.read()) {
					case ' ':
					case '\r':
					case '\n':
					case '\t':
						continue;
				}
				return true;
			}
		}
		// white +line seperator
		return false;
	}
}
