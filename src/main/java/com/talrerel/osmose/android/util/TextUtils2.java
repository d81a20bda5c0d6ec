/*
 * Static helpers for text views, typefaces, resources, colors, prices and asset files. Typefaces
 * are cached in one map shared by asset paths and absolute file paths. Platform calls are switched
 * on the API level. Price coefficients are kept in AppPreferences under a key derived from the
 * catalog.
 */
package com.talrerel.osmose.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class TextUtils2
{
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();
    /**
     * Scale factor chosen from the maximum heap size.
     */
    public static float memoryScale;

    static
    {
        // Maximum heap in whole megabytes, truncated. For example, 20 MB falls in the second band
        // and gives 0.8.
        final int memoryClassMb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
        if (memoryClassMb <= 16)
        {
            memoryScale = 0.6f;
        }
        else if (memoryClassMb <= 24)
        {
            memoryScale = 0.8f;
        }
        else
        {
            memoryScale = 1;
        }
    }

    public static void setTextFromResource(final TextView textView, final int resourceId) throws IOException
    {
        // Cleared first, so a negative id leaves the view empty and a read failure never leaves
        // stale text.
        textView.setText("");
        if (resourceId >= 0)
        {
            final InputStream inputStream = textView.getResources().openRawResource(resourceId);
            try
            {
                final String text = IOUtils.toString(inputStream);
                // The text is set later on the view's UI thread.
                textView.post(TextSetter.createTextSetter(textView, text));
            }
            finally
            {
                // Closed even when reading fails. The IOException still propagates to the caller.
                IOUtils.closeQuietly(inputStream);
            }
        }
    }

    public static int dpToPx(final Context context, final int dp)
    {
        // Converts using the display density and truncates the result. For example, 10 dp at
        // density 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(final Context context, final int drawableId)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getDrawable(drawableId) : context.getResources().getDrawable(drawableId);
    }

    public static int resolveResourceId(final Context context, final int resourceId)
    {
        final TypedValue typedValue = new TypedValue();
        context.getResources().getValue(resourceId, typedValue, true);
        // With resolveRefs set to true, a chain of references is followed, and the id of the final
        // resource is returned.
        return typedValue.resourceId;
    }

    public static ColorStateList getPrimaryTextColor(final Context context)
    {
        final int[] attributes = new int[]{android.R.attr.textColorPrimary};
        final TypedArray array = context.getTheme().obtainStyledAttributes(attributes);
        // A single empty state set matches every view state, so the list holds one color that
        // applies to all states.
        final ColorStateList stateList =
                new ColorStateList(new int[][]{new int[0]},
                        new int[]{TextUtils2.getColor(context,
                                array.getResourceId(0, 0))});
        array.recycle();

        return stateList;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static int getColor(final Context context, final int colorId)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColor(colorId) : context.getResources().getColor(colorId);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static ColorStateList getColorStateList(final Context context, final int colorId)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColorStateList(colorId) : context.getResources().getColorStateList(colorId);
    }

    public static float getFloatValue(final Context context, final int resourceId)
    {
        final TypedValue typedValue = new TypedValue();
        context.getResources().getValue(resourceId, typedValue, true);
        return typedValue.getFloat();
    }

    /**
     * Reads the typeface named in the view attributes, falling back on the given default font if none is defined.
     */
    public static Typeface getTypefaceFromAttributes(Context context, AttributeSet attributeSet, String defaultFont)
    {
        String fontPath;
        if (attributeSet != null)
        {
            final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.View);
            fontPath = typedArray.getString(17);
            // The attribute at index 17 is read as the font path. When it is absent, the default
            // is used.
            if (fontPath == null)
            {
                fontPath = defaultFont;
            }
            typedArray.recycle();
        }
        else
        {
            fontPath = defaultFont;
        }
        return getTypefaceFromAsset(context, fontPath);
    }

    public static Typeface getTypefaceFromAsset(Context context, String fontPath)
    {
        Typeface typeface = null;
        // Null or empty paths return null without touching the cache. Other paths are loaded from
        // the assets "fonts/" folder once and then cached.
        if (fontPath != null && !fontPath.isEmpty())
        {
            typeface = typefaceCache.get(fontPath);
            if (typeface == null)
            {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontPath);
                typefaceCache.put(fontPath, typeface);
            }
        }
        return typeface;
    }

    public static Typeface getTypefaceFromFile(File fontFile)
    {
        Typeface typeface = null;
        // Keyed by absolute path, so the same file is read only once. A missing file returns null.
        if (fontFile != null && fontFile.exists())
        {
            typeface = typefaceCache.get(fontFile.getAbsolutePath());
            if (typeface == null)
            {
                typeface = Typeface.createFromFile(fontFile);
                typefaceCache.put(fontFile.getAbsolutePath(), typeface);
            }
        }
        return typeface;
    }

    /**
     * Returns the current price coefficient set in preferences or the catalog default one if none has been set.
     */
    public static BigDecimal getPriceCoefficient(final Context context, final Catalog catalog)
    {
        Float priceCoefficient =
                AppPreferences.getOptionalFloatPreference(context, AppPreferences.getPriceCoefficientKey(catalog));
        // Falls back first to the catalog's own coefficient, and with no catalog to 1.
        if (priceCoefficient == null)
        {
            if (catalog != null)
            {
                return catalog.priceCoefficient();
            }
            else
            {
                priceCoefficient = 1f;
            }
        }
        // Built from the float's binary value, so 1.1f becomes 1.10000002384185791015625 and not
        // 1.1.
        return new BigDecimal(priceCoefficient);
    }

    public static void setPriceCoefficient(final Context context, final Catalog catalog, final
    BigDecimal priceCoefficient)
    {
        // The value is stored as a float, and null is passed through when no coefficient is given.
        AppPreferences.setOptionalFloatPreference(context,
                AppPreferences.getPriceCoefficientKey(catalog), priceCoefficient != null ?
                        priceCoefficient.floatValue() : null);
    }

    /**
     * Formats a price in a user friendly way.
     */
    public static String formatPrice(final Catalog catalog, final BigDecimal price)
    {
        // Rounds half up to two decimals, then drops trailing zeros. 12.345 gives "12.35", 10.50
        // gives "10.5", and 10.00 gives "10" because toPlainString avoids "1E+1".
        return (new StringBuilder(
                price.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString()))
                .append(" ").append(catalog.currency()).toString();
    }

    public static String formatEcotaxPrice(final Context context, final Catalog catalog,
                                           final BigDecimal price)
    {
        return new StringBuilder(50)
                .append(context.getString(R.string.furniture_ecotax1)).append(" ")
                .append(TextUtils2.formatPrice(catalog, price)).append(" ")
                .append(context.getString(R.string.furniture_ecotax2)).toString();
    }

    /**
     * Copies an asset to the "assets" folder of the external files directory. Returns null if the copy fails.
     */
    public static File copyAssetToCache(final Context context, final File asset)
    {
        File targetFile = null;
        // The copy keeps the asset's relative path under an "assets" folder in the external files
        // directory.
        final File cacheDirectory = new File(context.getExternalFilesDir(null), "assets");
        if ((cacheDirectory.exists() || cacheDirectory.mkdirs()))
        {
            final File target = new File(cacheDirectory, asset.getPath());

            try
            {
                FileUtils.copyInputStreamToFile(context.getAssets().open(asset.getPath()), target);
            }
            catch (final IOException e)
            {
                // The copy failed, so targetFile is still null here.
                return targetFile;
            }

            // Returns the file only when it exists after the copy. A directory that cannot be
            // created also yields null.
            if (target.exists())
            {
                targetFile = target;
            }
        }
        return targetFile;
    }
}
