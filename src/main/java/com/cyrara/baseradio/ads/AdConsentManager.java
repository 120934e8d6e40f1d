/*
 * Holds ad consent state for the whole app in one eagerly created instance. init reads resource
 * names and decides whether this is a test device by comparing the uppercase MD5 of ANDROID_ID
 * with a configured list. It then starts up to two asynchronous checks: a JSON config request that
 * sets adsEnabled, skipped on test devices, and a consent information update that sets
 * consentStatus. Each callback, on success or failure, raises its own flag, and isReady is true
 * once both flags are set. buildAdRequest reads the resulting state and needs init to have run
 * first, since it iterates testDevices.
 */
package com.cyrara.baseradio.ads;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrara.rdbase.network.RequestHelper;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

public final class AdConsentManager {
    private static final AdConsentManager instance = new AdConsentManager();
    /**
     * Starts true in init; the config response or its error can turn it off.
     */
    public boolean adsEnabled;
    /**
     * UNKNOWN until the consent callback reports, and UNKNOWN again after a failed update.
     */
    public ConsentStatus consentStatus;
    public boolean isTestDevice;
    public String advertisingId;
    /**
     * Null until init parses privacy_url successfully.
     */
    public java.net.URL privacyUrl;
    private String[] testDevices;
    private String[] publisherIds;
    private String eeaUrl;
    private String privacyUrlText;
    private String hashedDeviceId;
    /**
     * Set by either consent callback.
     */
    private boolean consentUpdated;
    /**
     * Set by either config callback, or straight away in init on a test device.
     */
    private boolean responseReceived;

    private AdConsentManager() {
        consentUpdated = false;
        responseReceived = false;
        privacyUrl = null;
    }

    public static AdConsentManager getInstance() {
        return instance;
    }

    /**
     * Hex-encodes the MD5 digest in lowercase, two characters per byte: masking with 0xFF keeps
     * negative bytes positive, so -1 gives ff, and padding turns 0x0A's a into 0a, giving 32
     * characters for 16 bytes. Any exception, including a null input, yields an empty string.
     */
    private static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception ignored) {
        }
        return "";
    }

    private static String hashAndroidId(Context context) {
        // Uppercased before init matches it, case-sensitively, against the ads_test_devices
        // entries.
        return md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase();
    }

    private void requestConsentInfo(Context context) {
        // The listener records the outcome on this instance whether the update succeeds or fails.
        ConsentInformation.getInstance(context).requestConsentInfoUpdate(publisherIds, new ConsentUpdateListener());
    }

    private void fetchEeaConfig() {
        RequestHelper request = new RequestHelper();
        request.addParam("Content-Type", "Application/json");
        // The reply is mapped onto ConfigResponse; both listeners mark the response as received.
        request.sendRequest(eeaUrl, new android.support.v4.util.ArrayMap(), ConfigResponse.class, new ConfigResponseListener(), new ConfigErrorListener());
    }

    /**
     * Resources are looked up by name in package_name, so a missing name makes getString or
     * getStringArray throw; call this once before buildAdRequest.
     */
    public void init(Context context, Resources res, String package_name) {
        hashedDeviceId = hashAndroidId(context);
        consentStatus = ConsentStatus.UNKNOWN;
        eeaUrl = res.getString(res.getIdentifier("is_eea_url", "string", package_name));
        privacyUrlText = res.getString(res.getIdentifier("privacy_url", "string", package_name));
        testDevices = res.getStringArray(res.getIdentifier("ads_test_devices", "array", package_name));
        publisherIds = res.getStringArray(res.getIdentifier("publisher_ids", "array", package_name));
        try {
            privacyUrl = new URL(privacyUrlText);
        } catch (MalformedURLException e) {
            // privacyUrl keeps its previous value
        }
        for (String testDevice : testDevices)
            ConsentInformation.getInstance(context).addTestDevice(testDevice);

        if (Arrays.asList(testDevices).contains(hashedDeviceId))
            isTestDevice = true;
        else
            isTestDevice = false;
        // Ads start enabled; nothing changes this on a test device, while other devices wait for
        // the config callback.
        adsEnabled = true;

        //If the device is a test device, force European user status
        if (isTestDevice) {
            // No config request is made on a test device, so the flag is set here; otherwise
            // isReady could never become true.
            responseReceived = true;
            ConsentInformation.getInstance(context).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        } else
            fetchEeaConfig();
        // Runs on both paths; isReady also waits for this callback.
        requestConsentInfo(context);
    }

    public boolean isReady() {
        return responseReceived && consentUpdated;
    }

    public AdRequest buildAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                .addTestDevice("8FB385E89298C2A1DECBFBB425C1F5F9")
                .addTestDevice("C55BBBF6BC8A2C24CCC0214CE87CD46D")
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        // Needs testDevices from init, or iteration fails on null.
        for (String testDevice : testDevices)
            adRequestBuilder.addTestDevice(testDevice);

        // With ads enabled, any status other than PERSONALIZED, UNKNOWN included, adds npa=1 so
        // the request is non-personalized; PERSONALIZED or disabled ads add no extras.
        if (adsEnabled && consentStatus != ConsentStatus.PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return adRequestBuilder.build();
    }

    final class ConsentUpdateListener implements ConsentInfoUpdateListener {
        @Override
        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
            consentUpdated = true;
            AdConsentManager.this.consentStatus = consentStatus;
        }

        @Override
        public void onFailedToUpdateConsentInfo(String reason) {
            // A failure still counts as an update so isReady is not held back; UNKNOWN then leads
            // buildAdRequest to ask for non-personalized ads.
            consentUpdated = true;
            AdConsentManager.this.consentStatus = ConsentStatus.UNKNOWN;
        }
    }

    final class ConfigResponseListener implements Response.Listener {

        @Override
        public void onResponse(Object response) {
            ConfigResponse jsonResponse = (ConfigResponse) response;
            responseReceived = true;
            // A null parse result disables ads; otherwise adsAllowed decides, and it stays false
            // unless the JSON sets it.
            if (jsonResponse == null)
                adsEnabled = false;
            else
                adsEnabled = jsonResponse.adsAllowed;
        }
    }

    final class ConfigErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A request error also counts as a response, with ads turned off.
            responseReceived = true;
            adsEnabled = false;
        }
    }
}
