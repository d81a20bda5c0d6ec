/*
 * Adapts the Android app to the AppSettings interface that the shared core calls. It answers
 * settings from resource values and stored preferences, asks for runtime permissions, starts the
 * visualization screen, lays out screen rectangles, saves images, and routes reports, toasts and
 * loading dialogs to the UI. One instance per process is published through the static instance
 * field. Activities register and unregister themselves through setActivity and clearActivity,
 * which fill two Optional slots that most UI-facing methods check first. Methods that drive the
 * configurator screen go through ControllerRegistry and throw IllegalStateException via
 * requireCallback when no configurator controller is registered.
 */
package com.talrerel.osmose.android.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.LinkActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.presenters.ConfiguratorController;
import com.talrerel.osmose.android.state.ControllerRegistry;
import com.talrerel.osmose.android.api.auth.OAuthException;
import com.talrerel.osmose.android.exceptions.CodedException;
import com.talrerel.osmose.android.exceptions.WrappedException;
import com.talrerel.osmose.android.opencv.ImgCorrection;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.ConnectivityUtils;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.DirectSenderSettings;
import com.talrerel.osmose.android.util.ImageFiles;
import com.talrerel.osmose.android.util.PermissionRequester;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.ResourceConstants;
import com.talrerel.osmose.android.util.ScreenshotOverlayModes;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.UrlOpener;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker;
import com.talrerel.osmose.core.project.quote.QuoteGenerator;
import com.talrerel.osmose.core.loader.RetryHandler;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;
import com.talrerel.osmose.tracking2.SensorListener;
import com.talrerel.osmose.tracking2.SensorTracker;
import com.talrerel.osmose.sensors.DeviceSensors;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraAnimator;
import com.talrerel.osmose.visualization.gdxengine.camera.OrbitCameraController;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.objects.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import retrofit2.adapter.rxjava2.HttpException;

public final class AndroidController implements AppSettings {

    /**
     * Assigned by the constructor and never reset here. The static setActivity and clearActivity
     * dereference it, so calling them before the controller exists throws NullPointerException.
     */
    public static AndroidController instance;
    /**
     * Holds the registered activity only when it implements CatalogActivityHost, and is absent
     * otherwise. Permission prompts, crouton messages, filters and reports need this host.
     */
    Optional<CatalogActivityHost> mainActivity = Optional.absent();
    /**
     * The most recently registered activity of any kind. It is used for intents, toasts, sensors,
     * URL opening and the connectivity check in failureFor.
     */
    Optional<Activity> currentActivity = Optional.absent();
    /**
     * The context passed at construction. Resource and preference lookups use it, so most settings
     * can be answered even when no activity is registered.
     */
    private final Context context;

