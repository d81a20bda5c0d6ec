/*
 * Places a small panel of arrow buttons next to the floating ruler toolbar and animates it there.
 * setToolType picks the arrangement: a cross for navigate, one column for select and zoom, one row
 * for wall placement. relayout clears the table, rebuilds its cells, works out a target position
 * kept inside the screen, and starts a fade-and-slide action. A press with the first pointer shows
 * a ±5 mm popup through the shared PopupLabel and calls the matching ToolbarListener method. The
 * button size is static and shared, and a new size appears only after the next relayout.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputHandler;

@Deprecated
public final class OffsetToolbar extends Table implements Disposable, MenuView {

  /**
   * Shared by every instance and read by relayout and by each button factory. The constructor and
   * setScreenSize overwrite it.
   */
  private static int buttonSize = 60;
  private Button increaseButton;
  private Button decreaseButton;
  private Button leftButton;
  private Button rightButton;
  private int panelWidth;
  private int panelHeight;
  /**
   * Set by relayout from the horizontal clamp. The button listeners read it later to put the popup
   * on the same side as the panel.
   */
  private boolean alignLeft = true;

  private int toolType;
  /**
   * setEnabled writes disabled and enabled together as opposites, and both are false before its
   * first call. Together they decide how many button rows relayout shifts the panel down.
   */
  private boolean disabled;
  private boolean enabled;
  private int layout;
  /**
   * show stores these only so refresh can replay them. relayout positions the panel from
   * ruler.position, not from these.
   */
  private int anchorX;
  private int anchorY;
  private AssetManager assets;
  private Skin skin;
  private final ToolbarListener listener;
  private FloatingToolbar ruler;
  private PopupLabel feedbackLabel;

  /**
   * The ruler must be non-null and the asset manager must already hold the arrow icons, because
   * relayout reads ruler.position and the button factories call assets.get. The panel is built
   * once here, then hidden until show.
   */
  public OffsetToolbar(
      AssetManager assetManager,
      Skin skin,
      ToolbarListener listener,
      FloatingToolbar ruler,
      PopupLabel feedbackLabel) {
    super();

    this.assets = assetManager;
    this.skin = skin;
    this.listener = listener;
    this.ruler = ruler;
    this.layout = Layout.SIDE;
    this.feedbackLabel = feedbackLabel;

    setFillParent(true);
    // The size is computed before the first relayout because the panel size and every cell size
    // derive from it.
    buttonSize =
        FloatingToolbar.computeButtonSize(
            Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    relayout(layout);
    setVisible(false);
  }

  /**
   * Adds the increase and decrease buttons one under the other, or the left and right buttons side
   * by side.
   */
  private void buildButtons(boolean top) {
    // Runs only right after relayout's reset, so these are the table's first cells. The increase
    // and decrease buttons are created fresh, so their icons follow the current toolType.
    defaults().size(buttonSize, buttonSize);
    row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
    if (top) {
      increaseButton = createIncreaseButton();
      this.add(increaseButton);
      row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
      add();
      row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
      decreaseButton = createDecreaseButton();
      this.add(decreaseButton);
    } else {
      row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
      add();
      row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
      leftButton = createLeftButton();
      this.add(leftButton);
      add();
      rightButton = createRightButton();
      this.add(rightButton);
    }
  }

  private void relayout(int layout) {
    // reset drops every cell and the defaults, so each call builds the panel from scratch.
    // Increase and decrease are always recreated, while SIDE reuses left and right buttons that
    // already exist.
    reset();
    this.layout = layout;
    // Panel size depends on the layout
    if (this.layout == Layout.SIDE) {
      panelHeight = panelWidth = buttonSize * 3 + 10;
    } else {
      // TOP is one column of three rows (increase, spacer, decrease): 60 wide and 190 high. BOTTOM
      // is a spacer row over a row of three (left, blank, right): 190 wide and 125 high.
      panelWidth = (this.layout == Layout.BOTTOM) ? buttonSize * 3 + 10 : buttonSize;
      panelHeight = (this.layout == Layout.TOP) ? buttonSize * 3 + 10 : buttonSize * 2 + 5;
    }
    int steps = 0; // number of button rows the panel is shifted down by
    // SELECT shifts down one row when disabled. For ZOOM, once setEnabled has run exactly one flag
    // is true, so steps is 1, and before that it is 0. Every other tool type keeps 0.
    switch (toolType) {
      case TouchInputHandler.ToolMode.SELECT:
        steps = disabled ? 1 : 0;
        break;
      case TouchInputHandler.ToolMode.ZOOM:
        steps = (disabled ? 1 : 0) + (enabled ? 1 : 0);
        break;
    }
    // offset is one button width. With buttonSize 60 the non-SIDE target is anchor.x + 130 and,
    // for steps 1, anchor.y - 65.
    int offset = buttonSize;
    float screenWidth = Gdx.graphics.getWidth();
    float screenHeight = Gdx.graphics.getHeight();
    final Vector2 anchor = ruler.position;
    /*
     * Keep the panel close to the anchor when near edges
     */
    final Vector2 target;
    target =
        (this.layout == Layout.SIDE)
            ? new Vector2(anchor.x + offset + 5, anchor.y)
            : new Vector2(anchor.x + 2 * (offset + 5), anchor.y - steps * (offset + 5));

    // offset / 2 is integer division: 60 gives 30, and 61 also gives 30.
    if (target.x < offset / 2) { // left of screen
      alignLeft = true;
      target.x = offset / 2;
    } else if (target.x > screenWidth - ((this.layout == Layout.SIDE) ? panelWidth : panelWidth + offset)) {
      alignLeft = false;
      target.x = anchor.x - getWidth() - ((this.layout == Layout.SIDE) ? 5 : (buttonSize + 5));
    } else {
      alignLeft = true;
    }

    // Y is kept between panelHeight - screenHeight - offset/2 and -(offset/2). With an 800-high
    // screen, a SIDE panel of 190 and buttonSize 60, that range is -640 to -30.
    if (target.y > -(offset / 2)) {
      target.y = -(offset / 2);
    } else if (target.y < (panelHeight - screenHeight) - offset / 2) {
      target.y = (panelHeight - screenHeight) - offset / 2;
    }

    // X starts at the ruler's edge and the action below slides it to target.x. Y is set to
    // target.y at once, so the moveTo only animates horizontally.
    if (alignLeft) {
      this.left().top();
      this.setX(ruler.getX());
    } else {
      this.right().top();
      this.setX(ruler.getX() - getWidth() + ruler.getMinWidth());
    }
    this.setY(target.y);

    // SIDE forms a cross: increase on top, left and right around an empty centre, and decrease
    // below. TOP and BOTTOM are delegated to buildButtons.
    switch (this.layout) {
      case Layout.SIDE:
        defaults().size(buttonSize, buttonSize);

        /* Row 1 */
        row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
        this.add();
        increaseButton = createIncreaseButton();
        this.add(increaseButton);

        /* Row 2 */
        row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
        if (leftButton == null) this.leftButton = createLeftButton();
        this.add(leftButton);
        this.add();
        if (rightButton == null) this.rightButton = createRightButton();
        this.add(rightButton);

        /* Row 3 */
        row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
        this.add();
        decreaseButton = createDecreaseButton();
        this.add(decreaseButton);

        break;
      case Layout.TOP:
        buildButtons(true);
        break;
      case Layout.BOTTOM:
        buildButtons(false);
        break;
    }
    // The fade and the slide run side by side and both last 0.3 s.
    this.addAction(
        Actions.parallel(Actions.fadeIn(0.3f), Actions.moveTo(target.x, target.y, 0.3f)));
  }

  /** Up or CCW or plus 5mm */
  private Button createIncreaseButton() {

    /* Make button with nicer image */
    final Texture texture =
        assets.get(
            (toolType == TouchInputHandler.ToolMode.ZOOM)
                ? ToolbarScreen.ICON_ARROW_COUNTERCLOCKWISE
                : ToolbarScreen.ICON_ARROW_UP);
    // ZOOM uses the counter-clockwise icon and every other tool type uses the up arrow.
    // AssetManager.get throws if the key was not loaded beforehand.
    TextureRegion region = new TextureRegion(texture);
    Image image = new Image(region);
    Button button = new Button(image, skin.get("toolbarbutton", Button.ButtonStyle.class));

    button.addListener(
        new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Only the first pointer shows "+5 mm" and calls onUp. Returning true makes this
            // listener receive the matching touchUp, which unchecks the button. onUp receives the
            // event's button argument, not the pointer.
            if (pointer == 0) {
              feedbackLabel.setText("+5 mm");
              // Popup x is getX() + buttonSize for a left-aligned SIDE panel, over the middle
              // column; with getX() 100 and buttonSize 60 that is 160. Outside SIDE it is the
              // panel's left edge, or its right side minus the ruler's minimum width when
              // right-aligned. y is the table's vertical middle plus 5.
              feedbackLabel.showAt(
                  (int)
                      (layout == Layout.SIDE
                          ? (alignLeft
                                  ? getX()
                                  : (getX() + buttonSize + getWidth() - ruler.getMinWidth() - getMinWidth()))
                              + buttonSize
                          : (alignLeft ? getX() : getX() + getWidth() - ruler.getMinWidth())),
                  (int) (getY() + getHeight() / 2 + 5));
              listener.onUp(button);
              return true;
            }
            // Any other pointer only checks the button and returns false, so no callback fires.
            increaseButton.setChecked(true);
            return false;
          }

          @Override
          public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            increaseButton.setChecked(false);
          }
        });
    return button;
  }

  /**
   * Mirrors the increase button: the clockwise icon for ZOOM, the down arrow otherwise, "-5 mm", a
   * call to onDown, and the same popup placement.
   */
  private Button createDecreaseButton() {
    /* Make button with nicer image */
    final Texture texture =
        assets.get(
            (toolType == TouchInputHandler.ToolMode.ZOOM)
                ? ToolbarScreen.ICON_ARROW_CLOCKWISE
                : ToolbarScreen.ICON_ARROW_DOWN);
    TextureRegion region = new TextureRegion(texture);
    Image image = new Image(region);
    Button button = new Button(image, skin.get("toolbarbutton", Button.ButtonStyle.class));

    button.addListener(
        new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            if (pointer == 0) {
              feedbackLabel.setText("-5 mm");
              feedbackLabel.showAt(
                  (int)
                      (layout == Layout.SIDE
                          ? (alignLeft
                                  ? getX()
                                  : (getX() + buttonSize + getWidth() - ruler.getMinWidth() - getMinWidth()))
                              + buttonSize
                          : (alignLeft ? getX() : getX() + getWidth() - ruler.getMinWidth())),
                  (int) (getY() + getHeight() / 2 + 5));
              listener.onDown(button);
              return true;
            }
            decreaseButton.setChecked(true);
            return false;
          }

          @Override
          public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            decreaseButton.setChecked(false);
          }
        });
    return button;
  }

  /**
   * The left arrow is used in every tool type. It shows "-5 mm" and calls onLeft, with the popup
   * placed as for the other buttons.
   */
  private Button createLeftButton() {
    /* Make button with nicer image */
    final Texture texture = assets.get(ToolbarScreen.ICON_ARROW_LEFT);
    TextureRegion region = new TextureRegion(texture);
    Image image = new Image(region);
    Button button = new Button(image, skin.get("toolbarbutton", Button.ButtonStyle.class));
    button.addListener(
        new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            if (pointer == 0) {
              feedbackLabel.setText("-5 mm");
              feedbackLabel.showAt(
                  (int)
                      (layout == Layout.SIDE
                          ? (alignLeft
                                  ? getX()
                                  : (getX() + buttonSize + getWidth() - ruler.getMinWidth() - getMinWidth()))
                              + buttonSize
                            : (alignLeft ? getX() : getX() + getWidth() - ruler.getMinWidth())),
                  (int) (getY() + getHeight() / 2 + 5));
              listener.onLeft(button);
              return true;
            }
            leftButton.setChecked(true);
            return false;
          }

          @Override
          public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            leftButton.setChecked(false);
          }
        });
    return button;
  }

  /**
   * The right arrow shows "+5 mm" and calls onRight, with the same popup placement.
   */
  private Button createRightButton() {
    /* Make button with nicer image */
    final Texture texture = assets.get(ToolbarScreen.ICON_ARROW_RIGHT);
    TextureRegion region = new TextureRegion(texture);
    Image image = new Image(region);
    Button button = new Button(image, skin.get("toolbarbutton", Button.ButtonStyle.class));
    button.addListener(
        new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            if (pointer == 0) {
              feedbackLabel.setText("+5 mm");
              feedbackLabel.showAt(
                  (int)
                      (layout == Layout.SIDE
                          ? (alignLeft
                                  ? getX()
                                  : (getX() + buttonSize + getWidth() - ruler.getMinWidth() - getMinWidth()))
                              + buttonSize
                          : (alignLeft ? getX() : getX() + getWidth() - ruler.getMinWidth())),
                  (int) (getY() + getHeight() / 2 + 5));
              listener.onRight(button);
              return true;
            }
            rightButton.setChecked(true);
            return false;
          }

          @Override
          public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            rightButton.setChecked(false);
          }
        });
    return button;
  }

  @Override
  public void show(int anchorX, int anchorY) {
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    // Touch is re-enabled before the rebuild. relayout then reads ruler.position again, so the
    // panel follows the ruler wherever it is now.
    setTouchable(Touchable.enabled);
    if (!isVisible()) this.setVisible(true);
    relayout(this.layout);
  }

  @Override
  public void hide() {
    // Touch is turned off first, so the panel takes no presses while it fades and hides.
    setTouchable(Touchable.disabled);
    addAction(Actions.fadeOut(0.3f));
    if (isVisible()) this.setVisible(false);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only stores the flags. The row shift applies on the next relayout, through show, refresh or
    // setToolType.
    this.disabled = !enabled;
    this.enabled = enabled;
  }

  @Override
  public void setToolType(final int type) {
    // toolType is stored before relayout because the increase and decrease factories read it to
    // choose rotation icons for ZOOM.
    this.toolType = type;
    // For a type not listed below, reset leaves the table empty until show or refresh rebuilds it
    // with the previous layout.
    reset();
    switch (type) {
      case TouchInputHandler.ToolMode.NAVIGATE:
        relayout(Layout.SIDE);
        break;
      case TouchInputHandler.ToolMode.SELECT:
        relayout(Layout.TOP);
        break;
      case TouchInputHandler.ToolMode.ZOOM:
        relayout(Layout.TOP);
        break;
      case TouchInputHandler.ToolMode.PLACE_WALL:
        relayout(Layout.BOTTOM);
        break;
    }
  }

  @Override
  public void refresh() {
    // Replays the last anchors, which also makes the panel visible and touchable even if it was
    // hidden.
    show(anchorX, anchorY);
  }

  public static void setScreenSize(int width, int height) {
    // Only the static size changes. Existing cells keep their size until the next relayout.
    buttonSize = FloatingToolbar.computeButtonSize(width, height);
  }

  /** Arrangements of the button panel. */
  public static final class Layout {
    public static final int SIDE = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;
    private static final int[] VALUES = {SIDE, TOP, BOTTOM};

    public static int[] values() {
      // Returns a copy, so callers cannot change the shared array.
      return VALUES.clone();
    }

    protected Layout() {}
  }

  @Override
  public void dispose() {
    ruler = null;
    skin = null;
    assets = null;
    increaseButton = null;
    decreaseButton = null;
    leftButton = null;
    rightButton = null;
    feedbackLabel = null;
  }
}
