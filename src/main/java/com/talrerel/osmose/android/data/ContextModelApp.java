/*
 * Supplies the core model with Android-side texts and display settings: it turns each Strings
 * constant into a localized string, wraps text in HTML bold or italic tags, and reads project
 * sorting, ecotax mode, currency and price settings for a catalog from preferences and resources.
 * Every answer is worked out on each call from the Context given at construction; this class
 * caches nothing itself. NEWLINE and formatText both yield HTML markup, so texts assembled from
 * these pieces are HTML.
 */
package com.talrerel.osmose.android.data;

import android.content.Context;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.SortingConstants;
import com.talrerel.osmose.core.model.application.ModelApp;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.math.BigDecimal;

/**
 * Package-private; the Context is held only to read string resources and preferences.
 */
final class ContextModelApp implements ModelApp {
    private final Context context;

    ContextModelApp(final Context context) {
        this.context = context;
    }

    @Override
    public final String text(final Strings type) {
        final String text;
        // Each constant maps to one string; a constant with no case here throws
        // IllegalArgumentException naming it, so a value added to Strings without a case fails at
        // its first lookup instead of producing an empty text.
        switch (type) {
            case BULLET_SYMBOL:
                text = context.getString(R.string.bullet_symbol);
                break;
            // The cart e-mail texts come from fragment_cart_email resources, except
            // CART_EMAIL_PRICE_INDICATIVE, which reads indicative_price, so editing that resource
            // also changes this e-mail text.
            case CART_EMAIL_CONTACT:
                text = context.getString(R.string.fragment_cart_email_contact);
                break;
            case CART_EMAIL_CONFIG_HEADER:
                text = context.getString(R.string.fragment_cart_email_content_config_header);
                break;
            case CART_EMAIL_COURTESY:
                text = context.getString(R.string.fragment_cart_email_courtesy);
                break;
            case CART_EMAIL_INTRODUCTION:
                text = context.getString(R.string.fragment_cart_email_introduction);
                break;
            // Each parametric label has its own resource, so the wording for title, depth, door
            // count, height, units and width can be changed one at a time.
            case CART_EMAIL_PARAMETRIC_TITLE:
                text = context.getString(R.string.fragment_cart_email_content_parametric_title);
                break;
            case CART_EMAIL_PARAMETRIC_DEPTH:
                text = context.getString(R.string.fragment_cart_email_content_parametric_depth);
                break;
            case CART_EMAIL_PARAMETRIC_DOOR_COUNT:
                text = context.getString(R.string.fragment_cart_email_content_parametric_door_count);
                break;
            case CART_EMAIL_PARAMETRIC_HEIGHT:
                text = context.getString(R.string.fragment_cart_email_content_parametric_height);
                break;
            case CART_EMAIL_PARAMETRIC_UNITS:
                text = context.getString(R.string.fragment_cart_email_content_parametric_units);
                break;
            case CART_EMAIL_PARAMETRIC_WIDTH:
                text = context.getString(R.string.fragment_cart_email_content_parametric_width);
                break;
            case CART_EMAIL_PRICE_INDICATIVE:
                text = context.getString(R.string.indicative_price);
                break;
            case CART_EMAIL_PRICE_TOTAL:
                text = context.getString(R.string.fragment_cart_email_content_total_price);
                break;
            case CART_EMAIL_PRICE_WITH_ACCESSORIES:
                text = context.getString(R.string.fragment_cart_email_content_price_withacc_default);
                break;
            case CART_EMAIL_QUANTITY:
                text = context.getString(R.string.fragment_cart_email_content_quantity);
                break;
            // The three axis labels are separate resources, so each can be translated on its own.
            case CATALOG_DEFAULT_DIMENSION_X:
                text = context.getString(R.string.furniture_x);
                break;
            case CATALOG_DEFAULT_DIMENSION_Y:
                text = context.getString(R.string.furniture_y);
                break;
            case CATALOG_DEFAULT_DIMENSION_Z:
                text = context.getString(R.string.furniture_z);
                break;
            case CONFIGURATOR_SELECTION_MULTIPLE:
                text = context.getString(R.string.button_top_selection_multiple);
                break;
            case CONFIGURATOR_SELECTION_NONE:
                text = context.getString(R.string.button_top_selection_none);
                break;
            // CURRENCY_DEFAULT returns the money_symbol resource; correctedCurrency below does not
            // go through this case but asks AppPreferences.getMoneySymbol.
            case CURRENCY_DEFAULT:
                text = context.getString(R.string.money_symbol);
                break;
            case ELLIPSIZE_SYMBOL:
                text = context.getString(R.string.ellipsize_symbol);
                break;
            case ERROR_CAPTURE_CREATION:
                text = context.getString(R.string.error_capture_creation);
                break;
            case ERROR_ERASER_CORRECTION:
                text = context.getString(R.string.error_eraser_correction);
                break;
            case ERROR_EXPOSURE_CORRECTION:
                text = context.getString(R.string.error_exposure_correction);
                break;
            case ERROR_GENERIC:
                text = context.getString(R.string.error_generic);
                break;
            case ERROR_MASK_CREATION:
                text = context.getString(R.string.error_mask_creation);
                break;
            case ERROR_NO_MARKER:
                text = context.getString(R.string.error_no_marker);
                break;
            // ERROR_NO_MODEL and ERROR_ON_MODEL further down both read error_model, so one
            // resource edit changes both messages.
            case ERROR_NO_MODEL:
                text = context.getString(R.string.error_model);
                break;
            // The two accessory errors are built by CartResources.getCartString from CartMessage
            // values rather than read from a fixed string id here.
            case ERROR_ON_ACCESSORY:
                text = CartResources.getCartString(context, CartResources.CartMessage.errorAccessory);
                break;
            case ERROR_ON_ACCESSORY_NO_ROOM:
                text = CartResources.getCartString(context, CartResources.CartMessage.errorAccessoryNoRoom);
                break;
            case ERROR_ON_ELEMENT:
                text = context.getString(R.string.error_element);
                break;
            // The download variants of the element and model errors have their own resources,
            // separate from the plain error_element and error_model texts.
            case ERROR_ON_ELEMENT_DOWNLOAD:
                text = context.getString(R.string.error_element_download);
                break;
            case ERROR_ON_MODEL:
                text = context.getString(R.string.error_model);
                break;
            case ERROR_ON_MODEL_DOWNLOAD:
                text = context.getString(R.string.error_model_download);
                break;
            case ERROR_ON_MODEL_NO_ROOM:
                text = context.getString(R.string.error_model_no_room);
                break;
            case ERROR_ON_MODEL_REMOVE:
                text = context.getString(R.string.error_model_remove);
                break;
            // The four project errors each read a separate resource, so an invalid, deleted,
            // too-new or unreadable project shows its own message.
            case ERROR_PROJECT_INVALID:
                text = context.getString(R.string.error_project_invalid);
                break;
            case ERROR_PROJECT_DELETED:
                text = context.getString(R.string.error_project_deleted);
                break;
            case ERROR_PROJECT_VERSION_NEEDS_APP_UPDATE:
                text = context.getString(R.string.error_project_version_update_app);
                break;
            case ERROR_PROJECT_VERSION_UNREADABLE:
                text = context.getString(R.string.error_project_version_unreadable);
                break;
            case ERROR_SCREENSHOT_CREATION:
                text = context.getString(R.string.error_screenshot_creation);
                break;
            case ERROR_WEB_LINK_MISSING:
                text = context.getString(R.string.web_link_missing);
                break;
            case ERROR_WHITE_PAGE_DETECTION:
                text = context.getString(R.string.error_white_page_detection);
                break;
            case ERROR_WHITE_PAGE_DETECTION_AMBIGUOUS:
                text = context.getString(R.string.error_white_page_detection_ambiguous);
                break;
            case FURNITURE_DIMENSION_UNIT_CM:
                text = context.getString(R.string.furniture_dimensions_unit_cm);
                break;
            case FURNITURE_DIMENSION_UNIT_INCH:
                text = context.getString(R.string.furniture_dimensions_unit_inch);
                break;
            case FURNITURE_VOLUME_UNIT:
                text = context.getString(R.string.furniture_volume_unit);
                break;
            case FURNITURE_WEIGHT_UNIT:
                text = context.getString(R.string.furniture_weight_unit);
                break;
            // NEWLINE is a literal HTML line break rather than a resource, so it is identical in
            // every language and matches the HTML tags produced by formatText.
            case NEWLINE:
                text = "<br/>";
                break;
            case NO_POI_TTLE:
                text = context.getString(R.string.no_poi_title);
                break;
            case NO_POI_DESCRIPTION:
                text = context.getString(R.string.no_poi_description);
                break;
            case PART_CHOOSER_THEME_TITLE:
                text = context.getString(R.string.visualization_themechooser_title);
                break;
            case PROJECT_DEFAULT_NAME:
                text = context.getString(R.string.button_project_creation_default_name);
                break;
            // RECAP_ACCESSORY_HEADER and RECAP_ASSEMBLY_THEME_HEADER further down both resolve to
            // CartMessage.recapAccessoriesHeader, so they show the same heading.
            case RECAP_ACCESSORY_HEADER:
                text = CartResources.getCartString(context, CartResources.CartMessage.recapAccessoriesHeader);
                break;
            case RECAP_BASE_PRICE:
                text = context.getString(R.string.fragment_cart_email_content_base_price);
                break;
            case RECAP_REFERENCE:
                text = context.getString(R.string.reference);
                break;
            case RECAP_ON:
                text = context.getString(R.string.recap_shade_part_parent);
                break;
            // RECAP_REFERENCE and RECAP_SHORT_REFERENCE read two different resources, reference
            // and reference_short.
            case RECAP_SHORT_REFERENCE:
                text = context.getString(R.string.reference_short);
                break;
            case RECAP_MULTIPLIER:
                text = context.getString(R.string.recap_item_quantity_multiplier);
                break;
            case RECAP_OPAQUE:
                text = context.getString(R.string.recap_shade_opaque);
                break;
            case RECAP_ROTATED:
                text = context.getString(R.string.recap_shade_rotated);
                break;
            case RECAP_SHADE_HEADER:
                text = context.getString(R.string.recap_shades_header);
                break;
            case RECAP_ASSEMBLY_THEME_HEADER:
                text = CartResources.getCartString(context, CartResources.CartMessage.recapAccessoriesHeader);
                break;
            case RECAP_THEME_HEADER:
                text = context.getString(R.string.recap_theme_header);
                break;
            // The three screenshot overlay texts each have their own resource.
            case SCREENSHOT_OVERLAY:
                text = context.getString(R.string.screenshot_text_overlay);
                break;
            case SCREENSHOT_PROJECT_CUSTOMER:
                text = context.getString(R.string.screenshot_text_overlay_project_customer);
                break;
            case SCREENSHOT_PROJECT_LOGIN:
                text = context.getString(R.string.screenshot_text_overlay_project_login);
                break;
            case SEARCH_ITEM_ALL:
                text = context.getString(R.string.visualization_chooser_search_item_no_selection);
                break;
            case SEARCH_STRING_LABEL:
                text = context.getString(R.string.visualization_chooser_search_text);
                break;
            default:
                throw new IllegalArgumentException("String type not handled : " + type);
        }
        return text;
    }

