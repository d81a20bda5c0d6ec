/*
 * Static access to the app's SharedPreferences. initialize must run first; it sets the store, the
 * money symbol and the maximum configuration count. Most simple settings then read and write the
 * store directly, with hard-coded or resource-based defaults. The generic get/set*Preference
 * methods instead check the key through a getDefault* switch, which both gives the default and
 * rejects unknown keys. They cache reads in per-type Guava caches filled by the loader classes,
 * and each setter clears its cache entry after writing. Per-catalog keys are a prefix plus the
 * catalog id, and the default switches accept them by prefix match.
 */
package com.talrerel.osmose.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.model.configuration.VersionConfiguration;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.loading.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Provides access to the application preferences.
 */
@SuppressLint("CommitPrefEdits")
public final class AppPreferences {
  public static final String CONTRAST_VALUE = "CONTRAST_VALUE";
  public static final String LUMINOSITY_VALUE = "LUMINOSITY_VALUE";
  public static final String SATURATION_VALUE = "SATURATION_VALUE";
  public static final String ROTATION_FILTER_BETA = "ROTATION_FILTER_BETA";
  public static final String ROTATION_FILTER_MINCUTOFF = "ROTATION_FILTER_MINCUTOFF";
  public static final String ROTATION_FILTER_DCUTOFF = "ROTATION_FILTER_DCUTOFF";
  public static final String TRANSLATION_FILTER_BETA = "TRANSLATION_FILTER_BETA";
  public static final String TRANSLATION_FILTER_MINCUTOFF =
      "TRANSLATION_FILTER_MINCUTOFF";
  public static final String TRANSLATION_FILTER_DCUTOFF = "TRANSLATION_FILTER_DCUTOFF";
  public static final String FILTER_ORDER = "FILTER_ORDER";
  public static final String DOWNLOAD_MODE_ID = "DOWNLOAD_MODE_ID";
  public static final String DOWNLOAD_SIZE_ID = "DOWNLOAD_SIZE_ID";
  public static final String FULL_DOWNLOAD = "FULL_DOWNLOAD";
  public static final String VISUALIZATION_HELP_STEP = "VISUALIZATION_HELP_STEP";
  public static final String VISUALIZATION_MODE = "VISUALIZATION_MODE";
  public static final String HELP_ID = "HELP_ID";
  public static final String HOME_SCREEN_CATALOG_ID = "HOME_SCREEN_CATALOG_ID";
  public static final String HOME_SCREEN_DRAWER_ID = "HOME_SCREEN_DRAWER_ID";
  public static final String CATALOG_SCREEN_CATEGORY_ID =
      "CATALOG_SCREEN_CATEGORY_ID";
  public static final String CATALOG_SCREEN_FURNITURES_ID =
      "CATALOG_SCREEN_FURNITURES_ID";
  public static final String CONFIGURATOR_SCREEN_ID = "CONFIGURATOR_SCREEN_ID";
  public static final String FURNITURE_SCREEN_VISUALIZE_ID =
      "FURNITURE_SCREEN_VISUALIZE_ID";
  public static final String FURNITURE_SCREEN_NOVISUALIZE_ID =
      "FURNITURE_SCREEN_NOVISUALIZE_ID";
  public static final String DEEP_LINK_RECEIVED = "DEEP_LINK_RECEIVED";
  public static final String DEEP_LINK_URI = "DEEP_LINK_URI";
  public static final String HOME_SCREEN_VIDEO_ID = "HOME_SCREEN_VIDEO_ID";
  public static final String AR_SCREEN_VIDEO_ID = "AR_SCREEN_VIDEO_ID";
  public static final String CLOSE_BIG_LOADING = "CLOSE_BIG_LOADING";
  public static final String AR_HELP_SKIPPED = "AR_HELP_SKIPPED";
  public static final String LOGIN = "LOGIN";
  public static final String PASSWORD = "PASSWORD";
  public static final String DOWNLOAD_ALL_SWITCH = "DOWNLOAD_ALL_SWITCH";
  public static final String LAST_CACHE_UPDATE = "LAST_CACHE_UPDATE";
  public static final String CONFIGURATION_MAX_COUNT = "CONFIGURATION_MAX_COUNT";
  public static final String PROJECT_SORTING = "PROJECT_SORTING";
  public static final String CONFIGURATOR_INITIAL_ZOOM = "CONFIGURATOR_INITIAL_ZOOM";
  public static final String SCREENSHOTATOR_VIEW_ANGLE = "SCREENSHOTATOR_VIEW_ANGLE";
  public static final String EXTERNAL_TOKEN_ID = "EXTERNAL_TOKEN_ID";
  public static final String LAST_FIRST_NAME = "LAST_FIRST_NAME";
  public static final String LAST_LAST_NAME = "LAST_LAST_NAME";
  public static final String LAST_ADDRESS_STREET = "LAST_ADDRESS_STREET";
  public static final String LAST_ADDRESS_ZIPCODE = "LAST_ADDRESS_ZIPCODE";
  public static final String LAST_ADDRESS_CITY = "LAST_ADDRESS_CITY";
  public static final String LAST_PHONE_NUMBER = "LAST_PHONE_NUMBER";
  public static final String CONFIGURATOR_SCREENSHOT_OVERLAY =
      "CONFIGURATOR_SCREENSHOT_OVERLAY";
  public static final String LAST_SELECTED_STORE = "LAST_SELECTED_STORE";
  public static final String RENDERER_QUALITY = "RENDERER_QUALITY";
  public static final String RENDERER_CAMERA_SENSIBILITY = "RENDERER_CAMERA_SENSIBILITY";
  public static final String CAMERA_QUALITY = "CAMERA_QUALITY";
  public static final String CONFIGURATOR_SCRIPTS_DETAILED_REPORTS =
      "CONFIGURATOR_SCRIPTS_DETAILED_REPORTS";
  public static final String STORE_MODE = "STORE_MODE";
  public static final String ANTIALIAS_ACTIVATION = "ANTIALIAS_ACTIVATION";
  public static final String ECOLIX_LOGIN = "ECOLIX_LOGIN";
  public static final String ECOLIX_PASSWORD = "ECOLIX_PASSWORD";
  public static final String ECOLIX_STORE_CODE = "ECOLIX_STORE_CODE";
  /**
   * Prefixes for per-catalog keys: buildCatalogKey appends the catalog id, and getDefaultBoolean
   * and getDefaultFloat accept any key that starts with one of them.
   */
  private static final String CATALOG_PRICE_COEFFICIENT_PREFIX =
      "CATALOG_PRICE_COEFFICIENT";
  private static final String CATALOG_PRICE_DISPLAY_PREFIX = "CATALOG_PRICE_DISPLAY";
  private static final String CATALOG_DEFAULT_CURRENCY_PREFIX =
      "CATALOG_DEFAULT_CURRENCY";
  /**
   * Read caches for the generic getters, each capped at 100 entries. An entry stays until its
   * setter invalidates it or size eviction drops it. A write under the same key that does not go
   * through the matching setter is not seen by the cached getter.
   */
  private static final Cache<String, Boolean> booleanCache =
      CacheBuilder.newBuilder().maximumSize(100L).build();
  private static final Cache<String, Integer> integerCache =
      CacheBuilder.newBuilder().maximumSize(100L).build();
  private static final Cache<String, Float> floatCache =
      CacheBuilder.newBuilder().maximumSize(100L).build();
  private static final Cache<String, String> stringCache =
      CacheBuilder.newBuilder().maximumSize(100L).build();
  /**
   * Holds Optional rather than Float because a Guava cache cannot store null; absent means no
   * value is stored under the key.
   */
  private static final Cache<String, com.google.common
      .base.Optional<Float>> optionalFloatCache = CacheBuilder.newBuilder().maximumSize(100L).build();
  /**
   * Package-visible so the loader classes can read it. It is null until initialize runs, so any
   * method that reads it before then throws NullPointerException.
   */
  static SharedPreferences preferences;
  /**
   * Both are read from resources in initialize. Before that, moneySymbol is null and
   * maxConfigurationCount is 0, which getDefaultInteger would then return for
   * CONFIGURATION_MAX_COUNT.
   */
  private static String moneySymbol;
  private static int maxConfigurationCount;

