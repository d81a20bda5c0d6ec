/*
 * Stand-in for FancyShowCaseView's DismissListener (me.toptas.fancyshowcase), not served by Maven
 * Central: called when the showcase is hidden.
 */
package me.toptas.fancyshowcase;

public interface DismissListener {
    void onDismiss(String id);
}