    @Override
    public final String formatText(final FormatType type, final String text) {
        // Eight extra characters cover the seven tag characters: "Total" (5 characters) becomes
        // "<b>Total</b>" (12 characters) within a capacity of 13, so the builder never has to
        // grow.
        final StringBuilder builder = new StringBuilder(text.length() + 8);
        switch (type) {
            // The _EMAIL variants yield exactly the same tags as the plain ones; any other
            // FormatType throws IllegalArgumentException.
            case BOLD:
                /* fall through */
            case BOLD_EMAIL:
                builder.append("<b>").append(text).append("</b>");
                break;
            case ITALIC:
                /* fall through */
            case ITALIC_EMAIL:
                builder.append("<i>").append(text).append("</i>");
                break;
            default:
                throw new IllegalArgumentException("Format type not handled : " + type);
        }
        return builder.toString();
    }

    @Override
    public final ProjectSorting projectSorting() {
        // The stored integer is used as an index into ProjectSorting.values().
        final int selected = AppPreferences.getIntegerPreference(
                context,
                "PROJECT_SORTING"
        );
        // An index at or past the number of constants falls back to
        // SortingConstants.defaultSorting: with three constants a stored 3 gives the default,
        // while a stored 1 gives values()[1]. Reordering the enum changes which sorting an
        // existing stored index selects.
        return ProjectSorting.values().length <= selected
                ? SortingConstants.defaultSorting
                : ProjectSorting.values()[selected];
    }

