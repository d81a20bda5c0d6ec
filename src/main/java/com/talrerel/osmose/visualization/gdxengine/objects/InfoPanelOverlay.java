/*
 * Shows one information panel built from an InfoText model, on top of the shared text overlay
 * behaviour. The constructor picks four fonts and the padding values by screen density. clearLines
 * then rebuilds the overlay's lines from the model's four sections, priority by priority, adding
 * each line's height to a running y offset. It next adds an optional heading at a fixed spot and
 * finally sizes or hides the background. The fonts and padding are set once in the constructor,
 * and each later clearLines call reads them.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import static com.talrerel.osmose.visualization.gdxengine.geometry.Density.*;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.talrerel.osmose.visualization.gdxengine.geometry.FontParams;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.InfoText;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * An overlay showing a single information panel.
 *
 */
public final class InfoPanelOverlay extends TextOverlay {
  /**
   * Read on every clearLines call, so a change to the model's sections, heading or visibility
   * shows up after the next rebuild.
   */
  private final InfoText panelModel;
  private final BitmapFont titleFont;
  private final BitmapFont subtitleFont;
  private final BitmapFont descriptionFont;
  private final BitmapFont detailsFont;
  /**
   * Used only to size the heading font, through setFontSize. It is set apart from the generated
   * title font, so the two can differ (MDPI uses 15 for the font but 12 here).
   */
  private final int titleFontSize;

  public InfoPanelOverlay(final InfoText infoText) {
    SceneRenderer.removeRenderable(this);
    // Four generators are made from the same font file so that each text role gets its own
    // BitmapFont at its own size.
    final FileHandle fontFile = Gdx.files.internal("fonts/Montserrat-Regular.ttf");
    final FreeTypeFontGenerator titleGenerator = new FreeTypeFontGenerator(fontFile);
    final FreeTypeFontGenerator subtitleGenerator = new FreeTypeFontGenerator(fontFile);
    final FreeTypeFontGenerator descriptionGenerator = new FreeTypeFontGenerator(fontFile);
    final FreeTypeFontGenerator detailsGenerator = new FreeTypeFontGenerator(fontFile);
    panelModel = infoText;

    switch (VisualizationListener.screenDensity) {
      case LDPI:
        titleFont =
            titleGenerator.generateFont(
                FontParams.createFontParameter(15, Color.BLACK, 0.0f, null));
        subtitleFont =
            subtitleGenerator.generateFont(
                FontParams.createFontParameter(13, Color.BLACK, 0.0f, null));
        descriptionFont =
            descriptionGenerator.generateFont(
                FontParams.createFontParameter(12, Color.BLACK, 0.0f, null));
        detailsFont =
            detailsGenerator.generateFont(
                FontParams.createFontParameter(11, Color.BLACK, 0.0f, null));
        titleFontSize = 15;
        horizontalPadding = 12;
        padding = 10;
        break;
      // With no break between them, default shares the MDPI body, so any density not listed uses
      // the MDPI sizes.
      default:
      case MDPI:
        titleFont =
            titleGenerator.generateFont(
                FontParams.createFontParameter(15, Color.BLACK, 0.0f, null));
        subtitleFont =
            subtitleGenerator.generateFont(
                FontParams.createFontParameter(13, Color.BLACK, 0.0f, null));
        descriptionFont =
            descriptionGenerator.generateFont(
                FontParams.createFontParameter(12, Color.BLACK, 0.0f, null));
        detailsFont =
            detailsGenerator.generateFont(
                FontParams.createFontParameter(11, Color.BLACK, 0.0f, null));
        titleFontSize = 12;
        horizontalPadding = 15;
        padding = 10;
        break;
      case HDPI:
        titleFont =
            titleGenerator.generateFont(
                FontParams.createFontParameter(22, Color.BLACK, 0.0f, null));
        subtitleFont =
            subtitleGenerator.generateFont(
                FontParams.createFontParameter(18, Color.BLACK, 0.0f, null));
        descriptionFont =
            descriptionGenerator.generateFont(
                FontParams.createFontParameter(15, Color.BLACK, 0.0f, null));
        detailsFont =
            detailsGenerator.generateFont(
                FontParams.createFontParameter(14, Color.BLACK, 0.0f, null));
        titleFontSize = 15;
        horizontalPadding = 15;
        padding = 10;
        break;
      case XHDPI:
        titleFont =
            titleGenerator.generateFont(
                FontParams.createFontParameter(32, Color.BLACK, 0.0f, null));
        subtitleFont =
            subtitleGenerator.generateFont(
                FontParams.createFontParameter(26, Color.BLACK, 0.0f, null));
        descriptionFont =
            descriptionGenerator.generateFont(
                FontParams.createFontParameter(24, Color.BLACK, 0.0f, null));
        detailsFont =
            detailsGenerator.generateFont(
                FontParams.createFontParameter(22, Color.BLACK, 0.0f, null));
        titleFontSize = 20;
        horizontalPadding = 15;
        padding = 10;
        break;
      case XXHDPI:
      // XXHDPI and XXXHDPI share one set of sizes.
      case XXXHDPI:
        titleFont =
            titleGenerator.generateFont(
                FontParams.createFontParameter(42, Color.BLACK, 0.0f, null));
        subtitleFont =
            subtitleGenerator.generateFont(
                FontParams.createFontParameter(36, Color.BLACK, 0.0f, null));
        descriptionFont =
            descriptionGenerator.generateFont(
                FontParams.createFontParameter(34, Color.BLACK, 0.0f, null));
        detailsFont =
            detailsGenerator.generateFont(
                FontParams.createFontParameter(30, Color.BLACK, 0.0f, null));
        titleFontSize = 25;
        horizontalPadding = 15;
        padding = 10;
        break;
    }

    // The generated BitmapFonts stay usable after their generator is disposed, so the generators
    // are freed as soon as the four fonts exist.
    titleGenerator.dispose();
    subtitleGenerator.dispose();
    descriptionGenerator.dispose();
    detailsGenerator.dispose();
  }

