/*
 * Holds a furniture model's identifiers of a generic type, its geometry, timing, display flags,
 * labels and placement rules as public mutable fields, with setters that only store values. The
 * vectors size, position and rotation are final and changed in place by their setters, while the
 * bounds, anchor, transform and collections are stored as the caller's references. The nested
 * Transform pairs a position and a rotation with value equality, and the enums list the allowed
 * orientations, marker points, axis placements, units and model kinds.
 */
package com.talrerel.osmose.visualization.gdxengine.interfaces;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Describes a furniture model and its placement settings.
 */
public class Model3D<T> {

  /**
   * These three are never replaced: setSize, setMinimum and setRotation copy components into them,
   * so references held elsewhere see the new values.
   */
  public final Vector3 size = new Vector3();
  public final Vector3 position = new Vector3();
  public final Vector3 rotation = new Vector3();
  public T                     first;
  public T                     second;
  public Type                  type;
  public String                name;
  /**
   * The three times hold -1 until a setter stores a value.
   */
  public long                  startTime  = -1;
  public long                  endTime    = -1;
  public long                  lastUpdate = -1;
  public boolean               visible    = true;
  public boolean               attached;
  public boolean               selected;
  public boolean               hovered;
  public boolean               enabled;
  public Transform             transform;
  public boolean               dirty;
  public Orientation                     orientation = Orientation.floor;
  /**
   * Defaults are priority 7, orientation floor, unit METRIC and visible true; the other flags
   * start false and the other references null.
   */
  public int                   priority    = 7;
  public Array<String>         tags;
  public ArrayList<String>     labels;
  public ArrayList<String>     aliases;
  public Vector3               minBounds;
  public Vector3               maxBounds;
  public boolean               highlighted;
  public boolean               hidden;
  public String                description;
  public DimensionUnit         unit        = DimensionUnit.METRIC;
  public boolean               locked;
  public MarkerCenter          markerCenter;
  public AxisPosition          xAxis;
  public AxisPosition          yAxis;
  public AxisPosition          zAxis;
  public Vector3               anchor;
  public boolean               flipX;
  public boolean               flipY;

  /**
   * Fills only first, second and type, so every field default above stays in place.
   */
  public Model3D( T modelId, T imageId, Type t ) {
    this.first   = modelId;
    this.second  = imageId;
    this.type    = t;
  }

  /**
   * Sets the marker center, the three axis positions and the anchor together, keeping the caller's
   * anchor vector itself.
   */
  public final void setPlacement( MarkerCenter markerCenter, AxisPosition xAxis, AxisPosition yAxis, AxisPosition zAxis, Vector3 anchor ) {
    this.markerCenter = markerCenter;
    this.xAxis        = xAxis;
    this.yAxis        = yAxis;
    this.zAxis        = zAxis;
    this.anchor       = anchor;
  }

  public final void setFlip( boolean flipX, boolean flipY ) {
    this.flipX = flipX;
    this.flipY = flipY;
  }

  public final void setPriority( int v ) {
    this.priority = v;
  }

  public final void setOrientation( Orientation v ) {
    this.orientation = v;
  }

  public final void setSize( float x, float y, float z ) {
    this.size.set( x, y, z );
  }

  /**
   * Writes into position; minBounds is set only by setMinBounds.
   */
  public final void setMinimum( float x, float y, float z ) {
    this.position.set( x, y, z );
  }

  public final void setRotation( float x, float y, float z ) {
    this.rotation.set( x, y, z );
  }

  public final void setName( String name ) {
    this.name = name;
  }

  public final void setStartTime( long time ) {
    this.startTime = time;
  }

  public final void setEndTime( long time ) {
    this.endTime = time;
  }

  public final void setLastUpdate( long time ) {
    this.lastUpdate = time;
  }

  public final void setAttached( boolean attached ) {
    this.attached = attached;
  }

  public final void setSelected( boolean selected ) {
    this.selected = selected;
  }

  public final void setHovered( boolean hovered ) {
    this.hovered = hovered;
  }

  public final void setVisible( boolean visible ) {
    this.visible = visible;
  }

  public final void setEnabled( boolean enabled ) {
    this.enabled = enabled;
  }

  public final void setTransform( Transform transform ) {
    this.transform = transform;
  }

  public final void setDirty( boolean dirty ) {
    this.dirty = dirty;
  }

  public final void setTags( Array<String> t ) {
    this.tags = t;
  }

  public final void setLabels( ArrayList<String> labels ) {
    this.labels = labels;
  }

  public final void setAliases( ArrayList<String> aliases ) {
    this.aliases = aliases;
  }

  /**
   * Stores the caller's vector itself, so later changes to it show through; setMaxBounds behaves
   * the same way.
   */
  public final void setMinBounds( Vector3 minBounds ) {
    this.minBounds = minBounds;
  }

  public final void setMaxBounds( Vector3 maxBounds ) {
    this.maxBounds = maxBounds;
  }

  public final void setHighlighted( boolean highlighted ) {
    this.highlighted = highlighted;
  }

  public final void setHidden( boolean hidden ) {
    this.hidden = hidden;
  }

  public final void setUnit( DimensionUnit unit ) {
    this.unit = unit;
  }

  public final void setLocked( boolean locked ) {
    this.locked = locked;
  }


  public static final class Transform implements Serializable {
    public Vector3    position;
    public Quaternion rotation;

    public Transform( Vector3 p, Quaternion r ) {
      this.position = p;
      this.rotation = r;
    }

    public final Vector3 getPosition() {
      return position;
    }

    public final Quaternion getRotation() {
      return rotation;
    }

    @Override
    public final boolean equals( Object o ) {
      // Components are compared with their own equals, and two null components count as equal.
      if ( o == null ) return false;
      if ( o.getClass() != getClass() ) return false;
      Transform t = (Transform) o;
      return ( this.position == null ? t.position == null : this.position.equals( t.position ) ) &&
        ( this.rotation == null ? t.rotation == null : this.rotation.equals( t.rotation ) );
    }

    @Override
    public final int hashCode() {
      // Combines the parts as 31 * hash(position) + hash(rotation), with null counting as 0, so
      // two null components give 0.
      int h = 0;
      h = ( 31 * h ) + ( this.position == null ? 0 : this.position.hashCode() );
      h = ( 31 * h ) + ( this.rotation == null ? 0 : this.rotation.hashCode() );
      return h;
    }
  }



  /**
   * Only floor, wall and floor_and_wall are not marked deprecated, and floor is the default in
   * Model3D.
   */
  public enum Orientation {
    floor,
    wall,
    @Deprecated ceiling,
    floor_and_wall,
    @Deprecated wall_or_ceiling,
    @Deprecated floor_or_wall_or_ceiling;
  }


  /**
   * The marker point stored by setPlacement: CENTER plus eight compass directions.
   */
  public enum MarkerCenter {
    CENTER, NORTH, NORHT_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST, NORTH_WEST;
  }

  public enum AxisPosition {
    BACK, FRONT, CENTER
  }

  public enum DimensionUnit {
    METRIC, IMPERIAL, REBEL
  }

  /**
   * The model kind passed to the constructor and stored in type.
   */
  public enum Type {
    furniture, accessory, shade
  }

}