  /**
   * Must be called before any other method. It wraps the application context obtained from the
   * given context, not the given context itself.
   */
  public static void initialize(final Context applicationContext) {
    preferences = new SharedPreferencesWrapper(applicationContext.getApplicationContext());
    moneySymbol = applicationContext.getString(R.string.money_symbol);
    maxConfigurationCount = applicationContext.getResources().
        getInteger(R.integer.configurator_maximum_configurations);
  }

  public static String getMoneySymbol() {
    return moneySymbol;
  }

  public static long getDownloadSize() {
    return preferences.getLong(DOWNLOAD_SIZE_ID, 0);
  }

  public static void setDownloadSize(final long downloadSize) {
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(DOWNLOAD_SIZE_ID, downloadSize);
    editor.apply();
  }

  /**
   * Reads the mode stored by name. If the name no longer matches a constant, valueOf throws; the
   * error is reported and absent is returned, while the bad string stays stored.
   */
  public static com.google.common.base.Optional<SplashScreenActivity.SplashscreenDownloadMode> getDownloadMode() {
    final String downloadModeString = preferences.getString(DOWNLOAD_MODE_ID, null);
    com.google.common.base.Optional<SplashScreenActivity.SplashscreenDownloadMode> downloadMode;
    if (downloadModeString == null) {
      downloadMode = com.google.common.base.Optional.absent();
    } else {
      //noinspection ProhibitedExceptionCaught
      try {
        downloadMode = com.google.common.base.Optional.of(
            SplashScreenActivity.SplashscreenDownloadMode.valueOf(downloadModeString));
      } catch (final Exception e) {
        AppController.getSettings().onReport(ReportBuilder
            .error(new IllegalArgumentException(
                "This should not happen too often (only after app reinstal during paused download)",
                e))
            .report);
        downloadMode = com.google.common.base.Optional.absent();
      }
    }
    return downloadMode;
  }

