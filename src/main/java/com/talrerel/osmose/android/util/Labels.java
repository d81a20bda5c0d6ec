/*
 * Builds display strings used across the app. These are short names for categories, catalogs and
 * collections, a slash-separated breadcrumb for a navigation stack whose entries can be tapped,
 * and parsed HTML using the platform call suited to the API level. The three label methods all go
 * through shortenName, which prefers an explicit short name and otherwise trims the full name to a
 * resource-defined maximum length.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.screens.BaseFragmentContract;
import com.talrerel.osmose.android.navigation.NavigationStack;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.FCollection;
import com.talrerel.osmose.core.util.functions.Function2;

/** Room to compute all labels required all over the application. */
public final class Labels {

  /** Returns the label for category. */
  @NonNull
  public static String categoryLabel(
      @NonNull final Context context, @NonNull final Category category) {
    return shortenName(context, category.getName(), category.getShortName());
  }

  /** Returns the label for catalog. */
  @NonNull
  public static String catalogLabel(
      @NonNull final Context context, @NonNull final Catalog catalog) {
    return shortenName(context, catalog.getName(), catalog.getShortName());
  }

  /** Returns the label for collection. */
  @NonNull
  public static String collectionLabel(
      @NonNull final Context context, @NonNull final FCollection collection) {
    // Collections pass no short name, so the full name is always trimmed by length.
    return shortenName(context, collection.name(), null);
  }

  /**
   * Returns short_name unchanged when it is non-empty, and an empty string when both inputs are
   * null or empty. Otherwise it returns name cut to the R.integer.short_name_max_length limit.
   * With a limit of 10, "Living room furniture" has its first space at 6 and becomes "Living".
   * "Extraordinarily long" has its first space at 15, past the limit, and becomes "Extraordin".
   */
  @NonNull
  public static String shortenName(
      @NonNull final Context context,
      @Nullable final String name,
      @Nullable final String short_name) {
    String returnText;

    if (short_name == null || short_name.isEmpty()) {
      if (name == null || name.isEmpty()) {
        returnText = "";
      } else {

        final int maxLength = context.getResources().getInteger(R.integer.short_name_max_length);
        if (name.length() > maxLength) {
          final int indexSpace = name.indexOf(" ");
          // indexSpace > 0 excludes names with no space (-1) and names starting with a space (0);
          // both fall to the hard cut below.
          if (indexSpace > 0 && indexSpace <= maxLength) {
            // Keep only the first word when it fits in maxLength
            returnText = name.substring(0, indexSpace);
          } else {
            returnText = name.substring(0, Math.min(maxLength, name.length()));
          }
        } else {
          returnText = name;
        }
      }
    } else {
      returnText = short_name;
    }
    return returnText;
  }

  /**
   * Converts the provided NavigationStack to a SpannableStringBuilder with its items as slash
   * separated clickable links.
   */
  public static <ITEM extends NavigationStack.StackItem> SpannableStringBuilder joinWithLinks(
      @NonNull final Context context,
      @NonNull
          final BaseFragmentContract<ITEM, ?> fragmentContract,
      @NonNull
          final NavigationStack<ITEM> stack,
      @NonNull
          final Function2<ITEM, String> labels,
      @NonNull
          final Function2<ITEM, ITEM> links) {

    final int color =
        TextUtils2.getColor(context, R.color.button_themable_default_top_color);

    final SpannableStringBuilder builder = new SpannableStringBuilder();
    // For items A, B, C the result reads "A/B/C". Every item except the last gets a span covering
    // just its label, not the slash, so only the earlier entries are clickable.
    for (int itItem = 0; itItem < stack.items.size(); ++itItem) {

      if (builder.length() > 0) {
        builder.append("/");
      }

      final int index = builder.length();
      final ITEM item = stack.items.get(itItem);

      builder.append(labels.apply(item));
      if (itItem < stack.items.size() - 1) {
        // The link target is resolved now, not at tap time. A tap pushes it onto the same stack
        // with both flags false.
        final ITEM link = links.apply(item);
        final ColoredClickableSpan clickableSpan =
            new ColoredClickableSpan(color) {

              @Override
              public final void onClick(@NonNull final View view) {
                stack.push(link, false, false);
              }
            };

        builder.setSpan(clickableSpan, index, builder.length(), 0);
      }
    }
    return builder;
  }

  public static Spanned fromHtml(@NonNull final String html) {
    return Build.VERSION.SDK_INT
        >= Build.VERSION_CODES.N ? Html.fromHtml(html, 0) : Html.fromHtml(html);
  }

  /**
   * Keeps the base ClickableSpan look, which the platform draws as an underlined link, but
   * replaces the text color with the one given at construction. Subclasses supply onClick.
   */
  private abstract static class ColoredClickableSpan extends ClickableSpan {

    @ColorInt
    private final int color;

    private ColoredClickableSpan(@ColorInt final int color) {
      this.color = color;
    }

    @Override
    public void updateDrawState(@NonNull final TextPaint ds) {
      super.updateDrawState(ds);
      ds.setColor(color);
    }
  }
}
