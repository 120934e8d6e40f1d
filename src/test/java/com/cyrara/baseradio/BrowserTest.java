/*
 * Robolectric tests of BrowserActivity, which loads a search page for the song_name extra into a
 * WebView, and of the rate and exit actions that reach across screens. The web view client is
 * driven by hand through its shadow to simulate page start, finish and errors. The loading dialog,
 * the analytics log, the banner and the loaded urls are then checked. Rate and exit tests build
 * the station list first, and tearDown calls Host.newProcess after every test.
 */
package com.cyrara.baseradio;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrara.baseradio.activities.BrowserActivity;
import com.cyrara.baseradio.activities.StationActivity;
import com.cyrara.baseradio.activities.StationsActivity;
import com.cyrara.baseradio.ads.AdConsentManager;
import com.cyrara.baseradio.playback.AudioPlayerService;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Host.newProcess();
    }

    /** Opens the browser for a song, once the list screen has set up consent as it does first. */
    private static ActivityController<BrowserActivity> browse(String song) {
        Application app = RuntimeEnvironment.getApplication();
        AdConsentManager.getInstance().init(app, app.getResources(), app.getPackageName());
        return Robolectric.buildActivity(BrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("song_name", song)).setup();
    }

    @Test
    public void searchesTheSongWithLoadingDialogAnalyticsAndBanner() throws Exception {
        BrowserActivity browser = browse("Wagon Wheel").get();
        WebView web = browser.findViewById(R.id.webView1);
        // The song is URL-encoded with spaces as '+', and the query ends with nota=1 and a
        // trailing '&'.
        String url = "http://localhost:8765/search?q=Wagon+Wheel&nota=1&";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A page start is logged under the FirebaseAnalytics tag with the url as item_name, and
        // ShadowLog captures it.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("item_name=" + url));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // This is a second start with no finish: the loading dialog is still gone once
        // Host.run(5100) has passed.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        Host.run(5100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LinearLayout ads = browser.findViewById(R.id.layout_ads);
        assertEquals(1, ads.getChildCount());
        assertEquals(android.view.View.VISIBLE, ads.getChildAt(0).getVisibility());
        // The banner text ends with "(non-personalised)" because consent was only initialised,
        // never given.
        assertTrue(((TextView) ((ViewGroup) ads.getChildAt(0)).getChildAt(0)).getText().toString().endsWith("(non-personalised)"));
    }

    @Test
    public void aSongWithQuerySignsOrDollarsIsSearchedEncoded() {
        BrowserActivity browser = browse("AC/DC & Co $1 \\ #2=?").get();
        WebView web = browser.findViewById(R.id.webView1);
        // Every reserved character is percent-encoded: / as %2F, & as %26, $ as %24, \ as %5C, #
        // as %23, = as %3D, ? as %3F, with spaces as +.
        assertEquals("http://localhost:8765/search?q=AC%2FDC+%26+Co+%241+%5C+%232%3D%3F&nota=1&", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryAndCloseHomeAndBroadcastFinish() {
        BrowserActivity browser = browse("Song").get();
        WebView web = browser.findViewById(R.id.webView1);
        // With a history entry and canGoBack true, back goes back one page and is consumed instead
        // of finishing the activity.
        shadowOf(web).pushEntryToHistory("http://localhost:8765/other");
        shadowOf(web).setCanGoBack(true);
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(browser.isFinishing());

        // Both close_browser and the home button finish the browser.
        shadowOf(browser).clickMenuItem(R.id.close_browser);
        assertTrue(browser.isFinishing());
        BrowserActivity home = browse("Song").get();
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertTrue(home.isFinishing());
        ActivityController<BrowserActivity> closed = browse("Song");
        WebView loading = closed.get().findViewById(R.id.webView1);
        // A page start shows the loading dialog. The local broadcast on "stations_activity" with
        // message "close_activity" then finishes the browser, and destroying it dismisses that
        // dialog.
        shadowOf(loading).getWebViewClient().onPageStarted(loading, "http://localhost:8765/search", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("stations_activity").putExtra("message", "close_activity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.get().isFinishing());
        closed.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFailedPageShowsTheErrorPageWithRetryOrExit() {
        BrowserActivity browser = browse("Song").get();
        WebView web = browser.findViewById(R.id.webView1);

        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP. The error loads the bundled
        // Page_Not_found.html asset and shows the internet_required dialog, whose positive button
        // reloads the search url.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://localhost:8765/search");

        assertEquals("file:///android_asset/Page_Not_found.html", shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.internet_required), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8765/search?q=Song&nota=1&", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutASongItFinishesAtOnce() {
        // Without the song_name extra, create alone is enough for the activity to finish itself.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).putExtra("other", "x")).create().get();
        assertTrue(browser.isFinishing());
    }

    /**
     * These are the two rate targets: the store app's market link is tried first and its web page
     * is the fallback.
     */
    private static final String MARKET = "market://details?id=com.cyrara.bestcountry";
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.cyrara.bestcountry";

    /** The host's part: an app that views the given link is installed. */
    private static Intent install(String link, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = "Viewer";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // This registers a resolver for this exact intent only; the returned intent lets the
        // caller remove it again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, info);
        return view;
    }

    @Test
    public void rateOpensTheStoreAppOrElseItsWebPage() throws Exception {
        StationListTest.saveStations(DatabaseManager.getInstance(app), "N");
        StationsActivity list = StationListTest.open();
        // With checkActivities on, starting an intent that nothing resolves fails, so each rate
        // click succeeds only through the handler installed for it.
        shadowOf(app).checkActivities(true);
        Intent store = install(MARKET, "market.app");

        shadowOf(list).clickMenuItem(R.id.action_rate);
        assertEquals(MARKET, shadowOf(list).getNextStartedActivity().getDataString());

        // Once the store app's resolver is removed, rate falls back to the web page.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(store, "market.app");
        install(WEB, "browser");
        shadowOf(list).clickMenuItem(R.id.action_rate);
        assertEquals(WEB, shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitFromEitherMenuClosesTheScreensAndStopsThePlayer() throws Exception {
        StationListTest.saveStations(DatabaseManager.getInstance(app), "N");
        StationsActivity list = StationListTest.open();
        // The bound player service is read from the list's private playerService field.
        AudioPlayerService service = org.robolectric.util.ReflectionHelpers.getField(list, "playerService");
        PlaybackTest.streamPlays("http://localhost:8765/stream/1", 100);
        StationActivity station = AdsTest.stationScreen().get();
        BrowserActivity browser = browse("Song").get();
        service.station = DatabaseManager.getInstance(app).getStationByNid(1);
        service.startPlayback();
        assertTrue(service.isActive());

        // Exit chosen on the station screen finishes both the station and browser screens and
        // stops playback; the last check requires that work is left scheduled on the main looper
        // afterwards.
        shadowOf(station).clickMenuItem(R.id.station_action_exit);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(station.isFinishing());
        assertTrue(browser.isFinishing());
        assertFalse(service.isActive());
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }

    @Test
    public void exitBeforeThePlayerServiceConnectsStillClosesTheScreens() {
        // The player service cannot bind here, so the list never gets playerService.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayerService.class));
        StationsActivity list = Robolectric.buildActivity(StationsActivity.class).setup().get();
        BrowserActivity browser = browse("Song").get();

        // Choosing the negative button of the latest alert dialog still finishes the browser
        // without a bound service, and back on the list is still handled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(browser.isFinishing());
        assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
