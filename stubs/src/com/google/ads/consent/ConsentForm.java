// Stand-in for the consent SDK's ConsentForm (not served here): the form is a plain dialog with
// the two choices; the choice is kept in ConsentInformation, so later updates report it.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.net.URL;

public final class ConsentForm {
    private final Dialog dialog;
    private final Context context;
    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle("Ads consent")
                .setMessage("Privacy policy: " + builder.privacyUrl)
                .setCancelable(false);
        if (builder.personalizedAdsOption) {
            dialogBuilder.setPositiveButton("Personalized ads", (d, which) -> choose(ConsentStatus.PERSONALIZED));
        }
        if (builder.nonPersonalizedAdsOption) {
            dialogBuilder.setNegativeButton("Non-personalized ads", (d, which) -> choose(ConsentStatus.NON_PERSONALIZED));
        }
        dialog = dialogBuilder.create();
    }

    private void choose(ConsentStatus status) {
        ConsentInformation.getInstance(context).consentStatus = status;
        if (listener != null) {
            // No ad-free option is offered, so the user never prefers it.
            listener.onConsentFormClosed(status, false);
        }
    }

    public void load() {
        // Reports loaded at once on the calling thread; the consent SDK loads its form in a web
        // view and reports later.
        if (listener != null) {
            listener.onConsentFormLoaded();
        }
    }

    public void show() {
        // Shows even if load() was never called, unlike the consent SDK, which refuses until
        // loading has finished.
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public static final class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
