/*
 * Shows a photo with tappable point markers placed on it. setPhoto starts two Glide loads. One
 * measures the full image to get the CENTER_CROP scale and cropped offset, then calls reload. The
 * other displays the image and moves mode to READY or EMPTY. reload turns the adapter's points
 * from photo pixels into Hotspots in view pixels, and onDraw paints them only while mode is READY.
 * Touch marks a hotspot as pressed while a finger is down. A tap toggles the adapter's selected
 * key and notifies selectionListeners. accept sets the selection from outside without notifying
 * anyone.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.renderscript.Float2;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.geometry.IntVector2;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InteractiveImageView extends TalrerelImageView implements PhotoPointCallback {

    /**
     * Indexed by PointState value minus one. A null entry draws no image for that state. The first
     * non-null one, in NORMAL, PRESSED, SELECTED order, also sets the hotspot size in reload.
     */
    public final Drawable[] stateDrawables = new Drawable[PointState.VALUES.length];
    /**
     * Holds one outline paint per PointState, with the same minus-one index, filled in initView.
     */
    private final Paint[] paints = new Paint[PointState.VALUES.length];
    /**
     * Any notifyChanged on the current adapter rebuilds the hotspots from its points.
     */
    private final DataSetObserver adapterObserver = new DataSetObserver() {

        @Override
        public final void onChanged() {

            super.onChanged();
            reload();
        }
    };
    /**
     * Uses the same keys as adapter.points, with values in view coordinates. It is emptied by
     * setPhoto and loadPhoto and refilled only by reload.
     */
    private final Map<Integer, Hotspot> hotspots = new HashMap<>();
    /**
     * Holds the intrinsic size of the loaded photo in its own pixels. It is set in the measuring
     * callback and read there to compute scale and photoOffset.
     */
    private final IntVector2 photoSize = new IntVector2(0, 0);
    /**
     * Receives selection changes made by taps only; accept does not notify it.
     */
    public final Set<PhotoPointObserver> selectionListeners = new HashSet<>();
    /**
     * Holds one of the ViewState constants.
     */
    private int mode;
    private String photoUrl;
    private GestureDetectorCompat gestureDetector;
    private PointAdapter adapter;
    /**
     * Holds the photo pixels cropped off the left (x) or the top (y) by CENTER_CROP. reload
     * subtracts it before scaling.
     */
    private final IntVector2 photoOffset = new IntVector2(0, 0);
    /**
     * View pixels per photo pixel, the larger of the two axis ratios.
     */
    private float scale = 1.0f;

    public InteractiveImageView(final Context context) {

        super(context);
        initView();
    }

    public InteractiveImageView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        initView();
    }

    public InteractiveImageView(final Context context, final AttributeSet attrs,
                                final int defStyle) {

        super(context, attrs, defStyle);
        initView();
    }

    public void setPhoto(String file) {

        photoUrl = file;
        hotspots.clear();

        // IDLE only marks PENDING. EMPTY and READY move to LOADING and load. LOADING loads again
        // for the new file. PENDING changes nothing.
        switch (mode) {
            case ViewState.IDLE:
                mode = ViewState.PENDING;
                break;
            case ViewState.EMPTY:
                mode = ViewState.LOADING;
                loadPhoto();
                break;
            case ViewState.LOADING:
                loadPhoto();
                break;
            case ViewState.READY:
                mode = ViewState.LOADING;
                loadPhoto();
                break;
        }
    }

    public void setAdapter(PointAdapter adapter) {

        // The old adapter is unregistered so its later changes no longer rebuild this view.
        if (this.adapter != null)
            this.adapter.unregisterObserver(adapterObserver);

        this.adapter = adapter;
        this.adapter.registerObserver(adapterObserver);
        // This triggers adapterObserver, so reload builds hotspots for the new adapter's points
        // straight away.
        this.adapter.notifyChanged();
    }

    @Override
    public final void accept(Optional<PhotoPointOfInformation> model) {

        // Sets the selection from outside. The key is kept only when model.isPresent() holds and the id of
        // model.get() is among the adapter's points; otherwise the selection is cleared. Unlike a
        // tap, this never notifies selectionListeners.
        if (adapter != null)
            if (model.isPresent()) {

                if (adapter.points.containsKey(model.get().getId()))
                    adapter.selectedKey = model.get().getId();
                else
                    adapter.selectedKey = -1;
            }
            else
                adapter.selectedKey = -1;

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean handled;
        // The gesture detector sees every event first, so on ACTION_UP a tap is handled before the
        // pressed state is cleared below.
        gestureDetector.onTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = ev.getX(), y = ev.getY();

                // Only the first hotspot whose touch bounds contain the point is pressed, and
                // HashMap order decides between overlapping ones. DOWN is reported as handled
                // either way, so the rest of the gesture keeps arriving.
                if (adapter != null)
                    for (Map.Entry<Integer, Hotspot> hotspot : hotspots.entrySet()) {
                        if (hotspot.getValue().touchBounds.contains((int) x, (int) y)) {
                            adapter.pressedKey = hotspot.getKey();
                            invalidate();
                            break;
                        }
                    }
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Resets only pressedKey; a selection made by a tap stays.
                handled = clearSelection();
                break;
            default:
                // Other actions, such as ACTION_MOVE, go to the superclass.
                handled = super.onTouchEvent(ev);
        }

        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (adapter != null)
            switch (mode) {
                // Markers are drawn over the photo only after it has loaded; in any other mode
                // only the superclass drawing shows.
                case ViewState.READY:
                    for (Map.Entry<Integer, Hotspot> hotspot : hotspots.entrySet()) {

                        final int pressed = hotspot.getKey();
                        int pressedState = PointState.NORMAL;

                        // Pressed takes priority, so a hotspot that is both pressed and selected
                        // uses the PRESSED paint and drawable.
                        if (pressed == adapter.pressedKey)
                            pressedState = PointState.PRESSED;
                        else if (pressed == adapter.selectedKey)
                            pressedState = PointState.SELECTED;

                        // Draw outline
                        canvas.drawPath(hotspot.getValue().outline, paints[pressedState - 1]);

                        // Draw the state drawable if one is set
                        if (stateDrawables[pressedState - 1] != null) {

                            // The drawable is resized to this hotspot's drawBounds before each
                            // draw, because one drawable instance is shared by all hotspots in
                            // that state.
                            stateDrawables[pressedState - 1].setBounds(hotspot.getValue().drawBounds);
                            stateDrawables[pressedState - 1].draw(canvas);
                        }
                    }
                    break;
            }
    }

    private void initView() {

        mode = ViewState.IDLE;

        // CENTER_CROP is what the scale and offset computed in loadPhoto assume.
        setScaleType(ScaleType.CENTER_CROP);

        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {

            // Returning true keeps the detector tracking the gesture, so it can report
            // onSingleTapUp.
            @Override
            public final boolean onDown(MotionEvent e) {

                return true;
            }

            // Tapping the selected hotspot clears the selection and reports Optional.absent(). Tapping
            // another hotspot selects it and reports its point. Tapping outside all hotspots
            // clears the selection. Returns false only without an adapter.
            @Override
            public final boolean onSingleTapUp(MotionEvent e) {

                float x = e.getX(), y = e.getY();

                if (adapter != null) {

                    for (Map.Entry<Integer, Hotspot> hotspot : hotspots.entrySet())
                        if (hotspot.getValue().touchBounds.contains((int) x, (int) y)) {
                            if (adapter.selectedKey == hotspot.getKey()) {
                                adapter.selectedKey = -1;
                                for (PhotoPointObserver listener : selectionListeners)
                                    listener.notifySelection(Optional.of(InteractiveImageView.this),
                                                             Optional.absent());
                            }
                            else {

                                // A hotspot key no longer in adapter.points clears the selection,
                                // and fromNullable then reports Optional.absent() to listeners.
                                if (adapter.points.containsKey(hotspot.getKey()))
                                    adapter.selectedKey = hotspot.getKey();
                                else
                                    adapter.selectedKey = -1;

                                for (PhotoPointObserver listener : selectionListeners)
                                    listener.notifySelection(Optional.of(InteractiveImageView.this),
                                                             Optional.fromNullable(adapter.points.get(hotspot.getKey())));
                            }

                            invalidate();
                            return true;
                        }

                    // Reached when the tap hit no hotspot; the selection is cleared without
                    // invalidate.
                    adapter.selectedKey = -1;
                    for (PhotoPointObserver listener : selectionListeners)
                        listener.notifySelection(Optional.of(InteractiveImageView.this), Optional.absent());
                    return true;
                }
                return false;
            }
        });

        // Prepare paints for points
        paints[PointState.NORMAL - 1] = new Paint();
        // Paints are indexed by PointState value minus one, matching onDraw and stateDrawables.
        paints[PointState.NORMAL - 1].setColor(TextUtils2.getColor(getContext(), R.color.icons_trend_poi));
        paints[PointState.NORMAL - 1].setAntiAlias(true);

        paints[PointState.PRESSED - 1] = new Paint();
        paints[PointState.PRESSED - 1].setColor(TextUtils2.getColor(getContext(),
                                                          R.color.icons_trend_poi_pressed));
        paints[PointState.PRESSED - 1].setAntiAlias(true);

        paints[PointState.SELECTED - 1] = new Paint();
        paints[PointState.SELECTED - 1].setColor(TextUtils2.getColor(getContext(),
                                                           R.color.icons_trend_poi_activated));
        paints[PointState.SELECTED - 1].setAntiAlias(true);

        // Move out of the initial state
        switch (mode) {
            // The switch is entered with mode IDLE set above, so the view becomes EMPTY and shows
            // the plain background colour until setPhoto loads something.
            case ViewState.IDLE:
                mode = ViewState.EMPTY;
                setBackgroundColor(TextUtils2.getColor(getContext(), R.color.background));
                break;
            case ViewState.LOADING:
                loadPhoto();
                break;
            case ViewState.PENDING:
                mode = ViewState.LOADING;
                loadPhoto();
                break;
            case ViewState.READY:
                mode = ViewState.LOADING;
                loadPhoto();
                break;
        }
    }

    /**
     * Always returns true, so ACTION_UP and ACTION_CANCEL are always reported as handled.
     */
    private boolean clearSelection() {

        if (adapter != null) {
            adapter.pressedKey = -1;
            invalidate();
        }
        return true;
    }

    private void loadPhoto() {

        // The background colour shows and the old hotspots are dropped while the new photo loads,
        // so stale markers are not drawn.
        setBackgroundColor(TextUtils2.getColor(getContext(), R.color.background));
        hotspots.clear();

        final String requestedUrl = photoUrl;
        com.bumptech.glide.Glide.with(getContext())
                              .load(FileCache.resolvePath(photoUrl))
                              .apply(imageOptions)
                              .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {

                                  @Override
                                  public final void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> anim) {

                                      // A newer photo was set while this one was loading.
                                      if (!ObjectUtils.equal(requestedUrl, photoUrl))
                                          return;
                                      // The measuring request uses dontTransform, so these sizes
                                      // are the image's own pixels.
                                      photoSize.set(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                                      // Compute scale
                                      Float2 scales = new Float2(1.0f, 1.0f);
                                      // For example, with a 1000×500 view and a 2000×2000 photo,
                                      // the scales are 0.5 and 0.25, so scale is 0.5 and the photo
                                      // fills 1000×1000 view pixels.
                                      scales.x = (float) InteractiveImageView.this.getWidth() / photoSize.x;
                                      scales.y = (float) InteractiveImageView.this.getHeight() / photoSize.y;
                                      scale = Math.max(scales.x, scales.y);
                                      photoOffset.set(0, 0);

                                      // A larger x scale means rows are cropped. In the example
                                      // the ratio is 0.5, actualHeight is ceil(2000×0.5)=1000 and
                                      // offset.y is (2000−1000)/2=500 photo rows off the top. The
                                      // else branch crops columns the same way.
                                      if (scales.x > scales.y) {
                                          float ratio = scales.y / scales.x;
                                          int actualHeight = (int) Math.ceil(photoSize.y * ratio);
                                          photoOffset.y = (photoSize.y - actualHeight) / 2;

                                      }
                                      else {
                                          float ratio = scales.x / scales.y;
                                          int actualWidth = (int) Math.ceil(photoSize.x * ratio);
                                          photoOffset.x = (photoSize.x - actualWidth) / 2;
                                      }

                                      reload();
                                  }
                              });

        // A second request puts the image into the view itself, with a one-tenth thumbnail first.
        // placeholderOptions supplies a 0.75 size multiplier and the error drawable.
        com.bumptech.glide.Glide.with(getContext())
                              .load(FileCache.resolvePath(photoUrl))
                              .apply(placeholderOptions)
                              .thumbnail(0.1f)
                              .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {

                                  @Override
                                  public final boolean onResourceReady(Drawable resource, Object model,
                                                         com.bumptech.glide.request.target.Target<Drawable> target,
                                                         com.bumptech.glide.load.DataSource dataSource,
                                                         boolean isFirstResource) {

                                      // Any ready resource, the thumbnail included, sets READY and
                                      // removes the background. Returning false lets Glide still
                                      // deliver it to the view.
                                      mode = ViewState.READY;
                                      ViewAnimations.setBackgroundKeepPadding(InteractiveImageView.this,
                                                                              null);
                                      return false;
                                  }

                                  @Override
                                  public final boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model,
                                                         com.bumptech.glide.request.target.Target<Drawable> target,
                                                         boolean isFirstResource) {

                                      // On failure the view goes back to EMPTY with the background
                                      // colour. Returning false lets Glide show the error
                                      // drawable.
                                      mode = ViewState.EMPTY;
                                      setBackgroundColor(TextUtils2.getColor(InteractiveImageView.this.getContext(),
                                                                   R.color.background));
                                      return false;
                                  }
                              })
                              .into(this);
    }

    /**
     * Rebuilds every hotspot from adapter.points using the current scale and photoOffset. It is
     * called by the adapter observer and after the photo is measured, so it must run again
     * whenever either changes.
     */
    public final void reload() {

        hotspots.clear();

        if (adapter != null)
            for (Map.Entry<Integer, PhotoPointOfInformation> entry : adapter.points.entrySet()) {

                Hotspot spot = new Hotspot();
                IntVector2 location = entry.getValue().getLocation();
                // Converts from photo to view pixels. With the example above, a point at
                // (1000,1000) becomes ((1000−0)×0.5, (1000−500)×0.5) = (500,250), the centre of
                // the view.
                IntVector2 realLocation = new IntVector2((int) ((location.x - photoOffset.x) * scale), (int) ((location.y - photoOffset.y) * scale));

                // Select dimensions
                int width = 5, height = 5;

                // The size is 5×5 unless a state drawable exists, in which case the first non-null
                // one gives its intrinsic size.
                if (stateDrawables[PointState.NORMAL - 1] != null) {
                    width = stateDrawables[PointState.NORMAL - 1].getIntrinsicWidth();
                    height = stateDrawables[PointState.NORMAL - 1].getIntrinsicHeight();
                }
                else if (stateDrawables[PointState.PRESSED - 1] != null) {
                    width = stateDrawables[PointState.PRESSED - 1].getIntrinsicWidth();
                    height = stateDrawables[PointState.PRESSED - 1].getIntrinsicHeight();
                }
                else if (stateDrawables[PointState.SELECTED - 1] != null) {
                    width = stateDrawables[PointState.SELECTED - 1].getIntrinsicWidth();
                    height = stateDrawables[PointState.SELECTED - 1].getIntrinsicHeight();
                }

                // Outline
                spot.outline.addCircle(realLocation.x, realLocation.y, Math.max(width, height) / 1.5f, Path.Direction.CW);
                // The circle's radius is the larger side divided by 1.5. A 24×24 drawable gives
                // radius 16, so the outline is 32 pixels across.
                spot.outline.close();

                // Bounds
                spot.drawBounds.set(realLocation.x - width / 2, realLocation.y - height / 2,
                                    realLocation.x + width / 2, realLocation.y + height / 2);
                // drawBounds is centred using integer halves, so an odd width such as 25 gives 12
                // on each side and a box 24 pixels wide.
                RectF bounds = new RectF();
                spot.outline.computeBounds(bounds, false);
                // The touch area is the circle's bounding box truncated to whole pixels, so taps
                // in its corners also count.
                spot.touchBounds.set((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);

                hotspots.put(entry.getKey(), spot);
            }

        invalidate();
    }

    /**
     * Holds the per-point geometry built by reload: the image box, the rectangle tested for taps
     * and the circle outline.
     */
    private static final class Hotspot {

        private final Rect drawBounds = new Rect();
        private final Rect touchBounds = new Rect();
        private final Path outline = new Path();
    }

    /**
     * Constants for the view's loading state, starting at 1.
     */
    static final class ViewState {

        public static final int IDLE = 1;
        public static final int EMPTY = 2;
        public static final int LOADING = 3;
        public static final int PENDING = 4;
        public static final int READY = 5;
        private static final int[] VALUES = new int[] {IDLE, EMPTY, LOADING, PENDING, READY};

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] copyValues() {

            return VALUES.clone();
        }
    }

    /**
     * Constants for how a marker is drawn, starting at 1, so the arrays above use value minus one.
     */
    public static final class PointState {

        public static final int NORMAL = 1;
        public static final int PRESSED = 2;
        public static final int SELECTED = 3;
        private static final int[] VALUES = new int[] {NORMAL, PRESSED, SELECTED};
    }

    /**
     * Display options: the photo is requested at three quarters size, with the error drawable on
     * failure.
     */
    private static final com.bumptech.glide.request.RequestOptions placeholderOptions = new com.bumptech.glide.request.RequestOptions().sizeMultiplier(0.75f).error(R.drawable.placeholder_photo_error);
    private static final com.bumptech.glide.request.RequestOptions imageOptions = new com.bumptech.glide.request.RequestOptions().dontTransform();

    /**
     * Supplies the points to show. Editing points must be followed by notifyChanged, which makes
     * each registered view rebuild its hotspots.
     */
    public static final class PointAdapter extends DataSetObservable {

        /**
         * Holds the key of the hotspot under a finger, or -1 for none. Only the enclosing view
         * writes it and selectedKey.
         */
        private int pressedKey = -1;
        private int selectedKey = -1;
        public final Map<Integer, PhotoPointOfInformation> points = new HashMap<>();
    }
}
