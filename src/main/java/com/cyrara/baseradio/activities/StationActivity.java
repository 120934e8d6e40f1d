/*
 * Shows one radio station's screen (logo, name, current song, play/stop and favorite buttons, and
 * an ad area) and talks to the rest of the app only through local broadcasts. Commands go out
 * under the "station_activity" action via sendMessage, and player and list events come back on
 * "audio_player_service" and "stations_activity". Station data comes from the launching intent and
 * is applied half a second after creation by StationLoader, which also initialises the consent
 * manager and starts the first ad load. The billing manager's purchased status drives the
 * adsDisabled flag that the ad paths check before touching views. Native app-install or content
 * ads are tried first in a placeholder, with a smart banner as the fallback when the native load
 * fails.
 */
package com.cyrara.baseradio.activities;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.Observer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrara.baseradio.ads.AdConsentManager;
import com.cyrara.baseradio.utils.BillingDialog;
import com.cyrara.baseradio.utils.BillingManager;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

/**
 * One onClick serves the play button, the favorite button and the song name, telling them apart by
 * ids resolved by name at runtime.
 */
public class StationActivity extends AppCompatActivity implements View.OnClickListener {
    AdView adView;
    Resources resources;
    String packageName;
    Context appContext;
    /**
     * playing decides whether the next tap on the play button sends "stop" or "play"; useTestAds
     * picks which native ad unit string loadAds requests.
     */
    boolean playing, sameStation, useTestAds;
    ConsentForm consentForm;
    /**
     * Starts false, so ads may load until the billing status reports a purchase.
     */
    boolean adsDisabled = false;
    /**
     * favorite is compared against "Y": any other value shows the empty heart, and a tap flips it
     * to "Y" or "N".
     */
    String stationName, logo, favorite;
    ImageButton playButton;
    private ImageButton favoriteButton;
    private BroadcastReceiver playerReceiver, stationsReceiver;
    ProgressBar loadingBar;
    LinearLayout adsLayout;
    FrameLayout adPlaceholder;
    ImageView radioLogo;
    TextView radioNameView;
    private TextView songNameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        packageName = getPackageName();
        appContext = getApplicationContext();
        // Layouts, views and drawables are looked up by resource name in this package rather than
        // through generated constants; a name that isn't found gives 0.
        setContentView(resources.getIdentifier("activity_station", "layout", packageName));
        radioLogo = findViewById(resources.getIdentifier("imgRadioLogo", "id", packageName));
        radioNameView = findViewById(resources.getIdentifier("txtRadioName", "id", packageName));
        songNameView = findViewById(resources.getIdentifier("textSongName", "id", packageName));
        playButton = findViewById(resources.getIdentifier("btnAction", "id", packageName));
        favoriteButton = findViewById(resources.getIdentifier("btnFavorites", "id", packageName));
        loadingBar = findViewById(resources.getIdentifier("loading_station", "id", packageName));
        adsLayout = findViewById(resources.getIdentifier("layout_ads", "id", packageName));
        adPlaceholder = findViewById(resources.getIdentifier("fl_adplaceholder", "id", packageName));

        playButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        songNameView.setOnClickListener(this);
        // Stays hidden until a "set_song_name" broadcast supplies text, and is hidden again
        // whenever playback is shown as stopped.
        songNameView.setVisibility(View.INVISIBLE);
        // The screen assumes playback is under way when it opens, so the first tap on the play
        // button sends "stop".
        playing = true;
        sameStation = true;
        // Load the station data after a short delay
        final Handler handler = new Handler();
        // The Handler is created on the main thread, so StationLoader runs on the UI thread about
        // 500 ms later.
        handler.postDelayed(new StationLoader(), 500);

        // Register receivers
        playerReceiver = new PlaybackStateReceiver();
        stationsReceiver = new SongNameReceiver();
        // Registered here and unregistered in onDestroy, so broadcasts also reach this screen
        // while it is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, new IntentFilter("audio_player_service"));
        LocalBroadcastManager.getInstance(this).registerReceiver(stationsReceiver, new IntentFilter("stations_activity"));

