/*
 * Lays out rows of button views along one edge of the view group. Each row's first view goes in a
 * band against the edge, optional labels go in a second band beside it, and an optional help view
 * is placed out from one button with a drawn triangular arrow. Rows are added with addRow or
 * insertRow, which register items by key and add their views as children. onMeasure runs
 * measureRows into primaryMeasure and sums label sizes into secondaryMeasure. onLayout turns those
 * sizes into band bounds and walks the rows with the RowState cursor, placing labels through
 * Bounds. The arrow path is built in onLayout and painted by draw, so it reflects the last layout
 * pass.
 */
package com.talrerel.osmose.android.util.views.layouts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * ViewGroup laying out rows of buttons along one of its edges, with optional labels and an
 * optional help view pointed at by an arrow.
 */
public class TalrerelButtonLayout extends ViewGroup {

    // region Instance fields

    public final List<ViewAnchor> anchors = Lists.newArrayList();
    /**
     * Each inner list is one row, and list order is the visual order along the edge. Index 0 of a
     * row is its head, which sits in the lead band, and the row's other views follow it outward
     * from the edge.
     */
    public final List<List<ButtonItem>> rows = Lists.newArrayList();
    /**
     * Maps each item's key to its item. In insertRow a later item with an equal key replaces the
     * earlier entry, and removeAllViews clears the map.
     */
    public final Map<ControlButton, ButtonItem> itemsByKey = Maps.newHashMap();
    /**
     * Edge the rows attach to. Measuring, layout, label gravity in insertRow and the default
     * layout params all read it, so changing it after rows were inserted leaves the existing
     * labels' gravity as it was.
     */
    public EdgePosition position;
    /**
     * Current help view paired with the key of the button it points at, or null when no help is
     * shown. onLayout compares first against item keys to place the view and its arrow.
     */
    public Pair<ControlButton, View> viewsByKey;
    /**
     * Holds ExpandPolicy.WRAP or FILL. FILL makes onMeasure measure the rows a second time with
     * the cross size fixed to the lead band.
     */
    private int expandPolicy;
    /**
     * How rows share the edge length: equal cells for EVEN, packed one after another otherwise. It
     * also decides the row visiting order and the cursor direction in onLayout.
     */
    private Repartition repartition;
    /**
     * Gap in pixels between a button and the tip of the help arrow.
     */
    private int arrowDistance;
    private Paint arrowPaint;
    /**
     * Receives the content size, without the help view, at the end of every onMeasure.
     */
    private SizeListener sizeListener;
    /**
     * Upper bounds, read from resources, for the help view's measured width and height.
     */
    private final Point helpSize = new Point(0, 0);
    /**
     * Arrow length in the pointing direction and arrow base width; both are set from the same
     * resource size.
     */
    private final Point arrowSize = new Point(0, 0);
    /**
     * Closed triangle that onLayout rebuilds when a help view exists and resets otherwise. An
     * empty path means draw paints nothing extra.
     */
    private final Path arrowPath = new Path();
    /**
     * Sizes of the button rows, filled by measureRows. After onLayout it also holds the bounds of
     * the band that holds the row heads against the edge.
     */
    public final Dimensions primaryMeasure = new Dimensions();
    /**
     * Sizes of the first measured label of each row. After onLayout it also holds the bounds of
     * the label band next to the primary band.
     */
    final Dimensions secondaryMeasure = new Dimensions();
    /**
     * Single cursor reused across layout passes; setup resets its cell sizes and anchors at the
     * start of each onLayout.
     */
    final RowState rowState = new RowState();
    /**
     * Scratch rectangle for one label, overwritten for each label just before that label is laid
     * out.
     */
    final Bounds bounds = new Bounds();

    // endregion Instance fields

    // region Constructors

    public TalrerelButtonLayout(final Context context) {
        super(context);

        // Without an attribute set the position index stays 0, so this layout starts at
        // EdgePosition.LEFT.
        initAttributes(null);
    }