    @Override
    public final EcotaxMode ecotaxMode() {
        // TextUtils2 resolves the resource id that currently stands behind ecotax_mode_value.
        final int selectedEcotaxModeId = TextUtils2.resolveResourceId(
                context,
                R.id.ecotax_mode_value
        );
        // Only ecotax_mode_to_include selects TO_INCLUDE; every other resolved id gives
        // ALREADY_INCLUDED.
        switch (selectedEcotaxModeId) {
            case R.id.ecotax_mode_to_include:
                return EcotaxMode.TO_INCLUDE;
            default:
                return EcotaxMode.ALREADY_INCLUDED;
        }
    }

    @Override
    public final String correctedCurrency(final Catalog catalog) {
        // The boolean preference is keyed per catalog: true uses the app's money symbol from
        // AppPreferences, false keeps catalog.safeCurrency().
        return AppPreferences.getBooleanPreference(
                context, AppPreferences.getDefaultCurrencyKey(catalog)
        ) ? AppPreferences.getMoneySymbol() : catalog.safeCurrency();
    }

    @Override
    public final boolean correctedPriceDisplay(final Catalog catalog) {
        // The preference key comes from the catalog, so price display is switched on or off per
        // catalog.
        return AppPreferences.getBooleanPreference(
                context,
                AppPreferences.getPriceDisplayKey(catalog)
        );
    }

    @Override
    public final BigDecimal correctedPriceCoefficient(final Catalog catalog) {
        // The coefficient is worked out by TextUtils2 from the Context and the catalog.
        return TextUtils2.getPriceCoefficient(context, catalog);
    }

    @Override
    public final String priceAsStringWithMoneySymbol(final Catalog catalog, final BigDecimal price) {
        // formatPrice gets only the catalog and the price, with no Context, unlike the ecotax
        // formatting below.
        return TextUtils2.formatPrice(catalog, price);
    }

    @Override
    public final String ecotaxAsStringWithMoneySymbol(final Catalog catalog, final BigDecimal ecotax) {
        return TextUtils2.formatEcotaxPrice(context, catalog, ecotax);
    }
}
