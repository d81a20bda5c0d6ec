/*
 * Stand-in for FlexibleAdapter (eu.davidea:flexible-adapter): only 5.1.0 is served, built on
 * AndroidX, while the app uses the support library 28. Only the members the app calls.
 * AbstractExpandableItem: base of the items that can show or hide sub items.
 */
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.ExpandableViewHolder;

public abstract class AbstractExpandableItem<VH extends ExpandableViewHolder, S extends IFlexible>
        extends AbstractFlexibleItem<VH> {
}