    public TalrerelButtonLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initAttributes(attrs);
    }

    public TalrerelButtonLayout(
        final Context context, final AttributeSet attrs, final int defStyleAttr
    ) {
        super(context, attrs, defStyleAttr);

        initAttributes(attrs);
    }

    @TargetApi(21) // Build.VERSION_CODES.LOLLIPOP
    public TalrerelButtonLayout(
        final Context context,
        final AttributeSet attrs,
        final int defStyleAttr,
        final int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initAttributes(attrs);
    }

    // endregion Constructors

    /**
     * Initializes general properties and dimensions of the layout.
     *
     * @param attrs To extract the position attribute value from.
     */
    private void initAttributes(final AttributeSet attrs) {
        // Stays 0, the first EdgePosition, when there are no attributes or the attribute is
        // absent.
        int positionInt = 0;

        if (attrs != null) {
            final TypedArray a =
                getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.TalrerelButtonLayout
                );
            // Reads index 0 of the styleable array, so the position attribute must be the first
            // entry declared for TalrerelButtonLayout.
            positionInt = a.getInt(0, 0);
            a.recycle();
        }

        // Help menu measures
        // hint text
        helpSize.set(
            getResources().getDimensionPixelOffset(R.dimen.visualization_step_by_step_help_width),
            getResources()
                .getDimensionPixelOffset(R.dimen.visualization_step_by_step_help_height)
        );
        // Turning clipping off lets children draw past their own bounds and over the padding.
        setClipChildren(false);
        setClipToPadding(false);
        // textcard arrow
        final int s =
            getResources()
                .getDimensionPixelOffset(R.dimen.visualization_step_by_step_help_arrow_size);
        arrowSize.set(s, s);
        arrowDistance =
            getResources()
                .getDimensionPixelOffset(R.dimen.visualization_step_by_step_help_arrow_distance);
        arrowPaint = new Paint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setColor(TextUtils2.getColor(getContext(), R.color.visualization_step_by_step_help_background));
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Rounds the triangle's corners with a 6 px radius. FILL_AND_STROKE paints both the inside
        // and the outline in the help background colour.
        arrowPaint.setPathEffect(new CornerPathEffect(6));

        // Clamps the attribute to a valid ordinal instead of throwing, so a negative value gives
        // LEFT and a value of 7 gives BOTTOM.
        position = EdgePosition.values()[
            Math.min(Math.max(positionInt, 0), EdgePosition.values().length - 1)
        ];
        // Defaults used until the setters are called. The setters request no relayout, so their
        // values are only picked up on the next measure and layout.
        repartition = Repartition.EVEN;
        expandPolicy = ExpandPolicy.WRAP;
    }

    /**
     * Setter for the size listener.
     *
     * @param sizeListener To set.
     * @see #sizeListener
     */
    public void setSizeListener(final SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    /**
     * Setter for {@link #repartition}.
     *
     * @param repartition To set.
     * @see #repartition
     */
    public void setRepartition(final Repartition repartition) {
        this.repartition = repartition;
    }

    /**
     * Setter for {@link #expandPolicy}.
     *
     * @param expandPolicy One of the {@link ExpandPolicy} values.
     * @see #expandPolicy
     */
    public void setExpandPolicy(final int expandPolicy) {
        this.expandPolicy = expandPolicy;
    }

    /**
     * Adds a row of items after the existing ones.
     */
    public final void addRow(final List<ButtonItem> row) {
        // Appends at index rows.size(), the highest index insertRow accepts.
        insertRow(row, rows.size());
    }

    /**
     * Removes an anchor along with the views of the given item.
     */
    void removeItemViews(final ViewAnchor anchor, final ButtonItem item) {
        // Only the anchor list and the child views change; the item stays in rows and itemsByKey.
        anchors.remove(anchor);
        removeView(ButtonItem.getView(item));
        if (item.label != null) {
            removeView(item.label);
        }
    }

    /**
     * Slides the item's view in from the layout's edge unless it is the given previous item,
     * then fades it in.
     */
    void animateItemIn(final ButtonItem item, final ButtonItem previousItem) {
        // When the same item object is shown again, the slide is skipped and the view only fades
        // in, so it does not jump back to the edge.
        if (item != previousItem) {
            // move the view instantly to its slid-out state
            final ViewAnimations.AnimationBuilder hideBuilder =
                ViewAnimations.AnimationBuilder.of(ButtonItem.getView(item), getPositionProperty());
            hideBuilder.invisible = true;
            hideBuilder.mode = ViewAnimations.AnimationMode.INSTANT;
            hideBuilder.start();

            final View view = ButtonItem.getView(item);
            final int slideIn;
            // Only the axis is chosen here: LEFT and RIGHT slide horizontally, TOP and BOTTOM
            // vertically.
            switch (position) {
                case LEFT:
                case RIGHT:
                    slideIn = ViewAnimations.AnimationType.SLIDE_IN_HORIZONTAL;
                    break;
                case TOP:
                case BOTTOM:
                    slideIn = ViewAnimations.AnimationType.SLIDE_IN_VERTICAL;
                    break;
                default:
                    throw new IllegalArgumentException("Unsuported position : " + position);
            }
            final ViewAnimations.AnimationBuilder slideBuilder =
                ViewAnimations.AnimationBuilder.of(view, slideIn);
            // The slide lasts 150 ms and slows toward its end with a decelerate factor of 1.9.
            slideBuilder.interpolator = new DecelerateInterpolator(1.9F);
            slideBuilder.duration = 150L;
            slideBuilder.start();
        }
        // Runs on every call, including when the slide was skipped.
        ViewAnimations.AnimationBuilder
            .of(ButtonItem.getView(item), ViewAnimations.AnimationType.FADE_IN)
            .start();
    }

    /**
     * Returns the slide-out animation type matching {@link #position}.
     *
     * @return The animation type.
     */
    public final int getPositionProperty() {
        // Pairs each edge with the slide-out type named after the same side. animateItemIn uses
        // the result to set the view's hidden starting state before sliding it in.
        final int propertyVector;
        switch (position) {
            case LEFT:
                propertyVector = ViewAnimations.AnimationType.SLIDE_OUT_HORIZONTAL_LEFT;
                break;
            case RIGHT:
                propertyVector = ViewAnimations.AnimationType.SLIDE_OUT_HORIZONTAL_RIGHT;
                break;
            case TOP:
                propertyVector = ViewAnimations.AnimationType.SLIDE_OUT_VERTICAL_UP;
                break;
            case BOTTOM:
                propertyVector = ViewAnimations.AnimationType.SLIDE_OUT_VERTICAL_DOWN;
                break;
            default:
                throw new IllegalArgumentException("Unsuported position : " + position);
        }
        return propertyVector;
    }

    /**
     * Tells whether an item is registered for the given button.
     *
     * @param controlButton Key of the item.
     * @return {@code true} if an item exists for this key.
     */
    public final boolean hasItem(final ControlButton controlButton) {
        return itemsByKey.containsKey(controlButton);
    }

    /**
     * Inserts a row of buttons at the given index.
     */
    @SuppressLint("RtlHardcoded")
    public final void insertRow(final List<ButtonItem> row, final int index) {
        // List.add throws IndexOutOfBoundsException for an index below 0 or above rows.size(). The
        // row list is stored by reference, so later changes to it show up in rows.
        rows.add(index, row);

        for (final ButtonItem item : row) {
            // A duplicate key replaces the earlier map entry, while both items stay in rows and
            // both views are added.
            itemsByKey.put(item.key, item);
            addView(ButtonItem.getView(item));

            if (item.label != null) {
                // Label gravity is fixed at insertion time: flush left for LEFT, flush right for
                // RIGHT, centred horizontally for TOP and BOTTOM.
                switch (position) {
                    case LEFT:
                        item.label.setGravity(Gravity.LEFT);
                        break;
                    case RIGHT:
                        item.label.setGravity(Gravity.RIGHT);
                        break;
                    default:
                        item.label.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                }
                // Each label is added right after its button, so child order follows row order.
                addView(item.label);
            }
        }
    }

    /**
     * Fades out the help view, then removes it.
     */
    public final void animateArrowIn() {
        if (viewsByKey != null) {
            // Marks the layout as drawing nothing of its own, so the framework may skip draw and
            // with it the arrow.
            setWillNotDraw(true);
            final View button = viewsByKey.second;
            final ViewAnimations.AnimationBuilder builder =
                ViewAnimations.AnimationBuilder.of(button, ViewAnimations.AnimationType.FADE_OUT);
            // The end action captures the view being hidden now, so a help view set during the
            // fade is not removed by this callback.
            builder.endAction = () -> onHelpViewHidden(button);
            builder.start();
        }
    }

    /**
     * Removes the hidden help view, forgetting it if it is still the current one.
     */
    private void onHelpViewHidden(final View view) {
        // If removeAllViews cleared viewsByKey during the fade, the children are already gone and
        // nothing is done.
        if (viewsByKey != null) {
            if (view != null) {
                removeView(view);
            }
            // Only a help view that is still current is forgotten; a newer one stays and is still
            // laid out. Clearing it requests a layout so the measured size no longer includes the
            // help view and arrow.
            if (viewsByKey.second == view) {
                viewsByKey = null;
                requestLayout();
            }
        }
    }

    @Override
    public void removeAllViews() {
        // Clears the row bookkeeping and the help view before removing the children; the anchors
        // list is kept.
        rows.clear();
        itemsByKey.clear();
        viewsByKey = null;
        super.removeAllViews();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // These hold the size along the edge: initialWidth for TOP and BOTTOM, initialHeight for
        // LEFT and RIGHT. The other one stays 0.
        int initialHeight = 0;
        int initialWidth = 0;
        if (position.isHorizontal) {
            initialWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else initialHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Children get at most the parent's size on each axis, whatever the incoming mode.
        int uncertainWidth = MeasureSpec.getSize(widthMeasureSpec);
        int uncertainHeight = MeasureSpec.getSize(heightMeasureSpec);
        uncertainWidth = MeasureSpec.makeMeasureSpec(
            uncertainWidth,
            MeasureSpec.AT_MOST
        );
        uncertainHeight = MeasureSpec.makeMeasureSpec(
            uncertainHeight,
            MeasureSpec.AT_MOST
        );

        // With EVEN, each row gets an equal share of the edge length. For example, 900 px over 3
        // rows lets each child be at most 300 px wide.
        if (!rows.isEmpty() && repartition.equals(Repartition.EVEN)) {
            if (position.isHorizontal) {
                uncertainWidth = MeasureSpec.makeMeasureSpec(
                    initialWidth / rows.size(),
                    MeasureSpec.AT_MOST
                );
            } else {
                uncertainHeight = MeasureSpec.makeMeasureSpec(
                    initialHeight / rows.size(),
                    MeasureSpec.AT_MOST
                );
            }
        }
        // The first pass fills primaryMeasure and collects the children's too-small states.
        int childState = measureRows(uncertainWidth, uncertainHeight);

        // FILL remeasures with the cross axis fixed to the lead band, which is the largest head
        // size plus its margins. Views whose layout size is negative (match or wrap) then all take
        // that tallest-head height at TOP and BOTTOM, or that widest-head width at LEFT and RIGHT.
        // Explicit sizes are capped by it.
        if (expandPolicy == ExpandPolicy.FILL) {
            if (position.isHorizontal) {
                uncertainHeight = MeasureSpec.makeMeasureSpec(
                    primaryMeasure.leadHeight,
                    MeasureSpec.EXACTLY
                );
            } else {
                uncertainWidth = MeasureSpec.makeMeasureSpec(
                    primaryMeasure.leadWidth,
                    MeasureSpec.EXACTLY
                );
            }
            childState = measureRows(
                uncertainWidth,
                uncertainHeight
            );
        }
        // Beside an edge, a row's other buttons follow its head, which is centred in the lead band:
        // the band's half and the row must fit. For example, a 48 px head in a 160 px band, then
        // 125 px of buttons, needs 229 px.
        if (!position.isHorizontal) {
            for (final List<ButtonItem> row : rows) {
                int head = 0, tail = 0;
                for (int i = 0; i < row.size(); i++) {
                    final View view = ButtonItem.getView(row.get(i));
                    if (view.getVisibility() != GONE) {
                        final MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
                        final int width = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                        // The first view is the head. If it is GONE, head stays 0 and every other
                        // visible view adds to the tail.
                        if (i == 0) head = width; else tail += width;
                    }
                }
                // This can only raise the width measureRows produced, never lower it.
                primaryMeasure.width = Math.max(primaryMeasure.width, (primaryMeasure.leadWidth + head) / 2 + tail);
            }
        }

        // reset drops the previous pass's label sizes. With no rows, the specs from the row pass
        // are kept as they are.
        secondaryMeasure.reset();
        if (!rows.isEmpty()) {
            // Labels get only the space across the edge that the lead band leaves. For a 600 px
            // high layout at TOP with a 96 px band, labels are measured at most 504 px high.
            if (position.isHorizontal) {
                uncertainHeight = MeasureSpec.getSize(heightMeasureSpec) - primaryMeasure.leadHeight;
                uncertainHeight = MeasureSpec.makeMeasureSpec(
                    uncertainHeight,
                    MeasureSpec.AT_MOST
                );
            } else {
                uncertainWidth = MeasureSpec.getSize(widthMeasureSpec) - primaryMeasure.leadWidth;
                uncertainWidth = MeasureSpec.makeMeasureSpec(
                    uncertainWidth,
                    MeasureSpec.AT_MOST
                );
            }
        }
        // accumulate adds up label sizes the same way as rows: along the edge they add up, across
        // it the largest wins.
        for (final List<ButtonItem> row : rows) {
            for (final ButtonItem item : row) {
                if (ButtonItem.getView(item).getVisibility() != GONE && item.label != null) {
                    item.label.measure(
                        uncertainWidth,
                        uncertainHeight
                    );
                    // only the first visible labelled item of each row counts
                    final MarginLayoutParams lp =
                        (MarginLayoutParams) item.label.getLayoutParams();
                    final int childComputedHeight = item.label.getMeasuredHeight() +
                        lp.topMargin + lp.bottomMargin;
                    final int childComputedWidth = item.label.getMeasuredWidth() +
                        lp.leftMargin + lp.rightMargin;
                    secondaryMeasure.accumulate(
                        childComputedWidth,
                        childComputedHeight,
                        childComputedWidth,
                        childComputedHeight, position
                    );
                    break;
                }
            }
        }

        if (viewsByKey != null) {
            // the help view is bounded by its configured size
            viewsByKey.second.measure(
                MeasureSpec.makeMeasureSpec(
                    helpSize.x,
                    MeasureSpec.AT_MOST
                ),
                MeasureSpec.makeMeasureSpec(
                    helpSize.y,
                    MeasureSpec.AT_MOST
                )
            );
        }

        // desired* is the content size given to the size listener; total* is what is requested
        // from the parent, including the help view and arrow.
        final int desiredHeight, desiredWidth, totalHeight, totalWidth;
        if (position.isHorizontal) {
            desiredHeight = primaryMeasure.height + secondaryMeasure.height;
            desiredWidth = initialWidth;
            // The length along the edge is requested as 0, so resolveSizeAndState yields the spec
            // size under EXACTLY and the suggested minimum under AT_MOST or UNSPECIFIED.
            totalWidth = 0;
            if (viewsByKey != null) {
                // The help view, arrow and gap stack outward from the rows. A 120 px help view
                // with a 16 px arrow, an 8 px gap and 96 px of rows asks for 240 px.
                totalHeight = viewsByKey.second.getMeasuredHeight() + arrowSize.y + arrowDistance + desiredHeight;
            } else {
                totalHeight = desiredHeight;
            }
        } else {
            // The button band and its label band sit side by side, so their widths add.
            desiredWidth = primaryMeasure.width + secondaryMeasure.width;
            desiredHeight = initialHeight;
            // In a scroll view (no height given), rows packed to the end are as high as they are, and
            // scroll where the screen is lower; other rows share the screen's height
            totalHeight = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED ? 0
                : repartition == Repartition.END ? primaryMeasure.leadHeight : initialHeight;
            if (viewsByKey != null) {
                // As for TOP and BOTTOM, the help view, arrow and gap are added across the edge.
                totalWidth = viewsByKey.second.getMeasuredWidth() + arrowSize.x + arrowDistance + desiredWidth;
            } else {
                totalWidth = desiredWidth;
            }
        }

        // The children's height states are shifted into the height position, the usual pairing
        // with resolveSizeAndState.
        setMeasuredDimension(
            resolveSizeAndState(
                Math.max(totalWidth, getSuggestedMinimumWidth()),
                widthMeasureSpec,
                childState
            ),
            resolveSizeAndState(
                Math.max(totalHeight, getSuggestedMinimumHeight()),
                heightMeasureSpec,
                childState << MEASURED_HEIGHT_STATE_SHIFT
            )
        );

        // Reports the content size without the help view, never below the suggested minimum. This
        // runs on every measure pass, so the listener can be called several times per layout.
        if (sizeListener != null) {
            sizeListener.onSizeChanged(
                Math.max(
                    desiredWidth,
                    getSuggestedMinimumWidth()
                ),
                Math.max(
                    desiredHeight,
                    getSuggestedMinimumHeight()
                )
            );
        }
    }

    /**
     * Measures every visible row view against the given specs, rebuilds primaryMeasure from
     * scratch and returns the combined measured states. For example, with no margins at TOP: a row
     * with a 100x48 head and an 80x40 view below it, plus a row with a lone 120x50 head, gives a
     * lead of 220x50 and a full size of 220x88.
     */
    private int measureRows(final int uncertainWidth, final int uncertainHeight) {
        primaryMeasure.reset();
        final int height = MeasureSpec.getSize(uncertainHeight),
            width = MeasureSpec.getSize(uncertainWidth);
        int childState = 0;

        for (final List<ButtonItem> row : rows) {
            int rowWidth = 0;
            int leadHeight = 0;
            int rowHeight = 0;
            int leadWidth = 0;

            for (int i = 0; i < row.size(); i++) {
                final boolean leadOfRow = i == 0;
                final ButtonItem item = row.get(i);

                if (ButtonItem.getView(item).getVisibility() != GONE) {
                    // An explicit layout height of zero or more becomes EXACTLY, capped by the
                    // available space: 64 px asked with 48 px available gives EXACTLY 48. Negative
                    // values such as match or wrap pass the parent's spec through. Width below
                    // follows the same rule.
                    final int childUncertainHeight =
                        ButtonItem.getView(item).getLayoutParams().height >= 0 ?
                            MeasureSpec.makeMeasureSpec(
                                Math.min(
                                    height,
                                    ButtonItem.getView(item).getLayoutParams().height
                                ),
                                MeasureSpec.EXACTLY
                            ) :
                            uncertainHeight;

                    final int childUncertainWidth =
                        ButtonItem.getView(item).getLayoutParams().width >= 0 ?
                            MeasureSpec.makeMeasureSpec(
                                Math.min(
                                    width,
                                    ButtonItem.getView(item).getLayoutParams().width
                                ),
                                MeasureSpec.EXACTLY
                            ) :
                            uncertainWidth;

                    ButtonItem.getView(item).measure(
                        childUncertainWidth,
                        childUncertainHeight
                    );

                    // The cast holds because checkLayoutParams admits only MarginLayoutParams. The
                    // sizes below include margins.
                    final MarginLayoutParams lp =
                        (MarginLayoutParams) ButtonItem.getView(item).getLayoutParams();
                    final int childHeight = ButtonItem.getView(item).getMeasuredHeight() +
                        lp.topMargin + lp.bottomMargin;
                    final int childWidth = ButtonItem.getView(item).getMeasuredWidth() +
                        lp.leftMargin + lp.rightMargin;

                    // Only index 0 feeds the lead values; if that view is GONE, the row's lead
                    // stays 0.
                    if (position.isHorizontal) {
                        // items of a row are stacked vertically
                        if (leadOfRow) {
                            leadWidth = Math.max(
                                leadWidth,
                                childWidth
                            );
                            leadHeight += childHeight;
                        }
                        rowWidth = Math.max(rowWidth, childWidth);
                        rowHeight += childHeight;
                    } else {
                        // items of a row are stacked horizontally
                        if (leadOfRow) {
                            leadWidth += childWidth;
                            leadHeight = Math.max(
                                leadHeight,
                                childHeight
                            );
                        }
                        rowHeight = Math.max(rowHeight, childHeight);
                        rowWidth += childWidth;
                    }

                    childState = combineMeasuredStates(
                        childState,
                        ButtonItem.getView(item).getMeasuredState()
                    );
                }
            }
            // Runs once per row, including rows with no visible view, which add 0.
            primaryMeasure.accumulate(
                leadWidth,
                leadHeight,
                rowWidth,
                rowHeight,
                position
            );
        }
        return childState;
    }

    /**
     * Sets both band bounds from padding and measured sizes, then walks the rows with rowState to
     * place heads, other views and labels. After that it places the help view, builds the arrow
     * path and positions the anchors. Band order matters: secondaryMeasure's bounds are taken from
     * the primaryMeasure bounds set just before them.
     */
    @Override
    protected void onLayout(
        final boolean changed, final int l, final int t, final int r, final int b
    ) {
        // The primary band holds the buttons against the edge, and the secondary band holds the
        // labels right next to it toward the content. For TOP, buttons span paddingTop to
        // paddingTop plus leadHeight and labels span from there on by the label lead height.
        switch (position) {
            case LEFT:
                primaryMeasure.setInner(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getPaddingLeft() + primaryMeasure.leadWidth,
                    getMeasuredHeight() - getPaddingBottom()
                );
                secondaryMeasure.setInner(
                    primaryMeasure.innerRight,
                    primaryMeasure.innerTop,
                    primaryMeasure.innerRight + secondaryMeasure.leadWidth,
                    primaryMeasure.innerBottom
                );
                break;
            case RIGHT:
                primaryMeasure.setInner(
                    getMeasuredWidth() - getPaddingRight() - primaryMeasure.leadWidth,
                    getPaddingTop(),
                    getMeasuredWidth() - getPaddingRight(),
                    getMeasuredHeight() - getPaddingBottom()
                );
                secondaryMeasure.setInner(
                    primaryMeasure.innerLeft - secondaryMeasure.leadWidth,
                    primaryMeasure.innerTop,
                    primaryMeasure.innerLeft,
                    primaryMeasure.innerBottom
                );
                break;
            case TOP:
                primaryMeasure.setInner(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getMeasuredWidth() - getPaddingRight(),
                    getPaddingTop() + primaryMeasure.leadHeight
                );
                secondaryMeasure.setInner(
                    primaryMeasure.innerLeft,
                    primaryMeasure.innerBottom,
                    primaryMeasure.innerRight,
                    primaryMeasure.innerBottom + secondaryMeasure.leadHeight
                );
                break;
            // The default branch serves BOTTOM: buttons sit against the bottom padding and labels
            // just above them.
            default:
                primaryMeasure.setInner(
                    getPaddingLeft(),
                    getMeasuredHeight() - getPaddingBottom() - primaryMeasure.leadHeight,
                    getMeasuredWidth() - getPaddingRight(),
                    getMeasuredHeight() - getPaddingBottom()
                );
                secondaryMeasure.setInner(
                    primaryMeasure.innerLeft,
                    primaryMeasure.innerTop - secondaryMeasure.leadHeight,
                    primaryMeasure.innerRight,
                    primaryMeasure.innerTop
                );
                break;
        }

        // guess how big each child can be
        rowState.setup(
            rows.size(),
            position.isHorizontal,
            primaryMeasure,
            position,
            repartition
        );

        // rowState.setup, just above, must run first because it computes leadingX and leadingY.
        // When the cursor starts at the far end (END packing), rows are visited from the last one,
        // so list order still reads from start to end on screen.
        boolean reverse =
            (position.isHorizontal && !rowState.leadingX) ||
            (!position.isHorizontal && !rowState.leadingY);
        int indexRowInRange;
        int endRow;
        int incRow;
        if (reverse) {
            indexRowInRange = rows.size() - 1;
            endRow = -1;
            incRow = -1;
        } else {
            indexRowInRange = 0;
            endRow = rows.size();
            incRow = 1;
        }
        // point of the help arrow
        int arrowX = 0;
        // Both stay 0 when the help key matches no visible item, and the help view is then placed
        // from the layout's origin.
        int arrowY = 0;
        for (; indexRowInRange != endRow; indexRowInRange += incRow) {
            final List<ButtonItem> row = rows.get(indexRowInRange);
            // Empty rows are skipped without advancing the anchor.
            if (row.isEmpty()) continue;

            final ButtonItem head = row.get(0);
            final MarginLayoutParams tailLayoutParams;
            {
                // Set only from the head's params. If the head is GONE it stays null, spreadRow is
                // skipped, and the next row reuses this row's starting anchor.
                MarginLayoutParams tailParams = null;

                final List<ButtonItem> rowTail = Lists.newArrayListWithCapacity(row.size() - 1);
                for (int i = 1; i < row.size(); i++) {
                    rowTail.add(row.get(i));
                }

                for (final ButtonItem item : row) {
                    final boolean isHead = item.equals(head);
                    final View childView = ButtonItem.getView(item), labelView = item.label;

                    if (childView.getVisibility() != GONE) {
                        // getting view layout parameters
                        final MarginLayoutParams childMarginLayoutParams =
                            (MarginLayoutParams) childView.getLayoutParams();
                        // placeChild decides head or not by index in the row. For the head it sets
                        // left to bottom from the anchor; for other views it places the line
                        // rectangle after the previous visible view.
                        rowState.placeChild(
                            childView,
                            childMarginLayoutParams,
                            position,
                            row.indexOf(item)
                        );
                        if (isHead) tailParams = childMarginLayoutParams;

                        if (labelView != null) {
                            // getting view layout parameters
                            final MarginLayoutParams labelMarginLayoutParams =
                                (MarginLayoutParams) labelView.getLayoutParams();
                            // Labels are centred on rowState's head rectangle, so the label of a
                            // later view in the row lines up with the head rather than with its
                            // own view.
                            bounds.layoutAround(
                                rowState,
                                secondaryMeasure,
                                labelView,
                                labelMarginLayoutParams,
                                position
                            );

                            labelView.layout(
                                bounds.left,
                                bounds.top,
                                bounds.right,
                                bounds.bottom
                            );
                        }

                        // Heads use the head rectangle and other views the line rectangle.
                        // setLine, after this, reads the view's new bounds plus margins so the
                        // next view follows it, which is why it must run after layout.
                        if (isHead) {
                            childView.layout(
                                rowState.left,
                                rowState.top,
                                rowState.right,
                                rowState.bottom
                            );
                        } else {
                            childView.layout(
                                rowState.lineLeft,
                                rowState.lineTop,
                                rowState.lineRight,
                                rowState.lineBottom
                            );
                        }

                        // The arrow point uses the head rectangle even when the key belongs to a
                        // later view in the row, so along the edge it is centred on the head.
                        if (viewsByKey != null && viewsByKey.first.equals(item.key)) {
                            if (position.isHorizontal) {
                                arrowX = rowState.left +
                                    (rowState.right - rowState.left) / 2;
                            } else {
                                arrowY = rowState.top +
                                    (rowState.bottom - rowState.top) / 2;
                            }

                            // Across the edge, the point moves out past the head by the arrow
                            // length plus the gap. At LEFT, a head ending at x=100 with a 16 px
                            // arrow and an 8 px gap puts the arrow base and help view at x=124 and
                            // the tip at x=108.
                            switch (position) {
                                case LEFT:
                                    arrowX = rowState.right +
                                        arrowSize.x + arrowDistance;
                                    break;
                                case RIGHT:
                                    arrowX = rowState.left -
                                        arrowSize.x - arrowDistance;
                                    break;
                                case TOP:
                                    arrowY = rowState.bottom +
                                        arrowSize.y + arrowDistance;
                                    break;
                                default:
                                    arrowY = rowState.top -
                                        arrowSize.y - arrowDistance;
                                    break;
                            }
                        }

                        // updating cursor
                        rowState.setLine(childView, childMarginLayoutParams, position);
                    } else continue;
                }
                tailLayoutParams = tailParams;
            }

            // Moves the anchor past this row: to the head's outer side plus its margin when
            // packed, or by one cell when EVEN.
            if (tailLayoutParams != null) {
                rowState.spreadRow(
                    position.isHorizontal,
                    tailLayoutParams,
                    primaryMeasure,
                    repartition,
                    true
                );
            }
        }

        // The help view is placed first along the edge, centred on the arrow point and kept inside
        // the layout, then across the edge, starting at the arrow base.
        if (viewsByKey != null) {
            int teamLeft = 0;
            int teamTop = 0;
            int teamRight = 0;
            int teamBottom = 0;

            if (position.isHorizontal) {
                // Centring is clamped to 0 on the start side, then shifted back by any overflow at
                // the far side. In a 1080 px layout, a 400 px view at arrowX 1000 goes from
                // 800..1200 to 680..1080.
                teamLeft = Math.max(0, arrowX - viewsByKey.second.getMeasuredWidth() / 2);
                teamRight = teamLeft + viewsByKey.second.getMeasuredWidth();
                if (teamRight > getMeasuredWidth()) {
                    final int diff = teamRight - getMeasuredWidth();
                    teamRight -= diff;
                    teamLeft -= diff;
                }
            } else {
                teamTop = Math.max(0, arrowY - viewsByKey.second.getMeasuredHeight() / 2);
                teamBottom = teamTop + viewsByKey.second.getMeasuredHeight();
                if (teamBottom > getMeasuredHeight()) {
                    final int diff = teamBottom - getMeasuredHeight();
                    teamTop -= diff;
                    teamBottom -= diff;
                }
            }

            // The help view starts at the arrow base, on the side away from the button.
            switch (position) {
                case LEFT:
                    teamLeft = arrowX;
                    teamRight = teamLeft + viewsByKey.second.getMeasuredWidth();
                    break;
                case RIGHT:
                    teamRight = arrowX;
                    teamLeft = teamRight - viewsByKey.second.getMeasuredWidth();
                    break;
                case TOP:
                    teamTop = arrowY;
                    teamBottom = teamTop + viewsByKey.second.getMeasuredHeight();
                    break;
                default:
                    teamBottom = arrowY;
                    teamTop = teamBottom - viewsByKey.second.getMeasuredHeight();
                    break;
            }
            viewsByKey.second.layout(teamLeft, teamTop, teamRight, teamBottom);

            // Each triangle's tip is arrowSize away from the base line at the arrow point and
            // points back toward the button. The base is arrowSize wide and centred on the point.
            arrowPath.reset();
            switch (position) {
                case LEFT:
                    arrowPath.moveTo(arrowX - arrowSize.x, arrowY);
                    arrowPath.lineTo(
                        arrowX,
                        arrowY - arrowSize.y / 2
                    );
                    arrowPath.lineTo(
                        arrowX,
                        arrowY + arrowSize.y / 2
                    );
                    break;
                case RIGHT:
                    arrowPath.moveTo(arrowX + arrowSize.x, arrowY);
                    arrowPath.lineTo(
                        arrowX,
                        arrowY - arrowSize.y / 2
                    );
                    arrowPath.lineTo(
                        arrowX,
                        arrowY + arrowSize.y / 2
                    );
                    break;
                case TOP:
                    arrowPath.moveTo(arrowX, arrowY - arrowSize.y);
                    arrowPath.lineTo(arrowX - arrowSize.x / 2, arrowY);
                    arrowPath.lineTo(arrowX + arrowSize.x / 2, arrowY);
                    break;
                default:
                    arrowPath.moveTo(arrowX, arrowY + arrowSize.y);
                    arrowPath.lineTo(arrowX - arrowSize.x / 2, arrowY);
                    arrowPath.lineTo(arrowX + arrowSize.x / 2, arrowY);
                    break;
            }
            arrowPath.close();
        } else {
            // With no help view the path is emptied, so draw skips the arrow.
            arrowPath.reset();
        }

        // Anchors are placed from the offsets recorded when each ViewAnchor was built, keeping the
        // view's current measured size.
        for (final ViewAnchor anchor : anchors) {
            final int childHeight = anchor.view.getMeasuredHeight();
            final int childWidth = anchor.view.getMeasuredWidth();

            final int childTop, childLeft;
            switch (position) {
                case LEFT:
                case TOP:
                    childLeft = anchor.offsetX;
                    childTop = anchor.offsetY;
                    break;
                case RIGHT:
                    // Mirrors ViewAnchor, where offsetX was width minus right. With an unchanged
                    // primaryMeasure.width this gives back the old left. If the width grew by 40
                    // px, the view moves right by 40 px and keeps its distance to the right side.
                    childLeft = primaryMeasure.width - anchor.offsetX - childWidth;
                    childTop = anchor.offsetY;
                    break;
                case BOTTOM:
                    childLeft = anchor.offsetX;
                    // Same mirroring along the height for BOTTOM.
                    childTop = primaryMeasure.height - anchor.offsetY - childHeight;
                    break;
                default:
                    throw new IllegalArgumentException("Unsuported position : " + position);
            }
            anchor.view.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    /**
     * The arrow is painted after super.draw, on top of the background and children.
     */
    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        if (!arrowPath.isEmpty()) {
            canvas.drawPath(arrowPath, arrowPaint);
        }
    }

    /**
     * Used for children added without layout params, so the result depends on position at the
     * moment of adding. TOP and BOTTOM give wrap width and full height; LEFT and RIGHT give full
     * width and wrap height. Both negative sizes make measureRows pass the parent's spec through.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        if (position.isHorizontal) {
            return new MarginLayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.FILL_PARENT
            );
        } else return new MarginLayoutParams(
            LayoutParams.FILL_PARENT,
            LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * Reads sizes and margins from the XML layout attributes.
     */
    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Anything that is not MarginLayoutParams is rejected, and the framework converts it through
     * generateLayoutParams(LayoutParams). This keeps the MarginLayoutParams casts in measure and
     * layout valid.
     */
    @Override
    protected boolean checkLayoutParams(final LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /**
     * Only width and height are copied from a plain LayoutParams, so the margins start at 0.
     */
    @Override
    protected LayoutParams generateLayoutParams(final LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Ordinal order is what the clamped position attribute maps to: 0 LEFT, 1 RIGHT, 2 TOP, 3
     * BOTTOM.
     */
    public enum EdgePosition {
        LEFT(false),
        RIGHT(false),
        TOP(true),
        BOTTOM(true);

        /**
         * True when the edge runs horizontally (TOP, BOTTOM). Rows then sit side by side along x
         * and each row's views stack along y; false swaps both.
         */
        private final boolean isHorizontal;

        EdgePosition(final boolean isHorizontal) {
            this.isHorizontal = isHorizontal;
        }
    }

    /**
     * EVEN splits the edge length into equal cells, one per row. START and END pack rows one after
     * another; END starts from the far end (right or bottom), which also reverses the visiting
     * order in onLayout.
     */
    public enum Repartition {
        EVEN, START, END
    }

    /**
     * A button view with its optional label and its key.
     */
    public static final class ButtonItem {

        public final View view;
        private final TextView label;
        private final ControlButton key;

        public ButtonItem(
            final View view,
            final TextView label,
            final ControlButton key
        ) {
            this.view = view;
            this.label = label;
            this.key = key;
        }

        /**
         * Static accessor used throughout; a null item throws NullPointerException.
         */
        public static View getView(final ButtonItem item) {
            return item.view;
        }
    }

    /**
     * Integer constants rather than an enum. setExpandPolicy accepts any int, and only FILL
     * changes measuring, so any other value behaves as WRAP.
     */
    public static final class ExpandPolicy {

        public static final int WRAP = 1;
        public static final int FILL = 2;
        private static final int[] VALUES = new int[]{
            WRAP, FILL
        };

        protected ExpandPolicy() {
        }
    }

    /**
     * Measured sizes of a group of rows and the bounds they are laid out in.
     */
    public static final class Dimensions {

        /**
         * The lead fields cover the band of row heads, while width and height cover whole rows.
         * Along the edge both add up over rows; across it the largest row wins.
         */
        private int leadWidth;
        private int width;
        private int leadHeight;
        private int height;
        /**
         * The inner fields are band bounds in layout coordinates. Only setInner in onLayout sets
         * them, and reset keeps them.
         */
        private int innerWidth;
        private int innerHeight;
        private int innerLeft;
        private int innerRight;
        private int innerTop;
        private int innerBottom;

        private Dimensions() {
        }

        /**
         * Derives innerWidth and innerHeight from the corners; RowState.setup later divides these
         * into cells.
         */
        void setInner(int left, int top, int right, int bottom) {
            this.innerLeft = left;
            this.innerTop = top;
            this.innerRight = right;
            this.innerBottom = bottom;
            this.innerWidth = right - left;
            this.innerHeight = bottom - top;
        }

        /**
         * At LEFT, two rows with lead widths 48 and 60 and lead heights 50 and 40 give leadWidth
         * 60 and leadHeight 90.
         */
        void accumulate(
            final int rowLeadWidth,
            final int rowLeadHeight,
            final int rowWidth,
            final int rowHeight,
            final EdgePosition position
        ) {
            if (position.isHorizontal) {
                leadWidth += rowLeadWidth;
                width += rowWidth;
            } else {
                leadWidth = Math.max(leadWidth, rowLeadWidth);
                width = Math.max(width, rowWidth);
            }
            if (position.isHorizontal) {
                leadHeight = Math.max(leadHeight, rowLeadHeight);
                height = Math.max(height, rowHeight);
            } else {
                leadHeight += rowLeadHeight;
                height += rowHeight;
            }
        }

        void reset() {
            leadWidth = 0;
            width = 0;
            leadHeight = 0;
            height = 0;
        }
    }

    /**
     * Remembers a view's position as offsets from the side where the edge is, so onLayout can put
     * it back at the same distance from that side after the size changes.
     */
    public static final class ViewAnchor {
        private final View view;
        private final int offsetX, offsetY;

        /**
         * @param view       To represent.
         * @param dimensions Measured sizes the offsets are taken from.
         * @param position   Edge the layout is attached to.
         */
        public ViewAnchor(final View view, final Dimensions dimensions, final EdgePosition position) {
            // Offsets come from the view's current layout position, which is 0 before the view's
            // first layout.
            this.view = view;
            switch (position) {
                case LEFT:
                    offsetX = view.getLeft();
                    offsetY = view.getTop();
                    break;
                case RIGHT:
                    // For RIGHT, the x offset is the distance from the view's right edge to
                    // dimensions.width: 20 for a 300 px width and a view ending at 280.
                    offsetX = dimensions.width - view.getRight();
                    offsetY = view.getTop();
                    break;
                case TOP:
                    offsetX = view.getLeft();
                    offsetY = view.getTop();
                    break;
                case BOTTOM:
                    offsetX = view.getLeft();
                    offsetY = dimensions.height - view.getBottom();
                    break;
                default:
                    throw new IllegalArgumentException("Unsuported position : " + position);
            }
        }
    }

    /**
     * Cursor state used while laying out the rows.
     */
    private static final class RowState {

        /**
         * Width and height of one row's cell; EVEN with more than one row divides one of them by
         * the row count.
         */
        private int cellSize;
        private int crossSize;
        /**
         * Corner of the current cell on the leading side (left or right for x, top or bottom for
         * y); spreadRow advances it after each row.
         */
        private int anchorX;
        private int anchorY;
        /**
         * Rectangle of the current row's head, without margins.
         */
        private int left, right, top, bottom;
        /**
         * Rectangle of the last placed non-head view. After setLine, it is the line at the
         * previous view's outer side that the next view starts from.
         */
        private int lineLeft, lineRight, lineTop, lineBottom;
        private boolean leadingX;
        private boolean leadingY;
        private boolean spreadCrossAxis;
        private boolean spreadMainAxis;

        /**
         * With EVEN at TOP and a 900x96 inner band split over 3 rows, cells are 300x96 and the
         * anchor starts at the band's top-left. With one row, or with START or END, the cell is
         * the whole band.
         */
        void setup(
            final int rowCount,
            final boolean isHorizontal,
            final Dimensions dimensions,
            final EdgePosition position,
            final Repartition repartition
        ) {
            if (rowCount > 1 && repartition.equals(Repartition.EVEN)) {
                if (isHorizontal) {
                    cellSize = dimensions.innerWidth / rowCount;
                    crossSize = dimensions.innerHeight;
                } else {
                    cellSize = dimensions.innerWidth;
                    crossSize = dimensions.innerHeight / rowCount;
                }
            } else {
                cellSize = dimensions.innerWidth;
                crossSize = dimensions.innerHeight;
            }
            // leadingX is false only for RIGHT, or for END at TOP or BOTTOM. leadingY is false
            // only for BOTTOM, or for END at LEFT or RIGHT. A false flag starts the cursor at the
            // right or bottom and works backwards.
            leadingX = position.equals(EdgePosition.LEFT) || (
                !repartition.equals(Repartition.END) &&
                    !position.equals(EdgePosition.RIGHT)
            );
            leadingY = position.equals(EdgePosition.TOP) || (
                !repartition.equals(Repartition.END) &&
                    !position.equals(EdgePosition.BOTTOM)
            );
            // spreadMainAxis centres heads vertically within crossSize, and spreadCrossAxis
            // centres them horizontally within cellSize. Outside EVEN only the axis across the
            // edge is centred; the axis along the edge is packed against the anchor.
            spreadMainAxis = repartition.equals(Repartition.EVEN) ||
                position.isHorizontal;
            spreadCrossAxis = repartition.equals(Repartition.EVEN) ||
                !position.isHorizontal;
            anchorX = leadingX ? dimensions.innerLeft : dimensions.innerRight;
            anchorY = leadingY ? dimensions.innerTop : dimensions.innerBottom;
        }

        /**
         * Turns the view's just-laid-out bounds plus margins into a zero-thickness line on its
         * side away from the edge. At LEFT, a view spanning x 10..58 with a 4 px right margin
         * gives lineLeft = lineRight = 62 and keeps its vertical span, so the next view centres on
         * it.
         */
        void setLine(
            final View view,
            final MarginLayoutParams marginLayoutParams,
            final EdgePosition position
        ) {
            lineLeft = view.getLeft() - marginLayoutParams.leftMargin;
            lineRight = view.getRight() + marginLayoutParams.rightMargin;
            lineBottom = view.getBottom() + marginLayoutParams.bottomMargin;
            lineTop = view.getTop() - marginLayoutParams.topMargin;
            switch (position) {
                case LEFT:
                    lineLeft = lineRight;
                    break;
                case RIGHT:
                    lineRight = lineLeft;
                    break;
                case TOP:
                    lineTop = lineBottom;
                    break;
                case BOTTOM:
                    lineBottom = lineTop;
                    break;
            }
        }

        /**
         * For a head with EVEN at TOP, anchorX 300, cellSize 300 and a 100 px wide view: left =
         * 300 + 150 - 50 = 400 and right = 500. Non-head views are placed only from the line
         * rectangle.
         */
        void placeChild(
            final View child,
            final MarginLayoutParams marginLayoutParams,
            final EdgePosition position,
            final int indexInRow
        ) {
            final boolean isHead = indexInRow == 0;
            if (isHead) {
                if (spreadCrossAxis) {
                    if (leadingX) {
                        left = anchorX + cellSize / 2 - child.getMeasuredWidth() / 2;
                    } else {
                        right = anchorX - cellSize / 2 + child.getMeasuredWidth() / 2;
                    }
                } else if (leadingX) {
                    left = anchorX + marginLayoutParams.leftMargin;
                } else {
                    right = anchorX - marginLayoutParams.rightMargin;
                }
                if (leadingX) {
                    right = left + child.getMeasuredWidth();
                } else {
                    left = right - child.getMeasuredWidth();
                }

                if (spreadMainAxis) {
                    if (leadingY) {
                        top = anchorY + crossSize / 2 - child.getMeasuredHeight() / 2;
                    } else {
                        bottom = anchorY - crossSize / 2 + child.getMeasuredHeight() / 2;
                    }
                } else if (leadingY) {
                    top = anchorY + marginLayoutParams.topMargin;
                } else {
                    bottom = anchorY - marginLayoutParams.bottomMargin;
                }
                if (leadingY) {
                    bottom = top + child.getMeasuredHeight();
                } else {
                    top = bottom - child.getMeasuredHeight();
                }
                // These clamps run after centring. A left side below the left margin, measured
                // from x 0 rather than from the anchor, pushes the head right, so left -4 with an
                // 8 px margin becomes 8. A right side closer than the right margin to anchorX +
                // cellSize pushes it left; the vertical checks do the same.
                if (left < marginLayoutParams.leftMargin) {
                    final int diff = marginLayoutParams.leftMargin - left;
                    left += diff;
                    right += diff;
                }
                if (anchorX + cellSize - right < marginLayoutParams.rightMargin) {
                    final int diff = marginLayoutParams.rightMargin - (anchorX + cellSize -
                        right);
                    left -= diff;
                    right -= diff;
                }
                if (top < marginLayoutParams.topMargin) {
                    final int diff = marginLayoutParams.topMargin - top;
                    top += diff;
                    bottom += diff;
                }
                if (anchorY + crossSize - bottom < marginLayoutParams.bottomMargin) {
                    final int diff = marginLayoutParams.bottomMargin - (anchorY + crossSize -
                        bottom);
                    top -= diff;
                    bottom -= diff;
                }
            } else {
                // A non-head view is centred on the line's middle across its stacking direction
                // and starts one margin past the line along it.
                final int lineCenterY = lineTop + (lineBottom - lineTop) / 2;
                final int lineCenterX = lineLeft + (lineRight - lineLeft) / 2;
                final int halfChildHeight = child.getMeasuredHeight() / 2;
                final int halfChildWidth = child.getMeasuredWidth() / 2;
                switch (position) {
                    case LEFT:
                        lineLeft += marginLayoutParams.leftMargin;
                        lineRight = lineLeft + child.getMeasuredWidth();
                        lineBottom = lineCenterY + halfChildHeight;
                        lineTop = lineCenterY - halfChildHeight;
                        break;
                    case RIGHT:
                        lineRight -= marginLayoutParams.rightMargin;
                        lineLeft = lineRight - child.getMeasuredWidth();
                        lineBottom = lineCenterY + halfChildHeight;
                        lineTop = lineCenterY - halfChildHeight;
                        break;
                    case TOP:
                        lineTop += marginLayoutParams.topMargin;
                        lineBottom = lineTop + child.getMeasuredHeight();
                        lineRight = lineCenterX + halfChildWidth;
                        lineLeft = lineCenterX - halfChildWidth;
                        break;
                    case BOTTOM:
                        lineBottom -= marginLayoutParams.bottomMargin;
                        lineTop = lineBottom - child.getMeasuredHeight();
                        lineRight = lineCenterX + halfChildWidth;
                        lineLeft = lineCenterX - halfChildWidth;
                        break;
                }
            }
        }

        /**
         * For packed rows, the anchor moves to the head's outer side plus its margin. At TOP with
         * START, a head spanning 8..108 with an 8 px right margin sets anchorX to 116. For EVEN,
         * it moves by one cell.
         */
        void spreadRow(
            final boolean isHorizontal,
            final MarginLayoutParams marginLayoutParams,
            final Dimensions dimensions,
            final Repartition repartition,
            final boolean updateRowAnchor
        ) {
            if (updateRowAnchor) {
                if (!repartition.equals(Repartition.EVEN)) {
                    if (isHorizontal) {
                        anchorX = leadingX ? right + marginLayoutParams.rightMargin : left - marginLayoutParams.leftMargin;
                    } else {
                        anchorY = leadingY ? bottom + marginLayoutParams.bottomMargin : top - marginLayoutParams.topMargin;
                    }
                } else if (isHorizontal) {
                    // The min and max keep the anchor within the band's bounds.
                    anchorX = leadingX ? Math.min(anchorX + cellSize, dimensions.innerRight) : Math.max(anchorX - cellSize, dimensions.innerLeft);
                } else {
                    anchorY = leadingY ? Math.min(anchorY + crossSize, dimensions.innerBottom) : Math.max(anchorY - crossSize, dimensions.innerTop);
                }
            }
        }
    }

    /**
     * Bounds computed for a label next to its button.
     */
    private static final class Bounds {

        private int left, right, top, bottom;

        /**
         * Labels sit against the side of the label band that touches the button band, offset by
         * their margin, and are centred on the head in the other direction.
         */
        void layoutAround(
            final RowState rowState,
            final Dimensions dimensions,
            final View label,
            final MarginLayoutParams marginLayoutParams,
            final EdgePosition position
        ) {
            final int centerY = rowState.top + (rowState.bottom - rowState.top) / 2;
            final int centerX = rowState.left + (rowState.right - rowState.left) / 2;
            switch (position) {
                case LEFT:
                    left = dimensions.innerLeft + marginLayoutParams.leftMargin;
                    top = centerY - label.getMeasuredHeight() / 2;
                    right = left + label.getMeasuredWidth();
                    bottom = top + label.getMeasuredHeight();
                    break;
                case RIGHT:
                    right = dimensions.innerRight - marginLayoutParams.rightMargin;
                    top = centerY - label.getMeasuredHeight() / 2;
                    left = right - label.getMeasuredWidth();
                    bottom = top + label.getMeasuredHeight();
                    break;
                case TOP:
                    left = centerX - label.getMeasuredWidth() / 2;
                    top = dimensions.innerTop + marginLayoutParams.topMargin;
                    right = left + label.getMeasuredWidth();
                    bottom = top + label.getMeasuredHeight();
                    break;
                default:
                    left = centerX - label.getMeasuredWidth() / 2;
                    bottom = dimensions.innerBottom - marginLayoutParams.bottomMargin;
                    right = left + label.getMeasuredWidth();
                    top = bottom - label.getMeasuredHeight();
                    break;
            }
        }
    }

    /**
     * Receives the measured content size of the layout.
     */
    public interface SizeListener {

        /**
         * width and height are the content size, at least the suggested minimum, and leave out the
         * help view and arrow.
         */
        void onSizeChanged(int width, int height);
    }
}
