/*
 * Empty final class with no members; it holds no behavior.
 */
package com.talrerel.osmose.android.placeholder;

public final class Placeholder {}
