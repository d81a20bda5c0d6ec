/*
 * Checks ItemPopup, which shows an item's name, price, description and photos inside a container
 * and reports button taps to a listener. The test attaches the popup to a RelativeLayout used as
 * the activity content, shows a test item, and runs pending main-looper work before reading views.
 * The next and previous buttons move the photo pager by one page, and the visualize button passes
 * the shown item to the listener. Showing a second item without photos replaces the name and hides
 * the photo area.
 */
package com.talrerel.osmose.android.util.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.views.FixedViewPager;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ItemPopupTest {

    /** An item as the popup reads it: name, price, description, photos. */
    private static final class Item implements ItemPopup.ItemDetails {
        final String name;
        final Collection<Photo> photos;

        Item(final String name, final Collection<Photo> photos) {
            this.name = name;
            this.photos = photos;
        }

        @Override public Optional<String> price() { return Optional.of("120 €"); }
        @Override public String name() { return name; }
        @Override public Optional<String> description() { return Optional.of("Oak"); }
        @Override public Collection<Photo> photos() { return photos; }
        @Override public boolean hasDatasheet() { return false; }
        @Override public boolean isDisplayable() { return true; }
    }

    /**
     * Set by the listener when visualize is tapped, then checked to be the same instance that was
     * shown.
     */
    private ItemPopup.ItemDetails visualized;

    /**
     * Builds a furniture photo whose file name and two numeric fields come from position, so each
     * photo differs.
     */
    private static Photo photo(final int position) {
        return new Photo(new Document(position, "files/table-" + position + ".jpg", 0, position, 0, FileType.PHOTO,
            7, FileableType.FILEABLE_TYPE_FURNITURE, Optional.<String>absent(), false));
    }

    @Test
    public void showsAnItemAndMovesThroughItsPhotos() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        final ItemPopup popup = new ItemPopup("test");
        popup.attach(container, null);

        final Item table = new Item("Table", Arrays.asList(photo(1), photo(2), photo(3)));
        popup.show(new ItemPopup.ItemPopupListener() {
            @Override public void onCloseClicked() { }
            @Override public void onVisualizeClicked(final ItemPopup.ItemDetails details) { visualized = details; }
            @Override public void onInfosClicked(final ItemPopup.ItemDetails details) { }
        }, table, ViewAnimations.AnimationMode.INSTANT);
        // Runs posted work so the popup's views are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Table", ((TextView) container.findViewById(R.id.item_popup_name)).getText().toString());
        assertEquals("120 €", ((TextView) container.findViewById(R.id.item_popup_price)).getText().toString());
        assertEquals(View.VISIBLE, container.findViewById(R.id.item_popup_photos_container).getVisibility());
        assertEquals(View.GONE, container.findViewById(R.id.item_popup_infos).getVisibility());

        final FixedViewPager photos = container.findViewById(R.id.item_popup_photos);
        // The pager starts on page 0; next moves to page 1 and previous goes back to page 0.
        assertEquals(0, photos.getCurrentItem());
        container.findViewById(R.id.item_popup_next).performClick();
        assertEquals(1, photos.getCurrentItem());
        container.findViewById(R.id.item_popup_previous).performClick();
        assertEquals(0, photos.getCurrentItem());

        container.findViewById(R.id.item_popup_visualize).performClick();
        assertSame(table, visualized);

        // A null listener is passed here; only the display is checked and no button is tapped.
        popup.show(null, new Item("Chair", Collections.<Photo>emptyList()), ViewAnimations.AnimationMode.INSTANT);
        assertEquals("Chair", ((TextView) container.findViewById(R.id.item_popup_name)).getText().toString());
        assertEquals(View.GONE, container.findViewById(R.id.item_popup_photos_container).getVisibility());
    }
}
