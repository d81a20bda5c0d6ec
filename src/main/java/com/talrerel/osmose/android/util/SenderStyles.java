/*
 * Works out how the app sends a configuration (store form, web view form, connector or mail) and
 * which send-button text goes with it. getSenderStyle reads the style from a resource once and
 * caches it in a static field for the life of the process. getSenderString maps a style and an
 * action to a string resource.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talrerel.osmose.android.acovapro.R;

public final class SenderStyles {

  private static SenderStyle cachedStyle;

  public static SenderStyle getSenderStyle(@NonNull final Context context) {
    if (cachedStyle == null) {
      // After the first call the context is no longer consulted. Any resolved id other than the
      // three known ones yields MAIL.
      switch (TextUtils2.resolveResourceId(context, R.id.sender_style_value)) {
        case R.id.sender_style_store_form:
          cachedStyle = SenderStyle.STORE_FORM;
          break;

        case R.id.sender_style_webview_form:
          cachedStyle = SenderStyle.WEBVIEW_FORM;
          break;

        case R.id.sender_style_connector:
          cachedStyle = SenderStyle.CONNECTOR;
          break;

        default:
          cachedStyle = SenderStyle.MAIL;
      }
    }

    return cachedStyle;
  }

  public static String getSenderString(
      @NonNull final Context context,
      @NonNull final SenderStyle style,
      @NonNull final SenderAction action) {
    switch (action) {
      case SEND:
        int resId;
        switch (style) {
          case STORE_FORM:
            resId = R.string.send_button_store;
            break;

          case WEBVIEW_FORM:
            resId = R.string.send_button_webview;
            break;

          case CONNECTOR:
            resId = R.string.send_button_quote;
            break;

          case MAIL:
          default:
            resId = R.string.send_button_mail;
            break;
        }
        return context.getString(resId);

      default:
        throw new IllegalArgumentException("Unsupported sender string : " + action.name());
    }
  }

  public enum SenderStyle {
    CONNECTOR(false, true),
    MAIL(true, false),
    STORE_FORM(true, false),
    WEBVIEW_FORM(false, true);

    private final boolean enableMail;
    private final boolean needsScreenshot;

    /**
     * Arguments are taken as (needsScreenshot, enableMail). So CONNECTOR(false, true) needs no
     * screenshot but enables mail, while MAIL needs a screenshot and does not enable mail.
     */
    SenderStyle(final boolean needsScreenshot, final boolean enableMail) {
      this.needsScreenshot = needsScreenshot;
      this.enableMail = enableMail;
    }

    public final boolean needsScreenshot() {
      return needsScreenshot;
    }

    public final boolean enableMail() {
      return enableMail;
    }
  }

  public enum SenderAction {
    SEND
  }
}
