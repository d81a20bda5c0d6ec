/*
 * Checks several custom views on a plain Robolectric activity. Each view is built directly, most
 * with attribute sets from Robolectric.buildAttributeSet. The tests cover the tint of
 * TalrerelImageView, parsing and clamping in DecimalEditText, the address filter of
 * TalrerelWebView, the swapped measuring of a vertical ColoredRatingBar, and the redrawing of
 * TalrerelAnimatedView, which happens only while the view is in a window.
 */
package com.talrerel.osmose.android.util.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tintableViewsTakeTheirColoursFromTheirAttributes() {
        // Style 2 is AMBER: without a tint attribute its top colour tints the drawable, dark when
        // enabled and grey when disabled.
        final TalrerelImageView amber = new TalrerelImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.talButtonStyle, "2").build());
        assertEquals(0xFF212121, ((PorterDuffColorFilter) amber.getColorFilter()).getColor());
        amber.setEnabled(false);
        // setEnabled(false) changes the filter's colour from dark 0xFF212121 to grey 0xFF757575.
        assertEquals(0xFF757575, ((PorterDuffColorFilter) amber.getColorFilter()).getColor());

        final TalrerelImageView tinted = new TalrerelImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.talButtonStyle, "2")
                .addAttribute(R.attr.talTint, "#FFFF0000").build());
        // An explicit talTint takes precedence over the style's colour.
        assertEquals(0xFFFF0000, ((PorterDuffColorFilter) tinted.getColorFilter()).getColor());
    }

    @Test
    public void decimalEditTextKeepsAClampedDecimalValue() {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.decimalMaxValue, "100")
                .build();
        final DecimalEditText field = new DecimalEditText(activity, attrs);
        field.setText("12.5");
        // 12.5 is below decimalMaxValue 100, so it commits unchanged; BigDecimal.equals compares
        // scale too, so the value must come back as 12.5 with scale 1.
        assertEquals(Optional.of(new BigDecimal(12.5)), field.commitValue(true));
        assertEquals("12.5", field.getText().toString());

        // 250 exceeds the maximum of 100, so the text shown is clamped to "100".
        field.setValue(new BigDecimal(250));
        assertEquals("100", field.getText().toString());
        field.setText("");
        // Empty text commits no value.
        assertFalse(field.commitValue(true).isPresent());
    }

    @Test
    public void decimalEditTextShowsTheDefaultValueItCommitsForALoneSeparator() {
        final DecimalEditText field = new DecimalEditText(activity);
        // A lone separator commits a zero value (signum 0, scale not checked) and rewrites the
        // text to "0".
        field.setText(".");
        final BigDecimal value = field.commitValue(false).get();
        assertEquals(0, value.signum());
        assertEquals("0", field.getText().toString());
    }

    @Test
    public void decimalEditTextShowsAValueWithMoreWholeDigitsThanTyping() {
        final DecimalEditText field = new DecimalEditText(activity);
        // A value set in code is shown in full, here with all four whole digits.
        field.setValue(new BigDecimal(1234));
        assertEquals("1234", field.getText().toString());
    }

    @Test
    public void webViewLoadsOnlyTheAddressesItWasGiven() {
        final TalrerelWebView webView = new TalrerelWebView(activity);
        final AtomicBoolean formSent = new AtomicBoolean();
        // loadPage takes the start address and a map from allowed addresses to an optional
        // callback that runs when that address is reached.
        webView.loadPage("https://example.com/form",
                Collections.singletonMap("https://example.com/done", Optional.<Runnable>of(() -> formSent.set(true))));

        // false lets the WebView load the address. The start page and the mapped address both
        // load, the mapped one also runs its callback, and any other address returns true and is
        // not loaded.
        assertFalse(webView.client.shouldOverrideUrlLoading(webView, "https://example.com/form"));
        assertFalse(webView.client.shouldOverrideUrlLoading(webView, "https://example.com/done"));
        assertTrue(formSent.get());
        assertTrue(webView.client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
    }

    @Test
    public void verticalRatingBarSwapsItsMeasure() {
        final ColoredRatingBar horizontal = new ColoredRatingBar(activity, Robolectric.buildAttributeSet().build());
        final ColoredRatingBar vertical = new ColoredRatingBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratingVertical, "true").build());
        // The horizontal bar gets at most 300 wide and exactly 40 high; the vertical bar gets the
        // same specs swapped, so its measured sizes should be the horizontal bar's sizes swapped.
        final int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        final int height = View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY);
        horizontal.measure(width, height);
        vertical.measure(height, width);
        assertEquals(horizontal.getMeasuredWidth(), vertical.getMeasuredHeight());
        assertEquals(horizontal.getMeasuredHeight(), vertical.getMeasuredWidth());
    }

    @Test
    public void animatedViewFadesOnlyWhileInItsWindow() {
        final int[] redraws = {0};
        // Counts invalidate calls to detect when the view redraws.
        final TalrerelAnimatedView view = new TalrerelAnimatedView(activity) {
            @Override
            public void invalidate() {
                redraws[0]++;
                super.invalidate();
            }
        };
        final ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view);
        content.removeView(view);
        // The count is reset after attach and detach, so only redraws during the idle second are
        // counted, while the view has no window.
        redraws[0] = 0;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, redraws[0]);

        content.addView(view);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Once attached again, the view redraws within one second.
        assertTrue(redraws[0] > 0);
    }
}