  /**
   * Rebuilds the panel lines from the panel model, going from the highest priority down to 0.
   *
   * <p>Within each priority, details come first, then description, subtitle and title.
   */
  @Override
  public final void clearLines() {
    super.clearLines();
    // All four sections must be present in the map. A missing one leaves a null map here, and the
    // keySet calls below then throw.
    final Map<InfoText.Section, Map<Integer, ArrayList<String>>> panelSections =
        panelModel.sections;
    Map<Integer, ArrayList<String>> titleMap = panelSections.get(InfoText.Section.TITLE);
    Map<Integer, ArrayList<String>> subtitleMap = panelSections.get(InfoText.Section.SUBTITLE);
    Map<Integer, ArrayList<String>> descriptionMap =
        panelSections.get(InfoText.Section.DESCRIPTION);
    Map<Integer, ArrayList<String>> detailsMap = panelSections.get(InfoText.Section.DETAILS);

    // This is the highest priority used in any section, and the loop below starts from it. If it
    // is below 0, no lines are added.
    int maxPriority;
    maxPriority = GeometryUtils.maxValue(titleMap.keySet());
    maxPriority = Math.max(maxPriority, GeometryUtils.maxValue(subtitleMap.keySet()));
    maxPriority = Math.max(maxPriority, GeometryUtils.maxValue(descriptionMap.keySet()));
    maxPriority = Math.max(maxPriority, GeometryUtils.maxValue(detailsMap.keySet()));

    int lineIndex = 0;
    // This is integer division before widening to float. For example, a 1080-pixel-high screen
    // gives 108.
    final float y = Gdx.graphics.getHeight() / 10;
    // Each added line height is cast down to int by the compound += below. For example, 15 plus a
    // height of 14.6 gives 29.
    int y_bottom = horizontalPadding;
    final Color color = TextOverlay.DEFAULT_COLOR;
    // With padding 10 this is 65. Taking the min means rebuilding never moves the background's
    // left edge to the right of an earlier value.
    final float x = 75 - padding;
    background.left = Math.min(x, background.left);
    background.top = y;
    background.color = color;
    // Keys below 0 are never visited. Within one priority, lines are placed in this order:
    // details, description, subtitle, then title.
    for (int i = maxPriority; i >= 0; i--) {
      final ArrayList<String> dLines = detailsMap.get(i);
      final ArrayList<String> descLines = descriptionMap.get(i);
      final ArrayList<String> subtitleLines = subtitleMap.get(i);
      final ArrayList<String> titleLines = titleMap.get(i);

      // Add details
      if (dLines != null) {
        for (final String line : dLines) {
          final float[] lineSize =
              addLineWithFont(lineIndex, 75, y + y_bottom, line, detailsFont);
          lineIndex++;
          y_bottom += lineSize[1];
        }
      }

      // Add description.
      if (descLines != null) {
        for (final String line : descLines) {
          final float[] lineSize =
              addLineWithFont(lineIndex, 75, y + y_bottom, line, descriptionFont);
          lineIndex++;
          y_bottom += lineSize[1];
        }
      }

      // Add title and subtitle.
      if (titleLines != null || subtitleLines != null) {
        // This skips one line index and adds a 3-unit gap before a subtitle or title group.
        // padBackground is called at that point, before those lines are added.
        lineIndex++;
        y_bottom += 3;
        padBackground();
      }

      // Add subtitle
      if (subtitleLines != null) {
        for (final String line : subtitleLines) {
          final float[] lineSize =
              addLineWithFont(lineIndex, 75, y + y_bottom, line, subtitleFont);
          lineIndex++;
          // Subtitle lines get an extra 3 units each, on top of their height. The other sections
          // add only the height.
          y_bottom += lineSize[1] + 3;
        }
      }
      // Add title
      if (titleLines != null) {
        for (final String line : titleLines) {
          final float[] lineSize =
              addLineWithFont(lineIndex, 75, y + y_bottom, line, titleFont);
          lineIndex++;
          y_bottom += lineSize[1];
        }
      }
    }
    // This runs after all section lines are added and before the heading line is built.
    setColor(Color.BLACK);

    // Add the heading line, drawn in white with a black border.
    if (panelModel.hasHeading) {
      // The heading is drawn in white with a black border. The inherited fontParameter is changed
      // for it only while its font is generated.
      setFontSize(titleFontSize);
      fontParameter.borderWidth = 1;
      fontParameter.borderColor = Color.BLACK;
      final String headingText = panelModel.heading;
      // The heading is stored under the fixed key 50 and placed at the fixed point (75, 50). It
      // does not follow the running y offset used by the section lines.
      final int priority = 50;
      final TextOverlay.TextLine lineHeading = new TextOverlay.TextLine();
      final FileHandle fontFile = Gdx.files.internal("fonts/Montserrat-Regular.ttf");
      // This heading font is generated anew on every rebuild from its own generator, which is
      // disposed right after use.
      final FreeTypeFontGenerator typeFontGenerator = new FreeTypeFontGenerator(fontFile);
      lineHeading.font = typeFontGenerator.generateFont(fontParameter);
      typeFontGenerator.dispose();
      lineHeading.x = 75;
      lineHeading.y = 50;
      lineHeading.text = headingText;
      lineHeading.font.setColor(Color.WHITE);
      lines.put(priority, lineHeading);
      // The border width is reset so that later fonts made from the shared fontParameter do not
      // keep the heading's border.
      fontParameter.borderWidth = 0;
    }
    padBackground();

    // Hide the background when the panel is not visible.
    if (!panelModel.visible) {
      // The lines are still built. Only the background is given zero size while the model is not
      // visible.
      background.width = 0;
      background.height = 0;
    } else {
      // When the panel is visible, the background is extended by padding on one side only.
      extendBackground(0, padding);
    }
  }
}
