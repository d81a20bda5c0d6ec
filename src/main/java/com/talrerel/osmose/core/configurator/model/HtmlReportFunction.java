/*
 * Stateless singleton RxJava function that turns a FurnitureLinks value into a complete HTML page
 * listing furniture problems. Each of the three lists (primary, secondary, filtered) that is
 * non-empty gets its own heading, followed by one line per link written by
 * ScriptRunner.appendFurnitureLine, in that fixed order. When all three lists are empty, a single
 * no-problem heading is written instead.
 */
package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.loaders.FurnitureLoader.FurnitureLink;
import com.talrerel.osmose.core.loaders.FurnitureLoader.FurnitureLinks;

import io.reactivex.functions.Function;

public final class HtmlReportFunction implements Function {

    private static final HtmlReportFunction INSTANCE = new HtmlReportFunction();

    private HtmlReportFunction() {
    }

    public static Function instance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object o) {
        FurnitureLinks furnitureLinks = (FurnitureLinks) o;
        // Set by any non-empty section; it decides whether the no-problem heading is added at the
        // end.
        boolean errorsFound = false;

        // 2000 is only the initial capacity; the builder grows as needed for long lists.
        StringBuilder resultBuilder = new StringBuilder(2000)
                .append("<!DOCTYPE html>\n")
                .append("<html><head>\n")
                .append("<meta charset=\"UTF-8\">\n")
                .append("</head>\n<body>");

        if (!furnitureLinks.primary.isEmpty()) {
            errorsFound = true;
            resultBuilder.append("<h3>Meubles sans structure associee</h3>");
            for (FurnitureLink furnitureLink : furnitureLinks.primary) {
                ScriptRunner.appendFurnitureLine(resultBuilder, furnitureLink);
            }
        }
        if (!furnitureLinks.secondary.isEmpty()) {
            errorsFound = true;
            resultBuilder.append("<h3>Meubles sans theme par defaut</h3>");
            for (FurnitureLink furnitureLink : furnitureLinks.secondary) {
                ScriptRunner.appendFurnitureLine(resultBuilder, furnitureLink);
            }
        }
        if (!furnitureLinks.filtered.isEmpty()) {
            errorsFound = true;
            resultBuilder.append("<h3>Meubles sans matching Ecolix sur le theme par defaut</h3>");
            for (FurnitureLink furnitureLink : furnitureLinks.filtered) {
                ScriptRunner.appendFurnitureLine(resultBuilder, furnitureLink);
            }
        }

        if (!errorsFound) {
            resultBuilder.append("<h3>Aucun probleme detecte</h3>");
        }

        resultBuilder.append("</body>\n</html>");
        return resultBuilder.toString();
    }
}
