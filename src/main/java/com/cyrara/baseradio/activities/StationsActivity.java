/*
 * Runs the app's main screen. It shows the active stations from the local database in two
 * ViewPager tabs, all stations and favorites, filters them with a search query, and controls a
 * bound AudioPlayerService through a small player bar. Player state arrives through two local
 * broadcast receivers: one carries numeric state codes and the other carries named commands. Both
 * call showLoadingState, showPlayingState, showStoppedState or onPlaybackError, and these start or
 * stop a thread that polls the song name every 60 seconds. playerService stays null until the
 * binding callback fires, and most click and command paths expect it to be set by then. Banner and
 * native ads load under the user's consent choice, and they are hidden or reloaded whenever the
 * billing purchase status changes.
 */
package com.cyrara.baseradio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrara.baseradio.adapter.StationsAdapter;
import com.cyrara.baseradio.adapter.StationsPagerAdapter;
import com.cyrara.baseradio.ads.AdConsentManager;
import com.cyrara.baseradio.listeners.StationClickListener;
import com.cyrara.baseradio.models.Notice;
import com.cyrara.baseradio.models.Notices;
import com.cyrara.baseradio.models.SongName;
import com.cyrara.baseradio.models.Station;
import com.cyrara.baseradio.models.Stations;
import com.cyrara.baseradio.playback.AudioPlayerService;
import com.cyrara.baseradio.utils.BillingDialog;
import com.cyrara.baseradio.utils.BillingManager;
import com.cyrara.baseradio.utils.InterstitialAds;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;
import com.cyrara.rdbase.network.RequestHelper;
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
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clase principal de la aplicacion, muestra las estaciones disponibles en tabs
 * a traves de un ViewPager. Tambien muestra las opciones del reproductor
 */
