/*
 * Keeps numbered text lines and one filled background box for the HUD pass: drawShapes fills the
 * box and drawSprites draws the background quads and then each line at the overlay alpha. Adding a
 * line measures it with GlyphLayout, stores it and grows the box, widening it to the widest line
 * plus horizontal padding and adding the line's height plus padding to its height. The default
 * font is generated once in the constructor from fontParameter as it stands there.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.geometry.EngineException;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws text lines over a filled background on the HUD
 */
public class TextOverlay extends EmptyRenderable {

  /**
   * Added to each line's height when the background grows, and to both returned sizes.
   */
  public int padding = 10;
  public int horizontalPadding = 15;
  /**
   * Given to each new line's font; setColor changes it and recolours existing lines.
   */
  private Color color = Color.WHITE;
  final FreeTypeFontGenerator.FreeTypeFontParameter fontParameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
  /**
   * Keyed by line number; adding with a used number replaces the entry but still grows the
   * background.
   */
  public final Map<Integer, TextLine> lines = new HashMap<Integer, TextLine>();
  public final Array<SpriteQuad> backgroundQuads = new Array<SpriteQuad>();
  public final Background background = new Background();
  public float alpha = 1.f;
  public static final Color DEFAULT_COLOR = new Color( .8f, .8f, .8f, .6f );

  public void clearLines() {

  }

  public static final class Background {
    public Color color = Color.BLACK;

    /**
     * Starts at positive infinity, so drawShapes skips the background until the caller sets left
     * to a finite value.
     */
    public float left = Float.POSITIVE_INFINITY;
    public float top = 0;
    public float width = 0;
    public float height = 0;
  }

  public static final class TextLine {
    public String text;
    public float x;
    public float y;
    public BitmapFont font;
  }

  public static final class SpriteQuad {
    // A quad drawn in the background HUD

    public Texture texture;
    public int srcX;
    public int srcY;
    public int srcWidth;
    public int srcHeight;
  }

  public final BitmapFont font;

  public TextOverlay() {
    FreeTypeFontGenerator generator = new FreeTypeFontGenerator( Gdx.files.internal( "fonts/Montserrat-Regular.ttf" ) );
    this.font = generator.generateFont( fontParameter );
    generator.dispose();
  }

  @Override
  public boolean containsPoint( Vector2 bounds ) {
    return false;
  }

  public final void setFontSize( final int size) {
    this.fontParameter.size = size;
  }

  public final float[] setLine(int lineNum , String text ) {
    // The line must have been added first; otherwise EngineException is thrown. The returned size
    // has no padding, and the background is not changed.
    TextLine line = lines.get( lineNum );
    if (line == null) {
      throw new EngineException("Unable to set a text line that do not exists");
    }
    line.text = text;
    GlyphLayout layout = new GlyphLayout( line.font, text );
    return new float[]{ layout.width, layout.height };
  }

  public final float [] addLine(final int lineNum, final float x, final float y,  String text ) {
    return addLineWithFont( lineNum, x, y, text, font );
  }

  public final float[] addLineWithFont(int lineNum, float x, float y,  String text, BitmapFont font ) {
    TextLine line = new TextLine();

    line.font = font;
    GlyphLayout layout = new GlyphLayout(line.font, text);
    line.x = x;
    // The stored y is the given y plus the measured text height.
    line.y = y + layout.height;
    line.text = text;
    // Lines added through addLine share the default font, so colouring it here recolours all of
    // them.
    line.font.setColor(color);
    lines.put(lineNum, line);
    // Example with default padding: text 120 wide and 20 high makes the background at least 135
    // wide and 30 taller, and the method returns {130, 30}.
    extendBackground( layout.width + horizontalPadding, layout.height + padding );
    return new float[]{ layout.width + padding, layout.height + padding };
  }

  public final void padBackground() {
    // Width stays the same because the max of a value with itself is that value; only the height
    // grows by 3.
    extendBackground( this.background.width, 3.0f );
  }

  public final void extendBackground( float width, float height ) {
    background.width = Math.max( width, background.width );
    background.height += height;
  }

  public final void setColor(Color color ) {
    for ( TextLine line: lines.values() ) {
      line.font.setColor( color );
    }
    this.color = color;
  }

  @Override
  public final void drawSprites( final SpriteBatch batch ) {
    for ( final SpriteQuad quad: this.backgroundQuads ) {
      batch.draw( quad.texture, quad.srcX, quad.srcY, quad.srcWidth, quad.srcHeight );
    }
    for ( final TextLine line: this.lines.values() ) {
      // Alpha is reapplied just before each line is drawn, so lines sharing a font all get the
      // overlay alpha.
      line.font.setColor(line.font.getColor().r, line.font.getColor().g, line.font.getColor().b, alpha );
      line.font.draw( batch, line.text, line.x, line.y );
    }
  }

  @Override
  public final void drawShapes( final ShapeRenderer renderer ) {
    // Nothing is drawn while the width or height is zero or while left or top is infinite.
    if ( this.background.width != 0 && this.background.height != 0
        && ! Float.isInfinite(this.background.left) && ! Float.isInfinite(this.background.top)) {
      renderer.setColor( this.background.color );
      renderer.rect( background.left, background.top, background.width, background.height);
    }
  }
}