  /**
   * Stores the constant's name() so getDownloadMode can restore it with valueOf; absent removes
   * the key, and later reads return absent.
   */
  public static void setDownloadMode(final com.google.common
      .base.Optional<SplashScreenActivity.SplashscreenDownloadMode> downloadMode) {
    final SharedPreferences.Editor editor = preferences.edit();
    if (downloadMode.isPresent()) {
      editor.putString(DOWNLOAD_MODE_ID, downloadMode.get().name());
    } else {
      editor.remove(DOWNLOAD_MODE_ID);
    }
    editor.apply();
  }

  /**
   * Global help switch, true when never set; shouldShowHelp combines it with each screen's own
   * flag.
   */
  public static boolean isHelpEnabled() {
    return preferences.getBoolean(HELP_ID, true);
  }

  /**
   * Enables the display of help helps.
   */
  public static void setHelpEnabled(final boolean helpEnabled) {
    final SharedPreferences.Editor editor = preferences.edit();

    // Turning help on goes through enableAllHelp, which writes with its own editor and re-enables
    // every screen flag. Turning it off writes only the global flag and leaves the screen flags as
    // they are.
    if (helpEnabled) {
      enableAllHelp();
    } else {
      editor.putBoolean(HELP_ID, helpEnabled);
    }

    editor.apply();
  }

