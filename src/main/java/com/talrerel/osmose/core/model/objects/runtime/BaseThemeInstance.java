/*
 * Holds the runtime theme state for one Configuration: the current theme, the last theme loaded,
 * the last one fully loaded, and a map from link id to the item chosen there. Loading a theme
 * makes it current and records its link items. A later change of the item on a link, or its
 * removal, drops the current theme. Every change of current theme goes through setCurrentTheme,
 * which unlinks the old theme, links the new one and mirrors plain Theme instances into the
 * configuration's overriders. Subclasses supply how a theme is copied and whether it carries a
 * price.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.BaseTheme;
import com.talrerel.osmose.core.model.objects.server.BaseThemeLinks;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime view ot a Theme.
 * <p/>
 * Contains a theme and the links for which an item is available.
 */
public abstract class BaseThemeInstance<T extends BaseTheme<? extends BaseThemeLinks>>
      implements Serializable {
   public BaseThemeInstance(final Configuration container) {
      this.linkedConfiguration = container;
   }

   public final void copyIn(final BaseThemeInstance<T> target) {
      // Resetting first unlinks the target's old theme and clears its items, so only this
      // instance's items remain after putAll.
      target.reset(true);
      // Goes through setCurrentTheme so the copy is linked to the target's own configuration; the
      // two last-loaded fields are assigned directly and are not linked.
      target.setCurrentTheme(copyOf(theme));
      target.lastLoadedTheme = copyOf(lastLoadedTheme);
      target.lastFullyLoadedTheme = copyOf(lastFullyLoadedTheme);
      // ThemeItem objects are shared between both maps, not copied.
      target.itemForTarget.putAll(itemForTarget);
   }

   protected abstract Optional<T> copyOf(final Optional<T> appliedTheme);

   public abstract boolean hasThemeWithPrice();

   public final Optional<T> theme() {
      return this.theme;
   }

   public final Optional<T> lastLoadedTheme() {
      return this.lastLoadedTheme;
   }

   public final Optional<T> lastFullyLoadedTheme() {
      return this.lastFullyLoadedTheme;
   }

   public final Optional<ThemeItem> itemOnTarget(final long linkId) {
      return Optional.fromNullable(this.itemForTarget.get(linkId));
   }

   public final Optional<Long> itemIdOnTarget(final long linkId) {
      return this.itemOnTarget(linkId).transform(new ThemeItemToId());
   }

   public final void applyItem(final ThemeItem themeItem, final long linkId) {
      final Optional<ThemeItem> myExpectionalItemOnLocation = this.itemOnTarget(linkId);
      // Example: link 7 holds item 12. Applying item 12 again keeps the theme, while applying item
      // 13 drops it, because ThemeItem.equals compares ids only.
      if (!myExpectionalItemOnLocation.isPresent() || !myExpectionalItemOnLocation
            .get()
            .equals(themeItem)) {
         this.setCurrentTheme(Optional.<T>absent());
      }
      // The item is stored even when the id matches, replacing its reference and categories. A
      // null item throws, since ConcurrentHashMap rejects null values.
      this.itemForTarget.put(linkId, themeItem);
   }

   /**
    * Removes the chosen item from given target; if there was one, the current theme is dropped.
    *
    * @param target : effective target.
    */
   public final void clearTarget(final long target) {
      // remove returns the previous item, so clearing an empty link leaves the theme in place.
      if (this.itemForTarget.remove(target) != null) {
         this.setCurrentTheme(Optional.<T>absent());
      }
   }

   /**
    * {@link #loadFrom(BaseTheme)}, then {@link #endLoadingFor(BaseTheme)}.
    */
   public final void loadAtInitialization(final T myTheme) {
      this.loadFrom(myTheme);
      this.endLoadingFor(myTheme);
   }

   public final void loadFrom(final T myTheme) {
      // Items on links the theme does not list are kept, so call reset(true) first to start from
      // an empty map. If links repeat a target id, the last one wins.
      this.setCurrentTheme(Optional.of(myTheme));

      this.lastLoadedTheme = Optional.of(myTheme);

      for (final BaseThemeLinks potentialTheme : myTheme.links()) {
         this.itemForTarget.put(potentialTheme.targetId(), ThemeItem.of(potentialTheme));
      }
   }

   public final void endLoadingFor(final T loadedTheme) {
      // lastFullyLoadedTheme keeps its old value between loadFrom and this call.
      this.lastFullyLoadedTheme = Optional.of(loadedTheme);
   }

   public final void reset(boolean resetItems) {
      // With resetItems false, the link items survive while all three theme fields become absent.
      this.setCurrentTheme(Optional.<T>absent());
      this.lastLoadedTheme = Optional.<T>absent();
      this.lastFullyLoadedTheme = Optional.<T>absent();
      if (resetItems) {
         this.itemForTarget.clear();
      }
   }

   @Override
   public boolean equals(final Object object) {
      // Compares the current theme, lastLoadedTheme and the item map only; lastFullyLoadedTheme
      // and the linked configuration play no part, matching hashCode.
      boolean possible = false;
      if (object != null && object.getClass() == this.getClass()) {
         final BaseThemeInstance<?> baseThemeInstance = (BaseThemeInstance<?>) object;
         if (ObjectUtils.equal(this.theme, baseThemeInstance.theme)) {
            if (ObjectUtils.equal(this.lastLoadedTheme, baseThemeInstance.lastLoadedTheme)) {
               if (ObjectUtils.equal(this.itemForTarget, baseThemeInstance.itemForTarget)) {
                  possible = true;
               }
            }
         }
      }
      return possible;
   }

   @Override
   public int hashCode() {
      return ObjectUtils.hash(ObjectUtils.hash(ObjectUtils.hash(0, this.theme), this.lastLoadedTheme),
                              this.itemForTarget);
   }

   private void setCurrentTheme(final Optional<T> newTheme) {
      // The old theme is unlinked and, when it is exactly a Theme, cleared from the overriders
      // before the field changes. Assigning the same theme again unlinks it and then relinks it.
      if (this.theme.isPresent()) {
         if (this.theme.get().getClass() == Theme.class) {
            this.linkedConfiguration.overriders().setCurrentTheme(Optional.<Theme>absent());
         }
         this.theme.get().linkTo(null);
      }

      this.theme = newTheme;

      if (this.theme.isPresent()) {
         this.theme.get().linkTo(this.linkedConfiguration);
         // The check is on the exact class, so subclasses of Theme are linked but never mirrored
         // into the overriders; the check also makes the cast below hold.
         if (this.theme.get().getClass() == Theme.class) {
            this.linkedConfiguration.overriders().setCurrentTheme((Optional<Theme>) this.theme);
         }
      }
   }

   private Optional<T>                  lastLoadedTheme          = Optional.absent();
   private Optional<T>                  lastFullyLoadedTheme     = Optional.absent();
   private Optional<T>                  theme                    = Optional.absent();
   /**
    * ConcurrentHashMap rejects null keys and values.
    */
   private final Map<Long, ThemeItem>   itemForTarget            = new ConcurrentHashMap<Long, ThemeItem>();
   private final Configuration               linkedConfiguration;

   /**
    * Lets itemIdOnTarget map an optional item to its id, and is Serializable like the rest of the
    * state.
    */
   private static final class ThemeItemToId implements Function<ThemeItem, Long>, Serializable {
      @Override
      public final Long apply(final ThemeItem input) {
         return input.itemId;
      }
   }

   public static final class ThemeItem implements Serializable {
      public static ThemeItem of(final FurniturePart part) {
         final ThemeItem themeItem;
         // Accessories keep their own incremental-anchor flag, while shades and all other part
         // types get false; other types also get an empty category list. The accessory branch
         // casts the part, so a part reporting that type must be an Accessory, and a null partType
         // throws.
         switch (part.partType()) {
            case accessory:
               final Accessory accessory = (Accessory) part;
               themeItem = new ThemeItem(accessory.id(),
                                         accessory.hasIncrementalAnchorId(),
                                         accessory.rawReference(),
                                         accessory.categories());
               break;
            case shade:
               themeItem = new ThemeItem(part.id(),
                                         false,
                                         part.rawReference(),
                                         part.categories());
               break;
            default:
               themeItem = new ThemeItem(part.id(),
                                         false,
                                         part.rawReference());
               break;
         }

         return themeItem;
      }

      public static ThemeItem of(final BaseThemeLinks baseThemeLinks) {
         return new ThemeItem(baseThemeLinks.itemId(),
                              baseThemeLinks.hasIncrementalAnchorId(), baseThemeLinks.itemReference(),
                              baseThemeLinks.itemCategories());
      }

      @Override
      public final boolean equals(final Object object) {
         // Identity is the item id alone; reference, anchor flag and categories are ignored.
         return object != null &&
               object.getClass() == this.getClass() &&
               ((ThemeItem) object).id() == this.id();
      }

      @Override
      public final int hashCode() {
         // Keeps the low 32 bits of the id, which stays consistent with equals comparing ids.
         return (int) this.itemId;
      }

      public final long id() {
         return this.itemId;
      }

      public final String reference() {
         return this.itemReference;
      }

      public final boolean hasIncrementalAnchorId() {
         return this.hasIncrementalAnchorId;
      }

      public final List<String> categories() {
         // Returns the stored list itself.
         return this.itemCategories;
      }

      /**
       * @param itemId               : id of the item
       * @param hasIncrementalAnchor : true if item has an incremental anchor, false else
       * @param itemReference        : reference of the item
       */
      public ThemeItem(
            final long itemId,
            final boolean hasIncrementalAnchor,
            final String itemReference) {
         // Uses a new, mutable, empty list for categories.
         this(itemId, hasIncrementalAnchor, itemReference, Lists.<String>newArrayList());
      }

      /**
       * @param itemId               : id of the item
       * @param hasIncrementalAnchor : true if item has an incremental anchor, false else
       * @param itemReference        : reference of the item
       * @param itemCategories       : categories of the item
       */
      public ThemeItem(
            final long itemId,
            final boolean hasIncrementalAnchor,
            final String itemReference,
            final List<String> itemCategories) {
         this.itemId = itemId;
         this.hasIncrementalAnchorId = hasIncrementalAnchor;
         this.itemReference = itemReference;
         this.itemCategories = itemCategories;
      }

      private final long      itemId;
      private final boolean   hasIncrementalAnchorId;
      private final String    itemReference;
      private final List<String> itemCategories;
   }
}
