/*
 * Records, for each raw location string of a configuration, the parts that could stand there, as
 * (raw reference, name) pairs, separately for accessories and shades. It then writes them as
 * quoted CSV lines. generateData fills both maps and keeps only the first entry seen for each
 * location. merge unions reports of the same furniture. toCSV writes a header and then each
 * report's sorted lines through appendFormatedReport. If generateData is never called, the report
 * adds no lines.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.common.function.TargetReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Records the accessory and shade locations of a configuration, with the parts
 * available on each of them.
 */
public class ConfigurationReport implements Serializable {

    /**
     * Ends every CSV line, including the header.
     */
    private static final char NEW_LINE = '\n';
    /**
     * Separates CSV columns. Every value is quoted by escapeCSVString first, so commas inside
     * values do not split columns.
     */
    private static final String SEPARATOR = ",";

    /**
     * Keyed by raw accessory location. The value is null when no reader was given, or when it was
     * given an empty list.
     */
    private final Map<String, List<Pair<String, String>>> accessoryLocations =
            Maps.newHashMap();
    /**
     * The same layout as accessoryLocations, but for shade locations.
     */
    private final Map<String, List<Pair<String, String>>> shadeLocations =
            Maps.newHashMap();
    private final Configuration configuration;

    public ConfigurationReport(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Either reader may be null. The locations are then still recorded, with no replacement parts.
     * Accessories are handled only when the furniture has an assembly id, and shades only when it
     * has a dressing id.
     */
    public final void generateData(
            TargetReader<Configuration, PartInstance, List<Accessory>>
                    newAccessoryOnLocationReader,
            TargetReader<Configuration, PartInstance, List<Shade>>
                    newShadeOnLocationReader) {
        if (configuration.furniture().assemblyId().isPresent()) {
            for (Accessory accessory : configuration.accessories().values()) {
                String locationStr =
                        configuration.partInstanceToRawLocation(
                                Modifiable.ModifiableType.ACCESSORIES, accessory.relationship());
                // The first accessory seen at a location decides its entry, so the reader runs
                // once per distinct location rather than once per accessory.
                if (!accessoryLocations.containsKey(locationStr)) {
                    // Null means that replacements were not looked up. appendFormatedReport then
                    // writes a four-column line.
                    List<Pair<String, String>> substitutions = null;
                    if (newAccessoryOnLocationReader != null) {
                        List<Accessory> replacements;

                        replacements =
                                newAccessoryOnLocationReader.read(
                                        configuration, accessory.relationship());
                        // Each replacement accessory becomes a (raw reference, name) pair.
                        substitutions = Lists.newArrayListWithCapacity(replacements.size());
                        for (Accessory replacement : replacements) {
                            substitutions.add(
                                    new Pair<>(
                                            replacement.rawReference(),
                                            replacement.name()));
                        }
                    }
                    accessoryLocations.put(locationStr, substitutions);
                }
            }
        }
        if (configuration.furniture().getDressingId().isPresent()) {
            long dressingId = configuration.furniture().getDressingId().get();
            List<PartInstance> expandedShades;

            // One PartInstance is built for every shade target zone, so that each zone can be
            // turned into a raw location even if no shade is placed on it yet.
            expandedShades = Lists.newArrayList();
            for (Zone target : configuration.structure().<Zone>allTargets(Modifiable.ModifiableType.SHADES)) {
                // Zones of the structure itself are given level 0 and relationship id -1.
                expandedShades.add(
                        PartInstance.from(
                                Optional.absent(),
                                new PartInstance.PartLocation(
                                        0L,
                                        -1L,
                                        PartInstance.PartTarget.from(target.materialIds())),
                                new PartInstance.PartCompatibility(
                                        dressingId, target.id())));
            }
            for (Accessory accessory : configuration.accessories().values()) {
                for (Zone target : accessory.<Zone>allTargets(Modifiable.ModifiableType.SHADES)) {
                    // Zones on an accessory take that accessory's level and relationship id, so
                    // they map to locations distinct from the structure's zones.
                    expandedShades.add(
                            PartInstance.from(
                                    Optional.absent(),
                                    new PartInstance.PartLocation(
                                            accessory
                                                    .relationship()
                                                    .location()
                                                    .level,
                                            accessory.relationship().id(),
                                            PartInstance.PartTarget.from(target.materialIds())),
                                    new PartInstance.PartCompatibility(dressingId, target.id())));
                }
            }
            for (PartInstance shadeInstance : expandedShades) {
                String locationStr =
                        configuration.partInstanceToRawLocation(
                                Modifiable.ModifiableType.SHADES, shadeInstance);
                // Zones that resolve to the same raw location are queried only once, and the first
                // one wins.
                if (!shadeLocations.containsKey(locationStr)) {
                    List<Pair<String, String>> substitutions = null;
                    if (newShadeOnLocationReader != null) {
                        List<Shade> replacements =
                                newShadeOnLocationReader.read(
                                        configuration, shadeInstance);
                        substitutions = Lists.newArrayListWithCapacity(replacements.size());
                        for (Shade replacement : replacements) {
                            substitutions.add(
                                    new Pair<>(
                                            replacement.rawReference(),
                                            replacement.name()));
                        }
                    }
                    shadeLocations.put(locationStr, substitutions);
                }
            }
        }
    }

    /** Appends the sorted CSV lines of this report to the given builder. */
    public final void appendFormatedReport(StringBuilder recipient) {
        // The type, furniture reference and furniture id columns are the same on every line, so
        // they are escaped once here.
        String escapedPartType = escapeCSVString("accessory");
        String escapedShadeType = escapeCSVString("shade");
        String escapedFurnitureReference =
                escapeCSVString(configuration.reference());
        String escapedFurnitureId =
                escapeCSVString(Long.toString(configuration.furniture().id()));

        List<String> entries;

        // The capacity is sized for one line per location. Locations with several replacements
        // grow the list beyond it.
        entries = Lists.newArrayListWithCapacity(accessoryLocations.size() + shadeLocations.size());
        for (Map.Entry<String, List<Pair<String, String>>> record :
                accessoryLocations.entrySet()) {
            String escapedAccessoryLocation = escapeCSVString(record.getKey());
            List<Pair<String, String>> replacements = record.getValue();

            StringBuilder prefixBuilder;

            prefixBuilder = new StringBuilder(/* Optimization. */ 80);
            prefixBuilder
                    .append(escapedPartType)
                    .append(SEPARATOR)
                    .append(escapedFurnitureReference)
                    .append(SEPARATOR)
                    .append(escapedFurnitureId)
                    .append(SEPARATOR)
                    .append(escapedAccessoryLocation);
            // A location with no replacements gives one four-column line. Otherwise it gives one
            // six-column line per replacement. Example: location L with parts (r1,n1) and (r2,n2)
            // gives "accessory",ref,id,"L","r1","n1" and the same prefix with "r2","n2".
            if (replacements == null || replacements.isEmpty()) {
                entries.add(prefixBuilder.toString());
            } else {
                // The shared prefix is built once and copied for each replacement line.
                String prefix = prefixBuilder.toString();

                for (Pair<String, String> replacement : replacements) {
                    entries.add(
                            new StringBuilder(prefix)
                                    .append(SEPARATOR)
                                    .append(escapeCSVString(replacement.first))
                                    .append(SEPARATOR)
                                    .append(escapeCSVString(replacement.second))
                                    .toString());
                }
            }
        }
        for (Map.Entry<String, List<Pair<String, String>>> record :
                shadeLocations.entrySet()) {
            String escapedShadeLocation = escapeCSVString(record.getKey());
            List<Pair<String, String>> replacements = record.getValue();

            StringBuilder prefixBuilder;

            prefixBuilder = new StringBuilder(80);
            prefixBuilder
                    .append(escapedShadeType)
                    .append(SEPARATOR)
                    .append(escapedFurnitureReference)
                    .append(SEPARATOR)
                    .append(escapedFurnitureId)
                    .append(SEPARATOR)
                    .append(escapedShadeLocation);
            // The same rule as for accessories: null or empty gives one line without part columns.
            if (replacements == null || replacements.isEmpty()) {
                entries.add(prefixBuilder.toString());
            } else {
                String prefix = prefixBuilder.toString();

                for (Pair<String, String> replacement : replacements) {
                    entries.add(
                            new StringBuilder(prefix)
                                    .append(SEPARATOR)
                                    .append(escapeCSVString(replacement.first))
                                    .append(SEPARATOR)
                                    .append(escapeCSVString(replacement.second))
                                    .toString());
                }
            }
        }
        // Whole lines are sorted as strings. Every line starts with a quoted type, and "accessory"
        // sorts before "shade", so all accessory lines come first.
        Collections.sort(entries);
        for (String entry : entries) {
            recipient.append(entry).append(NEW_LINE);
        }
    }

    public final void merge(ConfigurationReport other) {
        // The check happens before any change, so a rejected merge leaves this report as it was.
        if (other.configuration.furniture().id()
                != configuration.furniture().id()) {
            throw new IllegalArgumentException(
                    "Cannot merge reports of different furnitures.");
        }
        // putAll replaces this report's entry wherever both reports share a location, so the other
        // report's replacements win.
        accessoryLocations.putAll(other.accessoryLocations);
        shadeLocations.putAll(other.shadeLocations);
    }

    public static String toCSV(
            Collection<ConfigurationReport> reports, boolean displayParts) {
        // The buffer is pre-sized at about 500 characters per report.
        StringBuilder buffer = new StringBuilder(reports.size() * /*Opt*/ 500);

        buffer.append(escapeCSVString("opt_type"))
                .append(SEPARATOR)
                .append(escapeCSVString("furniture_reference"))
                .append(SEPARATOR)
                .append(escapeCSVString("furniture_id"))
                .append(SEPARATOR)
                .append(escapeCSVString("location"));
        // displayParts adds the part_reference and part_name columns to the header.
        if (displayParts) {
            buffer.append(SEPARATOR)
                    .append(escapeCSVString("part_reference"))
                    .append(SEPARATOR)
                    .append(escapeCSVString("part_name"));
        }
        buffer.append(NEW_LINE);
        // The lines of each report are sorted within that report only. The output keeps the
        // collection's iteration order between reports.
        for (ConfigurationReport report : reports) {
            report.appendFormatedReport(buffer);
        }
        return buffer.toString();
    }

    /**
     * @return the value, escaped so it can be inserted inside CSV without
     *     messing with it.
     */
    public static String escapeCSVString(String input) {
        // Null input gives null, not a quoted empty string.
        if (input == null) {
            return null;
        }
        // Optimisation : The output string will be at-least 2 characters
        // longer, because we surround the data with double-quotes.
        StringBuilder output = new StringBuilder(input.length() + 4);

        // The result is always wrapped in double quotes. Example: a"b becomes "a""b" and abc
        // becomes "abc".
        output.append('"');
        // If there are no double quotes, the input is copied as is.
        if (input.indexOf('"') == -1) {
            output.append(input);
        } else {
            // This character-by-character path runs only when the input contains a quote.
            int inputLength = input.length();

            for (int i = 0; i < inputLength; i++) {
                char c = input.charAt(i);

                if (c == '"') {
                    // Escaping a double quote is done by inserting a second
                    // double quote.
                    output.append('"');
                }
                output.append(c);
            }
        }
        output.append('"');
        return output.toString();
    }
}