  /**
   * Enables every screen helps.
   */
  public static void enableAllHelp() {
    // Sets ten help flags to true in one editor and resets the visualization help step to 0;
    // AR_HELP_SKIPPED and CLOSE_BIG_LOADING are not touched.
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(CATALOG_SCREEN_CATEGORY_ID, true);
    editor.putBoolean(CATALOG_SCREEN_FURNITURES_ID, true);
    editor.putBoolean(CONFIGURATOR_SCREEN_ID, true);
    editor.putBoolean(FURNITURE_SCREEN_NOVISUALIZE_ID, true);
    editor.putBoolean(FURNITURE_SCREEN_VISUALIZE_ID, true);
    editor.putBoolean(HELP_ID, true);
    editor.putBoolean(HOME_SCREEN_CATALOG_ID, true);
    editor.putBoolean(HOME_SCREEN_DRAWER_ID, true);
    editor.putBoolean(HOME_SCREEN_VIDEO_ID, true);
    editor.putBoolean(AR_SCREEN_VIDEO_ID, true);
    resetVisualizationHelpStep(editor);
    editor.apply();
  }

  /**
   * Enables the help display and resets the visualization help step.
   */
  public static void enableHelp() {
    // Unlike enableAllHelp, screens whose own flag was cleared by disableHelp stay hidden, because
    // shouldShowHelp needs both flags.
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(HELP_ID, true);
    resetVisualizationHelpStep(editor);
    editor.apply();
  }

  private static void resetVisualizationHelpStep(
      final SharedPreferences.Editor editor) {
    editor.putInt(VISUALIZATION_HELP_STEP, 0);
    // The step is read through getIntegerPreference, whose cached value would otherwise keep the
    // old step. The put reaches storage only when the caller applies the editor.
    integerCache.invalidate(VISUALIZATION_HELP_STEP);
  }

  public static boolean shouldShowHelp(final String helpId) {
    // Both flags default to true when missing. For example, HELP_ID false gives false for every
    // screen, while HELP_ID true with HOME_SCREEN_DRAWER_ID false hides only that screen.
    @SuppressWarnings("TooBroadScope") final boolean shouldShowHelp =
        preferences.getBoolean(helpId, true)
            && preferences.getBoolean(HELP_ID, true);
    return shouldShowHelp;
  }

  /**
   * Disables a screen helps.
   */
  public static void disableHelp(final String helpId) {
    final SharedPreferences.Editor editor = preferences.edit();
    // Only this screen's flag is cleared; the global HELP_ID is left as it is.
    editor.putBoolean(helpId, false);
    editor.apply();

    final String[] screenIds = {HOME_SCREEN_CATALOG_ID, HOME_SCREEN_DRAWER_ID,
        CATALOG_SCREEN_CATEGORY_ID, CATALOG_SCREEN_FURNITURES_ID, CONFIGURATOR_SCREEN_ID,
        FURNITURE_SCREEN_VISUALIZE_ID, FURNITURE_SCREEN_NOVISUALIZE_ID};

    // Result is not used.
    preferences.getBoolean(screenIds[0], true);
  }

  /**
   * Returns true if the big loading has already been closed.
   *
   * @return boolean
   */
  public static boolean isBigLoadingClosed() {
    return preferences.getBoolean(CLOSE_BIG_LOADING, false);
  }

  public static void setBigLoadingClosed(final boolean closed) {
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(CLOSE_BIG_LOADING, closed);
    editor.apply();
  }

  public static boolean isArHelpSkipped() {
    return preferences.getBoolean(AR_HELP_SKIPPED, false);
  }

  public static void setArHelpSkipped(final boolean skipped) {
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(AR_HELP_SKIPPED, skipped);
    editor.apply();
  }

  /**
   * Whether a value is stored under the given key.
   */
  public static boolean hasPreference(final String key) {
    // Checks the raw store, so a key that was never written or was removed returns false even if a
    // getter would return a default for it.
    return preferences.contains(key);
  }

