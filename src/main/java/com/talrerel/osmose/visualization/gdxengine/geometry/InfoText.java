/*
 * Collects text lines for an info display in four sections, each mapping a line number to the
 * strings added for that line, along with an optional heading and a visibility flag. The
 * constructor creates every section map, so the add methods can look them up without null checks.
 * Each add call appends its value to the list for its line and creates that list the first time
 * the line is used.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class InfoText {

    public enum Section {
        TITLE, SUBTITLE, DESCRIPTION, DETAILS
    }

    /**
     * An EnumMap keyed by section; inside a section, values keep their insertion order per line,
     * so two calls with the same line number give a two-element list.
     */
    public final Map<Section, Map<Integer, ArrayList<String>>> sections =
        new EnumMap<>(Section.class);
    public String heading;

    public boolean visible;
    public boolean hasHeading;

    public InfoText() {
        sections.put(Section.TITLE, new HashMap<Integer, ArrayList<String>>());
        sections.put(Section.SUBTITLE, new HashMap<Integer, ArrayList<String>>());
        sections.put(Section.DESCRIPTION, new HashMap<Integer, ArrayList<String>>());
        sections.put(Section.DETAILS, new HashMap<Integer, ArrayList<String>>());
        // Starts visible; hasHeading stays false until setHeading receives a non-empty value.
        visible = true;
    }

    public final void addTitle(final int lineNb, final String value) {
        Map<Integer, ArrayList<String>> tmp = sections.get(Section.TITLE);
        ArrayList<String> tmplist = tmp.get(lineNb);
        if (tmplist == null) {
            tmplist = new ArrayList<>();
        }
        tmplist.add(value);
        tmp.put(lineNb, tmplist);
        sections.put(Section.TITLE, tmp);
    }

    public final void addSubtitle(final String value) {
        Map<Integer, ArrayList<String>> tmp = sections.get(Section.SUBTITLE);
        ArrayList<String> tmplist = tmp.get(0);
        if (tmplist == null) {
            tmplist = new ArrayList<>();
        }
        tmplist.add(value);
        tmp.put(0, tmplist);
        sections.put(Section.SUBTITLE, tmp);
    }

    public final void addDescription(final int lineNb, final String value) {
        Map<Integer, ArrayList<String>> tmp = sections.get(Section.DESCRIPTION);
        ArrayList<String> tmplist = tmp.get(lineNb);
        if (tmplist == null) {
            tmplist = new ArrayList<>();
        }
        tmplist.add(value);
        tmp.put(lineNb, tmplist);
        sections.put(Section.DESCRIPTION, tmp);
    }

    public final void addDetails(final int lineNb, final String value) {
        Map<Integer, ArrayList<String>> tmp = sections.get(Section.DETAILS);
        ArrayList<String> tmplist = tmp.get(lineNb);
        if (tmplist == null) {
            tmplist = new ArrayList<>();
        }
        tmplist.add(value);
        tmp.put(lineNb, tmplist);
        sections.put(Section.DETAILS, tmp);
    }

    public final void setHeading(final String value) {
        // A null value throws NullPointerException here, before heading is changed.
        hasHeading = !value.isEmpty();
        this.heading = value;
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

}
