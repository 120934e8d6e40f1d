// Stand-in for the consent SDK's ConsentForm (not served here), under the names its callers use:
// Builder.a() builds, a() loads, b() shows. The form is a plain dialog with the two choices; the
// choice is kept in ConsentInformation, so later updates report it.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.net.URL;

public final class ConsentForm {
    public final Dialog dialog;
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
        ConsentInformation.a(context).consentStatus = status;
        if (listener != null) {
            listener.a(status);
        }
    }

    public void a() {
        if (listener != null) {
            listener.a();
        }
    }

    public void b() {
        dialog.show();
    }

    public static final class Builder {
        private final Context context;
        private final URL privacyUrl;
        public ConsentFormListener listener;
        public boolean personalizedAdsOption;
        public boolean nonPersonalizedAdsOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public ConsentForm a() {
            return new ConsentForm(this);
        }
    }
}