  /**
   * Returns the adjustment for a given color setting.
   *
   * @param key Name of the setting.
   * @return double
   */
  public static double getColorAdjustment(final Context context, final String key) {
    final double defaultValue;
    // The default comes from a fraction resource for the three colour keys, and is 0 for any other
    // key; unknown keys are not rejected here.
    switch (key) {
      case LUMINOSITY_VALUE:
        defaultValue = TextUtils2.getFloatValue(context, R.fraction.luminosity_default_value);
        break;
      case SATURATION_VALUE:
        defaultValue = TextUtils2.getFloatValue(context, R.fraction.saturation_default_value);
        break;
      case CONTRAST_VALUE:
        defaultValue = TextUtils2.getFloatValue(context, R.fraction.contrast_default_value);
        break;
      default:
        defaultValue = 0;
    }

    // Values are kept as float, so the double returned has float precision: a stored 0.1 comes
    // back as 0.10000000149011612.
    return preferences.getFloat(key, (float) defaultValue);
  }

  /**
   * Saves the adjustment for a given color setting.
   *
   * @param value Adjustment value.
   * @param key   Name of the setting.
   */
  public static void setColorAdjustment(final double value, final String key) {
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putFloat(key, (float) value);
    editor.apply();
  }

  /**
   * Reads the global filter setting of the rotation or translation.
   *
   * @param key String name of the string which is the setting of the rotation or translation.
   * @return double
   */
  public static double getFilterParameter(final String key) {
    final double defaultValue;
    // Defaults are cast to float before use: ROTATION_FILTER_BETA with nothing stored returns
    // (double) 0.01f, about 0.0099999998. Unknown keys default to 0 without error.
    switch (key) {
      case ROTATION_FILTER_BETA:
        defaultValue = 0.01d;
        break;
      case ROTATION_FILTER_MINCUTOFF:
        defaultValue = 50d;
        break;
      case ROTATION_FILTER_DCUTOFF:
        defaultValue = 1.5d;
        break;
      case TRANSLATION_FILTER_BETA:
        defaultValue = 0.005d;
        break;
      case TRANSLATION_FILTER_MINCUTOFF:
        defaultValue = 50d;
        break;
      case TRANSLATION_FILTER_DCUTOFF:
        defaultValue = 7d;
        break;
      default:
        defaultValue = 0;
    }

    return preferences.getFloat(key, (float) defaultValue);
  }

  /**
   * Saves globally the rotation either the translation.
   *
   * @param value  double value of the setting.
   * @param mKey The key string giving the information if it is a translation or rotation.
   */
  public static void setFilterParameter(final double value, final String mKey) {
    final SharedPreferences.Editor editor = preferences.edit();
    // Narrowing to float here limits the precision that getFilterParameter can return.
    editor.putFloat(mKey, (float) value);
    editor.apply();
  }

  /**
   * Method for access the order.
   *
   * @return int with default value at 6.
   */
  public static int getFilterOrder() {
    return preferences.getInt(FILTER_ORDER, 6);
  }

  /**
   * Method for access the order.
   *
   * @param order Value for the filters.
   */
  public static void setFilterOrder(final int order) {
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(FILTER_ORDER, order);
    editor.apply();
  }

  /**
   * Saves user credentials locally.
   */
  public static void saveCredentials(final String login, final String password) {
    // Login and password are written together in one apply; getLogin and getPassword map a missing
    // or empty value to absent.
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putString(LOGIN, login);
    editor.putString(PASSWORD, password);
    editor.apply();
  }

  /**
   * Remove user credential locally.
   */
  public static void clearCredentials() {
    final SharedPreferences.Editor editor = preferences.edit();
    editor.remove(LOGIN);
    editor.remove(PASSWORD);
    editor.apply();
  }

  /**
   * Returns user's login.
   *
   * @return String
   */
  public static com.google.common.base.Optional<String> getLogin() {
    final String login = preferences.getString(LOGIN, null);
    return com.google.common.base.Optional.fromNullable((login == null || login.isEmpty())
        ? null
        : login);
  }

