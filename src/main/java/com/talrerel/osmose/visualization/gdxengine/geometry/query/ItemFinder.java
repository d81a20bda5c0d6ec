package com.talrerel.osmose.visualization.gdxengine.geometry.query;

import com.badlogic.gdx.utils.Array;
import com.talrerel.anchor.serialization.AnchorLocation;
import com.talrerel.anchor.serialization.AnchorPlacement;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.InfoPointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.furniture.PoiRepresentation;
import com.talrerel.osmose.visualization.gdxengine.geometry.ElementVisitor;
import com.talrerel.osmose.visualization.gdxengine.geometry.Octree;

/**
 * Keeps the first furniture with a matching anchor; once found is set, later visits do nothing,
 * even if that match ignored keywords.
 */
public final class ItemFinder
implements ElementVisitor {

  private final String name;
  private final long ownerId;

  public Furniture2 found;
  public AnchorPlacement match;

  private AnchorLocation keywords;

  /**
   * Create a new PlacementPoint finder.
   *
   * @param name       String, name of the PlacementPoint we are looking for.
   * @param owner      id the parent of the searched object must have, negative to accept any parent.
   * @param rotate     location keywords the PlacementPoint must share, null to accept any.
   */
  public ItemFinder(
    final String name,    final long owner,
    final AnchorLocation rotate) {
    this.name = name;
    this.ownerId = owner;
    this.keywords = rotate;
  }

  /**
   * Find an object with a PlacementPoint matching specified parameters on the constructor.
   *
   * @param object        object to search a PlacementPoints on.
   */
  @Override
  public final void visit(final Furniture2 object) {
    if (null == found) {
      final Array<AnchorPlacement> points = object.getLayout().femaleItems;
      // A negative owner accepts any parent; otherwise the parent must exist and its asPoi() must
      // equal the owner.
      if (this.ownerId >= 0) {
        final Item parent = object.getParent();
        if (null != parent && parent.id == this.ownerId) {
          this.matchEntries(object, points);
        }
      } else {
        this.matchEntries(object, points);
      }
    }
  }

  /**
   * Names compare case-insensitively. An entry without location, or any entry when no keywords are
   * given, is kept while the loop goes on, so the last such entry stands unless one sharing a
   * keyword returns at once.
   */
  private void matchEntries(final Furniture2 found, final Array<AnchorPlacement> entries) {
    for (final AnchorPlacement entry : entries) {
      if (!entry.name.equalsIgnoreCase(this.name)) {
        continue;
      } else if (null == this.keywords || null == entry.location) {
        // keep searching, a later entry may still match the keywords
        this.found = found;
        this.match = entry;
      } else {
        for (final String keyword : this.keywords.locations) {
          // Keywords compare with equals, so case matters.
          if (entry.location.locations.contains(keyword, false)) {
            this.found = found;
            this.match = entry;
            return;
          }
        }
      }
    }
  }

  @Override
  public final void visit(final PoiRepresentation ipoi) {
    // no instruction
  }

  @Override
  public final void visit(final Octree.OctreeNode octree) {
    // no instruction
  }

  @Override
  public final void visit(final InfoPointRepresentation ipoi) {
    // no instruction
  }
}