    /**
     * Enforces a single instance at runtime: a second construction throws before anything is
     * overwritten, and the first one publishes itself into the static field.
     */
    AndroidController(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Controller implementation is already created.");
        }
        this.context = context;
        instance = this;
    }

    /**
     * A CatalogActivityHost also becomes mainActivity, and initOpenCv is called again on each such
     * registration. Any activity, host or not, then replaces currentActivity, so the last
     * registration wins even if the previous activity never called clearActivity.
     */
    public static void setActivity(Activity activity) {
        if (activity instanceof CatalogActivityHost) {
            instance.mainActivity = Optional.of((CatalogActivityHost) activity);
            // The exposure correction library loads once a host can show OpenCV's dialogs.
            ImgCorrection.initOpenCv(activity, () -> Log.d("AndroidController", "OpenCV loaded"),
                () -> Log.e("AndroidController", "OpenCV unavailable"));
        }
        instance.currentActivity = Optional.of(activity);
    }

    /**
     * Clears only the slots that still refer to this exact activity. A late call from an activity
     * that has already been replaced therefore leaves the newer registration in place. An absent
     * slot yields null from orNull for the comparison.
     */
    public static void clearActivity(Activity activity) {
        if (ObjectUtils.equal(instance.mainActivity.orNull(), activity)) {
            instance.mainActivity = Optional.absent();
        }
        if (ObjectUtils.equal(instance.currentActivity.orNull(), activity)) {
            instance.currentActivity = Optional.absent();
        }
    }

    /**
     * Guard placed before each get() on the registered configurator controller. It turns a missing
     * controller into an IllegalStateException with a message.
     */
    private void requireCallback() {
        if (!ControllerRegistry.INSTANCE.configuratorController.isPresent()) {
            throw new IllegalStateException("Callback implementation unavailable");
        }
    }

    @Override
    public boolean isConfigured() {
        return ControllerRegistry.INSTANCE.configuratorController.isPresent();
    }

    @Override
    public void loadPreferences(final Map<EditorPresenter.StateKey, Serializable> map) {
        if (!currentActivity.isPresent()) {
            throw new IllegalStateException("No activity currently running, cannot launch the configurator !");
        }
        // The runnable checks currentActivity again because it may run after the permission
        // answer, when the activity can already be gone.
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                if (currentActivity.isPresent()) {
                    Intent intent = new Intent(currentActivity.get(), VisualizationActivity.class);
                    LinkActivity.applyFlags(currentActivity.get(), intent);
                    for (Map.Entry<EditorPresenter.StateKey, Serializable> entry : map.entrySet()) {
                        intent.putExtra(entry.getKey().name(), entry.getValue());
                    }
                    currentActivity.get().startActivity(intent);
                }
            }
        };
        // When the requester returns true, the runnable runs immediately. Otherwise the runnable
        // stays with the requester, and starting the screen is left to it.
        if (PermissionRequester.requestCameraPermission(currentActivity.get(), runnable)) {
            runnable.run();
        }
    }

    @Override
    public Scheduler getScheduler() {
        // Core reactive work observes on the Android main thread.
        return AndroidSchedulers.mainThread();
    }

    @Override
    public Pair<RetryHandler.ErrorAction, Throwable> failureFor(Class cls, Throwable th) {
        int httpCode;
        Pair<RetryHandler.ErrorAction, Throwable> pair;
        if (OAuthException.isOAuthFailure(th)) {
            return new Pair<>(RetryHandler.ErrorAction.ERROR, th);
        }
        // The branch is chosen by cls rather than th's runtime class, so callers must pass the
        // class matching th for the cast to succeed.
        if (cls.equals(HttpException.class) || cls.equals(retrofit2.HttpException.class)) {
            httpCode = ((retrofit2.HttpException) th).code();
        } else if (cls.equals(CodedException.class)) {
            httpCode = ((CodedException) th).code;
        } else {
            httpCode = 0;
        }
        switch (httpCode) {
            // Only the 403 case wraps the throwable in WrappedException; 404 passes it through
            // unchanged.
            case 403:
                Log.e("CacheService", "Failed to download file", th);
                pair = new Pair<>(TalrerelApplication.isDebugMode() ? RetryHandler.ErrorAction.DEBUG_LOG_AND_CONTINUE :
                RetryHandler.ErrorAction.LOG_AND_CONTINUE, new WrappedException(th));
                break;
            case 404:
                Log.e("CacheService", "Failed to download file", th);
                pair = new Pair<>(TalrerelApplication.isDebugMode() ? RetryHandler.ErrorAction.DEBUG_LOG_AND_CONTINUE :
                RetryHandler.ErrorAction.LOG_AND_CONTINUE, th);
                break;
            default:
                // Without network, retrying is pointless
                pair = (!currentActivity.isPresent() || ConnectivityUtils.isOnline(currentActivity.get())) ? new Pair<>(RetryHandler.ErrorAction.RETRY, th) : new Pair<>(RetryHandler.ErrorAction.ERROR, th);
                break;
        }
        return pair;
    }

    @Override
    public boolean isDemoMode() {
        if (!mainActivity.isPresent()) {
            return false;
        }
        return PermissionRequester.requestCameraPhotoPermission(mainActivity.get(), new Runnable() {
            @Override
            public final void run() {
                mainActivity.get().showCrouton(new CroutonBuilder().setLayout(R.layout.crouton_message).setMessage(mainActivity.get().getString(R.string.permission_granted_camera_photo)).config);
            }
        });
    }

    @Override
    public boolean isStoreMode() {
        return mainActivity.isPresent() && PermissionRequester.requestWriteScreenshotPermission(mainActivity.get(), new Runnable() {
            @Override
            public final void run() {
                mainActivity.get().showCrouton(new CroutonBuilder().setLayout(R.layout.crouton_message).setMessage(mainActivity.get().getString(R.string.permission_granted_write_screenshot)).config);
            }
        });
    }

    @Override
    public boolean isAdvancedSelection() {
        return mainActivity.isPresent() && PermissionRequester.requestWriteProjectPermission(mainActivity.get(), new Runnable() {
            @Override
            public final void run() {
                mainActivity.get().showCrouton(new CroutonBuilder().setLayout(R.layout.crouton_message).setMessage(mainActivity.get().getString(R.string.permission_granted_write_project)).config);
            }
        });
    }

    @Override
    public boolean isMagnetismEnabled() {
        return mainActivity.isPresent() && PermissionRequester.requestWriteReportPermission(mainActivity.get(), new Runnable() {
            @Override
            public final void run() {
                mainActivity.get().showCrouton(new CroutonBuilder().setLayout(R.layout.crouton_message).setMessage(mainActivity.get().getString(R.string.permission_granted_write_file_report)).config);
            }
        });
    }

    @Override
    public boolean getBooleanSetting(AppSettings.BooleanSetting booleanSetting) {
        switch (booleanSetting) {
            case DISPLAY_ACCESSORIES_IN_RECAP:
                return context.getResources().getBoolean(R.bool.display_accessories_in_recap);
            case DISABLE_POI_MOBILITY:
                return context.getResources().getBoolean(R.bool.disable_poi_mobility);
            case ENABLE_ADVANCED_SELECTION_EFFECT:
                return context.getResources().getBoolean(R.bool.enable_advanced_selection_effect);
            case ENABLE_ALIGNMENT_FROM_BEHIND:
                return context.getResources().getBoolean(R.bool.enable_alignment_from_behind);
            case ENABLE_ANTIALIAS:
                return AppPreferences.getBooleanPreference(context, "ANTIALIAS_ACTIVATION");
            case ENABLE_APPROXIMATIVE_ACCESSORY_MATCHING:
                return context.getResources().getBoolean(R.bool.configurator_enable_approximative_accessory_matching);
            case ENABLE_CAMERA_COLLISION:
                return context.getResources().getBoolean(R.bool.enable_camera_collision);
            case HIDE_DATASHEET_WEB_LINKS:
                return context.getResources().getBoolean(R.bool.hide_datasheet_web_links);
            case ENABLE_DIRECT_SEND:
                return DirectSenderSettings.isEnabled(context);
            case ENABLE_FURNITURE_ADJUSTMENT:
                return context.getResources().getBoolean(R.bool.enable_furniture_adjustment);
            case ENABLE_MAGNETISM:
                return context.getResources().getBoolean(R.bool.enable_magnetism);
            case ENABLE_SCENE_SCALE:
                return context.getResources().getBoolean(R.bool.enable_scene_scale);
            case ENABLE_STORE_MODE:
                return AppPreferences.getBooleanPreference(context, "STORE_MODE");
            case HIDE_PARTS_TARGETS:
                return context.getResources().getBoolean(R.bool.hide_parts_targets);
            case ENABLE_POIC_AT_STARTUP:
                return context.getResources().getBoolean(R.bool.enable_poic_at_startup);
            case HIDE_THEME_WITHOUT_PRICE:
                return context.getResources().getBoolean(R.bool.hide_themes_without_prices);
            // Any enum constant without a case lands here and throws, so each new BooleanSetting
            // needs a case above.
            default:
                String valueOf = String.valueOf(booleanSetting);
                throw new IllegalArgumentException(valueOf.length() != 0 ? "Unrecognized preference : ".concat(valueOf) : new String("Unrecognized preference : "));
        }
    }

    @Override
    public BigDecimal getNumericSetting(AppSettings.NumericSetting numericSetting) {
        switch (numericSetting) {
            case SCREENSHOTATOR_VIEW_ANGLE:
                return new BigDecimal(AppPreferences.getIntegerPreference(context, "SCREENSHOTATOR_VIEW_ANGLE"));
            case CAMERA_INITIAL_POSITION_FACTOR:
                return new BigDecimal(AppPreferences.getFloatPreference(context, "CONFIGURATOR_INITIAL_ZOOM"));
            case DEMO_ROTATION_DELAY:
                return new BigDecimal(context.getResources().getInteger(R.integer.configurator_demo_rotation_delay));
            // Unlisted constants throw, as in getBooleanSetting.
            default:
                String valueOf = String.valueOf(numericSetting);
                throw new IllegalArgumentException(valueOf.length() != 0 ? "Unrecognized preference : ".concat(valueOf) : new String("Unrecognized preference : "));
        }
    }

    @Override
    public Mode3d getRenderMode() {
        return AppPreferences.getVisualizationMode(context);
    }

    @Override
    public SensorTracker resolveAccessories(SensorListener sensorListener, SensorListener.SensorType... sensorTypes) {
        if (!currentActivity.isPresent()) {
            throw new IllegalStateException("Could not create sensors : no activity found");
        }
        return new DeviceSensors(currentActivity.get(), sensorListener, sensorTypes);
    }

    @Override
    public PoiPlacementController.PoiMenuMode getPoiMode() {
        switch (TextUtils2.resolveResourceId(context, R.id.point_of_configuration_mode_value)) {
            case R.id.point_of_configuration_mode_add_poi_accessory_menu:
                return PoiPlacementController.PoiMenuMode.ADD_POI_AND_ACCESSORY_MENU;
            default:
                return PoiPlacementController.PoiMenuMode.FULL_POI;
        }
    }

    @Override
    public PhotoRequirement getPriceConfig() {
        switch (TextUtils2.resolveResourceId(context, R.id.download_mode)) {
            case R.id.download_mode_required_only:
                return PhotoRequirement.REQUIRED;
            case R.id.download_mode_required_with_photos:
                return PhotoRequirement.REQUIRED_WITH_PHOTOS;
            default:
                return PhotoRequirement.ALL;
        }
    }

    @Override
    public boolean isDirectSend() {
        return AppPreferences.getAvailableModes3d(context).contains(Mode3d.AR);
    }

    @Override
    public boolean isCollisionEnabled() {
        return context.getResources().getBoolean(R.bool.use_screenshot_generation);
    }

    @Override
    public int getMaxRecentItems() {
        return AppPreferences.getIntegerPreference(context, "CONFIGURATION_MAX_COUNT");
    }

    @Override
    public float getCameraSpeed() {
        return (float) AppPreferences.getColorAdjustment(context, "CONTRAST_VALUE");
    }

    @Override
    public float getZoomSpeed() {
        return (float) AppPreferences.getColorAdjustment(context, "LUMINOSITY_VALUE");
    }

    @Override
    public float getRotationSpeed() {
        return (float) AppPreferences.getColorAdjustment(context, "SATURATION_VALUE");
    }

    @Override
    public int getAnimationDuration() {
        int integerPreference = AppPreferences.getIntegerPreference(context, "RENDERER_QUALITY");
        if (SceneRenderer.Quality.values().length > integerPreference) {
            return SceneRenderer.Quality.values()[integerPreference];
        }
        return ResourceConstants.DEFAULT_COLOR;
    }

    @Override
    public Color getSelectionColor() {
        // libGDX's Color(int) reads the packed integer as RGBA8888. For example, 0xFF0000FF gives
        // opaque red.
        int integer = context.getResources().getInteger(R.integer.selection_color);
        return new Color(integer);
    }

    @Override
    public Color getSecondaryColor() {
        return new Color(context.getResources().getInteger(R.integer.secondary_color));
    }

    @Override
    public Color getHighlightColor() {
        // Same conversion as getSelectionColor, using the poic_color resource.
        int integer = context.getResources().getInteger(R.integer.poic_color);
        return new Color(integer);
    }

    @Override
    public int getLineWidth() {
        int integerPreference = AppPreferences.getIntegerPreference(context, "RENDERER_CAMERA_SENSIBILITY");
        if (OrbitCameraController.SpeedLevel.values().length > integerPreference) {
            return OrbitCameraController.SpeedLevel.values()[integerPreference];
        }
        return ResourceConstants.DEFAULT_VALUE;
    }

    @Override
    public Vector3 getCameraOffset() {
        return new Vector3(TextUtils2.getFloatValue(context, R.fraction.light_direction_1), TextUtils2.getFloatValue(context, R.fraction.light_direction_2), TextUtils2.getFloatValue(context, R.fraction.light_direction_3));
    }

    @Override
    public QuoteGenerator.QuoteStyle getViewState() {
        // Only one quote-style id is supported; any other value throws.
        switch (TextUtils2.resolveResourceId(context, R.id.quote_style_value)) {
            case R.id.quote_style_ecolix_configuration_reference:
                return QuoteGenerator.QuoteStyle.CONFIGURATION_REFERENCE;
            default:
                throw new IllegalArgumentException("Unsuported quote style value");
        }
    }

    @Override
    public void layoutRectangles(Rectangle configurator, Rectangle selection, Rectangle configurable) {
        float dimensionPixelOffset;
        // Must run before the registry's get(), which would fail on an absent controller.
        requireCallback();
        CatalogActivityHost host = ControllerRegistry.INSTANCE.configuratorController.get().getActivity();
        Resources resources = host.getResources();
        Display defaultDisplay = host.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        float width = point.x;
        float height = point.y;
        float dpToPx = TextUtils2.dpToPx(host, 80);
        // The strip height is 12dp plus the photo size dimension; configurable's top edge sits at
        // this height.
        float photoStripHeight = TextUtils2.dpToPx(host, 12) + resources.getDimensionPixelOffset(R.dimen.home_details_photo_size);
        // The widest column count among the three chooser lists decides the chooser width. Any
        // value above 1 selects the wider multi-column dimension.
        int max = Math.max(this.context.getResources().getInteger(R.integer.part_chooser_accessories_recyclers_columns), Math.max(this.context.getResources().getInteger(R.integer.part_chooser_shades_recyclers_columns), this.context.getResources().getInteger(R.integer.part_chooser_themes_recyclers_columns)));
        if (max > 1) {
            dimensionPixelOffset = resources.getDimensionPixelOffset(R.dimen.visualization_skin_chooser_multiple_columns_width);
        } else {
            dimensionPixelOffset = resources.getDimensionPixelOffset(R.dimen.visualization_skin_chooser_width);
        }
        float toolbarHeight = host.getToolbarHeight() * 1.5f;
        // The min keeps x inside the screen on displays narrower than the inset.
        configurator.setX(Math.min(width, dpToPx));
        configurator.setWidth(Math.max(0.0f, width - (2.0f * dpToPx)));
        configurator.setY(0.0f);
        configurator.setHeight(Math.max(0.0f, height - toolbarHeight));
        selection.setX(0.0f);
        selection.setWidth(Math.max(0.0f, width - dimensionPixelOffset));
        selection.setY(0.0f);
        selection.setHeight(Math.max(0.0f, height - toolbarHeight));
        // Copies configurator's fields after they are set, so the two rectangles always share x
        // and width.
        configurable.setX(configurator.x);
        configurable.setWidth(configurator.width);
        // The min keeps configurable's top edge inside the screen when the strip is taller than
        // the display.
        configurable.setY(Math.min(height, photoStripHeight));
        configurable.setHeight(Math.max(0.0f, (height - toolbarHeight) - photoStripHeight));
    }

    @Override
    public boolean isFeatureEnabled(String url) {
        return currentActivity.isPresent() && UrlOpener.openUrl(currentActivity.get(), url);
    }

    @Override
    public void showSections(AppSettings.Section... sections) {
        if (mainActivity.isPresent()) {
            mainActivity.get().setFilters(sections);
        }
    }

    @Override
    public File saveImage(Pixmap pixmap, File directory, String name, boolean flip) {
        return ImageFiles.savePixmap(pixmap, directory, name, flip);
    }

    @Override
    public File saveScreenshot(Pixmap pixmap, Optional<String> folderName, String name) {
        File screenshotFile = PhotoUtils.getScreenshotFile(this.context);
        File write = ImageFiles.savePixmap(pixmap, folderName.isPresent() ? new File(screenshotFile, folderName.get()) : screenshotFile, name, true);
        // Only a non-null result is passed to the media scanner. A null return skips scanning and
        // goes straight back to the caller.
        if (write != null) {
            MediaScannerConnection.scanFile(this.context, new String[]{write.getPath()}, null, null);
        }
        return write;
    }

    @Override
    public int getScreenWidth() {
        switch (TextUtils2.resolveResourceId(context, R.id.configurator_camera_animation_mode_value)) {
            case R.id.configurator_camera_animation_mode_moderate:
                return CameraAnimator.AnimationPhase.STEP_TWO;
            case R.id.configurator_camera_animation_mode_none:
                return CameraAnimator.AnimationPhase.STEP_THREE;
            default:
                return CameraAnimator.AnimationPhase.STEP_ONE;
        }
    }

    @Override
    public int getScreenHeight() {
        // The flag is read through the current activity's resources. Without an activity, the
        // method returns STANDARD even when the flag is set.
        if (currentActivity.isPresent() && currentActivity.get().getResources().getBoolean(R.bool.enable_advanced_physic)) {
            return SnapMode.ADVANCED;
        }
        return SnapMode.STANDARD;
    }

    @Override
    public Model3D.MarkerCenter getMarkerAnchor() {
        switch (TextUtils2.resolveResourceId(context, R.id.marker_position_value)) {
            case R.id.marker_position_center:
                return Model3D.MarkerCenter.CENTER;
            case R.id.marker_position_e:
                return Model3D.MarkerCenter.EAST;
            case R.id.marker_position_n:
                return Model3D.MarkerCenter.NORTH;
            case R.id.marker_position_ne:
                return Model3D.MarkerCenter.NORHT_EAST;
            case R.id.marker_position_nw:
                return Model3D.MarkerCenter.NORTH_WEST;
            case R.id.marker_position_s:
                return Model3D.MarkerCenter.SOUTH;
            case R.id.marker_position_se:
                return Model3D.MarkerCenter.SOUTH_EAST;
            case R.id.marker_position_sw:
                return Model3D.MarkerCenter.SOUTH_WEST;
            case R.id.marker_position_w:
                return Model3D.MarkerCenter.WEST;
            default:
                throw new IllegalArgumentException("Could not find marcker center for " + TextUtils2.resolveResourceId(context, R.id.marker_position_value));
        }
    }

    @Override
    public Vector3 getCameraPosition() {
        return new Vector3(TextUtils2.getFloatValue(context, R.fraction.furniture_offset_1), TextUtils2.getFloatValue(context, R.fraction.furniture_offset_2), TextUtils2.getFloatValue(context, R.fraction.furniture_offset_3));
    }

    @Override
    public Model3D.AxisPosition getDepthAxisPosition() {
        return parseAxisPosition(R.id.furniture_position_x_value);
    }

    @Override
    public Model3D.AxisPosition getHorizontalAxisPosition() {
        return parseAxisPosition(R.id.furniture_position_y_value);
    }

    @Override
    public Model3D.AxisPosition getVerticalAxisPosition() {
        return parseAxisPosition(R.id.furniture_position_z_value);
    }

    /**
     * Accepts only the back, center and front ids for the given value resource; anything else
     * throws.
     */
    private Model3D.AxisPosition parseAxisPosition(int i) {
        switch (TextUtils2.resolveResourceId(context, i)) {
            case R.id.furniture_position_back:
                return Model3D.AxisPosition.BACK;
            case R.id.furniture_position_center:
                return Model3D.AxisPosition.CENTER;
            case R.id.furniture_position_front:
                return Model3D.AxisPosition.FRONT;
            default:
                throw new IllegalArgumentException("Could not find marcker center for " + TextUtils2.resolveResourceId(context, i));
        }
    }

    @Override
    public Vector2 getPageSize() {
        return new Vector2(TextUtils2.getFloatValue(context, R.fraction.whitepage_size_height), TextUtils2.getFloatValue(context, R.fraction.whitepage_size_width));
    }

    @Override
    public boolean isCameraLocked() {
        return context.getResources().getBoolean(R.bool.configurator_lock_camera);
    }

    /** The snap mode, which getScreenHeight gives under the other name AppSettings declares. */
    @Override
    public int getPhysicsLevel() {
        return getScreenHeight();
    }

    /** The core's scripts (reports, exports, screenshots) run in debug builds and in R&D builds. */
    @Override
    public boolean isDebugMode() {
        return TalrerelApplication.isDebugMode() || context.getResources().getBoolean(R.bool.enable_rd_functionnalities);
    }

    @Override
    public boolean isReportEnabled() {
        return context.getResources().getBoolean(R.bool.enable_rd_functionnalities);
    }

    @Override
    public boolean isScreenshotEnabled() {
        return context.getResources().getBoolean(R.bool.use_screenshot_generation);
    }

    @Override
    public boolean isExportEnabled() {
        return context.getResources().getBoolean(R.bool.enable_rd_functionnalities);
    }

    @Override
    public boolean isProjectImportEnabled() {
        return context.getResources().getBoolean(R.bool.enable_rd_functionnalities);
    }

    @Override
    public boolean isKeepScreenOn() {
        return context.getResources().getBoolean(R.bool.configurator_keep_screen_on);
    }

    @Override
    public boolean isArAvailable() {
        return context.getResources().getBoolean(R.bool.enable_ar_support);
    }

    @Override
    public boolean isCameraAvailable() {
        return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY);
    }

    @Override
    public Vector2 getScreenOrigin() {
        return new Vector2(TextUtils2.getFloatValue(context, R.fraction.whitepage_size_height), TextUtils2.getFloatValue(context, R.fraction.whitepage_size_width));
    }

    @Override
    public int getCameraZoomLevel() {
        return ScreenshotOverlayModes.getOverlayModeLabel(context);
    }

    @Override
    public void onReport(ReportBuilder.Report report) {
        if (mainActivity.isPresent()) {
            mainActivity.get().onReport(report);
        } else {
            requireCallback();
            ControllerRegistry.INSTANCE.configuratorController.get().dispatchAction(report);
        }
    }

    @Override
    public void showError(ReportBuilder.Report report) {
        if (report.message == null && report.cause != null) {
            report.message = report.cause.getLocalizedMessage();
        }
        onReport(report);
    }

    @Override
    public void reportError(Throwable th, ReportBuilder.ReportData reportData) {
        List<String> lines = Lists.newArrayList();
        if (!(reportData.catalogs == null || reportData.catalogs.isEmpty())) {
            addSection("Liste de catalogues", lines);
            lines.addAll(reportData.catalogs);
        }
        if (!(reportData.furnitures == null || reportData.furnitures.isEmpty())) {
            addSection("Liste de meubles", lines);
            lines.addAll(reportData.furnitures);
        }
        if (!(reportData.categories == null || reportData.categories.isEmpty())) {
            addSection("Liste de catégories", lines);
            lines.addAll(reportData.categories);
        }
        if (!(reportData.accessories == null || reportData.accessories.isEmpty())) {
            addSection("Liste d'accessoires ajoutés en plus des configs/pièces", lines);
            lines.addAll(reportData.accessories);
        }
        if (!(reportData.shades == null || reportData.shades.isEmpty())) {
            addSection("Liste de coloris ajoutés en plus des configs/pièces", lines);
            lines.addAll(reportData.shades);
        }
        if (!(reportData.miscLines == null || reportData.miscLines.isEmpty())) {
            addSection("Configuration(s) détaillée(s)", lines);
            lines.addAll(reportData.miscLines);
        }
        if (!(reportData.projects == null || reportData.projects.isEmpty())) {
            addSection("Projet(s) et leur contenu", lines);
            lines.addAll(reportData.projects);
        }
        if (!(reportData.notes == null || reportData.notes.isEmpty())) {
            addSection("Autre(s) message(s)", lines);
            lines.addAll(reportData.notes);
            lines.add("");
        }
        for (String line : lines) {
            Crashlytics.log(line);
        }
        Crashlytics.logException(th);
        Log.e("TalrerelError", th.getLocalizedMessage(), th);
    }

    /**
     * Appends five lines per section: a blank line, a rule, the title, a rule and a blank line.
     */
    private static void addSection(String title, List<String> lines) {
        lines.add("");
        lines.add("------------------------------------------------------------");
        lines.add(title);
        lines.add("------------------------------------------------------------");
        lines.add("");
    }

    @Override
    public boolean correctExposure(String sourcePath, String destinationPath) {
        return ImgCorrection.correctExposure(sourcePath, destinationPath);
    }

    /** Same as correctExposure, the name AppSettings also declares. */
    @Override
    public boolean hasValueFor(String sourcePath, String destinationPath) {
        return correctExposure(sourcePath, destinationPath);
    }

    /** Same as showMessage, the name AppSettings also declares. */
    @Override
    public void putBoolean(final String message, final boolean longDuration) {
        showMessage(message, longDuration);
    }

    @Override
    public void showMessage(final String message, final boolean longDuration) {
        if (currentActivity.isPresent()) {
            currentActivity.get().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(currentActivity.get(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void applyStateWith(LoadingStateTracker.LoadingState loadingState, Optional<ScrollCallback> callback, boolean overlay) {
        requireCallback();
        ControllerRegistry.INSTANCE.configuratorController.get().showDialog(loadingState, callback, overlay);
    }

    @Override
    public void applyState(LoadingStateTracker.LoadingState loadingState) {
        requireCallback();
        ControllerRegistry.INSTANCE.configuratorController.get().hideDialog(loadingState);
    }

    @Override
    public boolean isConfirmed() {
        requireCallback();
        return ControllerRegistry.INSTANCE.configuratorController.get().isConfirmed();
    }

}