  /**
   * Returns user's password.
   *
   * @return String
   */
  public static com.google.common.base.Optional<String> getPassword() {
    final String password = preferences.getString(PASSWORD, null);
    return com.google.common.base.Optional.fromNullable((password == null || password.isEmpty())
        ? null
        : password);
  }

  /**
   * Stored as text through DateUtils.format, so getLastCacheUpdate must read it with the matching
   * DateUtils.parse; null removes the key.
   */
  public static void setLastCacheUpdate(final Date lastCacheUpdate) {
    final SharedPreferences.Editor editor = preferences.edit();
    if (lastCacheUpdate == null) {
      editor.remove(LAST_CACHE_UPDATE);
    } else {
      editor.putString(LAST_CACHE_UPDATE, DateUtils.format(lastCacheUpdate));
    }
    editor.apply();
  }

  public static Date getLastCacheUpdate() {
    final String dateString = preferences.getString(LAST_CACHE_UPDATE, null);
    Date d;
    if (dateString != null) {
      //noinspection OverlyBroadCatchBlock
      try {
        // A stored value that fails to parse is removed, so the failure does not repeat on each
        // read. Null is then returned as if no update had been recorded.
        d = DateUtils.parse(dateString);
      } catch (final ParseException e) {
        // Unparsable stored date: drop it.
        setLastCacheUpdate((Date) null);
        d = null;
      }
    } else {
      d = null;
    }
    return d;
  }

  public static List<Mode3d> getAvailableModes3d(final Context context) {
    final List<Mode3d> result = new ArrayList<>(2);

    // VIEWER is always first, so the list is never empty. If os.arch contains "86", for example
    // "x86_64" or "i686", the result is only VIEWER.
    result.add(Mode3d.VIEWER);

    // AR modes are only offered on non-x86 architectures.
    if (context.getResources().getBoolean(R.bool.enable_ar_support)
        && !System.getProperty("os.arch").toLowerCase().contains("86")) {
      result.add(Mode3d.AR);
      result.add(Mode3d.SERVER_DEFAULT);
    }

    return result;
  }

  public static void setVisualizationMode(final Mode3d mode) {
    final SharedPreferences.Editor editor = preferences.edit();
    // Stored as the server value, which getVisualizationMode turns back into a mode with
    // Mode3d.fromValue.
    editor.putString(VISUALIZATION_MODE, mode.serverValue());
    editor.apply();
  }

  public static Mode3d getVisualizationMode(final Context context) {
    final Mode3d mode3d;

    mode3d = Mode3d.fromValue(preferences.getString(VISUALIZATION_MODE,
        VersionConfiguration.VISUALIZATION_MODE.serverValue()));

    final List<Mode3d> availableModes3d = getAvailableModes3d(context);
    final Mode3d mode;
    // A stored mode this device cannot use, such as AR on an x86 build, is replaced by the first
    // available mode, VIEWER. The stored value itself is not rewritten.
    if (!availableModes3d.isEmpty() && !availableModes3d.contains(mode3d)) {
      mode =  availableModes3d.get(0);
    } else {
      mode = mode3d;
    }
    return mode;
  }

  /**
   * Checks the key first, so an unknown key throws IllegalArgumentException before anything is
   * written. The cache entry is cleared after the write so the next read reloads it. The string,
   * integer and float setters below follow the same order.
   */
  public static void setBooleanPreference(final Context context, final String key, final boolean value) {
    getDefaultBoolean(context, key); // throw exception if key is invalid
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(key, value);
    editor.apply();
    booleanCache.invalidate(key);
  }

  public static void setStringPreference(final Context context, final String key, final String value) {
    getDefaultString(context, key); // throw exception if key is invalid
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putString(key, value);
    editor.apply();
    stringCache.invalidate(key);
  }

  public static void setIntegerPreference(final Context context, final String key, final int value) {
    getDefaultInteger(context, key); // throw exception if key is invalid
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(key, value);
    editor.apply();
    integerCache.invalidate(key);
  }

