package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.util.AttributeSet;

import com.talrerel.osmose.android.acovapro.R;

/**
 * A button with an extra "bookmarked" drawable state, so a state-list drawable can style
 * bookmarked items differently.
 */
public class BookmarkButton extends TalrerelButton {
    /**
     * Merged into the drawable state when bookmarked is true.
     */
    private static final int[] BOOKMARKED_STATE_SET = {
            R.attr.state_bookmarked
    };
    private boolean bookmarked;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public BookmarkButton(final Context context) {
        super(context);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * <p/>
     * <p/>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @see #BookmarkButton(Context, AttributeSet, int)
     */
    public BookmarkButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a
     * theme attribute. This constructor of View allows subclasses to use their
     * own base style when they are inflating. For example, a Button class's
     * constructor would call this version of the super class constructor and
     * supply <code>R.attr.buttonStyle</code> for <var>defStyleAttr</var>; this
     * allows the theme's button style to modify all of the base view attributes
     * (in particular its background) as well as the Button class's attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     * @see #BookmarkButton(Context, AttributeSet)
     */
    public BookmarkButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set whether or not this button should be drawn using its "bookmarked" state.
     *
     * @param bookmarked {@code true} if the button must be drawn using its "bookmarked"
     *                   state.
     */
    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
        // Makes the framework call onCreateDrawableState again, so the drawable picks up the new
        // state at once.
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One slot is reserved for the bookmarked attribute. mergeDrawableStates writes into the
        // array's free trailing slots, so without that slot the merge would not fit.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (bookmarked)
            mergeDrawableStates(drawableState, BOOKMARKED_STATE_SET);

        return drawableState;
    }
}
