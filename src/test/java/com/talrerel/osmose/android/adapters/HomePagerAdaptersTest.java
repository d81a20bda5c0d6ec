/*
 * Checks the home screen's pagers and slide grid under Robolectric, driving each adapter either by
 * direct calls or through a real ViewPager or RecyclerView whose posted work runs when the main
 * looper is idled. Each test gets a FragmentActivity built after the catalog cache fixture is
 * prepared, and the pager helper attaches an adapter to a fresh pager shown in that activity. The
 * first test goes through four adapters in turn, checking counts, page order, fragment reuse,
 * position tags and tap callbacks. The others check how the home pager orders slides, drops a
 * repeated one and reports removed pages, and how the photo pager sizes its edge pages.
 */
package com.talrerel.osmose.android.adapters;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.home.HomePageFragment;
import com.talrerel.osmose.android.activities.home.TrendInteractivePhotoFragment;
import com.talrerel.osmose.android.data.CatalogCacheFixture;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.Trend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePagerAdaptersTest {

    private FragmentActivity activity;

    @Before
    public void openAnActivity() {
        // Photos resolve their files through the core's file cache
        new CatalogCacheFixture().prepare();
        // setup() takes the activity through create, start and resume, so fragment transactions
        // can commit and content views can be attached.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * The id also appears in the file URI and as a further Document argument, so photos built from
     * different ids differ.
     */
    private static Photo photo(final long id) {
        return new Photo(new Document(id, "file:///photos/" + id + ".jpg", 10L, id, 0L, FileType.PHOTO, 1L,
                FileableType.FILEABLE_TYPE_FURNITURE, Optional.absent(), true));
    }

    /**
     * The looper is idled before the pager is returned, so the first pages already exist when the
     * caller looks them up by tag.
     */
    private ViewPager pager(final PagerAdapter adapter) {
        final ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        pager.setAdapter(adapter);
        idle();
        return pager;
    }

    /**
     * Runs the tasks queued on the main looper; page creation and layout that the views post to it
     * only happen here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagersAndSlidesGridPageThroughTheirItems() {
        // Home pager: one fragment per slide, in slide order, the same fragment at each visit
        final HomePagerAdapter home = new HomePagerAdapter(activity.getSupportFragmentManager());
        // The second constructor argument orders the slides: the trend at 1 comes before the
        // homepage at 2, so position 0 is the trend's fragment even though the homepage is passed
        // first.
        home.setSlides(Arrays.asList(new HomePage(7, 2, "Salon"), new Trend(3, 1, new ArrayList<>())));
        assertEquals(2, home.getCount());
        final Fragment trendPage = home.getItem(0);
        assertTrue(trendPage instanceof TrendInteractivePhotoFragment);
        assertTrue(home.getItem(1) instanceof HomePageFragment);
        // Asking again for position 0 gives back the very same instance, so the adapter keeps its
        // fragments instead of building one per call.
        assertSame(trendPage, home.getItem(0));

        // Photo pager: a page per photo, paged by the pager
        final PhotoPagerAdapter photos = new PhotoPagerAdapter();
        photos.addPhotos(Arrays.asList(photo(1), photo(2), photo(3)));
        final ViewPager photoPager = pager(photos);
        // No smooth scroll, so the jump to the last photo finishes once the looper is idled.
        photoPager.setCurrentItem(2, false);
        idle();
        assertEquals(2, photoPager.getCurrentItem());
        // Each instantiated page carries its position as an Integer tag, which is how the page for
        // item 2 is found.
        assertEquals(Integer.valueOf(2), photoPager.findViewWithTag(2).getTag());

        // Help pager: each page reports itself when tapped
        final List<HelpPagerAdapter.HelpPage> tapped = new ArrayList<>();
        // The method reference collects every help page the adapter reports.
        final HelpPagerAdapter help = new HelpPagerAdapter(tapped::add);
        // Both pages are the same kind, so only the position tells them apart, and a single tap
        // must give exactly one entry.
        help.pages.addAll(Arrays.asList(HelpPagerAdapter.HelpPage.VIEWER_HELP, HelpPagerAdapter.HelpPage.VIEWER_HELP));
        help.notifyDataSetChanged();
        final ViewPager helpPager = pager(help);
        helpPager.setCurrentItem(1, false);
        idle();
        final View second = helpPager.findViewWithTag(1);
        // Non-empty text shows that the second page inflated its help layout.
        assertTrue(((TextView) second.findViewById(R.id.fragment_visualization_help_viewer_text)).getText().length() > 0);
        second.performClick();
        assertEquals(Collections.singletonList(HelpPagerAdapter.HelpPage.VIEWER_HELP), tapped);

        // Slides grid: one item per slide; tapping one tells the listeners which slide it is
        final Fragment host = new Fragment();
        // commitNow attaches the host fragment at once, before the adapter is built on it.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        final HomeSlidesAdapter slides = new HomeSlidesAdapter(host);
        final List<HomeSlide> selected = new ArrayList<>();
        slides.listeners.add(selected::add);
        final Trend first = new Trend(3, 1, new ArrayList<>());
        final HomePage page = new HomePage(7, 2, "Salon");
        slides.updateItems(new ArrayList<>(Arrays.asList(slides.createItem(first), slides.createItem(page))));
        final RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new LinearLayoutManager(activity));
        grid.setAdapter(slides);
        activity.setContentView(grid);
        idle();
        assertEquals(2, slides.getItemCount());
        // A fixed measure and layout makes the RecyclerView create and bind its holders; before
        // layout, findViewHolderForAdapterPosition finds none.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Position 1 holds the homepage, passed second, and only that slide reaches the listener.
        assertEquals(Collections.<HomeSlide>singletonList(page), selected);
    }

    @Test
    public void homePagerKeepsOneSlideEachInSlideOrderAndDropsRemovedPages() {
        final HomePagerAdapter home = new HomePagerAdapter(activity.getSupportFragmentManager());
        final Trend trend = new Trend(3, 5, new ArrayList<>());
        final HomePage page = new HomePage(7, 2, "Salon");
        // The third slide repeats the first trend's arguments in a new object and is not kept,
        // leaving two slides.
        home.setSlides(Arrays.asList(trend, page, new Trend(3, 5, new ArrayList<>())));
        // By position: the homepage first
        assertEquals(Arrays.<HomeSlide>asList(page, trend), home.slides);
        // The homepage's fragment is kept so its position can be checked after the homepage leaves
        // the list.
        final Fragment removed = home.getItem(0);

        home.setSlides(Collections.<HomeSlide>singletonList(trend));
        assertEquals(1, home.getCount());
        // The remaining trend's fragment reports position 0.
        assertEquals(0, home.getItemPosition(home.getItem(0)));
        // POSITION_NONE tells a ViewPager that the page no longer exists and should be destroyed.
        assertEquals(PagerAdapter.POSITION_NONE, home.getItemPosition(removed));
    }

    @Test
    public void photoPagerWidensItsEdgePages() {
        final PhotoPagerAdapter photos = new PhotoPagerAdapter();
        // Inner pages are 0.8 of the pager wide; edge pages get the 0.1 offset added.
        photos.pageWidth = 0.8F;
        photos.pageOffset = 0.1F;
        photos.addPhotos(Collections.singletonList(photo(1)));
        // A lone photo is both the first and the last page, yet it gets the offset once: 0.8 + 0.1
        // = 0.9, not 1.0.
        assertEquals(0.9F, photos.getPageWidth(0), 1e-6);
        photos.addPhotos(Arrays.asList(photo(2), photo(3)));
        assertEquals(0.9F, photos.getPageWidth(0), 1e-6);
        assertEquals(0.8F, photos.getPageWidth(1), 1e-6);
        // With three photos only the middle one keeps the plain 0.8 width.
        assertEquals(0.9F, photos.getPageWidth(2), 1e-6);
        photos.clearPhotos();
        assertFalse(photos.getCount() > 0);
    }
}