  public static void setFloatPreference(final Context context, final String key, final float value) {
    getDefaultFloat(context, key); // throw exception if key is invalid

    final SharedPreferences.Editor editor = preferences.edit();
    editor.putFloat(key, value);
    editor.apply();
    floatCache.invalidate(key);
  }

  public static void setOptionalFloatPreference(
      final Context context,
      final String key,
      final Float value
  ) {
    getDefaultFloat(context, key); // throw exception if key is invalid

    final SharedPreferences.Editor editor = preferences.edit();
    // A null value removes the key, which makes OptionalFloatLoader return absent. The key must
    // still be a valid float key.
    if (value != null) {
      editor.putFloat(key, value);
    } else {
      editor.remove(key);
    }
    editor.commit();
    optionalFloatCache.invalidate(key);
  }

  /**
   * On a miss the cache runs BooleanLoader, and the result is cached under the key alone, so later
   * calls get it whatever context they pass. An unknown key makes the loader throw
   * IllegalArgumentException, which Guava rethrows wrapped in UncheckedExecutionException, not
   * ExecutionException.
   */
  public static boolean getBooleanPreference(
      final Context context,
      final String key
  ) {
    try {
      return booleanCache.get(key, BooleanLoader.create(key, context));
    } catch (final ExecutionException e) {
      throw new IllegalArgumentException("Error during boolean retrieving", e);
    }
  }

  public static String getStringPreference(final Context context, final String key) {
    try {
      // StringLoader returns the default only when nothing is stored, so an empty stored string
      // comes back as it is.
      return stringCache.get(key, StringLoader.create(key, context));
    } catch (final ExecutionException e) {
      throw new IllegalArgumentException("Error during string retrieving", e);
    }
  }

  public static int getIntegerPreference(final Context context, final String key) {
    try {
      return integerCache.get(key, IntegerLoader.create(key, context));
    } catch (final ExecutionException e) {
      throw new IllegalArgumentException("Error during integer retrieving", e);
    }
  }

  public static float getFloatPreference(final Context context, final String key) {
    try {
      return floatCache.get(key, FloatLoader.create(key, context));
    } catch (final ExecutionException e) {
      throw new IllegalArgumentException("Error during float retrieving", e);
    }
  }

  /**
   * Returns null when nothing is stored under the key, because the cached Optional is then absent.
   */
  static Float getOptionalFloatPreference(final Context context, final String key) {
    try {
      return (Float) optionalFloatCache.get(key, OptionalFloatLoader.create(key, context)).orNull();
    } catch (final ExecutionException e) {
      throw new IllegalArgumentException("Error during optional float retrieving", e);
    }
  }

  @SuppressWarnings("LocalVariableOfConcreteClass")
  static String getPriceCoefficientKey(final Catalog catalog) {
    return buildCatalogKey(catalog, CATALOG_PRICE_COEFFICIENT_PREFIX);
  }

  public static String getPriceDisplayKey(final Catalog catalog) {
    return buildCatalogKey(catalog, CATALOG_PRICE_DISPLAY_PREFIX);
  }

  public static String getDefaultCurrencyKey(final Catalog catalog) {
    return buildCatalogKey(catalog, CATALOG_DEFAULT_CURRENCY_PREFIX);
  }

  private static String buildCatalogKey(final Catalog catalog, final String prefix) {
    // Appends the id with no separator: CATALOG_PRICE_DISPLAY with id 42 gives
    // CATALOG_PRICE_DISPLAY42. A null catalog uses id 0.
    return new StringBuilder(prefix).append(catalog == null ? 0L : catalog.getId()).toString();
  }

