/*
 * Draws a screen-space point marker: an icon in a ringed circle, joined to its projected point by
 * a two-segment leader line. setTarget binds it to a BasePointRepresentation. Each update then
 * reads that point's scale factor, touch point, projection, POI state and selection, and
 * recomputes the segments, circles, colours and icon. drawShapes draws a wide stroke-coloured pass
 * and then a narrower fill-coloured pass on top, which outlines the shapes. The draw methods and
 * containsPoint rely on state built by setTarget and update.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.PoiRepresentation;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

public final class Marker extends EmptyRenderable {

  public TextureRegion region;
  private static final Color WHITE = Color.WHITE;
  private static final Color GREEN = new Color(0.156f, 0.403f, 0.188f, 1f);
  private static final String POI_TEXTURE_PATH = VisualizationListener.iconPath + "ic_poic.png";
  private static final String THEME_TEXTURE_PATH = VisualizationListener.iconPath + "ic_theme.png";
  public static Color black = Color.BLACK;
  /**
   * The icon kind; fill and stroke colours are assigned only for the DARK and GREEN kinds.
   */
  private final int kind;
  private final Circle outerCircle;
  private final Circle hoverCircle;
  private final Circle pointCircle;
  private final float density;
  private final Vector2 labelPosition;
  private Color fillColor;
  private Color strokeColor;
  /**
   * Six floats: start x, y; elbow x, y; end x, y of the leader line.
   */
  private float[] segments;
  /**
   * Taken from the point's scaleFactor. It is used as the draw alpha, and at 0.001 or below it
   * disables touches.
   */
  private float alpha;
  private BasePointRepresentation point;
  private final Texture iconTexture;
  private final Texture poiTexture;
  private final Texture themeTexture;
  /**
   * Horizontal length of the leader's last segment. update reuses it to offset the marker circle.
   */
  private float offset;

  public Marker(final com.badlogic.gdx.math.Vector2 position, final String iconTexturePath, final int kind) {
    this.kind = kind;
    if (kind == BasePointRepresentation.IconType.DARK) {
      strokeColor = WHITE;
      fillColor = black;
    } else if (kind == BasePointRepresentation.IconType.GREEN) {
      strokeColor = WHITE;
      fillColor = GREEN;
    }
    // All three textures are created per marker and released in reset.
    iconTexture = new Texture(iconTexturePath);
    poiTexture = new Texture(POI_TEXTURE_PATH);
    themeTexture = new Texture(THEME_TEXTURE_PATH);
    if (AssetCleanup.assetsDisposed) {
      region = new TextureRegion();
    } else {
      region = new TextureRegion(iconTexture);
    }
    density = Gdx.graphics.getDensity();
    // The region width is an int, so halving it truncates: a 25-pixel icon gives 12 + density.
    outerCircle = new Circle(position, region.getRegionWidth() / 2 + density);
    hoverCircle = new Circle(outerCircle);
    // The touch area is 1.5 times the drawn circle.
    hoverCircle.setRadius(hoverCircle.radius * 1.5f);
    pointCircle = new Circle(position, PoiPlacementController.labelOffset);
    labelPosition = new Vector2();
  }

  public static void init() {
  }

  @Override
  public void setTarget(final Group g) {
    super.setTarget(g);
    // The group must be a BasePointRepresentation; the cast fails on any other type.
    point = (BasePointRepresentation) g;
    if (point != null) {
      alpha = point.scaleFactor;
      segments = computeSegments(point.getProjected().cpy(), point.getScreenAnchor().cpy());
    }
  }

  private float[] computeSegments(final Vector2 start, final Vector2 end) {
    // offset is the negated x difference, clamped to stepSize in magnitude. A difference of 5
    // gives -5; a difference of 60, with stepSize below 60, gives -stepSize.
    offset = start.cpy().sub(end).dot(Vector2.X);
    if (offset >= PoiPlacementController.stepSize) offset = -PoiPlacementController.stepSize;
    else if (offset <= -PoiPlacementController.stepSize) offset = PoiPlacementController.stepSize;
    else offset *= -1f;
    // When both points coincide, the last segment has zero length.
    return end.equals(start) ? new float[] { start.x, start.y, end.x, end.y, end.x, end.y } : new float[] { start.x, start.y, end.x, end.y, end.x + offset, end.y };
  }

  @Override
  public void update() {
    super.update();
    if (point != null) {
      alpha = point.scaleFactor;
      segments = computeSegments(point.getProjected().cpy(), point.touchPoint.cpy());
      // When the touch point differs from the projection, the circle sits 1.5 times the last
      // segment's length past the elbow, along x.
      outerCircle.setPosition(point.touchPoint.cpy().x + (point.getProjected().equals(point.touchPoint) ? 0 : 1.5f * offset), point.touchPoint.y);
      // Touches are taken around the marker where it is drawn, an info point's too.
      hoverCircle.setPosition(outerCircle.x, outerCircle.y);
      if (point.asPoi() != null) {
        final int poiState = point.asPoi().poiState;
        // The POI state picks the icon: the marker's own icon, the full-POI icon or the theme
        // icon. Any other state keeps the current region.
        if (poiState == PoiRepresentation.PoiState.NONE) {
          region.setRegion(iconTexture);
        } else if (poiState == PoiRepresentation.PoiState.FULL_POI) {
          region.setRegion(poiTexture);
        } else if (poiState == PoiRepresentation.PoiState.FILTERED) {
          region.setRegion(themeTexture);
        }
        pointCircle.setRadius(region.getRegionWidth() / 2);
        // The radii are recomputed because the chosen texture can have a different width.
        outerCircle.setRadius(region.getRegionWidth() / 2 + density);
        hoverCircle.set(outerCircle);
        hoverCircle.setRadius(hoverCircle.radius * 1.5f);
      }
      if (point.state == PoiPlacementController.ItemState.SELECTED) {
        // A selected icon is drawn rotated 45° from its corner, so it is lowered by half its
        // diagonal: a 40-pixel icon moves down √3200/2 ≈ 28.3.
        labelPosition.set(
          outerCircle.x,
          outerCircle.y - (float) Math.sqrt(region.getRegionWidth() * region.getRegionWidth() + region.getRegionWidth() * region.getRegionWidth()) / 2
        );
        if (kind == BasePointRepresentation.IconType.DARK) {
          // Selection swaps the colours to a white fill with a coloured stroke.
          strokeColor = black;
          fillColor = WHITE;
        } else if (kind == BasePointRepresentation.IconType.GREEN) {
          strokeColor = GREEN;
          fillColor = WHITE;
        }
      } else {
        // Unselected icons are centred on the circle.
        labelPosition.set(outerCircle.x - region.getRegionWidth() / 2, outerCircle.y - region.getRegionHeight() / 2);
        if (kind == BasePointRepresentation.IconType.DARK) {
          strokeColor = WHITE;
          fillColor = black;
        } else if (kind == BasePointRepresentation.IconType.GREEN) {
          strokeColor = WHITE;
          fillColor = GREEN;
        }
      }
      pointCircle.setPosition(point.getProjected().cpy());
    }
  }

  @Override
  public void reset() {
    // Called when the marker leaves the renderer: its three textures are released.
    iconTexture.dispose();
    poiTexture.dispose();
    themeTexture.dispose();
  }

  @Override
  public void drawSprites(final SpriteBatch b) {
    // The icon is tinted with the stroke colour at the marker's alpha.
    b.setColor(strokeColor.r, strokeColor.g, strokeColor.b, alpha);
    b.draw(
      region,
      labelPosition.x, labelPosition.y,
      0, 0,
      region.getRegionWidth(), region.getRegionHeight(),
      1f, 1f,
      point.state == PoiPlacementController.ItemState.SELECTED ? 45f : 0f
    );
    // Restores an opaque white tint, so later batch draws are not tinted.
    b.setColor(1, 1, 1, 1);
  }

  @Override
  public void drawShapes(final ShapeRenderer s) {
    if (outerCircle != null) {
      // The stroke pass uses insetMedium widths, and the fill pass below redraws the same shapes
      // with insetSmall. The fill must come second to leave an outline.
      s.setColor(strokeColor.r, strokeColor.g, strokeColor.b, alpha);
      s.circle(segments[2], segments[3], PoiPlacementController.insetMedium / 2);
      s.setColor(strokeColor.r, strokeColor.g, strokeColor.b, alpha);
      s.rectLine(segments[2], segments[3], segments[4], segments[5], PoiPlacementController.insetMedium);
      s.setColor(strokeColor.r, strokeColor.g, strokeColor.b, alpha);
      s.rectLine(segments[0], segments[1], segments[2], segments[3], PoiPlacementController.insetMedium);
      s.setColor(strokeColor.r, strokeColor.g, strokeColor.b, alpha);
      s.circle(outerCircle.x, outerCircle.y, outerCircle.radius);
      // The projected point gets its own circle only when the touch point is more than 1 away on
      // an axis.
      if (!point.touchPoint.epsilonEquals(point.getProjected(), 1)) {
        s.setColor(strokeColor.r, strokeColor.g, strokeColor.b, alpha);
        s.circle(pointCircle.x, pointCircle.y, PoiPlacementController.gapSize);
      }

      s.setColor(fillColor.r, fillColor.g, fillColor.b, alpha);
      s.circle(segments[2], segments[3], PoiPlacementController.insetSmall / 2);
      s.setColor(fillColor.r, fillColor.g, fillColor.b, alpha);
      s.rectLine(segments[2], segments[3], segments[4], segments[5], PoiPlacementController.insetSmall);
      s.setColor(fillColor.r, fillColor.g, fillColor.b, alpha);
      s.rectLine(segments[0], segments[1], segments[2], segments[3], PoiPlacementController.insetSmall);
      s.setColor(fillColor.r, fillColor.g, fillColor.b, alpha);
      // Shrinking the fill by density leaves a ring density pixels wide.
      s.circle(outerCircle.x, outerCircle.y, outerCircle.radius - density);

      if (!point.touchPoint.epsilonEquals(point.getProjected(), 1)) {
        s.setColor(fillColor.r, fillColor.g, fillColor.b, alpha);
        s.circle(pointCircle.x, pointCircle.y, PoiPlacementController.labelOffset);
      }
    }
  }

  @Override
  public boolean containsPoint(final Vector2 touchPoint) {
    // Faded markers ignore touches. The hover circle is centred where the marker is drawn.
    return alpha > 0.001f && hoverCircle.contains(touchPoint);
  }
}
