/*
 * Specializes the theme runtime view to assembly themes. Themes are duplicated through their copy
 * method, and a price is reported only when a theme is applied and has a raw price. applyAccessory
 * finds the accessory's parent and looks up the assembly location the accessory fits into. It
 * records the accessory as that link's theme item only when the location adds items automatically
 * with a theme.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;

public class AssemblyThemeInstance extends BaseThemeInstance<AssemblyTheme> {
   public AssemblyThemeInstance(final Configuration container) {
      super(container);
   }

   @Override
   protected Optional<AssemblyTheme> copyOf(final Optional<AssemblyTheme> myExpectionalTheme) {
      return myExpectionalTheme.isPresent() ? Optional.of(myExpectionalTheme.get()
            .copy()) : Optional.absent();
   }

   @Override
   public final boolean hasThemeWithPrice() {
      return theme().isPresent() && theme().get().rawPrice().isPresent();
   }

   public final boolean applyAccessory(final Accessory accessory, final Configuration target) {
      final long parentId = accessory.relationship().location().parentId;
      final long targetLinkId = accessory.relationship().compatibility().targetId;
      final Optional<Modifiable> parentPart;
      // Any parentId other than the sentinel is looked up as the instance id of another accessory
      // in the target configuration.
      if (parentId == PartInstance.FURNITURE_LINK_ID) {
         parentPart = Optional.<Modifiable>fromNullable(target.structure());
      }
      else {
         parentPart = Optional.<Modifiable>fromNullable(
               target.accessoryForInstanceId(accessory.relationship().location().parentId).orNull());
      }

      final boolean result;
      if (!parentPart.isPresent()) {
         result = false;
      }
      else {
         // Looks up the location under the compatibility target id among the parent's accessory
         // targets; the cast throws ClassCastException if the value found is not an
         // AssemblyLocation.
         final AssemblyLocation associatedLocation =
               (AssemblyLocation) parentPart.get()
                         .targets(Modifiable.ModifiableType.ACCESSORIES)
                         .get(targetLinkId);

         if (associatedLocation == null) {
            result = false;
         }
         else {
            if (associatedLocation.autoAddOnTheme()) {
               // applyItem drops the current theme unless the same item id already sits on this
               // link.
               applyItem(ThemeItem.of(accessory),
                         accessory.relationship().compatibility().targetId);
               result = true;
            }
            else {
               result = false;
            }
         }
      }
      return result;
   }
}