  @SuppressWarnings("ObjectEquality")
  static boolean getDefaultBoolean(final Context context, final String key) {
    final boolean defaultValue;
    // Also the list of valid boolean keys: a null key throws NullPointerException from the String
    // switch, and any key not listed or prefixed throws IllegalArgumentException.
    switch (key) {
      case DOWNLOAD_ALL_SWITCH:
        defaultValue = context.getResources()
            .getBoolean(R.bool.splaschscreen_download_all_default_state);
        break;
      case DEEP_LINK_RECEIVED:
      case FULL_DOWNLOAD:
      case STORE_MODE:
      case CONFIGURATOR_SCRIPTS_DETAILED_REPORTS:
      case ANTIALIAS_ACTIVATION:
        defaultValue = false;
        break;
      default:
        // Per-catalog keys match by prefix, so any suffix is accepted; currency keys default to
        // false and price display keys to true.
        if (key.startsWith(CATALOG_DEFAULT_CURRENCY_PREFIX)) {
          defaultValue = false;
        } else if (key.startsWith(CATALOG_PRICE_DISPLAY_PREFIX)) {
          defaultValue = true;
        } else {
          throw new IllegalArgumentException("Invalid app parameter key");
        }
    }
    return defaultValue;
  }

  static String getDefaultString(final Context context, final String key) {
    final String defaultValue;
    // Contact and login fields default to an empty string; the overlay default is computed by
    // ScreenshotOverlayModes each time it is needed.
    switch (key) {
      case DEEP_LINK_URI:
      case EXTERNAL_TOKEN_ID:
      case LAST_FIRST_NAME:
      case LAST_LAST_NAME:
      case LAST_ADDRESS_STREET:
      case LAST_ADDRESS_ZIPCODE:
      case LAST_ADDRESS_CITY:
      case LAST_PHONE_NUMBER:
      case ECOLIX_LOGIN:
      case ECOLIX_PASSWORD:
      case ECOLIX_STORE_CODE:
        defaultValue = "";
        break;
      case CONFIGURATOR_SCREENSHOT_OVERLAY:
        defaultValue = ScreenshotOverlayModes.getOverlayModeName(context);
        break;
      default:
        throw new IllegalArgumentException("Invalid app parameter key");
    }
    return defaultValue;
  }

  @SuppressWarnings({"ObjectEquality", "SizeReplaceableByIsEmpty"})
  static int getDefaultInteger(final Context context, final String key) {
    final int defaultValue;
    // PROJECT_SORTING stores an enum ordinal, so reordering that enum changes what stored numbers
    // mean.
    switch (key) {
      case RENDERER_CAMERA_SENSIBILITY:
        defaultValue = ResourceConstants.DEFAULT_VALUE - 1;
        break;
      case CONFIGURATION_MAX_COUNT:
        defaultValue = maxConfigurationCount;
        break;
      case SCREENSHOTATOR_VIEW_ANGLE:
      case VISUALIZATION_HELP_STEP:
      case LAST_SELECTED_STORE:
        defaultValue = 0;
        break;
      case PROJECT_SORTING:
        defaultValue = SortingConstants.defaultSorting.ordinal();
        break;
      case CAMERA_QUALITY:
        defaultValue = context.getResources().getInteger(R.integer.default_camera_quality);
        break;
      case RENDERER_QUALITY:
        defaultValue = ResourceConstants.DEFAULT_COLOR - 1;
        break;
      default:
        throw new IllegalArgumentException("Invalid app parameter key");
    }
    return defaultValue;
  }

  @SuppressWarnings({"ObjectEquality", "SizeReplaceableByIsEmpty"})
  static float getDefaultFloat(final Context context, final String key) {
    final float defaultValue;
    switch (key) {
      case CONFIGURATOR_INITIAL_ZOOM:
        defaultValue = TextUtils2.getFloatValue(context, R.fraction.configurator_camera_initial_position_factor);
        break;
      default:
        // Only price coefficient keys are valid here, with a coefficient of 1 by default; price
        // display and currency keys are rejected as floats.
        if (!key.startsWith(CATALOG_PRICE_COEFFICIENT_PREFIX)) {
          throw new IllegalArgumentException("Invalid app parameter key");
        }
        defaultValue = 1f;
    }
    return defaultValue;
  }
}