public class StationsActivity extends AppCompatActivity implements
        ViewPager.OnPageChangeListener,
        SearchView.OnCloseListener,
        SearchView.OnQueryTextListener, View.OnClickListener, StationClickListener {

    /**
     * Views of the mini player bar: station name and logo, current song text and its two search
     * icons, the play/stop and favorite buttons, and the spinner shown while connecting.
     */
    private TextView playStationName;
    private ImageView stationImage;
    private TextView songName;
    private ImageView songImage;
    private ImageView songImageSearch;
    private ImageButton playerButton;
    private ImageButton favoriteButton;
    private ProgressBar loadingBar;
    /**
     * Holds a native ad view when the banner fails to load. The ad callbacks empty it, fill it and
     * show it.
     */
    FrameLayout adPlaceholder;

    /**
     * Set once in onCreate. Many views, strings and drawables here are resolved by name through
     * getIdentifier with these two values rather than through R constants.
     */
    Resources resources;
    String packageName;
    /**
     * Active stations read in onCreate. Here they decide whether the database is empty and the
     * reload dialog must be shown.
     */
    private List<Station> stations;
    /**
     * Last station shown in the player bar or picked from the list. The notification's play
     * command starts this station, and the bar's image and name open its details.
     */
    Station pendingStation;
    /**
     * Database copy of the failing station. onPlaybackError refreshes it from the server and saves
     * it back.
     */
    Station currentStation;
    /**
     * Current filter text; an empty string means no filter. applySearchFilter turns null into an
     * empty string before using it.
     */
    private String searchQuery;
    /**
     * True from onCreate and each onResume until onPause. onPlaybackError uses it to choose
     * between showing its report dialog here and asking another screen to show it by broadcast.
     */
    private boolean visible;
    private String appName;
    /**
     * Template read from resources; onCreate replaces its app_id placeholder. NoticesLoader
     * fetches it.
     */
    String noticeUrl;

    /**
     * Referencia al servicio de reproduccion
     */
    AudioPlayerService playerService;
    private TaskStackBuilder remoteControl;
    /**
     * Interval para decidir si se muestra mensaje de error
     * o dialogo de error
     */
    private int playbackAttempts;

    /**
     * Endpoints read from string resources: reports for failed and working stations, the song-name
     * lookup, and station details. The details URL has app_id and station_nid placeholders that
     * are filled in before use.
     */
    private String badStationUrl;
    private String goodStationUrl;
    private String appId;
    private String songNameUrl;
    private String stationDetailUrl;
    /**
     * Both containers are hidden in onCreate. The player bar appears on loading or playing; the
     * song line appears only when a non-empty song name arrives.
     */
    private RelativeLayout playerButtons;
    private RelativeLayout songNameWrapper;
    /**
     * Resource flag. When false, startRefreshTimer starts no poller and opening the playing
     * station's details fetches no song name.
     */
    private boolean showSongName;
    /**
     * startRefreshTimer flags any live thread to stop before starting a new one. A flagged thread
     * exits only after its current 60-second sleep ends.
     */
    private RefreshThread refreshThread;
    private ViewPager pager;
    private StationsPagerAdapter pagerAdapter;
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy. They listen on the
     * "audio_player_service" and "station_activity" actions respectively.
     */
    private BroadcastReceiver playerReceiver;
    private BroadcastReceiver stationReceiver;
    /**
     * Failure count per station nid, kept in memory for this activity's lifetime. It drives the
     * choice between a toast and a dialog in onPlaybackError.
     */
    private Map<Integer, Integer> playbackCounts;
    /**
     * Objeto que ayuda a agregar logs a Firebase
     */
    private FirebaseAnalytics analytics;
    /**
     * Barra de progreso antes de cargar las estaciones
     */
    private ProgressDialog loadingDialog;
    /**
     * Container for the banner AdView. It is hidden whenever a native ad takes its place in
     * adPlaceholder.
     */
    LinearLayout adsLayout;
    /**
     * A new AdView is created on each loadAds call, so resetAds removes and destroys the previous
     * one first.
     */
    private AdView bannerAd;
    /**
     * When true, the native ad unit resource key gets a _test suffix.
     */
    boolean testAds;
    /**
     * Application context, used here to build the store links with the package name.
     */
    private Context appContext;

    /**
     * Form built by showConsentForm. It stays null until build() returns, which the load callback
     * checks before calling show().
     */
    ConsentForm consentForm;
    /**
     * Saved in onCreateOptionsMenu. handleSearchIntent and the delayed consent-item check both
     * read it, so they need the menu to be created first.
     */
    private Menu menu;

    /**
     * Index 0 is the all-stations tab and index 1 the favorites tab. The pager pages and the
     * adapter's fragments array use the same order.
     */
    private String[] tabTitles;

    /**
     * Se asigna el servicio de reproduccion al dispositivo
     * a traves de un servicio local. Esto permite luego
     * obtener la referencia a las variables y metodos del servicio
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the service's LocalBinder, which hands back the running service
            // instance so its fields and methods can be used directly.
            AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder) service;
            playerService = binder.getService();
            // cuando se reabre la app, se verifica si el reproductor
            // esta corriendo, y se actualizan los datos de la radio
            if (playerService.isActive()) {
                // showPlayingState also sends a good-station report and restarts the song poller
                // for the restored station.
                showStation(playerService.station);
                showPlayingState();
            } else if (playerService.connecting) {
                // Connecting but not yet active: only the spinner state is restored, without
                // station data.
                showLoadingState();
            }
            // Called on every connection, whatever the playback state turns out to be.
            AudioPlayerService.saveSleepTimerPrefs();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so that onResume, onStationClick and exitApp, which null-check it, skip
            // their player work until the service binds again.
            playerService = null;
        }
    };

    /**
     * Mirrors the billing purchase flag through setAdsDisabled. The ad load callbacks check it
     * before showing anything, so a purchase that lands while an ad is loading keeps ads hidden.
     */
    boolean adsDisabled = false;

    /**
     * Esto es llamado cuando se llega a la activity desde una busqueda en el global
     * El proceso de busqueda termina volviendo a esta activity (StationsActivity),
     * al realizar esto se ejecuta onNewIntent, donde se llama a handleSearchIntent
     */
    private void handleSearchIntent(Intent intent) {
        // Capturar el query desde el Intent
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // SearchManager.QUERY carries the text the user typed in the search UI.
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Guardar el query para luego utilizarlo como termino del filtro
            int idSearch = resources.getIdentifier("menu_search", "id", packageName);
            // The menu must exist already. onCreateOptionsMenu calls this method again once the
            // menu is built, and onCreate wraps its earlier call in a try block.
            SearchView view = (SearchView) menu.findItem(idSearch).getActionView();
            // false sets the text without submitting it. The text change still reaches
            // onQueryTextChange, which stores the query and filters the list.
            view.setQuery(query, false);
        }
    }

    /**
     * Overload used as the interstitial ad callback. It opens the details screen as a new
     * selection, with sameStation false.
     */
    private void startStationActivity(final Station station, final int adStatus) {
        startStationActivity(station, false);
    }

    /**
     * sameStation tells StationActivity whether the tapped station is the one already playing in
     * the service.
     */
    private void startStationActivity(final Station station, boolean sameStation) {
        // A null station is not opened; instead an analytics error event with device info is
        // logged.
        if (station == null) {
            logSelectContent("main screen", "error", "open_station_activity", "Station is null. ", getDeviceInfo(), 0);
            return;
        }
        // listener que inicia la activity para ver los detalles de la estacion
        Intent intent = new Intent(this, StationActivity.class);
        // The details screen gets the station's Base64 logo, name and Y/N favorite flag as extras.
        intent.putExtra("logo", station.getImagen());
        intent.putExtra("name", station.getName());
        intent.putExtra("favorite", station.getFavorite());
        intent.putExtra("same_station", sameStation);
        // Request code 6969 is matched in onActivityResult, which reapplies the list filter when
        // the details screen closes so the list is redrawn on return.
        startActivityForResult(intent, 6969);
        // For the station already playing, the song name is fetched now rather than at the next
        // 60-second poll.
        if (sameStation && showSongName) {
            loadSongName();
        }
    }

    /**
     * Datos del dispositivo que se agregan a los logs de error
     */
    private static String getDeviceInfo() {
        // Stays empty if building the text throws.
        String info = "";
        try {
            // Local date and time plus several Build fields, each on its own line, appended to
            // analytics error events.
            info = "\nDATE: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date())
                    + ".\nMODEL: " + Build.MODEL
                    + ".\nDEVICE: " + Build.DEVICE
                    + ".\nBRAND: " + Build.BRAND
                    + ".\nDISPLAY: " + Build.DISPLAY
                    + ".\nBOARD: " + Build.BOARD
                    + ".\nHOST: " + Build.HOST
                    + ".\nMANUFACTURER: " + Build.MANUFACTURER
                    + ".\nPRODUCT: " + Build.PRODUCT + ".";
        } catch (Exception e) {

        }
        return info;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the details screen uses this request code. Results from any other request are left
        // to the superclass.
        if (requestCode == 6969) {
            applySearchFilter();
        }
    }

    /**
     * Maneja el click de los botones del player (listener)
     * @param v Objecto View al que se le hizo click
     */
    @Override
    public void onClick(View v) {
        // IDs are resolved by name on each click. The logo and the station name of the player bar
        // share this branch.
        if ((v.getId() == resources.getIdentifier("play_station_image", "id", packageName)) ||
            (v.getId() == resources.getIdentifier("play_station_name", "id", packageName))) {
            // al hacer click en la imagen o en el nombre de la radio,
            // se abre la activity que muestra los detalles de la radio
            if (playerService.isActive()) {
                startStationActivity(pendingStation, true);
            } else {
                startStationActivity(pendingStation, false);
            }
        } else if (v.getId() == resources.getIdentifier("player_button", "id", packageName)) {
            // se intenta iniciar o detener la reproduccion
            if (playerService.isActive()) {
                // detener reproduccion porque ya estaba activa
                playerService.shutdownPlayback();
                // showStoppedState switches the button back to play, hides the song line and stops
                // the song poller.
                showStoppedState();
            } else {
                // verificar que la estacion seleccionada tenga direccion del streaming
                if (!playerService.station.getStreaming().equals("")) {
                    // iniciar playback porque existen datos
                    stationImage.setVisibility(View.GONE);
                    // The bar switches to the connecting look before the service reports its
                    // state, so the tap shows feedback at once.
                    loadingBar.setVisibility(View.VISIBLE);
                    playerButton.setBackgroundResource(resources.getIdentifier("stop", "drawable", packageName));
                    playerService.startPlayback();
                }
            }
        } else if (v.getId() == resources.getIdentifier("favorite_station", "id", packageName)) {
            toggleFavorite();
        } else if ((v.getId() == resources.getIdentifier("song_name", "id", packageName)) ||
                (v.getId() == resources.getIdentifier("song_image", "id", packageName)) ||
                (v.getId() == resources.getIdentifier("song_image_search", "id", packageName))) {
            // buscar la cancion actual en BrowserActivity
            boolean shouldClick = (songName != null) && (songName.getText() != null) && (songName.getText().toString() != null);
            if (shouldClick) {
                String songToSearch = songName.getText().toString().trim();
                if (!songToSearch.equals("")) {
                    // Records the song browser as the origin before the notification is refreshed
                    // and the browser opens with the song name.
                    playerService.originActivity = "song_name_activity";
                    playerService.refreshNotification();
                    Intent intent = new Intent(this, BrowserActivity.class);
                    intent.putExtra("song_name", songToSearch);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * The value comes from the purchase LiveData and may be null. Boolean.TRUE.equals treats null
     * as not purchased, which shows the ad containers and reloads ads.
     */
    private void setAdsDisabled(Boolean ads) {
        if (Boolean.TRUE.equals(ads)) {
            adsDisabled = true;
            if (adsLayout != null) {
                adsLayout.setVisibility(View.GONE);
            }
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }
            if (adPlaceholder != null) {
                adPlaceholder.setVisibility(View.GONE);
            }
        } else {
            adsDisabled = false;
            if (adsLayout != null) {
                adsLayout.setVisibility(View.VISIBLE);
            }
            if (bannerAd != null) {
                bannerAd.setVisibility(View.VISIBLE);
            }
            if (adPlaceholder != null) {
                adPlaceholder.setVisibility(View.VISIBLE);
            }
            // Turning ads back on tears down any old banner and starts a fresh load.
            resetAds();
        }
    }

    /**
     * Sent with the "stations_activity" action and message and extra strings. Only receivers
     * registered with LocalBroadcastManager in this process get it.
     */
    private void broadcastMessage(final String message, final String extra) {
        Intent localIntent = new Intent("stations_activity");
        // agregar el mensaje a enviar a otra de las activities
        localIntent.putExtra("message", message);
        localIntent.putExtra("extra", extra);
        // enviar el mensaje
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Runs on the background executor from toggleFavorite, so the database write stays off the UI
     * thread.
     */
    private void saveFavorite(Station station) {
        DatabaseManager db = DatabaseManager.getInstance(this);
        // rows is the count that the save reports; only a count of exactly 1 leads to a list
        // refresh.
        int rows = db.saveStation(station);
        Log.d("StationsAdapter", "change_favorite: rows=" + rows);
        if (rows == 1) {
            // applySearchFilter touches views, so it is handed to mainThreadExecutor
            // instead of running on this thread. It runs only when exactly one row was saved.
            StationsAdapter.mainThreadExecutor.execute(() -> {applySearchFilter();});
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner is paused only when ads are on and a banner exists. Setting visible to false
        // makes later error dialogs go out as a broadcast instead.
        if (!adsDisabled && bannerAd != null) {
            bannerAd.pause();
        }
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!adsDisabled && bannerAd != null) {
            bannerAd.resume();
        }
        // playerService can still be null on the first resume after onCreate, because binding is
        // asynchronous. In that case onServiceConnected restores the bar instead.
        if (playerService != null) {
            // Records this screen as the origin so the refreshed notification matches the station
            // list.
            playerService.originActivity = "stations_activity";
            if (playerService.connecting) {
                showLoadingState();
                playerService.refreshNotification();
            } else if (playerService.playing) {
                showPlayingState();
                playerService.refreshNotification();
            }
        }
        visible = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects to billing on each start. The purchase status it reports feeds the observer
        // registered in onCreate.
        BillingManager.getInstance(this).startConnection();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerAd != null) {
            // The banner's resources are released along with the activity.
            bannerAd.destroy();
        }
        // The song-name refresh would otherwise keep posting to this destroyed activity.
        stopRefreshTimer();
        // These unregister calls pair with the registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stationReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Without a bound service there is no playback to keep alive, so back exits the
                // whole process.
                if (playerService == null) {
                    // salir
                    exitApp();
                    return true;
                }
                // While playing, the task moves to the background and the stream keeps running in
                // the service.
                if (playerService.playing) {
                    // dejar sonando
                    moveTaskToBack(true);
                    return true;
                }
                // While connecting, a dialog that can't be dismissed makes the user choose between
                // minimizing and waiting or exiting.
                if (playerService.connecting) {
                    // reproductor conectandose, dialogo
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    String stop = getString(resources.getIdentifier("player_is_preparing", "string", packageName));
                    builder.setMessage(stop).setCancelable(false)
                        .setPositiveButton(getString(resources.getIdentifier("minimize_and_wait", "string", packageName)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                moveTaskToBack(true);
                            }
                        }).setNegativeButton(getString(resources.getIdentifier("exit", "string", packageName)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                exitApp();
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
                // salir sin mas (el reproductor no estaba sonando y no se estaba conectando)
                exitApp();
                return true;
            default:
                break;
        }
        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // A long press of the call key is reported as handled.
            case KeyEvent.KEYCODE_CALL:
                return true;
            default:
                break;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                // A tracked, uncanceled call-key release is consumed. Other releases fall through
                // to the default handling.
                if (event.isTracking() && !event.isCanceled()) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this search intent, so a later onCreateOptionsMenu
        // applies it too.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sleep_timer) {
            startActivity(new Intent(this, SleepTimerActivity.class));
            return true;
        }
        // BillingDialog handles the purchase flow. Ad visibility then follows the purchasedStatus
        // observer set in onCreate.
        if (item.getItemId() == R.id.action_remove_ad) {
            // disable ads
            BillingDialog.showBillingDialog(this);
            return true;
        }
        if (item.getItemId() == R.id.action_rate) {
            // rate app
            Uri uri = Uri.parse("market://details?id=" + appContext.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_DOCUMENT with MULTIPLE_TASK opens the store in its own task, and NO_HISTORY
            // keeps it off the back stack after the user leaves it.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appContext.getPackageName())));
            }
            return true;
        }
        // These items are matched by resource name, unlike the three above, which use R ids.
        if (item.getItemId() == resources.getIdentifier("action_exit", "id", packageName)) {
            // salir de la app
            exitApp();
            return true;
        }
        if (item.getItemId() == resources.getIdentifier("action_consent", "id", packageName)) {
            // consent
            showConsentForm();
            return true;
        }
        // The search item only expands its SearchView; filtering happens through the query
        // listener callbacks.
        if (item.getItemId() == resources.getIdentifier("menu_search", "id", packageName)) {
            // buscar
            return true;
        }
        return false;
    }

    // Ads
    public void loadAds(final boolean admob) {
        // No AdView is created while ads are off. Each call builds a new banner, so callers must
        // remove the old one first, as resetAds does.
        if (adsDisabled) {
            return;
        }
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.ad_unit_id));
        bannerAd.setAdSize(AdSize.SMART_BANNER);
        adsLayout.addView(bannerAd);
        // Hidden until onAdLoaded, so an empty banner takes no space while it loads.
        bannerAd.setVisibility(View.GONE);
        // Like the native ad request, the banner request follows the user's consent.
        AdRequest adRequest = AdConsentManager.getInstance().buildAdRequest();
        bannerAd.loadAd(adRequest);
        // Kept for the AdLoader builder, which needs the activity from inside the anonymous
        // listener.
        final StationsActivity activity = this;
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adsDisabled) {
                    // remover los ads
                    return;
                }
                // The banner wins: it is shown and any native placeholder ad is hidden.
                adsLayout.setVisibility(View.VISIBLE);
                bannerAd.setVisibility(View.VISIBLE);
                adPlaceholder.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (adsDisabled) {
                    // remover los ads
                    return;
                }
                if (admob) {
                    if (adsDisabled) {
                        return;
                    }
                    // Names a string resource that holds the native ad unit. For example, with
                    // testAds true the key becomes admob_nat_adv_test.
                    String adKey = "admob_nat_adv";
                    if (testAds) {
                        adKey += "_test";
                    }
                    final String advKey = getString(resources.getIdentifier(adKey, "string", packageName));
                    // One loader accepts either an app-install ad or a content ad, whichever the
                    // network serves; each kind has its own layout and binding.
                    AdLoader adPlaceholderLoader = new AdLoader.Builder(activity, advKey)
                        .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                            @Override
                            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                                if (adsDisabled) {
                                    // remover los ads
                                    return;
                                }
                                // Inflated without a parent; it is attached to adPlaceholder once
                                // all its assets are set.
                                NativeAppInstallAdView adView = (NativeAppInstallAdView) getLayoutInflater()
                                        .inflate(resources.getIdentifier("ad_app_install", "layout", packageName), null);
                                if (adsDisabled) {
                                    // remover los ads
                                    return;
                                }
                                VideoController vc = ad.getVideoController();
                                vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                                    @Override
                                    public void onVideoEnd() {
                                        super.onVideoEnd();
                                    }
                                });
                                // Each asset view is registered with the native ad view so the ads
                                // SDK can attribute taps and impressions to it.
                                adView.setHeadlineView(adView.findViewById(resources.getIdentifier("appinstall_headline", "id", packageName)));
                                adView.setBodyView(adView.findViewById(resources.getIdentifier("appinstall_body", "id", packageName)));
                                adView.setCallToActionView(adView.findViewById(resources.getIdentifier("appinstall_call_to_action", "id", packageName)));
                                adView.setIconView(adView.findViewById(resources.getIdentifier("appinstall_app_icon", "id", packageName)));
                                adView.setPriceView(adView.findViewById(resources.getIdentifier("appinstall_price", "id", packageName)));
                                adView.setStarRatingView(adView.findViewById(resources.getIdentifier("appinstall_stars", "id", packageName)));
                                adView.setStoreView(adView.findViewById(resources.getIdentifier("appinstall_store", "id", packageName)));

                                ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
                                ((TextView) adView.getBodyView()).setText(ad.getBody());
                                ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
                                ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());

                                // The MediaView shows video when the ad has any. Otherwise it gets
                                // the first image as its background, as below.
                                MediaView mediaView = adView.findViewById(resources.getIdentifier("appinstall_media", "id", packageName));
                                adView.setMediaView(mediaView);

                                // sin video se usa la primera imagen del anuncio como fondo
                                if (!vc.hasVideoContent()) {
                                    List<NativeAd.Image> images = ad.getImages();
                                    if (images.size() > 0) {
                                        NativeAd.Image image = images.get(0);
                                        Drawable drawable = image.getDrawable();
                                        mediaView.setBackground(drawable);
                                    }
                                }

                                // Price, store and rating are optional assets. INVISIBLE keeps
                                // their space in the layout, so missing fields leave gaps rather
                                // than moving the other views.
                                if (ad.getPrice() == null) {
                                    adView.getPriceView().setVisibility(View.INVISIBLE);
                                } else {
                                    adView.getPriceView().setVisibility(View.VISIBLE);
                                    ((TextView) adView.getPriceView()).setText(ad.getPrice());
                                }

                                if (ad.getStore() == null) {
                                    adView.getStoreView().setVisibility(View.INVISIBLE);
                                } else {
                                    adView.getStoreView().setVisibility(View.VISIBLE);
                                    ((TextView) adView.getStoreView()).setText(ad.getStore());
                                }

                                if (ad.getStarRating() == null) {
                                    adView.getStarRatingView().setVisibility(View.INVISIBLE);
                                } else {
                                    ((RatingBar) adView.getStarRatingView()).setRating(ad.getStarRating().floatValue());
                                    adView.getStarRatingView().setVisibility(View.VISIBLE);
                                }
                                // setNativeAd comes after the assets are filled in. Then the
                                // banner container is hidden and the placeholder shows only this
                                // ad.
                                adView.setNativeAd(ad);
                                adsLayout.setVisibility(View.GONE);
                                // removeAllViews drops any earlier native ad before the new one is
                                // added.
                                adPlaceholder.removeAllViews();
                                adPlaceholder.addView(adView);
                                adPlaceholder.setVisibility(View.VISIBLE);
                            }
                        })
                        .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                            @Override
                            public void onContentAdLoaded(NativeContentAd ad) {
                                if (adsDisabled) {
                                    // remover los ads
                                    return;
                                }
                                NativeContentAdView adView = (NativeContentAdView) getLayoutInflater()
                                        .inflate(resources.getIdentifier("ad_content", "layout", packageName), null);
                                // Assets are bound only while ads are still enabled at this point.
                                if (!adsDisabled) {
                                    adView.setHeadlineView(adView.findViewById(resources.getIdentifier("contentad_headline", "id", packageName)));
                                    adView.setImageView(adView.findViewById(resources.getIdentifier("contentad_image", "id", packageName)));
                                    adView.setBodyView(adView.findViewById(resources.getIdentifier("contentad_body", "id", packageName)));
                                    adView.setCallToActionView(adView.findViewById(resources.getIdentifier("contentad_call_to_action", "id", packageName)));
                                    adView.setLogoView(adView.findViewById(resources.getIdentifier("contentad_logo", "id", packageName)));
                                    adView.setAdvertiserView(adView.findViewById(resources.getIdentifier("contentad_advertiser", "id", packageName)));

                                    ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
                                    ((TextView) adView.getBodyView()).setText(ad.getBody());
                                    ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction().toString().toUpperCase());
                                    ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
                                    List<NativeAd.Image> images = ad.getImages();
                                    if (images.size() > 0) {
                                        NativeAd.Image image = images.get(0);
                                        Drawable drawable = image.getDrawable();
                                        ((MediaView) adView.getImageView()).setBackground(drawable);
                                    }
                                    // A missing logo hides its view entirely with GONE. The
                                    // install ad's optional fields use INVISIBLE instead.
                                    NativeAd.Image logoImage = ad.getLogo();
                                    if (logoImage == null) {
                                        adView.getLogoView().setVisibility(View.GONE);
                                    } else {
                                        ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
                                        adView.getLogoView().setVisibility(View.VISIBLE);
                                    }
                                    adView.setNativeAd(ad);
                                }
                                adsLayout.setVisibility(View.GONE);
                                adPlaceholder.removeAllViews();
                                adPlaceholder.addView(adView);
                                adPlaceholder.setVisibility(View.VISIBLE);
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                if (adsDisabled) {
                                    return;
                                }
                                boolean shouldRetry = false;
                                if (shouldRetry) {
                                    loadAds(false);
                                }
                            }
                            @Override
                            public void onAdLoaded() {

                            }

                            @Override
                            public void onAdOpened() {

                            }

                            @Override
                            public void onAdLeftApplication() {

                            }

                            @Override
                            public void onAdClosed() {

                            }

                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                            .setVideoOptions(new VideoOptions.Builder()
                                .setStartMuted(true)
                                .build())
                            .build())
                        .build();
                    // The native request uses the same consent-based request builder as the
                    // banner.
                    adPlaceholderLoader.loadAd(AdConsentManager.getInstance().buildAdRequest());
                }
            }

        });
    }

    private void resetAds() {
        // Uses the billing log tag to record whether ads are off when a reload is asked for.
        Log.d("BillingManager", "load_ad: " + adsDisabled);
        if (adsDisabled) {
            return;
        }
        // Any failure while tearing down the old banner is ignored, so the new load below still
        // runs.
        try {
            adPlaceholder.setVisibility(View.GONE);
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
                // The old banner is removed from the layout and destroyed before loadAds adds a
                // new one, so banners don't pile up in adsLayout.
                adsLayout.removeView(bannerAd);
                bannerAd.destroy();
            }
        } catch (Exception e2) {
            // ignore
        }
        // true lets a failed banner fall back to a native ad.
        loadAds(true);
    }


    /**
     * Crea el menu con las opciones correspondientes
     * @param menu Objecto que representa el menu a construir
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Stored for handleSearchIntent and for the delayed consent-item check below.
        this.menu = menu;
        // Runs each time the menu is created, before the menu layout is inflated.
        BillingDialog.verifyPackageChecksum();
        // inflate menu
        int idMain = resources.getIdentifier("main", "menu", packageName);
        getMenuInflater().inflate(idMain, menu);
        SearchView searchView;
        // The searchable configuration is attached only on API 11 and later. Both branches look up
        // the same SearchView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Obtener las caracteristicas de busqueda desde el Manifest
            int idSearch = resources.getIdentifier("menu_search", "id", packageName);
            searchView = (SearchView)menu.findItem(idSearch).getActionView();
            SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
            ComponentName componentName = getComponentName();
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(componentName);
            searchView.setSearchableInfo(searchableInfo);
        } else {
            int idSearch = resources.getIdentifier("menu_search", "id", packageName);
            searchView = (SearchView) menu.findItem(idSearch).getActionView();
        }
        // sin boton de enviar, el filtro se aplica al escribir
        searchView.setSubmitButtonEnabled(false);
        // Necesario para capturar el query
        searchView.setOnQueryTextListener(this);
        // Necesario para limpiar el filtro al cerrar la busqueda
        searchView.setOnCloseListener(this);
        // ocultar la opcion de consentimiento si los anuncios no estan habilitados
        Handler handler = new Handler();
        // After 3000 ms the consent item is hidden if the consent manager reports ads disabled.
        // Until then it stays visible.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AdConsentManager.getInstance().adsEnabled) {
                    int idConsent = resources.getIdentifier("action_consent", "id", packageName);
                    StationsActivity.this.menu.findItem(idConsent).setVisible(false);
                }
            }
        }, 3000);
        // A search that launched the activity is applied now that the menu exists.
        handleSearchIntent(getIntent());
        // Returning true displays the menu.
        return true;
    }

    /**
     * Se crea la activity en si, entonces se carga el layout, se asocian
     * las variables con elementos del layout, se asocian los listeners
     * a algunos elementos de la interfaz y se inicializa el servicio
     * reproductor de audio.
     * @param savedInstanceState Objecto donde se almacena el estado de la instancia
     * @return void
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These two values must be set before any getIdentifier lookup that follows.
        resources = this.getResources();
        packageName = getPackageName();
        // Starts with no filter, so each tab shows every station at first.
        searchQuery = "";
        // cargar el layout desde el archivo xml
        setContentView(resources.getIdentifier("activity_listview_stations", "layout", packageName));
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        appContext = getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(this);
        playerButtons = findViewById(resources.getIdentifier("player_buttons_wrapper", "id", packageName));
        songNameWrapper = findViewById(resources.getIdentifier("song_name_wrapper", "id", packageName));
        adsLayout = findViewById(resources.getIdentifier("layout_ads", "id", packageName));
        adPlaceholder = findViewById(resources.getIdentifier("fl_adplaceholder", "id", packageName));
        loadingBar = findViewById(resources.getIdentifier("progressBarLoading", "id", packageName));
        // asociar los iconos a los elementos de la interfaz
        playStationName = findViewById(resources.getIdentifier("play_station_name", "id", packageName));
        songName = findViewById(resources.getIdentifier("song_name", "id", packageName));
        songImage = findViewById(resources.getIdentifier("song_image", "id", packageName));
        songImageSearch = findViewById(resources.getIdentifier("song_image_search", "id", packageName));
        stationImage = findViewById(resources.getIdentifier("play_station_image", "id", packageName));
        playerButton = findViewById(resources.getIdentifier("player_button", "id", packageName));
        favoriteButton = findViewById(resources.getIdentifier("favorite_station", "id", packageName));
        // inicializar variables de url y otras constantes
        showSongName = resources.getBoolean(resources.getIdentifier("show_song_name", "bool", packageName));
        playbackAttempts = resources.getInteger(resources.getIdentifier("playback_attempts", "integer", packageName));
        songNameUrl = resources.getString(resources.getIdentifier("song_name_url", "string", packageName));
        badStationUrl = resources.getString(resources.getIdentifier("station_bad_url", "string", packageName));
        goodStationUrl = resources.getString(resources.getIdentifier("station_good_url", "string", packageName));
        appName = resources.getString(resources.getIdentifier("static_app_name", "string", packageName));
        appId = resources.getString(resources.getIdentifier("app_id", "string", packageName));
        noticeUrl = resources.getString(resources.getIdentifier("notice_url", "string", packageName));
        stationDetailUrl = resources.getString(resources.getIdentifier("station_detail_url", "string", packageName));

        // The literal text app_id in both URL templates becomes the app's id.
        noticeUrl = noticeUrl.replace("app_id", appId);
        stationDetailUrl = stationDetailUrl.replace("app_id", appId);

        // Obtener los tabs
        tabTitles = new String[] {resources.getString(resources.getIdentifier("all", "string", packageName)),
                resources.getString(resources.getIdentifier("favorite", "string", packageName))};
        pagerAdapter = new StationsPagerAdapter(getSupportFragmentManager(), tabTitles);
        // Station taps inside the tab fragments come back to this activity through onStationClick.
        pagerAdapter.setStationClickListener(this);
        pager = findViewById(resources.getIdentifier("pager", "id", packageName));
        pager.setAdapter(pagerAdapter);

        // los iconos se inicializan con el listener
        stationImage.setOnClickListener(this);
        playStationName.setOnClickListener(this);
        playerButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        songName.setOnClickListener(this);
        songImage.setOnClickListener(this);
        songImageSearch.setOnClickListener(this);
        // ocultar el song_name
        songNameWrapper.setVisibility(View.GONE);
        // ocultar los botones del player
        playerButtons.setVisibility(View.GONE);
        remoteControl = TaskStackBuilder.create(this);
        ComponentName remoteComponentName = new ComponentName(this, StationsActivity.class);
        remoteControl.addParentStack(remoteComponentName);
        // receivers del reproductor
        playerReceiver = new PlayerStateReceiver();
        stationReceiver = new PlayerCommandReceiver();

        consentForm = null;

        // The consent manager is initialized only when it is not ready yet; later creations reuse
        // it.
        if (!AdConsentManager.getInstance().isReady()) {
            AdConsentManager.getInstance().init(this, resources, packageName);
        }

        // Removes any previous banner and starts a new load, unless ads are already known to be
        // off.
        resetAds();

        // cargar las estaciones desde la base de datos
        DatabaseManager db = DatabaseManager.getInstance(this);
        stations = db.getActiveStations();
        boolean stationsFound = true;
        // se verifica si la base de datos esta llena
        if (stations.size() <= 0) {
            stationsFound = false;
            // borrar la fecha del ultima actualizacion (forzando a detectar que se necesita actualizar)
            db.setVariable("last_update", "");
            // mostrar un dialog que informa que la base de datos esta vacia y
            // preguntar si se desea ir a la ventana principal de la app
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String lista = getString(resources.getIdentifier("stations_list_empty", "string", packageName));
            builder.setMessage(lista).setCancelable(false)
                    .setPositiveButton(getString(resources.getIdentifier("yes", "string", packageName)), new SplashRedirectListener())
                    .setNegativeButton(getString(resources.getIdentifier("no_and_exit", "string", packageName)), new ExitAppListener());
            AlertDialog alert = builder.create();
            alert.show();
        }
        // With stations present, a loading dialog that can't be cancelled stays up until
        // NoticesLoader dismisses it 3000 ms later.
        if (stationsFound) {
            int idLoading = resources.getIdentifier("loading", "string", packageName);
            loadingDialog = ProgressDialog.show(this, "", getString(idLoading));
            loadingDialog.setCancelable(false);
            Handler handler = new Handler();
            handler.postDelayed(new NoticesLoader(), 3000);
        }
        // se verifica si existe alguna estacion como favorita en la base de datos
        int favorites = db.getFavoriteStations().size();
        // Page 1 is the favorites tab. It opens first when at least one favorite exists.
        if (favorites > 0) {
            // si existe al menos una estacion, se muestra la pestana favoritos
            pager.setCurrentItem(1);
        }

        // The listener is added after setCurrentItem, so the initial page choice does not call
        // onPageSelected.
        pager.addOnPageChangeListener(this);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager);

        // se asocia el servicio de reproduccion a la aplicacion
        Intent bindIntent = new Intent(getApplicationContext(), AudioPlayerService.class);
        // Bound through the application context with BIND_AUTO_CREATE, so the service is created
        // if needed. playerService is set later, asynchronously, by serviceConnection.
        getApplicationContext().bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        // indicar que la actividad es visible
        visible = true;
        // Counts start empty on each creation, so the toast-or-dialog cycle restarts with a new
        // activity.
        playbackCounts = new HashMap<>();
        refreshThread = null;
        // The thread created here is not started. startRefreshTimer replaces it with a started one
        // when playback begins.
        if (showSongName) {
            refreshThread = new RefreshThread();
        }

        // Wrapped because the menu usually does not exist yet. onCreateOptionsMenu repeats the
        // call once it does.
        try {
            handleSearchIntent(getIntent());
        } catch(Exception e) {

        }
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, new IntentFilter("audio_player_service"));
        LocalBroadcastManager.getInstance(this).registerReceiver(stationReceiver, new IntentFilter("station_activity"));

        // Each change in purchase status shows or hides ads. The observer is tied to this
        // activity's lifecycle.
        BillingManager.getInstance(this).purchasedStatus.observe(this, adsDisabled -> {
            setAdsDisabled(adsDisabled);
        });
    }

    /**
     * Este metodo muestra la estacion actual en el reproductor
     * @param station Objecto que representa la estacion actual
     * @return void
     */
    public void showStation(Station station) {
        // A null station leaves the bar as it was.
        if (station != null) {
            // obtener el campo imagen (en Base64) desde el objecto station
            this.pendingStation = station;
            byte[] decodeString = null;
            try {
                // The image field holds Base64 data. If decoding fails, the previous logo stays in
                // place.
                decodeString = Base64.decode(station.getImagen(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodeString, 0 , decodeString.length);
                stationImage.setImageBitmap(bitmap);
                stationImage.setBackgroundColor(Color.TRANSPARENT);
            } catch(Exception e) {

            }
            // incrementar las reproducciones de la radio
            station.add_playback();
            DatabaseManager db = DatabaseManager.getInstance(this);
            db.saveStation(station);
            playStationName.setText(station.getName());
            // The drawable is looked up by the name that the station gives for its current
            // favorite state.
            int drawable = getResources().getIdentifier(station.getFavoriteImage(), "drawable", getApplicationContext().getPackageName());
            favoriteButton.setBackgroundResource(drawable);
        }
    }

    /**
     * Works on the service's station: flips its favorite flag, updates the icon at once and saves
     * on a background executor, which refreshes the list after a one-row save.
     */
    public void toggleFavorite() {
        Station station = playerService.station;
        // Y becomes N, and any other value, such as N, becomes Y.
        String favorite = station.getFavorite().equals("Y") ? "N" : "Y";
        station.setFavorite(favorite);
        // agregar la estacion a la tabla de estaciones favoritas
        favoriteButton.setBackgroundResource(getResources().getIdentifier(station.getFavoriteImage(), "drawable", getApplicationContext().getPackageName()));
        StationsAdapter.backgroundExecutor.execute(() -> {saveFavorite(station);});
    }

    /**
     * Este metodo muestra los comportamientos de la interfaz al estar conectandose
     * @return void
     */
    public void showLoadingState() {
        // Clears the previous station's song text while the new one connects.
        songName.setText("");
        playerButtons.setVisibility(View.VISIBLE);
        songNameWrapper.setVisibility(View.GONE);
        stationImage.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        playerButton.setBackgroundResource(resources.getIdentifier("stop", "drawable", packageName));
    }

    /**
     * Este metodo muestra los comportamientos de la interfaz cuando se esta reproduciendo
     * @return void
     */
    public void showPlayingState() {
        // The bar becomes visible with the logo in place of the spinner and a stop button.
        playerButtons.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        stationImage.setVisibility(View.VISIBLE);
        playerButton.setBackgroundResource(resources.getIdentifier("stop", "drawable", packageName));
        // actualizar los textos de la estacion
        showStation(playerService.station);
        // Each switch to playing reports the station as working and restarts the song poller.
        sendGoodStationReport();
        // iniciar thread de actualizacion del nombre de la cancion
        startRefreshTimer();
    }

    /**
     * Muestra los comportamientos de la interfaz cuando se detiene o se pausa la reproduccion
     * @return void
     */
    public void showStoppedState() {
        // Song line and spinner are hidden, and the button goes back to play and can be tapped.
        songNameWrapper.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        stationImage.setVisibility(View.VISIBLE);
        playerButton.setBackgroundResource(resources.getIdentifier("play", "drawable", packageName));
        playerButton.setClickable(true);
        // The service is also shut down if it still reports active, so the bar and the service
        // agree.
        if (playerService.isActive()) {
            playerService.shutdownPlayback();
        }
        stopRefreshTimer();
    }

    /**
     * Este metodo muestra los comportamientos de la interfaz cuando ocurre un error
     * y se desea reportar
     * @return void
     */
    public void onPlaybackError() {
        // After resetting the bar, the whole player bar is hidden until the next loading or
        // playing state.
        showStoppedState();
        playerButtons.setVisibility(View.GONE);
        songNameWrapper.setVisibility(View.GONE);
        int nid = playerService.station.getNid();
        // Unix time in seconds, the same unit that is stored as last_check below.
        final int current = (int) (System.currentTimeMillis() / 1000L);
        DatabaseManager db = DatabaseManager.getInstance(this);
        currentStation = db.getStationByNid(nid);
        int lastCheck = currentStation.getLast_check();
        int secondsDiff = current - lastCheck;
        // station_nid in the template becomes the numeric id; for example, nid 42 puts 42 in its
        // place.
        final String personalUrl = stationDetailUrl.replace("station_nid", String.valueOf(nid));
        // The record is refreshed at most once per 300 seconds per station. For example,
        // last_check 1000 and now 1400 gives 400, which is over 300, so a request is sent; now
        // 1200 gives 200 and no request.
        if (secondsDiff > 300) {
            RequestHelper requestHelper = new RequestHelper();
            requestHelper.addParam("Content-Type","Application/json");
            Map<String, Object> params = new ArrayMap<>();
            requestHelper.sendRequest(personalUrl, params, Stations.class, new Response.Listener() {
                @Override
                public void onResponse(Object oResponse) {
                    Stations response = (Stations)oResponse;
                    if ((response != null) && (response.getStations() != null) && response.getStations().length > 0) {
                        Station[] stations = response.getStations();
                        if (stations.length > 0) {
                            Station station = stations[0];
                            // quitar el prefijo data URI de la imagen
                            String image = station.getImagen().replace("data:image/png;base64,", "");
                            image = image.replace("data:image/jpg;base64,", "");
                            image = image.replace("data:image/jpeg;base64,", "");
                            station.setImagen(image);
                            currentStation.update_data(station.getName(), station.getDescription(), station.getStreaming(), station.getRelay(), station.getImagen(), station.get_status(), station.getPlayer_type());
                        }
                        // last_check moves only when a non-empty list arrives. After an error or
                        // an empty reply, the next failure queries the server again.
                        currentStation.setLast_check(current);
                        DatabaseManager db = DatabaseManager.getInstance(StationsActivity.this);
                        db.saveStation(currentStation);
                        applySearchFilter();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
        // verificar si realmente deberia ser un mensaje de error o un dialog
        int currentValue = 1;
        if (playbackCounts.containsKey(nid)) {
            currentValue += playbackCounts.get(nid);
        }
        playbackCounts.put(nid, currentValue);
        if (currentValue % playbackAttempts != 0) {
            String stop = getString(resources.getIdentifier("could_not_be_reproduced", "string", packageName));
            Toast.makeText(getApplicationContext(), stop, Toast.LENGTH_SHORT).show();
            return;
        }
        // el dialogo solo se muestra si la activity esta visible
        if (visible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String report = getString(resources.getIdentifier("could_not_be_reproduced_report", "string", packageName));
            builder.setMessage(report).setCancelable(false)
                    .setPositiveButton(getString(resources.getIdentifier("notify", "string", packageName)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sendBadStationReport();
                        }
                    }).setNegativeButton(getString(resources.getIdentifier("_continue", "string", packageName)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {}
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // While this screen is hidden, another screen is asked by local broadcast to show the
            // error dialog.
            broadcastMessage("exception_show_dialog", "");
        }
    }

    /**
     * Sends a Firebase select_content event; itemId is stored as a string.
     */
    void logSelectContent(String location, String itemCategory, String origin, String contentType, String itemName, int itemId) {
        Bundle bundle = new Bundle();
        bundle.putString("location", location);
        bundle.putString("item_category", itemCategory);
        bundle.putString("origin", origin);
        bundle.putString("item_id", String.valueOf(itemId));
        bundle.putString("item_name", itemName);
        bundle.putString("content_type", contentType);
        analytics.logEvent("select_content", bundle);
    }

    /**
     * Cada cierto intervalo de tiempo refresca el nombre de la cancion que esta sonando
     * @return void
     */
    public void loadSongName() {
        // RefreshThread calls this on the UI thread, and so does opening the playing station's
        // details. It posts the station nid as id and updates the song line from the reply.
        RequestHelper requestHelper = new RequestHelper();
        requestHelper.addParam("Content-Type","Application/json");
        int nid = 0;
        Map<String, Object> params = new ArrayMap<>();
        // If the service or its station is missing, the request goes out with no id parameter.
        try {
            nid = playerService.station.getNid();
            params.put("id", nid);
        } catch(Exception e) {

        }
        requestHelper.sendRequest(songNameUrl, params, SongName.class, new Response.Listener() {
            @Override
            public void onResponse(Object oResponse) {
                SongName response = (SongName) oResponse;
                // An empty name hides the song line rather than showing blank text.
                if ((response != null) && !response.getName().equals("")) {
                    songName.setText(response.getName());
                    // The name is also sent to other screens as a set_song_name local broadcast.
                    broadcastMessage("set_song_name", response.getName());
                    songNameWrapper.setVisibility(View.VISIBLE);
                    Log.d("###", "onResponse: ");
                } else {
                    songNameWrapper.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed lookup hides the song line until the next poll.
                songNameWrapper.setVisibility(View.GONE);
            }
        });
    }

    public void showConsentForm() {
        // The form uses the consent manager's privacy URL. It is shown only once loading finishes,
        // in onConsentFormLoaded.
        ConsentForm.Builder okBuilder = new ConsentForm.Builder(this, AdConsentManager.getInstance().privacyUrl);
        okBuilder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                if (consentForm != null) {
                    // consentForm stays null until the builder returns it below. show() is called
                    // only when the form is not already showing.
                    if (!consentForm.isShowing()) {
                        consentForm.show();
                    }
                }
            }

            @Override
            public void onConsentFormClosed(ConsentStatus adsPartners, Boolean userPrefersAdFree) {
                // The status the user chose is stored on the shared consent manager, which builds
                // the ad requests.
                AdConsentManager.getInstance().consentStatus = adsPartners;
            }
        });
        // Both personalized and non-personalized ad choices are offered in the form.
        okBuilder.withPersonalizedAdsOption();
        okBuilder.withNonPersonalizedAdsOption();
        consentForm = okBuilder.build();
        consentForm.load();
    }

    /**
     * Envia a la URL correspondiente un reporte de la estacion
     * que no se pudo reproducir
     * @return void
     */
    public void sendBadStationReport() {
        // Name, stream URL and app name are URL-encoded as UTF-8. If encoding throws, the
        // parameters added so far are sent.
        RequestHelper requestHelper = new RequestHelper();
        requestHelper.addParam("Content-Type","Application/json");
        Map<String, Object> params = new ArrayMap<>();
        try {
            params.put("nid", playerService.station.getNid());
            params.put("name", URLEncoder.encode(playerService.station.getName(), "UTF-8"));
            params.put("url", URLEncoder.encode(playerService.station.getStreaming(), "UTF-8"));
            params.put("app", URLEncoder.encode(appName, "UTF-8"));
        } catch(Exception e) {

        }
        requestHelper.sendRequest(badStationUrl, params, Object.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                // Only a successful reply gives the user a confirmation toast; errors are silent.
                String stop = getString(resources.getIdentifier("notify_sent", "string", packageName));
                Toast.makeText(getApplicationContext(), stop, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    public void sendGoodStationReport() {
        // Same payload as the bad-station report, sent to the good-station URL with no feedback to
        // the user.
        RequestHelper requestHelper = new RequestHelper();
        requestHelper.addParam("Content-Type","Application/json");
        Map<String, Object> params = new ArrayMap<>();
        try {
            params.put("nid", playerService.station.getNid());
            params.put("name", URLEncoder.encode(playerService.station.getName(), "UTF-8"));
            params.put("url", URLEncoder.encode(playerService.station.getStreaming(), "UTF-8"));
            params.put("app", URLEncoder.encode(appName, "UTF-8"));
        } catch(Exception e) {

        }
        requestHelper.sendRequest(goodStationUrl, params, Object.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {}
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Receptor de los cambios de estado del player.
     */
    final class PlayerStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Codes: 1 connecting, 5 player reset (spinner plus toast), 2 started, 3 stopped, 4
            // playback error, plus a named message when the sleep timer stops playback.
            String message = intent.getStringExtra("message");
                switch(message) {
                // conectando
                case "1":
                    showLoadingState();
                    break;
                // reproductor reiniciado
                case "5":
                    showLoadingState();
                    String report = getString(resources.getIdentifier("reset_player", "string", packageName));
                    Toast.makeText(getApplicationContext(), report, Toast.LENGTH_SHORT).show();
                    break;
                case "2":
                    // player_started
                    showPlayingState();
                    break;
                case "player_stopped_by_sleep":
                    showStoppedState();
                    String stop = getString(resources.getIdentifier("player_stopped_by_sleep", "string", packageName));
                    Toast.makeText(getApplicationContext(), stop, Toast.LENGTH_LONG).show();
                    break;
                case "3":
                    // player_stopped
                    showStoppedState();
                    break;
                // playback excepcion
                case "4":
                    onPlaybackError();
                    break;
            }
        }
    }

    /**
     * Actualiza el nombre de la cancion cada 60 segundos
     */
    public final class RefreshThread extends Thread {
        /**
         * Cleared by startRefreshTimer or stopRefreshTimer. The loop checks it only between
         * sleeps, so it ends up to 60 seconds later.
         */
        boolean running = true;
        @Override
        public void run() {
            while (running) {
                try {
                    // loadSongName touches views, so each tick is posted to the UI thread. The
                    // first fetch happens right away, then every 60000 ms.
                    runOnUiThread(new RefreshRunnable());
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        final class RefreshRunnable implements Runnable {
            @Override
            public void run() {
                loadSongName();
            }
        }
    }

    private void startRefreshTimer() {
        if (showSongName) {
            // Any live poller is told to stop so that a new playback doesn't leave two fetch loops
            // running.
            if ((refreshThread != null) && (refreshThread.isAlive())) {
                refreshThread.running = false;
            }
            refreshThread = new RefreshThread();
            refreshThread.start();
        }
    }

    private void stopRefreshTimer() {
        // The old thread ends by itself after its sleep. The song line is hidden right away.
        if (refreshThread != null) {
            refreshThread.running = false;
        }
        songNameWrapper.setVisibility(View.GONE);
        refreshThread = null;
    }

    /**
     * Este receiver obtiene los comando enviados desde el
     * servicio de notificacion (notification => receiver => stationActivity)
     */
    final class PlayerCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Commands arrive on the "station_activity" action, and extra carries a value for some
            // of them, such as minutes or an origin name.
            String message = intent.getStringExtra("message");
            String extra = intent.getStringExtra("extra");
            // Any exception thrown while handling a command is swallowed here.
            try {
                switch (message) {
                    case "play": {
                        // ingreso vinculado al boton play de la notificacion
                        AudioPlayerService service = playerService;
                        // The play command starts the station last shown or picked, which may
                        // differ from the one the service holds.
                        Station station = pendingStation;
                        // verificar si se cambio la estacion
                        boolean noStation = (station == null) || (station.getStreaming().equals(""));
                        // With a null or empty stream, playback stops and the service broadcasts
                        // code 4, the value PlayerStateReceiver treats as a playback error.
                        if (noStation) {
                            // la estacion no esta editada o es nula
                            service.stopPlayback();
                            service.stopForeground(true);
                            service.broadcastMessage("4");
                            service.station = station;
                        } else {
                            // la estacion a reproducir es diferente a la que se encuentra en el servicio
                            if (station.getNid() != service.station.getNid()) {
                                service.station = station;
                                service.startPlayback();
                            } else {
                                // la estacion es la misma pero el player estaba detenido
                                if (!service.isActive()) {
                                    service.startPlayback();
                                }
                            }
                        }
                        // The bar shows the connecting state and the picked station, and the play
                        // is logged to analytics with the station's nid.
                        showLoadingState();
                        showStation(pendingStation);
                        int nid = pendingStation.getNid();
                        logSelectContent("main screen", "ui_action", "button_press", "Playing", pendingStation.getName(), nid);
                        break;
                    }
                    case "stop":
                        // sin accion
                        break;
                    case "change_favorite":
                        toggleFavorite();
                        break;
                    case "player_started":
                        showPlayingState();
                        break;
                    case "player_stopped":
                        showStoppedState();
                        break;
                    case "exception":
                        onPlaybackError();
                        break;
                    case "notify_good":
                        // enviar como una buena (good) estacion
                        sendGoodStationReport();
                        break;
                    case "notify_bad":
                        // avisar de estacion errada (bad)
                        sendBadStationReport();
                        break;
                    case "alter_notification":
                        // Sets the origin screen named in extra and refreshes the notification,
                        // once the service is bound.
                        if (playerService != null) {
                            playerService.originActivity = extra;
                            playerService.refreshNotification();
                        }
                        break;
                    case "sleep_settings": {
                        try {
                            AudioPlayerService service = playerService;
                            // extra holds minutes as text. 0 turns the timer off, and any other
                            // value starts a timer or updates it.
                            int minutes = Integer.parseInt(extra);
                            if (minutes == 0) {
                                if (service.sleepTimerOn) {
                                    service.sleepTimerOn = false;
                                }
                                // detener el timer
                                if (AudioPlayerService.sleepTimer != null) {
                                    AudioPlayerService.sleepTimer.stopTimer();
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                    }
                                    AudioPlayerService.sleepTimer = null;
                                }
                            } else {
                                if (!service.sleepTimerOn) {
                                    service.sleepTimerOn = true;
                                }
                                if (AudioPlayerService.sleepTimer == null) {
                                    // iniciar el timer
                                    AudioPlayerService.sleepTimer = service.new SleepTimer();
                                    AudioPlayerService.sleepTimer.setMinutes(minutes);
                                    AudioPlayerService.sleepTimer.start();
                                } else {
                                    // reiniciar los minutos del timer
                                    if (AudioPlayerService.sleepTimer.running) {
                                        AudioPlayerService.sleepTimer.setMinutes(minutes);
                                    } else {
                                        AudioPlayerService.sleepTimer.stopTimer();
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                        }
                                        AudioPlayerService.sleepTimer = service.new SleepTimer();
                                        AudioPlayerService.sleepTimer.setMinutes(minutes);
                                        AudioPlayerService.sleepTimer.start();
                                    }
                                }
                            }
                        } catch(Exception e) {

                        }
                        break;
                    }
                    case "exit":
                        exitApp();
                        break;
                    }
            } catch(Exception e) {

            }
        }
    }

    public void updatePageViews() {
        // Delegates to the pager adapter's refresh, passing this activity.
        pagerAdapter.refresh(this);
    }

    /**
     * Tells other screens to close, stops the service by calling its onDestroy directly, then ends
     * the process after 100 ms.
     */
    public void exitApp() {
        // enviar mensaje al stationActivity para que cierre el playerService
        broadcastMessage("close_activity", "");
        // The service may not have connected yet.
        if (playerService != null) {
            playerService.onDestroy();
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // killProcess ends this process; System.exit follows it.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }, 100);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView; the list is already filtered on each
        // keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // a cada entrada en el query se aplica el query al search
        searchQuery = query;
        // Each keystroke stores the query and filters the visible tab right away.
        applySearchFilter();
        return true;
    }

    @Override
    public boolean onClose() {
        // al limpiar el query se muestran todos los items de la lista
        searchQuery = "";
        applySearchFilter();
        // Returning false keeps the SearchView's default close behaviour after the filter is
        // cleared.
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {}

    /**
     * Evento del listener de cambio de pagina del ViewPager
     * @param scrollPosition
     */
    @Override
    public void onPageSelected(int scrollPosition) {
        // The newly shown page gets the current query, because each fragment keeps its own filter.
        applySearchFilter();
    }

    /**
     * Al encontrar el query se actualiza el adapter del listview. No se envia
     * el parametro query porque se utiliza el atributo searchQuery.
     */
    final void applySearchFilter() {
        if (searchQuery == null) {
            searchQuery = "";
        }
        StationsPagerAdapter adapter = pagerAdapter;
        // page is 0 for all stations or 1 for favorites, and the adapter's fragments array uses
        // the same index.
        int page = pager.getCurrentItem();
        String text = searchQuery;
        // Only the visible page receives the filter. onPageSelected reapplies it whenever the page changes,
        // because each fragment keeps its own filterText.
        StationsFragment activeFragment = adapter.fragments[page];
        StationsAdapter stationsAdapter = activeFragment.adapter;
        activeFragment.filterText = text;
        stationsAdapter.setFilterText(text);
        // The pages are refreshed after the filter is set, so the visible list shows the filtered
        // stations.
        updatePageViews();
    }

    @Override
    public void onStationClick(Station station) {
        // Taps are ignored until the service is bound.
        if (playerService != null) {
            boolean sameStation;
            // Tapping the station that is already playing opens its details at once with
            // sameStation true and no ad.
            if ((playerService.station != null) && (playerService.station.getNid() == station.getNid()) && playerService.isActive()) {
                sameStation = true;
            } else {
                pendingStation = station;
                // Users who haven't purchased see an interstitial first; its callback then opens
                // the details.
                if (!BillingManager.getInstance(this).isPurchased()) {
                    InterstitialAds.showAd(option -> startStationActivity(station, option));
                    return;
                }
                sameStation = false;
            }
            startStationActivity(station, sameStation);
        }
    }

    final class NoticesLoader implements Runnable {
        @Override
        public void run() {
            // Dismisses the startup dialog. If ads are enabled and no consent has been recorded
            // yet, the consent form is shown.
            if ((loadingDialog != null) && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                    if (AdConsentManager.getInstance().isReady() && AdConsentManager.getInstance().adsEnabled) {
                        if (AdConsentManager.getInstance().consentStatus == ConsentStatus.UNKNOWN) {
                            showConsentForm();
                        }
                    }

                } catch (Exception e) {
                    // ignore
                }
            }
            // Cleared whether or not the dialog was still showing.
            loadingDialog = null;
            final StationsActivity activity = StationsActivity.this;
            RequestHelper requestHelper = new RequestHelper();
            requestHelper.addParam("Content-Type", "Application/json");
            Map<String, Object> params = new ArrayMap<>();
            // Each notice in the reply becomes its own dialog that can't be dismissed; See more
            // opens the notice's link in a viewer.
            requestHelper.sendRequest(noticeUrl, params, Notices.class, new Response.Listener() {
                @Override
                public void onResponse(Object oResponse) {
                    Notices response = (Notices) oResponse;
                    if ((response != null) && (response.getNotices() != null) && response.getNotices().length > 0) {
                        for (final Notice notice:response.getNotices()) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                            String seeMore = getString(resources.getIdentifier("see_more", "string", packageName));
                            String noThanks = getString(resources.getIdentifier("_continue", "string", packageName));
                            builder.setMessage(notice.getNotice()).setCancelable(false)
                                    .setPositiveButton(seeMore, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice.getLink()));
                                            activity.startActivity(intent);
                                        }
                                    }).setNegativeButton(noThanks, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            android.app.AlertDialog alert = builder.create();
                            alert.show();
                        }

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
            // Runs as soon as the request is queued, without waiting for the notices to arrive.
            updatePageViews();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Used by the empty-database dialog: finishes this screen and opens the splash screen so the
     * stations can be loaded again.
     */
    final class SplashRedirectListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            finish();
            Intent intent = new Intent(StationsActivity.this, SplashScreenActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Used by the empty-database dialog: ends the process through exitApp.
     */
    final class ExitAppListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            exitApp();
        }
    }
}
