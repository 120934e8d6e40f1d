/*
 * Robolectric tests of the ad surfaces: the banner on the station list, the native ad on the
 * station screen, the interstitial shown before a station opens, and the consent form that decides
 * whether ad requests carry the npa extra. Each test saves stations and opens the list through
 * StationListTest helpers, then advances work with Host.run or Host.waitFor before checking views.
 * State is shared through statics such as AdConsentManager.getInstance and the interstitialAd
 * field. For that reason tearDown stops the backend and calls Host.newProcess after every test.
 */
package com.cyrara.baseradio;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.c;
import com.cyrara.baseradio.activities.StationActivity;
import com.cyrara.baseradio.activities.StationsActivity;
import com.cyrara.baseradio.ads.AdConsentManager;
import com.cyrara.baseradio.utils.BillingManager;
import com.cyrara.baseradio.utils.InterstitialAds;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        Host.stopBackend();
        Host.newProcess();
    }

    /**
     * Builds a StationActivity through setup with the extras name, an empty logo, favorite "N" and
     * same_station true; BillingTest reuses it for its second screen.
     */
    static ActivityController<StationActivity> stationScreen() {
        return Robolectric.buildActivity(StationActivity.class, new Intent(RuntimeEnvironment.getApplication(), StationActivity.class)
                .putExtra("name", "Hot Country").putExtra("logo", "").putExtra("favorite", "N").putExtra("same_station", true)).setup();
    }

    /**
     * Reads the AdMob extras of a newly built request: in these tests it is null once consent is
     * PERSONALIZED and holds npa "1" while consent is UNKNOWN or NON_PERSONALIZED.
     */
    private static Bundle networkExtras() {
        return AdConsentManager.getInstance().buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
    }

    @Test
    public void aBannerOnTheListAndANativeAdOnTheStationScreenAreRequestedAgainAsWritten() throws Exception {
        StationListTest.saveStations(DatabaseManager.getInstance(app), "N");
        StationsActivity list = StationListTest.open();
        ActivityController<StationActivity> station = stationScreen();
        // The ad views are checked only after Host.run(700), so both the banner and the native ad
        // have had time to be placed.
        Host.run(700);

        ViewGroup banners = list.findViewById(R.id.layout_ads);
        assertEquals(1, banners.getChildCount());
        assertTrue(banners.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, banners.getChildAt(0).getVisibility());
        // The banner's text shows the ad unit id followed by "(non-personalised)", which matches
        // the npa state when no consent has been given.
        assertEquals("Test ad: " + app.getString(R.string.ad_unit_id) + " (non-personalised)",
                ((TextView) ((ViewGroup) banners.getChildAt(0)).getChildAt(0)).getText().toString());
        // The list layout has a native placeholder too, but it stays GONE there; only the station
        // screen fills it.
        assertEquals(View.GONE, list.findViewById(R.id.fl_adplaceholder).getVisibility());
        ViewGroup placeholder = station.get().findViewById(R.id.fl_adplaceholder);
        assertEquals(1, placeholder.getChildCount());
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        boolean appInstall = placeholder.getChildAt(0) instanceof NativeAppInstallAdView;

        // The same placeholder view found before is checked again after the configuration change:
        // it still holds one child, but of the other kind, which shows that a new native ad
        // replaced the old one in place.
        station.configurationChange(new Configuration(app.getResources().getConfiguration()));
        Host.run(100);

        assertEquals(1, placeholder.getChildCount());
        assertNotEquals(appInstall, placeholder.getChildAt(0) instanceof NativeAppInstallAdView);
    }

    @Test
    public void theInterstitialRunsBeforeAStationUnlessPurchased() throws Exception {
        StationListTest.saveStations(DatabaseManager.getInstance(app), "N");
        StationsActivity list = StationListTest.open();
        // The interstitial is read from the static field so the check sees the instance the list
        // uses; it is already loaded once the list is open.
        InterstitialAd interstitial = ReflectionHelpers.getStaticField(InterstitialAds.class, "interstitialAd");
        assertTrue(interstitial.isLoaded());

        StationListTest.row(list, 0, 1).performClick();
        // The click consumes the loaded interstitial and does not start the station at once;
        // StationActivity is only started after Host.run(200).
        assertFalse(interstitial.isLoaded());
        assertNull(shadowOf(list).getNextStartedActivity());
        Host.run(200);
        assertEquals(StationActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // With an auto-renewing purchase made now and the billing connection restarted, the
        // interstitial is loaded again after both a Host.run and a real 2.1 s sleep. Yet the next
        // click leaves it loaded and starts the station straight away.
        c.purchases.add(BillingTest.purchase("download_1_month", true, 0));
        BillingManager.getInstance(app).startConnection();
        Host.run(200);
        Thread.sleep(2100);
        assertTrue(interstitial.isLoaded());
        StationListTest.row(list, 0, 2).performClick();
        assertTrue(interstitial.isLoaded());
        assertEquals(StationActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consentFollowsTheServerAndTheFormsChoiceOnBothScreens() throws Exception {
        Host.startBackend();
        StationListTest.saveStations(DatabaseManager.getInstance(app), "N");
        StationsActivity list = StationListTest.open();
        AdConsentManager consent = AdConsentManager.getInstance();
        // Consent state is read only after isReady, once the check against the backend started
        // above has finished.
        Host.waitFor(consent::isReady);
        assertTrue(consent.adsEnabled);
        assertEquals(ConsentStatus.UNKNOWN, consent.consentStatus);
        // Unknown consent still yields npa "1", so ad requests default to non-personalised.
        assertEquals("1", networkExtras().getString("npa"));

        shadowOf(list).clickMenuItem(R.id.action_consent);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The positive button chooses personalised ads; the main looper is idled so the choice is
        // applied before the status and extras are asserted.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentStatus.PERSONALIZED, consent.consentStatus);
        assertNull(networkExtras());
        // Running init again keeps the stored choice: the status stays PERSONALIZED rather than
        // returning to UNKNOWN.
        consent.init(app, app.getResources(), app.getPackageName());
        assertEquals(ConsentStatus.PERSONALIZED, consent.consentStatus);

        StationActivity station = stationScreen().get();
        shadowOf(station).clickMenuItem(R.id.action_consent);
        // The same form opened from the station screen switches to NON_PERSONALIZED through its
        // negative button, which brings npa "1" back for both screens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.consentStatus);
        assertEquals("1", networkExtras().getString("npa"));
        // After Host.run(3100) the list toolbar shows the consent item, because ads are enabled
        // when the backend answers.
        Host.run(3100);
        assertTrue(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_consent).isVisible());
    }

    @Test
    public void theConsentItemIsHiddenWhenAdsAreNotEnabled() throws Exception {
        // No backend is started here, and once consent is ready adsEnabled is false.
        StationListTest.saveStations(DatabaseManager.getInstance(app), "N");
        StationsActivity list = StationListTest.open();
        Host.waitFor(AdConsentManager.getInstance()::isReady);
        assertFalse(AdConsentManager.getInstance().adsEnabled);

        // This uses the same 3100 wait as the consent test, so the toolbar menu has been updated
        // before visibility is checked.
        Host.run(3100);

        assertFalse(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_consent).isVisible());
    }
}
