/*
 * Shows a web search for a song name passed in the launching intent, with a banner ad below it.
 * onCreate builds the search URL from a string resource, loads it in a WebView with JavaScript
 * enabled, and then builds the ad. Every resource is looked up by name through getIdentifier
 * against the package name. WebPageClient shows a progress dialog at each page start and logs an
 * analytics event. It dismisses the dialog when the page finishes or after a five-second delay
 * through DismissHandler; a load error swaps in a local asset page and offers retry or exit. A
 * local broadcast carrying "close_activity" closes the screen, and onStart and onStop bracket an
 * App Indexing view action.
 */
package com.cyrara.baseradio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cyrara.baseradio.ads.AdConsentManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

public class BrowserActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Receives the delayed message 0 that WebPageClient.onPageStarted schedules; onDestroy removes
     * any pending one.
     */
    private final Handler dismissHandler = new DismissHandler();
    private Resources resources;
    private String packageName;
    private BroadcastReceiver closeReceiver;
    private AdView adView;
    private LinearLayout adContainer;
    private ProgressDialog progressDialog;
    FirebaseAnalytics analytics;
    private GoogleApiClient apiClient;
    /**
     * The first page loaded. Back presses finish the activity only when the WebView shows this URL
     * or none, and Try again reloads it.
     */
    private String searchUrl;
    private String[] externalLinks;
    private WebView webView;

    /**
     * Creates a new smart-banner AdView inside adContainer and keeps it hidden until
     * AdLoadListener.onAdLoaded makes it visible. It needs resources, packageName and adContainer
     * to be set first. onConfigurationChanged calls it again after destroying the previous view,
     * so a new banner is requested for the new configuration.
     */
    private void loadAds() {
        adView = new AdView(this);
        adView.setAdUnitId(getString(resources.getIdentifier("ad_unit_id", "string", packageName)));
        adView.setAdSize(AdSize.SMART_BANNER);
        adContainer.addView(adView);

        // GONE takes no layout space, so nothing shows where an ad has not arrived.
        adView.setVisibility(View.GONE);
        // The request follows the user's consent, as the other screens' requests do.
        AdRequest adRequest = AdConsentManager.getInstance().buildAdRequest();
        adView.loadAd(adRequest);
        adView.setAdListener(new BrowserActivity.AdLoadListener());
    }

    /**
     * Builds the non-cancelable "loading" dialog but does not show it; onPageStarted shows it and
     * calls this again if the field is null.
     */
    public final void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(resources.getIdentifier("loading", "string", packageName)));
        progressDialog.setCancelable(false);
    }

    @Override
    public void onBackPressed() {
        // When the WebView can go back, onKeyDown consumes the key before this runs. Here the
        // activity finishes only on the search page or when nothing has loaded; otherwise the
        // press does nothing.
        if (webView.getUrl() == null || searchUrl.equals(webView.getUrl())) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The old banner is removed and destroyed before loadAds adds a new one; without the
        // removal the container would hold two banners.
        adView.setVisibility(View.GONE);
        adContainer.removeView(adView);
        adView.destroy();
        this.loadAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = this.getResources();
        packageName = this.getPackageName();
        // resources and packageName must be set before this lookup and every later one in the
        // class.
        this.setContentView(resources.getIdentifier("activity_browser", "layout", packageName));

        analytics = FirebaseAnalytics.getInstance(this);

        initProgressDialog();
        externalLinks = resources.getStringArray(resources.getIdentifier("external_links", "array", packageName));
        // Requires the intent to carry extras. A missing song_name ends the activity before the
        // WebView, ads, receiver or API client are set up.
        String songName = getIntent().getExtras().getString("song_name");
        if (songName == null) {
            finish();
        } else {
            // The song is URL-encoded with spaces as '+' and inserted with "&nota=1&" after it,
            // e.g. "Wagon Wheel" becomes "Wagon+Wheel&nota=1&" where #replace_string# was.
            songName = Uri.encode(songName, " ").replaceAll(" ", "+");
            searchUrl = getString(resources.getIdentifier("search_url", "string", packageName))
                    .replace("#replace_string#", songName + "&nota=1&");
            webView = this.findViewById(resources.getIdentifier("webView1", "id", packageName));
            WebSettings settings = webView.getSettings();
            settings.setLoadsImagesAutomatically(true);
            settings.setJavaScriptEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // WebPageClient gets the page start, finish and error callbacks that drive the
            // progress dialog and the error dialog.
            webView.setWebViewClient(new BrowserActivity.WebPageClient());
            webView.loadUrl(this.searchUrl);
            webView.canGoBack();

            // adContainer must be set before loadAds, which reads it.
            adContainer = findViewById(resources.getIdentifier("layout_ads", "id", packageName));
            loadAds();

            closeReceiver = new CloseReceiver();
            // Listens for local broadcasts with action "stations_activity"; onDestroy unregisters
            // the same receiver.
            android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("stations_activity"));

            // Connected in onStart and disconnected in onStop.
            apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
            try {
                final android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    // The up arrow's click arrives as android.R.id.home in onOptionsItemSelected,
                    // which finishes the activity.
                    supportActionBar.setDisplayHomeAsUpEnabled(true);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(resources.getIdentifier("browser_menu", "menu", packageName), menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        // A page may still be loading: its dialog and the delayed dismiss go with the activity.
        dismissHandler.removeMessages(0);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Steps back through the WebView's history first. Only when there is none does the key go
        // to the default handling, which leads to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close menu item and the up arrow both just finish the activity.
        if (item.getItemId() == resources.getIdentifier("close_browser", "id", packageName)) {
            this.finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        apiClient.connect();
        // Starts a view action built from the app_url_parser string; onStop ends an identical
        // action before disconnecting the client.
        AppIndex.AppIndexApi.start(apiClient, Action.newAction("http://schema.org/ViewAction", "Browser Page",
                Uri.parse("http://host/path"), Uri.parse(getString(resources.getIdentifier("app_url_parser", "string", this.packageName)))));
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(this.apiClient, Action.newAction("http://schema.org/ViewAction", "Browser Page",
                Uri.parse("http://host/path"), Uri.parse(this.getString(resources.getIdentifier("app_url_parser", "string", this.packageName)))));
        apiClient.disconnect();
    }

    /**
     * Reveals the banner that loadAds left hidden once an ad has loaded.
     */
    final class AdLoadListener extends AdListener {
        @Override
        public final void onAdLoaded() {
            adView.setVisibility(View.VISIBLE);
        }
    }

    final class CloseReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // Only the exact "close_activity" message finishes the activity. Any other message is
            // ignored.
            switch (message) {
                case "close_activity":
                    finish();
            }
        }
    }

    /**
     * The message content is ignored: any message dismisses a showing dialog, which caps how long
     * the loading dialog stays up.
     */
    final class DismissHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * onPageStarted sets loadState to loadingState, and onPageFinished dismisses the dialog only
     * in that state.
     */
    final class WebPageClient extends WebViewClient {
        private final int loadingState = 1;
        private final int finishedState = 2;
        private int loadState;

        private WebPageClient() {
        }

        final class ExitListener implements DialogInterface.OnClickListener {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Ends the whole app process, not just this activity.
                Process.killProcess(Process.myPid());
            }
        }

        final class TryAgainListener implements DialogInterface.OnClickListener {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Reloads the original search URL rather than the page that failed.
                webView.loadUrl(searchUrl);
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Dismisses only after onPageStarted has marked a load; the delayed DismissHandler
            // message covers pages that never finish.
            if (loadState == loadingState && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            loadState = loadingState;

        // Each page start logs a select_content event with the loaded URL as item_name.
        Bundle bundle = new Bundle();
        bundle.putString("location", "browser activity");
        bundle.putString("item_category", "ui_action");
        bundle.putString("origin", "open browser");
        bundle.putString("item_id","1");
        bundle.putString("item_name",url);
        bundle.putString("content_type","search song name");
        analytics.logEvent("select_content", bundle);

            // Recreated if null so that the isShowing and show calls below have a dialog to use.
            if (progressDialog == null) {
                initProgressDialog();
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            // Dismiss the progress dialog after 5 seconds even if the page is still loading
            dismissHandler.sendEmptyMessageDelayed(0, 5000L);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The bundled asset page replaces the failed one, then a non-cancelable dialog forces
            // a choice between Try again and Exit.
            webView.loadUrl("file:///android_asset/Page_Not_found.html");
            new AlertDialog.Builder(BrowserActivity.this)
                    .setMessage(getString(resources.getIdentifier("internet_required", "string", packageName)))
                    .setCancelable(false)
                    .setPositiveButton(
                            getString(resources.getIdentifier("try_again", "string", packageName)), new TryAgainListener()
                    )
                    .setNegativeButton(
                            getString(resources.getIdentifier("exit", "string", packageName)), new ExitListener()
                    ).create().show();
        }
    }
}
