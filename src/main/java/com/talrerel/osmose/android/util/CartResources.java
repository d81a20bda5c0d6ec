/*
 * Maps cart keys to string and drawable resource ids, choosing one of two variants by the app's
 * cart style, and wires the add-to-cart flow to a confirmation crouton. getCartStyle reads the
 * style from resources once and caches it in a static field. getCartStringId and getCartDrawableId
 * call it first, then switch on the key and on the style. getCartString turns the chosen id into
 * text, and addToCart uses that text for the crouton's button and message. CartMessage and
 * CartAction hold the int keys these switches accept.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;
import android.content.Context;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.views.ProductListView;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;

public final class CartResources {

    /**
     * Loads the product and its optional parametric information through the recap service, passing
     * along the caller's disposable map. The activity supplies both the crouton strings and the
     * context the cart button later launches from.
     */
    public static void addToCart(final DisposableMap disposables, final ProductListView productListView, final Activity activity, final long productId, final Optional<ParametricInformation> parametricInformation) {
        // The lambda handed to loadProject builds a crouton whose button carries the style's
        // go-to-cart label and opens the cart through CartClickListener, and whose message is the
        // style's added text. It then gives the builder's config field to the view.
        AppController.getRecapService().loadProject(disposables, productId, parametricInformation,
                () -> productListView.setCrouton(new CroutonBuilder().setButton(getCartString(activity, CartMessage.recapGoToCartButton), CartClickListener.forActivity(activity)).setMessage(getCartString(activity, CartMessage.recapAddedMessage)).config));
    }

    /**
     * Keys of the strings whose text depends on the cart style.
     */
    public final static class CartMessage {

        /**
         * Keys are the contiguous ints 1 to 28, and getCartStringId maps any other int to -1. A
         * new key therefore needs its own case there and an entry in ids.
         */
        public static final int recapAddAndCartButton = 1;
        public static final int recapAddedMessage = 2;
        public static final int deleteTitle = 3;
        public static final int deleteProjectTitle = 4;
        public static final int deleteMessage = 5;
        public static final int deleteProjectMessage = 6;
        public static final int deletePositive = 7;
        public static final int deleteProjectPositive = 8;
        public static final int noCart = 9;
        public static final int noCartLoading = 10;
        public static final int recapAccessoriesHeader = 11;
        public static final int emailSubject = 12;
        public static final int phoneAndStoreValidation = 13;
        public static final int emptyTitle = 14;
        public static final int emptyMessage = 15;
        public static final int emptyQuestionMessage = 16;
        public static final int emptyPositive = 17;
        public static final int errorAccessory = 18;
        public static final int errorAccessoryNoRoom = 19;
        public static final int recapGoToCartButton = 20;
        public static final int noAccessoriesLoading = 21;
        public static final int noAccessories = 22;
        public static final int cartItemRemove = 23;
        public static final int titleActivityCart = 24;
        public static final int buttonCart = 25;
        public static final int buttonPoic = 26;
        public static final int helpButtonCart = 27;
        public static final int helpButtonPoic = 28;
        /**
         * Lists every key in declaration order so values() can hand them out. Nothing derives it
         * from the constants above, so it has to be kept in step with them by hand.
         */
        private static final int[] ids = {

                recapAddAndCartButton,
                recapAddedMessage,
                deleteTitle,
                deleteProjectTitle,
                deleteMessage,
                deleteProjectMessage,
                deletePositive,
                deleteProjectPositive,
                noCart,
                noCartLoading,
                recapAccessoriesHeader,
                emailSubject,
                phoneAndStoreValidation,
                emptyTitle,
                emptyMessage,
                emptyQuestionMessage,
                emptyPositive,
                errorAccessory,
                errorAccessoryNoRoom,
                recapGoToCartButton,
                noAccessoriesLoading,
                noAccessories,
                cartItemRemove,
                titleActivityCart,
                buttonCart,
                buttonPoic,
                helpButtonCart,
                helpButtonPoic

        };

        /**
         * Protected on a final class, so only code in this package can instantiate it; every
         * member is static anyway.
         */
        protected CartMessage() {
        }

        /**
         * Returns a copy, so a caller that changes the array cannot alter the list later callers
         * see.
         */
        public static int[] values() {
            return ids.clone();
        }
    }

    /**
     * Keys of the drawables whose image depends on the cart style.
     */
    public final static class CartAction {

        /**
         * These values overlap the CartMessage keys 1 and 2, so the two key sets are told apart
         * only by which lookup method receives them.
         */
        public static final int addAction = 1;

        public static final int viewAction = 2;

        private static final int[] actions = {
                addAction,
                viewAction
        };

        /**
         * Same package-only construction as CartMessage; the class carries only static keys.
         */
        protected CartAction() {
        }

        /**
         * Returns a fresh copy of actions on each call, for the same reason as
         * CartMessage.values().
         */
        public static int[] values() {
            return actions.clone();
        }
    }

    /**
     * The two variants every keyed resource comes in. CLASSIC covers every resolved id other than
     * the project one.
     */
    public enum CartStyle {
        CLASSIC, PROJECT
    }

    /**
     * Filled lazily by getCartStyle and never reset, so the style seen on the first call holds for
     * the rest of the process.
     */
    private static CartStyle cartStyle;

    /**
     * Resolves the style on the first call and returns the cached value afterwards. The context
     * passed on later calls is not consulted.
     */
    public static CartStyle getCartStyle(final Context context) {

        if (cartStyle == null) {
            // Compares the id resolved for R.id.cart_style_value against R.id.cart_style_project.
            // A switch compiles here only because these R ids are compile-time constants.
            switch (TextUtils2.resolveResourceId(context, R.id.cart_style_value)) {
                case R.id.cart_style_project:
                    cartStyle = CartStyle.PROJECT;
                    break;
                // Any other resolved id falls back to CLASSIC, so the field is never null once
                // this block has run.
                default:
                    cartStyle = CartStyle.CLASSIC;
                    break;
            }
        }

        return cartStyle;
    }

    /**
     * Looks up the text for a key under the current style. An unknown key yields the id -1, which
     * Context.getString rejects with Resources.NotFoundException.
     */
    public static String getCartString(final Context context, final int cartMessage) {
        return context.getString(getCartStringId(context, cartMessage));
    }

    /**
     * Two-level lookup: the outer switch picks the key and the inner one the style. For example,
     * noCart (9) returns R.string.no_cart_project under PROJECT and R.string.no_cart_default under
     * CLASSIC.
     */
    public static int getCartStringId(final Context context, final int cartMessage) {
        final CartStyle cartStyle = getCartStyle(context);

        switch (cartMessage) {
            // Each inner switch names both CartStyle values, and cartStyle is never null here, so
            // it always returns. A style value with no case would fall through into the next key's
            // case.
            case CartMessage.recapAddAndCartButton:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.recap_addAndCart_button_default;
                    case PROJECT:
                        return R.string.recap_addAndCart_button_project;
                }

            case CartMessage.recapAddedMessage:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.recap_added_message_default;
                    case PROJECT:
                        return R.string.recap_added_message_project;
                }

            case CartMessage.deleteTitle:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_dialog_delete_title_default;
                    case PROJECT:
                        return R.string.fragment_cart_dialog_delete_title_project;
                }

            case CartMessage.deleteProjectTitle:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_dialog_delete_project_title_default;
                    case PROJECT:
                        return R.string.fragment_cart_dialog_delete_project_title_project;
                }

            case CartMessage.deleteMessage:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_dialog_delete_message_default;
                    case PROJECT:
                        return R.string.fragment_cart_dialog_delete_message_project;
                }

            case CartMessage.deleteProjectMessage:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_dialog_delete_project_message_default;
                    case PROJECT:
                        return R.string.fragment_cart_dialog_delete__project_message_project;
                }

            case CartMessage.deletePositive:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_dialog_delete_positive_default;
                    case PROJECT:
                        return R.string.fragment_cart_dialog_delete_positive_project;
                }

            case CartMessage.deleteProjectPositive:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_dialog_delete_project_positive_default;
                    case PROJECT:
                        return R.string.fragment_cart_dialog_delete_project_positive_project;
                }

            case CartMessage.noCart:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.no_cart_default;
                    case PROJECT:
                        return R.string.no_cart_project;
                }

            case CartMessage.noCartLoading:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.no_cart_default_loading;
                    case PROJECT:
                        return R.string.no_cart_project_loading;
                }

            case CartMessage.recapAccessoriesHeader:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.recap_accessories_header_default;
                    case PROJECT:
                        return R.string.recap_accessories_header_project;
                }

            case CartMessage.emailSubject:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_email_subject_default;
                    case PROJECT:
                        return R.string.fragment_cart_email_subject_project;
                }

            case CartMessage.phoneAndStoreValidation:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_dialog_phone_and_store_validation_default;
                    case PROJECT:
                        return R.string.fragment_cart_dialog_phone_and_store_validation_project;
                }

            case CartMessage.emptyTitle:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_dialog_empty_title_default;
                    case PROJECT:
                        return R.string.fragment_cart_dialog_empty_title_project;
                }

            case CartMessage.emptyMessage:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_dialog_empty_message_default;
                    case PROJECT:
                        return R.string.fragment_cart_dialog_empty_message_project;
                }

            case CartMessage.emptyQuestionMessage:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_dialog_empty_question_message_default;
                    case PROJECT:
                        return R.string.fragment_cart_dialog_empty_question_message_project;
                }

            case CartMessage.emptyPositive:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_cart_dialog_empty_positive_default;
                    case PROJECT:
                        return R.string.fragment_cart_dialog_empty_positive_project;
                }

            case CartMessage.errorAccessory:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.error_accessory_default;
                    case PROJECT:
                        return R.string.error_accessory_project;
                }

            case CartMessage.errorAccessoryNoRoom:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.error_accessory_no_room_default;
                    case PROJECT:
                        return R.string.error_accessory_no_room_project;
                }

            case CartMessage.recapGoToCartButton:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.recap_goToCart_button_default;
                    case PROJECT:
                        return R.string.recap_goToCart_button_project;
                }

            case CartMessage.noAccessoriesLoading:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.no_accessories_loading_default;
                    case PROJECT:
                        return R.string.no_accessories_loading_project;
                }

            case CartMessage.noAccessories:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.no_accessories_default;
                    case PROJECT:
                        return R.string.no_accessories_project;
                }

            case CartMessage.cartItemRemove:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.cart_item_remove_default;
                    case PROJECT:
                        return R.string.cart_item_remove_project;
                }

            case CartMessage.titleActivityCart:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.title_activity_cart_default;
                    case PROJECT:
                        return R.string.title_activity_cart_project;
                }

            case CartMessage.buttonCart:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.button_cart_default;
                    case PROJECT:
                        return R.string.button_cart_project;
                }

            case CartMessage.buttonPoic:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.button_poic_default;
                    case PROJECT:
                        return R.string.button_poic_project;
                }

            case CartMessage.helpButtonCart:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_visualization_help_button_cart_default;
                    case PROJECT:
                        return R.string.fragment_visualization_help_button_cart_project;
                }

            case CartMessage.helpButtonPoic:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.string.fragment_visualization_help_button_poic_default;
                    case PROJECT:
                        return R.string.fragment_visualization_help_button_poic_project;
                }

            // Keys outside 1 to 28 return -1 instead of throwing, which leaves the caller to
            // handle the missing id.
            default:
                return -1;

        }
    }

    /**
     * The same two-level lookup for icons. viewAction (2) gives R.drawable.ic_action_cart under
     * CLASSIC and R.drawable.ic_action_cart_project under PROJECT.
     */
    public static int getCartDrawableId(final Context context, final int cartAction) {
        final CartStyle cartStyle = getCartStyle(context);
        switch (cartAction) {
            case CartResources.CartAction.addAction:
                // As in getCartStringId, both styles are covered, so control never reaches the
                // next outer case.
                switch (cartStyle) {
                    case CLASSIC:
                        return R.drawable.ic_cart;
                    case PROJECT:
                        return R.drawable.ic_cart_project;
                }

            case CartResources.CartAction.viewAction:
                switch (cartStyle) {
                    case CLASSIC:
                        return R.drawable.ic_action_cart;
                    case PROJECT:
                        return R.drawable.ic_action_cart_project;
                }

            // Any key other than addAction or viewAction yields -1, which is not a valid drawable
            // id.
            default:
                return -1;

        }
    }
}
