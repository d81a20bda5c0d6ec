/*
 * Builds labelled single-line input rows from the item_input layout. createInputOfType inflates
 * the row, creates the edit widget for the requested type, configures the keyboard, and places the
 * widget inside the TextInputLayout. bindFocus then wires the editor action, focus dispatch and
 * icon clicks. The edit and validate icons swap via animateIcons whenever focus changes, and the
 * holder returns the views to the caller.
 */
package com.talrerel.osmose.android.util.views;

import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.ViewAnimations;

public final class InputFieldFactory {

    /**
     * Shortcut for an animated autocomplete field; the focus listeners are passed through
     * unchanged.
     */
    public static InputViewHolder createInput(
            LayoutInflater inflater,
            ViewGroup parent,
            String text,
            View.OnFocusChangeListener... focusListeners) {
        return createInputOfType(inflater, parent, text, true, InputType.AUTOCOMPLETE_TEXT, focusListeners);
    }

    public static InputViewHolder createInputOfType(
            LayoutInflater inflater,
            ViewGroup parent,
            String text,
            boolean animated,
            InputType inputType,
            View.OnFocusChangeListener... focusListeners) {
        final InputViewHolder inputViewHolder = new InputViewHolder();

        // Inflated without attaching (false), so the caller decides where the returned root is
        // added.
        inputViewHolder.root = inflater.inflate(R.layout.item_input, parent, false);
        inputViewHolder.layout = (TextInputLayout) inputViewHolder.root.findViewById(R.id.item_input_inputlayout);

        // Each enum constant has its own widget; a constant added to InputType without a case here
        // reaches the default and throws.
        switch (inputType) {
            case AUTOCOMPLETE_TEXT:
                inputViewHolder.editText = new AutoCompleteField(inputViewHolder.layout.getContext());
                break;
            case NUMBER:
                inputViewHolder.editText = new DecimalEditText(inputViewHolder.layout.getContext());
                break;
            case TEXT:
                inputViewHolder.editText = new TalrerelEditText(inputViewHolder.layout.getContext());
                break;
            default:
                throw new IllegalArgumentException("Unsupported input type : " + inputType);
        }

        // Keyboard configuration
        inputViewHolder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The current text is selected when the field gains focus, so typing replaces it.
        inputViewHolder.editText.setSelectAllOnFocus(true);
        if (inputType == InputType.NUMBER) {
            // Number fields accept digits with a decimal point; all other types get text without
            // suggestions.
            inputViewHolder.editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            inputViewHolder.editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        // Together with IME_ACTION_DONE, this keeps the field on one line so the keyboard offers a
        // done action.
        inputViewHolder.editText.setMaxLines(1);

        // View composition
        inputViewHolder.layout.addView(inputViewHolder.editText);
        // The label is shown as the TextInputLayout hint rather than as field text.
        inputViewHolder.layout.setHint(text);

        View editIcon = null;
        View validateIcon = null;
        // When not animated, the icons container is removed and both icons stay null, which makes
        // bindFocus treat the field as not animated.
        if (animated) {
            editIcon = inputViewHolder.root.findViewById(R.id.item_input_icon_edit);
            validateIcon = inputViewHolder.root.findViewById(R.id.item_input_icon_validate);
        } else {
            ((ViewGroup) inputViewHolder.root).removeView(inputViewHolder.root.findViewById(R.id.item_input_icons));
        }
        bindFocus(inputViewHolder.editText, editIcon, validateIcon, focusListeners);

        return inputViewHolder;
    }

    /**
     * May also be called on fields built elsewhere; supplying both icon views enables the icon
     * swap, and passing either as null disables it.
     */
    public static void bindFocus(EditText editText, View editImageView, View editValidate, View.OnFocusChangeListener... focusListeners) {
        // Example: editImageView present and editValidate null gives false, so neither the focus
        // dispatcher nor this method touches the icons.
        final boolean animated = editImageView != null && editValidate != null;

        editText.setOnEditorActionListener(ImeActionListener.getInstance());
        editText.setOnFocusChangeListener(FocusChangeDispatcher.create(animated, editImageView, editValidate, focusListeners));
        if (animated) {
            // The icons are set instantly to match the current focus, so no fade plays when the
            // row first appears.
            animateIcons(editImageView, editValidate, editText.hasFocus(), ViewAnimations.AnimationMode.INSTANT);
            editImageView.setOnClickListener(EditIconClickListener.create(editText));
            editValidate.setOnClickListener(ValidateIconClickListener.create(editText));
        }
    }

    /**
     * The two icons always move in opposite directions; hasFocus true fades the edit icon out and
     * the validate icon in.
     */
    static void animateIcons(View editImageView, View editValidate, boolean hasFocus, ViewAnimations.AnimationMode mode) {
        ViewAnimations.AnimationBuilder editAnimation = ViewAnimations.AnimationBuilder.of(editImageView,
                hasFocus ? ViewAnimations.AnimationType.FADE_OUT : ViewAnimations.AnimationType.FADE_IN);
        editAnimation.mode = mode;
        editAnimation.start();
        ViewAnimations.AnimationBuilder validateAnimation = ViewAnimations.AnimationBuilder.of(editValidate,
                hasFocus ? ViewAnimations.AnimationType.FADE_IN : ViewAnimations.AnimationType.FADE_OUT);
        validateAnimation.mode = mode;
        validateAnimation.start();
    }

    public enum InputType {
        AUTOCOMPLETE_TEXT, NUMBER, TEXT
    }

    /**
     * Filled by createInputOfType: root is the inflated row, layout is its TextInputLayout, and
     * editText is the widget added to it.
     */
    public static final class InputViewHolder {

        public View root;
        public TextInputLayout layout;
        public EditText editText;
    }
}