        // Hides the ads while the purchase status is true
        BillingDialog.verifyPackageChecksum();
        BillingManager billingManager = BillingManager.getInstance(this);
        // Observing with the activity as lifecycle owner ties the callback to this screen.
        // Boolean.TRUE.equals treats null like false, so only an explicit true hides the three ad
        // containers; anything else shows them and reloads ads through resetAds.
        billingManager.purchasedStatus.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (Boolean.TRUE.equals(aBoolean)) {
                    adsDisabled = true;
                    if (adsLayout != null) adsLayout.setVisibility(View.GONE);
                    if (adView != null) adView.setVisibility(View.GONE);
                    if (adPlaceholder != null) adPlaceholder.setVisibility(View.GONE);
                } else {
                    adsDisabled = false;
                    if (adsLayout != null) adsLayout.setVisibility(View.VISIBLE);
                    if (adView != null) adView.setVisibility(View.VISIBLE);
                    if (adPlaceholder != null) adPlaceholder.setVisibility(View.VISIBLE);
                    resetAds();
                }
            }
        });
    }

    /**
     * Tears down the current banner and hides the native placeholder, then starts a fresh load
     * with banner fallback. Called from the billing observer, configuration changes and
     * StationLoader. Errors during teardown are swallowed so the reload still runs.
     */
    public void resetAds() {
        if (adsDisabled) return;
        try {
            adPlaceholder.setVisibility(View.GONE);
            if (adView != null) {
                adView.setVisibility(View.GONE);
                // The old banner is removed from the layout before it is destroyed, so a fallback
                // banner added later does not stack beside it.
                adsLayout.removeView(adView);
                adView.destroy();
            }
        } catch (Exception ignored) {
        }
        loadAds(true);
    }

    /**
     * Requests one native ad using the request built by AdConsentManager. bannerFallback decides
     * whether a failed native load creates a smart banner instead.
     */
    public void loadAds(final boolean bannerFallback) {
        if (adsDisabled) return;

        AdLoader adLoader = new AdLoader.Builder(this, getString(resources.getIdentifier(useTestAds ? "admob_nat_adv_test" : "admob_nat_adv", "string", packageName)))
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                        // The load completes asynchronously, so the purchase may have been
                        // confirmed since loadAds started; the flag is checked again before
                        // anything is inflated.
                        if (adsDisabled) return;
                        NativeAppInstallAdView nativeAdView = (NativeAppInstallAdView) getLayoutInflater().inflate(resources.getIdentifier("ad_app_install", "layout", packageName), null);
                        if (!adsDisabled) {
                            VideoController vc = nativeAppInstallAd.getVideoController();
                            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                                @Override
                                public void onVideoEnd() {
                                    super.onVideoEnd();
                                }
                            });
                            // Each asset view is registered with the ad view before setNativeAd is
                            // called at the end, so the ad is bound to the views that were filled.
                            nativeAdView.setHeadlineView(nativeAdView.findViewById(resources.getIdentifier("appinstall_headline", "id", packageName)));
                            nativeAdView.setBodyView(nativeAdView.findViewById(resources.getIdentifier("appinstall_body", "id", packageName)));
                            nativeAdView.setCallToActionView(nativeAdView.findViewById(resources.getIdentifier("appinstall_call_to_action", "id", packageName)));
                            nativeAdView.setIconView(nativeAdView.findViewById(resources.getIdentifier("appinstall_app_icon", "id", packageName)));
                            nativeAdView.setPriceView(nativeAdView.findViewById(resources.getIdentifier("appinstall_price", "id", packageName)));
                            nativeAdView.setStarRatingView(nativeAdView.findViewById(resources.getIdentifier("appinstall_stars", "id", packageName)));
                            nativeAdView.setStoreView(nativeAdView.findViewById(resources.getIdentifier("appinstall_store", "id", packageName)));

                            ((TextView) nativeAdView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
                            ((TextView) nativeAdView.getBodyView()).setText(nativeAppInstallAd.getBody());
                            ((Button) nativeAdView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
                            ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

                            MediaView mediaView = nativeAdView.findViewById(resources.getIdentifier("appinstall_media", "id", packageName));
                            nativeAdView.setMediaView(mediaView);

                            // Without video content, the first image is used as the media view's
                            // background; an empty image list leaves it blank.
                            if (!vc.hasVideoContent()) {
                                List<NativeAd.Image> images = nativeAppInstallAd.getImages();
                                if (images.size() > 0) {
                                    mediaView.setBackground(images.get(0).getDrawable());
                                }
                            }
                            // Price, store and rating are optional in the ad, so missing ones are
                            // made INVISIBLE, which keeps their space in the layout.
                            if (nativeAppInstallAd.getPrice() == null) {
                                nativeAdView.getPriceView().setVisibility(View.INVISIBLE);
                            } else {
                                nativeAdView.getPriceView().setVisibility(View.VISIBLE);
                                ((TextView) nativeAdView.getPriceView()).setText(nativeAppInstallAd.getPrice());
                            }
                            if (nativeAppInstallAd.getStore() == null) {
                                nativeAdView.getStoreView().setVisibility(View.INVISIBLE);
                            } else {
                                nativeAdView.getStoreView().setVisibility(View.VISIBLE);
                                ((TextView) nativeAdView.getStoreView()).setText(nativeAppInstallAd.getStore());
                            }
                            if (nativeAppInstallAd.getStarRating() == null) {
                                nativeAdView.getStarRatingView().setVisibility(View.INVISIBLE);
                            } else {
                                ((RatingBar) nativeAdView.getStarRatingView()).setRating(nativeAppInstallAd.getStarRating().floatValue());
                                nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
                            }
                            nativeAdView.setNativeAd(nativeAppInstallAd);
                        }
                        // A native ad replaces whatever was in the placeholder and hides the
                        // banner row, so only one kind of ad is visible.
                        adsLayout.setVisibility(View.GONE);
                        adPlaceholder.removeAllViews();
                        adPlaceholder.addView(nativeAdView);
                        adPlaceholder.setVisibility(View.VISIBLE);
                    }
                })
                .forContentAd(new ContentAdListener())
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int s) {
                        if (adsDisabled) return;
                        // The fallback banner replaces the adView field and is added hidden; only
                        // its onAdLoaded makes it visible and hides the native placeholder, so a
                        // failed banner leaves nothing on screen.
                        if (bannerFallback && !adsDisabled) {
                            adView = new AdView(StationActivity.this);
                            adView.setAdUnitId(getString(resources.getIdentifier("ad_unit_id", "string", packageName)));
                            adView.setAdSize(AdSize.SMART_BANNER);
                            adsLayout.addView(adView);
                            adView.setVisibility(View.GONE);
                            AdRequest adRequest = AdConsentManager.getInstance().buildAdRequest();
                            adView.loadAd(adRequest);
                            adView.setAdListener(new AdListener() {
                                                     @Override
                                                     public void onAdFailedToLoad(int i) {
                                                         if (false) loadAds(false);
                                                     }

                                                     @Override
                                                     public void onAdLoaded() {
                                                         // The banner can finish loading after a purchase is
                                                         // confirmed, so the flag is checked before showing
                                                         // it.
                                                         if (adsDisabled) return;
                                                         adsLayout.setVisibility(View.VISIBLE);
                                                         adView.setVisibility(View.VISIBLE);
                                                         adPlaceholder.setVisibility(View.GONE);
                                                     }
                                                 }

                            );
                        }
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .setVideoOptions(new VideoOptions.Builder()
                                .setStartMuted(true)
                                .build())
                        .build())
                .build();

        // Built separately from the banner's request, so consent is read again at the moment of
        // each load.
        AdRequest adRequest = AdConsentManager.getInstance().buildAdRequest();
        adLoader.loadAd(adRequest);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When a configuration change is delivered here instead of recreating the activity, ads
        // are rebuilt so the smart banner and the native layout are sized for the new
        // configuration.
        resetAds();
    }

    /**
     * Kept for ConsentMenuHider, which runs a second after the menu is inflated.
     */
    private Menu mMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(resources.getIdentifier("activity_station_menu", "menu", packageName), menu);
        final Handler handler = new Handler();
        // Waits one second and then hides the consent item when the consent manager reports ads as
        // not enabled.
        handler.postDelayed(new ConsentMenuHider(), 1000);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Exit only broadcasts "exit"; this screen closes when it receives "close_activity".
        if (item.getItemId() == resources.getIdentifier("station_action_exit", "id", packageName)) {
            sendMessage("exit", "");
            return true;
        } else if (item.getItemId() == resources.getIdentifier("action_consent", "id", packageName)) {
            // The form loads asynchronously, so it is shown from onConsentFormLoaded. The field is
            // assigned before load() so the callback can see it, and the status chosen on close is
            // stored back in the consent manager.
            ConsentForm.Builder builder = new ConsentForm.Builder(this, AdConsentManager.getInstance().privacyUrl);
            builder.withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormLoaded() {
                    if (consentForm != null && !consentForm.isShowing()) {
                        consentForm.show();
                    }
                }

                @Override
                public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
                    AdConsentManager.getInstance().consentStatus = status;
                }
            });
            builder.withPersonalizedAdsOption();
            builder.withNonPersonalizedAdsOption();
            consentForm = builder.build();
            consentForm.load();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the banner has pause and resume calls; native ads in the placeholder are left as
        // they are.
        if (!adsDisabled && adView != null) adView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!adsDisabled && adView != null) adView.resume();
        // Each time the screen returns to the foreground it tells the other side it is the active
        // screen; tapping the song name sends the same message with "song_name_activity".
        sendMessage("alter_notification", "station_activity");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner is destroyed and both receivers are unregistered, matching the registration
        // in onCreate.
        if (adView != null) adView.destroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stationsReceiver);
    }

    /**
     * Inner classes
     */

    final class ContinueClickListener implements DialogInterface.OnClickListener {
        /**
         * AlertDialog buttons dismiss the dialog themselves, so continuing needs no further
         * action.
         */
        public void onClick(DialogInterface dialog, int id) {
        }
    }

    final class ReportClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int id) {
            // Used as the positive button of the playback error dialog.
            sendMessage("notify_bad", "");
        }
    }

    /**
     * Applies the station passed in the intent extras, then starts playback or shows the running
     * state and loads ads. A missing extras bundle, undecodable Base64 or a missing "favorite"
     * throws, and the catch block then closes this screen and opens the stations list. Example: no
     * "favorite" extra makes favorite null, updateFavoriteIcon throws, and StationsActivity opens.
     */
    final class StationLoader implements Runnable {
        public void run() {
            // The screen may have been left within the delay.
            if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
            Intent intent = getIntent();
            try {
                stationName = intent.getExtras().getString("name");
                logo = intent.getExtras().getString("logo");
                favorite = intent.getExtras().getString("favorite");
                sameStation = intent.getExtras().getBoolean("same_station");
                updateFavoriteIcon();

                byte[] encodeByte = Base64.decode(logo, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);

                radioLogo.setImageBitmap(bitmap);
                // A color of 0 is fully transparent, which clears the placeholder background
                // behind the logo.
                radioLogo.setBackgroundColor(0);
                radioNameView.setText(stationName);

                // sameStation means the player already has this station, so the stop icon is shown
                // with no spinner and no "play" is sent; otherwise the spinner shows and playback
                // is requested.
                if (sameStation) {
                    loadingBar.setVisibility(View.INVISIBLE);
                    playButton.setBackgroundResource(resources.getIdentifier("radio_stop", "drawable", packageName));
                } else {
                    showPlaying();
                    sendMessage("play", "");
                }
                // Drops any consent form left from an earlier load before ads start.
                consentForm = null;
                if (!AdConsentManager.getInstance().isReady()) {
                    AdConsentManager.getInstance().init(appContext, resources, packageName);
                }
                // Must be set before resetAds, because loadAds picks the ad unit from it.
                useTestAds = AdConsentManager.getInstance().isTestDevice;
                // Runs only after the consent manager is ready and useTestAds is set, because the
                // ad request and ad unit depend on both.
                resetAds();
            } catch (Exception e) {
                finish();
                startActivity(new Intent(StationActivity.this, StationsActivity.class));
            }
        }
    }

    final class ConsentMenuHider implements Runnable {
        public void run() {
            // mMenu is set in onCreateOptionsMenu before this runnable is posted.
            if (!AdConsentManager.getInstance().adsEnabled) {
                mMenu.findItem(resources.getIdentifier("action_consent", "id", packageName)).setVisible(false);
            }
        }
    }

    /**
     * Handles commands broadcast under "stations_activity". The "message" extra must be present,
     * since a switch on a null string throws; messages not listed are ignored.
     */
    final class SongNameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            switch (message) {
                // The dialog cannot be cancelled, so the user must choose between reporting
                // ("notify_bad") and continuing.
                case "exception_show_dialog":
                    AlertDialog.Builder builder = new AlertDialog.Builder(StationActivity.this);
                    builder.setMessage(getString(resources.getIdentifier("could_not_be_reproduced_report", "string", packageName)))
                            .setCancelable(false)
                            .setPositiveButton(getString(resources.getIdentifier("notify", "string", packageName)), new ReportClickListener())
                            .setNegativeButton(getString(resources.getIdentifier("_continue", "string", packageName)), new ContinueClickListener());
                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                case "set_song_name":
                    songNameView.setText(intent.getStringExtra("extra"));
                    songNameView.setVisibility(View.VISIBLE);
                    break;
                case "close_activity":
                    finish();
                    break;
                // showStopped itself broadcasts "player_stopped", but under the "station_activity"
                // action, so it does not come back into this receiver.
                case "player_stopped":
                    showStopped();
                    break;
            }
        }
    }

    /**
     * Handles player state codes on "audio_player_service". "1" and "2" both set playing, "4"
     * clears it, while "3", "5" and the sleep stop only change the display and leave playing as it
     * was.
     */
    final class PlaybackStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            switch (message) {
                // Shows the spinner with the stop icon.
                case "1":
                    playing = true;
                    showPlaying();
                    break;
                // Hides the spinner, shows the stop icon and confirms with "player_started".
                case "2":
                    playing = true;
                    loadingBar.setVisibility(View.INVISIBLE);
                    playButton.setBackgroundResource(resources.getIdentifier("radio_stop", "drawable", packageName));
                    sendMessage("player_started", "");
                    break;
                case "3":
                    showStopped();
                    break;
                case "4":
                    // "4" clears playing, so the next tap sends "play", until "1" or "2" sets it
                    // again. After "3" the next tap still sends "stop".
                    playing = false;
                    showStopped();
                    break;
                // Shows the spinner and a short toast without changing playing.
                case "5":
                    showPlaying();
                    Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("reset_player", "string", packageName)), Toast.LENGTH_SHORT).show();
                    break;
                case "player_stopped_by_sleep":
                    showStopped();
                    Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("player_stopped_by_sleep", "string", packageName)), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Fills a native content ad the same way the app-install ad is filled, then shows it in the
     * placeholder in place of any earlier ad.
     */
    final class ContentAdListener implements NativeContentAd.OnContentAdLoadedListener {
        @Override
        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
            if (adsDisabled) return;
            NativeContentAdView nativeAdView = (NativeContentAdView) getLayoutInflater().inflate(resources.getIdentifier("ad_content", "layout", packageName), null);
            if (!adsDisabled) {
                nativeAdView.setHeadlineView(nativeAdView.findViewById(resources.getIdentifier("contentad_headline", "id", packageName)));
                nativeAdView.setImageView(nativeAdView.findViewById(resources.getIdentifier("contentad_image", "id", packageName)));
                nativeAdView.setBodyView(nativeAdView.findViewById(resources.getIdentifier("contentad_body", "id", packageName)));
                nativeAdView.setCallToActionView(nativeAdView.findViewById(resources.getIdentifier("contentad_call_to_action", "id", packageName)));
                nativeAdView.setLogoView(nativeAdView.findViewById(resources.getIdentifier("contentad_logo", "id", packageName)));
                nativeAdView.setAdvertiserView(nativeAdView.findViewById(resources.getIdentifier("contentad_advertiser", "id", packageName)));

                ((TextView) nativeAdView.getHeadlineView()).setText(nativeContentAd.getHeadline());
                ((TextView) nativeAdView.getBodyView()).setText(nativeContentAd.getBody());
                ((TextView) nativeAdView.getCallToActionView()).setText(nativeContentAd.getCallToAction().toString().toUpperCase());
                ((TextView) nativeAdView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

                List<NativeAd.Image> images = nativeContentAd.getImages();
                // The view registered as the image view is cast to MediaView, so the layout must
                // use a MediaView for that id; with no images it is left empty.
                if (images.size() > 0) {
                    ((MediaView) nativeAdView.getImageView()).setBackground(images.get(0).getDrawable());
                }

                NativeAd.Image logoImage = nativeContentAd.getLogo();

                // A missing logo is made GONE, unlike the optional app-install fields, so it takes
                // no space.
                if (logoImage == null) {
                    nativeAdView.getLogoView().setVisibility(View.GONE);
                } else {
                    ((ImageView) nativeAdView.getLogoView()).setImageDrawable(logoImage.getDrawable());
                    nativeAdView.getLogoView().setVisibility(View.VISIBLE);
                }

                nativeAdView.setNativeAd(nativeContentAd);
            }
            adsLayout.setVisibility(View.GONE);
            adPlaceholder.removeAllViews();
            adPlaceholder.addView(nativeAdView);
            adPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the loading state with a stop icon; it does not change playing, and callers set that
     * themselves.
     */
    public void showPlaying() {
        loadingBar.setVisibility(View.VISIBLE);
        playButton.setBackgroundResource(resources.getIdentifier("radio_stop", "drawable", packageName));
    }

    /**
     * Besides resetting the button, spinner and song name, it broadcasts "player_stopped". Every
     * stop path therefore notifies the other side: a tap, "3", "4", a sleep stop and an incoming
     * "player_stopped".
     */
    public void showStopped() {
        loadingBar.setVisibility(View.INVISIBLE);
        playButton.setBackgroundResource(resources.getIdentifier("radio_play", "drawable", packageName));
        songNameView.setVisibility(View.INVISIBLE);
        sendMessage("player_stopped", "");
    }

    /**
     * Only the exact string "Y" selects the filled heart; a null favorite throws here.
     */
    public void updateFavoriteIcon() {
        favoriteButton.setBackgroundResource(favorite.equals("Y") ? resources.getIdentifier("radio_heart", "drawable", packageName) : resources.getIdentifier("radio_heart_o", "drawable", packageName));
    }

    /**
     * Every outgoing message uses the action "station_activity", with the command in "message" and
     * its argument in "extra", which is "" when there is none.
     */
    void sendMessage(String action, String value) {
        Intent intent = new Intent("station_activity");
        intent.putExtra("message", action);
        intent.putExtra("extra", value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == resources.getIdentifier("btnAction", "id", packageName)) {
            // Example: while playing is true, a tap sends "stop", then showStopped sends
            // "player_stopped", and playing becomes false, so the next tap sends "play" and shows
            // the spinner.
            if (playing) {
                sendMessage("stop", "");
                showStopped();
                playing = false;
                songNameView.setVisibility(View.INVISIBLE);
            } else {
                sendMessage("play", "");
                showPlaying();
                playing = true;
            }
        } else if (v.getId() == resources.getIdentifier("btnFavorites", "id", packageName)) {
            // The flip is only local; "change_favorite" carries no value, so the receiver has to
            // apply the toggle itself.
            favorite = favorite.equals("Y") ? "N" : "Y";
            updateFavoriteIcon();
            sendMessage("change_favorite", "");
        } else if (v.getId() == resources.getIdentifier("textSongName", "id", packageName)) {
            // Only text that is non-blank after trimming opens BrowserActivity, with the trimmed
            // text as "song_name"; for example, "  " does nothing.
            String input = songNameView.getText().toString();
            if (null != input) {
                input = input.trim();
                if (!input.equals("")) {
                    sendMessage("alter_notification", "song_name_activity");
                    Intent intent = new Intent(StationActivity.this, BrowserActivity.class);
                    intent.putExtra("song_name", input);
                    startActivity(intent);
                }
            }
        }
    }

}
