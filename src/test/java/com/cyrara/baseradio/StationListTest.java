/*
 * Tests the station list screen. saveStations writes three fixed rows, open binds the service and
 * builds StationsActivity, and page and row reach into the pager's fragments for each tab's
 * RecyclerView and a laid-out row. Tests then wait on adapter counts while the looper and
 * background threads run. They cover tabs, images, search filtering, favourites, the start dialogs
 * and double taps. PlaybackTest and the other test classes reuse these helpers, so the station
 * data and row positions are shared with them.
 */
package com.cyrara.baseradio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrara.baseradio.activities.SplashScreenActivity;
import com.cyrara.baseradio.activities.StationActivity;
import com.cyrara.baseradio.activities.StationsActivity;
import com.cyrara.baseradio.adapter.StationsAdapter;
import com.cyrara.baseradio.adapter.StationsPagerAdapter;
import com.cyrara.baseradio.models.Station;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;
import com.google.ads.consent.ConsentForm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    /**
     * Base64 image text for stations 1 and 3; station 2 gets "x" instead, and the first test
     * expects a different bitmap width for that row.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQAQMAAAAlPW0iAAAAA1BMVEUVZcA+eQETAAAADElEQVQI12NgIA0AAAAwAAHHqoWOAAAAAElFTkSuQmCC";
    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseManager db = DatabaseManager.getInstance(app);

    @After
    public void tearDown() throws Exception {
        Host.stopBackend();
        Host.newProcess();
    }

    /**
     * Only station 2's favourite flag varies, so "Y" gives the Favorites tab one row and "N" gives
     * it none. Stations 1 and 2 stream from the backend's port 8765.
     */
    static void saveStations(DatabaseManager db, String rockFavorite) {
        db.saveStation(new Station(1, "Hot Country", "Country hits", "http://localhost:8765/stream/1", "", PNG, "N", 1, 1));
        db.saveStation(new Station(2, "Rock FM", "Classic rock", "http://localhost:8765/stream/2", "", "x", rockFavorite, 1, 1));
        db.saveStation(new Station(3, "Canción Ranchera", "Música", "rtmp://localhost/live/r", "", PNG, "N", 1, 2));
    }

    /**
     * The service is bound before the activity so the activity's bind connects; the 200 ms run
     * lets the first load start.
     */
    static StationsActivity open() throws InterruptedException {
        Host.bindPlayerService();
        StationsActivity activity = Robolectric.buildActivity(StationsActivity.class).setup().get();
        Host.run(200);
        return activity;
    }

    static RecyclerView page(StationsActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The fragments array is indexed by page: 0 is the All tab and 1 the Favorites tab.
        return ((StationsPagerAdapter) pager.getAdapter()).fragments[page].getView().findViewById(R.id.recycler_stations);
    }

    static View row(StationsActivity activity, int page, int position) throws InterruptedException {
        RecyclerView list = page(activity, page);
        // A view holder exists only after layout, so this waits; a position past the item count
        // keeps it null until waitFor times out.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.station_name)).getText().toString();
    }

    private static SearchView searchView(StationsActivity activity) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // The item is expanded as a tap on the search icon would, before a query is set on its
        // SearchView.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    @Test
    public void listsAllAndFavouriteStationsInTwoTabsWithFavouritesFirst() throws Exception {
        saveStations(db, "Y");
        StationsActivity activity = open();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Favorites", tabs.getTabAt(1).getText().toString());
        // With one favourite stored, the pager opens on page 1, the Favorites tab.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        Host.waitFor(() -> page(activity, 0).getAdapter().getItemCount() == 3 && page(activity, 1).getAdapter().getItemCount() == 1);

        // On the All tab, position 1 is Hot Country and position 2 is Rock FM; their images come
        // out 16 and 64 pixels wide.
        View country = row(activity, 0, 1);
        assertEquals("Hot Country", name(country));
        assertEquals("Country hits", ((TextView) country.findViewById(R.id.station_description)).getText().toString());
        assertEquals(16, ((BitmapDrawable) ((ImageView) country.findViewById(R.id.station_image)).getDrawable()).getBitmap().getWidth());
        View rock = row(activity, 0, 2);
        assertEquals("Rock FM", name(rock));
        assertEquals(64, ((BitmapDrawable) ((ImageView) rock.findViewById(R.id.station_image)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void anEmptyDatabaseOffersToDownloadAgainOrExit() throws Exception {
        // With no stations stored, the list asks to download again.
        StationsActivity activity = open();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.stations_list_empty), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button finishes the list and starts the splash screen again.
        assertTrue(activity.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsEachNoticeAfterTheLoadingDialogAndTheConsentFormWhileUnknown() throws Exception {
        saveStations(db, "N");
        Host.startBackend();
        StationsActivity activity = open();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // At least three dialogs shown: the loading dialog, the notice and the consent form.
        Host.waitFor(() -> ShadowDialog.getShownDialogs().size() >= 3);

        assertTrue(!loading.isShowing());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to Best Country Radio!", ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertTrue(((ConsentForm) ReflectionHelpers.getField(activity, "consentForm")).isShowing());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent seeMore = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, seeMore.getAction());
        // The notice's positive button opens the backend's news page in a view intent.
        assertEquals("http://localhost:8765/news", seeMore.getDataString());
    }

    @Test
    public void searchFiltersTheVisiblePageAndClosingClearsIt() throws Exception {
        saveStations(db, "N");
        StationsActivity activity = open();
        Host.waitFor(() -> page(activity, 0).getAdapter().getItemCount() == 3);
        SearchView search = searchView(activity);

        // Matching ignores case, and "cancion" also finds "Canción Ranchera"; a query that matches
        // nothing leaves an empty list.
        search.setQuery("ROCK", false);
        Host.waitFor(() -> page(activity, 0).getAdapter().getItemCount() == 1);
        assertEquals("Rock FM", name(row(activity, 0, 0)));
        search.setQuery("cancion", false);
        Host.waitFor(() -> page(activity, 0).getAdapter().getItemCount() == 1 && name(page(activity, 0).getChildAt(0)).startsWith("Canc"));
        search.setQuery("jazz", false);
        Host.waitFor(() -> page(activity, 0).getAdapter().getItemCount() == 0);

        // Both the close button and setFilterText(null) bring back all three rows.
        search.findViewById(android.support.v7.appcompat.R.id.search_close_btn).performClick();
        Host.waitFor(() -> page(activity, 0).getAdapter().getItemCount() == 3);
        search.setQuery("rock", false);
        Host.waitFor(() -> page(activity, 0).getAdapter().getItemCount() == 1);
        ((StationsAdapter) page(activity, 0).getAdapter()).setFilterText(null);
        Host.waitFor(() -> page(activity, 0).getAdapter().getItemCount() == 3);
    }

    @Test
    public void switchingPagesAppliesTheSameFilter() throws Exception {
        saveStations(db, "N");
        // A fourth station, the only favourite, whose text doesn't contain "country".
        db.saveStation(new Station(4, "Rock Legends", "More rock", "http://s", "", PNG, "Y", 1, 1));
        StationsActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        Host.waitFor(() -> page(activity, 1).getAdapter().getItemCount() == 1);
        searchView(activity).setQuery("country", false);
        Host.waitFor(() -> page(activity, 0).getAdapter().getItemCount() == 1);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);

        // The filter typed on page 0 applies to page 1 when the user switches, leaving it empty.
        Host.waitFor(() -> page(activity, 1).getAdapter().getItemCount() == 0);
    }

    @Test
    public void aSearchIntentFillsTheQuery() throws Exception {
        saveStations(db, "N");
        Host.bindPlayerService();
        ActivityController<StationsActivity> controller = Robolectric.buildActivity(StationsActivity.class).setup();
        Host.run(200);

        // A search intent delivered to the running activity fills the query field and filters page
        // 0.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rock"));

        MenuItem item = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        assertEquals("rock", ((SearchView) item.getActionView()).getQuery().toString());
        Host.waitFor(() -> page(controller.get(), 0).getAdapter().getItemCount() == 1);
    }

    @Test
    public void theHeartFlipsAFavouriteAndTheFavouritesPageFollows() throws Exception {
        saveStations(db, "N");
        StationsActivity activity = open();
        Host.waitFor(() -> page(activity, 0).getAdapter().getItemCount() == 3);

        row(activity, 0, 2).findViewById(R.id.image_add_or_remove_fav).performClick();

        // The heart's write happens off the main thread, so the test polls the database.
        Host.waitFor(() -> "Y".equals(db.getStationByNid(2).getFavorite()));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Host.waitFor(() -> page(activity, 1).getAdapter().getItemCount() == 1);
        // Tapping the heart on the Favorites tab removes the row there and clears the flag.
        row(activity, 1, 0).findViewById(R.id.image_add_or_remove_fav).performClick();
        Host.waitFor(() -> page(activity, 1).getAdapter().getItemCount() == 0);
        assertEquals("N", db.getStationByNid(2).getFavorite());
    }

    @Test
    public void aHeartTappedJustBeforeTheListClosesIsStillSaved() throws Exception {
        saveStations(db, "N");
        Host.bindPlayerService();
        ActivityController<StationsActivity> controller = Robolectric.buildActivity(StationsActivity.class).setup();
        View rock = row(controller.get(), 0, 2);
        CountDownLatch busy = new CountDownLatch(1);
        // Holds a thread of backgroundExecutor until the activity is gone, so the heart's write
        // can only run after the destroy.
        StationsAdapter.backgroundExecutor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });

        rock.findViewById(R.id.image_add_or_remove_fav).performClick();
        controller.pause().stop().destroy();
        // Releasing the latch lets the queued write run after the screen is destroyed; the test
        // expects it still lands.
        busy.countDown();

        Host.waitFor(() -> "Y".equals(db.getStationByNid(2).getFavorite()));
    }

    @Test
    public void aSecondTapWithinTheSameSecondOpensNothingTwice() throws Exception {
        saveStations(db, "N");
        StationsActivity activity = open();
        View rock = row(activity, 0, 2);

        rock.performClick();
        rock.performClick();
        Host.run(500);

        // Two taps in a row start StationActivity once; reading the next started activity consumes
        // it, so the second read is null.
        assertEquals(StationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
