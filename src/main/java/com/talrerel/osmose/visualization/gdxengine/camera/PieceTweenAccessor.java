/*
 * Lets the tween engine animate the points of interest and labels of a Furniture2 as flat value
 * arrays. Positions are stored as an x, y pair per point, and scales as one value per point.
 * getValues first syncs each point's touch point to its last screen position and then reads that
 * position, while setValues writes values back through setTouchXY or setScale. Both walk the same
 * lists in the same order, so a tween stays aligned only while the lists, and for types 6 and 8
 * the set of unselected points, stay the same between the two calls.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.TweenAccessor;

import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;

/**
 * Accessor animating the screen positions and scales of a furniture's POIs and labels.
 */
public final class PieceTweenAccessor implements TweenAccessor {
  /**
   * Returns the number of values written: two per point for position types and one per point for
   * scale types, so three POIs give 6 for type 7. Type 2 gives 0 when there is no primary POI, and
   * an unknown type gives 0.
   */
  @Override public int getValues( Object target, int tweenType, float[] returnValues ) {
    int i = 0;
    Furniture2 furniture = (Furniture2) target;
    switch ( tweenType ) {
      case 7: // POI positions
        for ( BasePointRepresentation poi : furniture.getPois() ) {
          poi.setTouchPoint( poi.lastScreen );
          returnValues[ i++ ] = poi.lastScreen.x;
          returnValues[ i++ ] = poi.lastScreen.y;
        }
        break;
      case 1: // label positions
        for ( BasePointRepresentation poi : furniture.getLabels() ) {
          poi.setTouchPoint( poi.lastScreen );
          returnValues[ i++ ] = poi.lastScreen.x;
          returnValues[ i++ ] = poi.lastScreen.y;
        }
        break;
      case 2: // primary POI position
        BasePointRepresentation poi = furniture.getPrimaryPoi();
        if ( poi != null ) {
          poi.setTouchPoint( poi.lastScreen );
          returnValues[ i++ ] = poi.lastScreen.x;
          returnValues[ i++ ] = poi.lastScreen.y;
        }
        break;
      case 4: // POI scales
        for ( BasePointRepresentation point : furniture.getPois() ) {
          returnValues[i++] = point.scaleFactor;
        }
        break;
      case 3: // label scales
        for ( BasePointRepresentation point : furniture.getLabels() ) {
          returnValues[i++] = point.scaleFactor;
        }
        break;
      // POI scales come first and label scales after, so two POIs and one label give three values.
      case 5: // POI then label scales
        for ( BasePointRepresentation point : furniture.getPois() ) {
          returnValues[i++] = point.scaleFactor;
        }
        for ( BasePointRepresentation point : furniture.getLabels() ) {
          returnValues[i++] = point.scaleFactor;
        }
        break;
      // Selected labels are left out of both reading and writing, so a tween never moves them.
      case 6: // positions of unselected labels
        for ( BasePointRepresentation poiRepresentation : furniture.getLabels() ) {
          if ( poiRepresentation.state != PoiPlacementController.ItemState.SELECTED ) {
            poiRepresentation.setTouchPoint( poiRepresentation.lastScreen );
            returnValues[ i++ ] = poiRepresentation.lastScreen.x;
            returnValues[ i++ ] = poiRepresentation.lastScreen.y;
          }
        }
        break;
      case 8: // positions of unselected POIs
        for ( BasePointRepresentation poiRepresentation : furniture.getPois() ) {
          if ( poiRepresentation.state != PoiPlacementController.ItemState.SELECTED ) {
            poiRepresentation.setTouchPoint( poiRepresentation.lastScreen );
            returnValues[ i++ ] = poiRepresentation.lastScreen.x;
            returnValues[ i++ ] = poiRepresentation.lastScreen.y;
          }
        }
        break;
    }
    return i;
  }

  /**
   * Java evaluates arguments left to right, so newValues[i++], newValues[i++] passes the x and
   * then the y of each pair.
   */
  @Override public void setValues( Object target, int tweenType, float[] newValues ) {
    int i = 0;
    Furniture2 furniture = (Furniture2) target;
    switch ( tweenType ) {
      case 7: // POI positions
        for ( BasePointRepresentation poi : furniture.getPois() ) {
          poi.setTouchXY( newValues[ i++ ], newValues[ i++ ] );
        }
        break;
      case 1: // label positions
        for ( BasePointRepresentation poi : furniture.getLabels() ) {
          poi.setTouchXY( newValues[ i++ ], newValues[ i++ ] );
        }
        break;
      case 2: // primary POI position
        BasePointRepresentation poi = furniture.getPrimaryPoi();
        // Fixed indices 0 and 1 match the single pair that getValues writes for type 2.
        if ( poi != null ) poi.setTouchXY( newValues[ 0 ], newValues[ 1 ] );
        break;
      case 3: // label scales
        // Starts true, so when no label is activated, an empty list included, the loop ends in
        // hideLabels.
        boolean hideLabels = true;
        for ( BasePointRepresentation point : furniture.getLabels() ) {
          // Every label gets the scale, but only those with an owner whose root has labelsVisible
          // are activated or deactivated; exactly 0 deactivates.
          point.setScale( newValues[ i ] );
          // The cast requires each label's root node to be a Furniture2.
          Furniture2 root = (Furniture2) SceneNode.getRoot( point );
          if ( point.owner != null && root.labelsVisible ) {
            // A tween from 1 to 0 activates the label on intermediate values such as 0.5 and
            // deactivates it only on the final value.
            if ( ( newValues[ i++ ] ) == 0 ) {
              point.onDeactivate();
            } else {
              point.onActivate();
              hideLabels = false;
            }
          } else {
            // Labels outside the visibility rule still consume their slot, so later labels read
            // the right value.
            i++;
          }
        }
        if ( hideLabels ) {
          furniture.hideLabels();
        }
        break;
      case 4: // POI scales
        // Follows the same rule as label scales, gated by the root's poisVisible, and ends in
        // hidePois when no POI was activated.
        boolean hidePoi = true;
        for ( BasePointRepresentation point : furniture.getPois() ) {
          point.setScale( newValues[ i ] );
          Furniture2 root = (Furniture2) SceneNode.getRoot( point );
          if ( point.owner != null && root.poisVisible ) {
            if ( ( newValues[ i++ ] ) == 0 ) {
              point.onDeactivate();
            } else {
              point.onActivate();
              hidePoi = false;
            }
          } else {
            i++;
          }
        }
        if ( hidePoi ) {
          furniture.hidePois();
        }
        break;
      case 6: // positions of unselected labels
        for ( BasePointRepresentation poiRepresentation : furniture.getLabels() ) {
          if ( poiRepresentation.state != PoiPlacementController.ItemState.SELECTED ) {
            poiRepresentation.setTouchXY( newValues[ i++ ], newValues[ i++ ] );
          }
        }
        break;
      case 8: // positions of unselected POIs
        for ( BasePointRepresentation poiRepresentation : furniture.getPois() ) {
          if ( poiRepresentation.state != PoiPlacementController.ItemState.SELECTED ) {
            poiRepresentation.setTouchXY( newValues[ i++ ], newValues[ i++ ] );
          }
        }
        break;
    }
  }
}
