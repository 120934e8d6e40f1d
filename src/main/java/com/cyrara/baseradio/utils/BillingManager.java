/*
 * Owns one billing client per process and tracks whether the user holds a subscription.
 * startConnection queries current subscriptions, and when none auto-renews it falls back to
 * purchase history combined with SKU details. Purchase results also arrive through a(int, List),
 * which updates purchaseState and posts a PurchaseEvent for the dialog. purchaseState feeds
 * purchasedStatus, which emits only changed values. Every client call goes through
 * runWhenConnected, which connects first when needed and runs the work only after a successful
 * setup.
 */
package com.cyrara.baseradio.utils;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.b;
import com.android.billingclient.api.f;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Keeps state on product purchases
 * <p>
 * The billing client is created once and stored in {@link #billingClient}.
 */

public class BillingManager implements h {

    /**
     * Subscription ids requested in querySubsDetails. The dialog also uses the size of this list
     * as its grid column count.
     */
    public static final List<String> skuList = Collections.unmodifiableList(
            Arrays.asList("download_1_month", "download_3_months", "download_1_year"));

    /**
     * Posted when a purchase succeeds
     */
    final MutableLiveData<PurchaseEvent> purchaseEvent = new MutableLiveData<>();
    /**
     * Returns true if SKUs are not expired
     */
    private final MutableLiveData<Boolean> purchaseState = new MutableLiveData<>();
    /**
     * Built in the constructor as a mediator over purchaseState. A MediatorLiveData only forwards
     * its sources while it has an active observer, so without one getValue here does not follow
     * purchaseState.
     */
    public final LiveData<Boolean> purchasedStatus;
    private final b billingClient;
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile BillingManager instance;

    /**
     * Only the first caller's context is used and later ones are ignored. The constructor keeps
     * only the application context, so passing an activity here does not retain it.
     */
    public static BillingManager getInstance(Context context) {
        BillingManager result = instance;
        if (result == null) {
            synchronized(BillingManager.class) {
                result = instance;
                if (result == null) {
                    instance = result = new BillingManager(context);
                }
            }
        }
        return result;
    }

    private BillingManager(Context context) {
        // purchasedStatus follows purchaseState but only emits changed values
        MutableLiveData<Boolean> source = purchaseState;
        MediatorLiveData<Boolean> mediator = new MediatorLiveData<>();
        // Every purchaseState change goes through setValueIfChanged, so repeated equal values
        // never reach observers of purchasedStatus.
        Observer<Boolean> observer = value -> setValueIfChanged(mediator, value);
        mediator.addSource(source, observer);
        purchasedStatus = mediator;

        b.a builder = new b.a(context.getApplicationContext(), (byte) 0);

        // This manager is assigned as builder.d. The checks below require both builder.a and
        // builder.d to be non-null before the client is created, and they throw
        // IllegalArgumentException otherwise.
        builder.d = this;
        if (builder.a == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        if (builder.d == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        billingClient = new com.android.billingclient.api.c(builder.a, builder.b, builder.c, builder.d);
    }

    // Updates only when new value is not equals already set
    private static void setValueIfChanged(MediatorLiveData<Boolean> mediator, Boolean newValue) {
        Object oldValue = mediator.getValue();
        // The check compares references first, then uses equals. For example, true after true is
        // dropped, while true after null or false is set. A null new value is set only when the
        // old value is non-null.
        if (newValue != oldValue && (newValue == null || !newValue.equals(oldValue))) {
            mediator.setValue(newValue);
        }
    }

    /**
     * Returns true as soon as any entry has autoRenewing set. A null or empty list gives false.
     */
    private static boolean hasAutoRenewing(List<f> purchases) {
        if (isNullOrEmpty(purchases)) {
            return false;
        }

        for (f purchase : purchases) {
            if (purchase.a.optBoolean("autoRenewing")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A subscription counts as active when a purchase's productId matches a SKU and the whole days
     * since purchase lie strictly between that SKU's free-trial days and its period days. Example:
     * bought 10 days ago with trial P3D and period P1M gives 10 > 3 and 10 < 30, so it is active.
     * Null lists or no match give false, and the result is always written to purchaseState.
     */
    private void updateSubscriptionState(List<f> purchases,
                                         final List<com.android.billingclient.api.i> skuDetailsList) {
        boolean hasActiveSubscription = false;
        if (!isNullOrEmpty(purchases)) {
            PurchaseLoop:
            for (f purchase : purchases) {
                if (skuDetailsList != null) {

                    for (com.android.billingclient.api.i skuDetails : skuDetailsList) {
                        long freePeriod = parsePeriodDays(skuDetails.a.optString("freeTrialPeriod"));
                        long subscriptionPeriod =  parsePeriodDays(skuDetails.a.optString("subscriptionPeriod"));

                        if (purchase.a.optString("productId").equals(skuDetails.a())) {
                            long purchasedAt = purchase.a.optLong("purchaseTime");
                            // Both times are cut to whole UTC days by dividing by the milliseconds
                            // in a day, so a purchase made just before midnight counts as one day
                            // old just after midnight.
                            long purchasedAtDays = purchasedAt / 86400000;
                            long currentTime = System.currentTimeMillis();
                            long currentDays = currentTime / 86400000;

                            boolean needs = currentDays - purchasedAtDays > freePeriod && currentDays - purchasedAtDays < subscriptionPeriod;
                            if (needs) {
                                hasActiveSubscription = true;
                                // The labelled break leaves both loops at the first active match.
                                break PurchaseLoop;
                            }
                        }
                    }
                }
            }
        }
        purchaseState.setValue(hasActiveSubscription);
    }

    /**
     * Reads the single character at index 1 as a number and scales it by the unit letter, checked
     * in the order D, W, M, Y: P3D gives 3, P2W gives 14, P1M gives 30, P1Y gives 365. A string
     * with none of these letters past its first position gives 0. If the character at index 1 is
     * not a digit, Long.valueOf throws NumberFormatException.
     */
    private static long parsePeriodDays(String period) {
        if (period.indexOf("D") > 0) {
            return Long.valueOf(period.substring(1, 2));
        }
        if (period.indexOf("W") > 0) {
            return 7 * Long.valueOf(period.substring(1, 2));
        }
        if (period.indexOf("M") > 0) {
            return 30 * Long.valueOf(period.substring(1, 2));
        }
        if (period.indexOf("Y") > 0) {
            return 365 * Long.valueOf(period.substring(1, 2));
        }
        return 0;
    }

    private static <T> boolean isNullOrEmpty(Collection<T> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Only response code 0 reaches the listener. Other codes are only logged, so on failure the
     * caller gets no callback at all.
     */
    private static void dispatchSkuDetails(ResultListener<List<com.android.billingclient.api.i>> resultListener, int responseCode, List<com.android.billingclient.api.i> skuDetailsList) {
        Log.d("BillingManager", "[querySubsSkuDetailsAsync] responseCode=" + responseCode + ", skuDetailsList=" + skuDetailsList);

        if (responseCode == 0) {
            resultListener.accept(skuDetailsList);
        }
    }

    // Establish a connection to Google Play
    private void runWhenConnected(Runnable runnable) {
        // When the client's a() check is false, a connection is started and the work runs only if
        // setup reports 0. Any other code is logged by name, unknown codes are not logged at all,
        // and the work is dropped. A later disconnect is only logged, so the next call goes
        // through this same check again.
        boolean connected = billingClient.a();
        if (!connected) {
            Log.d("BillingManager", "[connectToPlayBillingServiceIfNeeded] start connect");
            billingClient.a(new com.android.billingclient.api.d() {
                @Override
                public void a(int responseCode) {
                    String response = "";
                    switch (responseCode) {
                        case -3:
                            response = "SERVICE_TIMEOUT";
                            break;
                        case -2:
                            response = "FEATURE_NOT_SUPPORTED";
                            break;
                        case -1:
                            response = "SERVICE_DISCONNECTED";
                            break;
                        case 0:
                            Log.d("BillingManager", "[connectToPlayBillingServiceIfNeeded] OK ");
                            if (runnable != null) {
                                runnable.run();
                            }
                            return;
                        case 1:
                            response = "USER_CANCELED";
                            break;
                        case 2:
                            response = "SERVICE_UNAVAILABLE";
                            break;
                        case 3:
                            response = "BILLING_UNAVAILABLE";
                            break;
                        case 4:
                            response = "ITEM_UNAVAILABLE";
                            break;
                        case 5:
                            response = "DEVELOPER_ERROR";
                            break;
                        case 6:
                            response = "ERROR";
                            break;
                        case 7:
                            response = "ITEM_ALREADY_OWNED";
                            break;
                        case 8:
                            response = "ITEM_NOT_OWNED";
                            break;
                        default:
                            return;
                    }
                    Log.d("BillingManager", "[connectToPlayBillingServiceIfNeeded] " + response);
                }
                @Override
                public void a() {
                    Log.d("BillingManager", "[connectToPlayBillingServiceIfNeeded] onBillingServiceDisconnected");
                }
            });
        } else {
            Log.d("BillingManager", "[connectToPlayBillingServiceIfNeeded] connected");
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    private void launchPurchaseFlow(WeakReference<Activity> activityRef, com.android.billingclient.api.i skuDetails, com.android.billingclient.api.e purchaseParams) {
        // The activity may have been collected while the connection was pending. In that case the
        // purchase is skipped without notice.
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        Log.d("BillingManager", "[startPurchase] skuDetails=" + skuDetails);
        billingClient.a(activity, purchaseParams);
    }

    private void onPurchaseHistoryResponse(int responseCode, List<f> purchasesList) {
        Log.d("BillingManager", "[queryPurchaseHistoryAsync] responseCode=" + responseCode + ", purchasesList=" + purchasesList);
        // History alone cannot show expiry, so fresh SKU details are fetched to supply the trial
        // and period lengths for updateSubscriptionState. Non-zero codes leave purchaseState
        // unchanged.
        if (responseCode == 0) {
            querySkuDetails(skuDetailsList -> updateSubscriptionState(purchasesList, skuDetailsList));
        }
    }

    public final void startConnection() {
        Log.d("BillingManager", "[startConnection]");
        // Each call queries current subscriptions again, connecting first if needed.
        queryPurchasesWhenConnected();
    }

    /**
     * Provides information about successful or failed result of {@link #startPurchase} call
     */
    @Override
    public final void a(int responseCode, List<f> purchases) {
        // Code 0 with purchases sets purchaseState to true and posts a new PurchaseEvent. Code 0
        // with a null or empty list sets it to false and posts no event. Code 7 queries purchases
        // again so the state catches up with an item already owned. All other codes are only
        // logged.
        switch (responseCode) {
            case -3:
                Log.d("BillingManager", "[onPurchasesUpdated]: SERVICE_TIMEOUT " + purchases);
                break;
            case -2:
                Log.d("BillingManager", "[onPurchasesUpdated]: FEATURE_NOT_SUPPORTED " + purchases);
                break;
            case -1:
                Log.d("BillingManager", "[onPurchasesUpdated]: SERVICE_DISCONNECTED " + purchases);
                break;
            case 0:
                Log.d("BillingManager", "[onPurchasesUpdated]: OK purchases = " + purchases);
                boolean needToUnlock = !isNullOrEmpty(purchases);
                purchaseState.setValue(needToUnlock);
                if (needToUnlock) {
                    purchaseEvent.setValue(new PurchaseEvent());
                }
                break;
            case 1:
                Log.d("BillingManager", "[onPurchasesUpdated]: USER_CANCELED " + purchases);
                break;
            case 2:
                Log.d("BillingManager", "[onPurchasesUpdated]: SERVICE_UNAVAILABLE " + purchases);
                break;
            case 3:
                Log.d("BillingManager", "[onPurchasesUpdated]: BILLING_UNAVAILABLE " + purchases);
                break;
            case 4:
                Log.d("BillingManager", "[onPurchasesUpdated]: ITEM_UNAVAILABLE " + purchases);
                break;
            case 5:
                Log.d("BillingManager", "[onPurchasesUpdated]: DEVELOPER_ERROR " + purchases);
                break;
            case 6:
                Log.d("BillingManager", "[onPurchasesUpdated]: ERROR " + purchases);
                Log.e("BillingManager", "Your app's configuration is incorrect. Review in the Google Play" +
                        "Console. Possible causes of this error include: APK is not signed with " +
                        "release key; SKU productId mismatch.");
                break;
            case 7:
                Log.d("BillingManager", "[onPurchasesUpdated]: ITEM_ALREADY_OWNED " + purchases);
                queryPurchasesWhenConnected();
                break;
            case 8:
                Log.d("BillingManager", "[onPurchasesUpdated]: ITEM_NOT_OWNED " + purchases);
                break;
        }
    }

    public final void querySkuDetails(ResultListener<List<com.android.billingclient.api.i>> resultListener) {
        Log.d("BillingManager", "[querySubsSkuDetailsAsync]");
        // The listener fires only after a successful connection and a response code of 0.
        runWhenConnected(() -> querySubsDetails(resultListener));
    }

    /**
     * The result arrives in {@link #a(int, List)}.
     */
    public final void startPurchase(WeakReference<Activity> activityWeakReference, com.android.billingclient.api.i skuDetails) {
        com.android.billingclient.api.e.a builder =
                new com.android.billingclient.api.e.a((byte) 0);
        if (builder.a != null || builder.b != null) {
            throw new RuntimeException("Sku or type already set");
        }
        // Only builder.c receives a value here. All seven builder fields are then copied into the
        // params object as they stand.
        builder.c = skuDetails;
        com.android.billingclient.api.e purchaseParams = new com.android.billingclient.api.e();
        purchaseParams.a = builder.a;
        purchaseParams.b = builder.b;
        purchaseParams.c = builder.c;
        purchaseParams.d = builder.d;
        purchaseParams.e = builder.e;
        purchaseParams.f = builder.f;
        purchaseParams.g = builder.g;

        // The params are built before connecting, so the deferred work only needs them, the SKU
        // and the weak activity reference.
        runWhenConnected(() -> launchPurchaseFlow(activityWeakReference, skuDetails, purchaseParams));
    }

    /**
     * Single-method callback type, so lambdas and method references can be passed as result
     * listeners.
     */
    @FunctionalInterface
    public interface ResultListener<T> {
        void accept(T t);
    }

    private void querySubsDetails(final ResultListener<List<com.android.billingclient.api.i>> resultListener) {
        Log.d("BillingManager", "[querySubsSkuDetailsAsync] S");

        j.a builder =
                new j.a((byte) 0);
        List<String> list = skuList;
        // The three subscription ids are copied into a new ArrayList and requested with type
        // "subs".
        builder.b = new ArrayList<>(list);
        builder.a = "subs";

        j params = new j();
        params.a = builder.a;
        params.b = builder.b;

        billingClient.a(params, (responseCode, skuDetailsList) -> dispatchSkuDetails(resultListener, responseCode, skuDetailsList));
    }

    private void queryPurchasesWhenConnected() {
        runWhenConnected(this::queryPurchases);
    }

    private void queryPurchases() {
        // Runs only after a connection. Code 0 sets purchaseState from the auto-renew flag. When
        // nothing auto-renews, it falls back to purchase history, whose result can set the state
        // back to true through updateSubscriptionState.
        f.a purchasesResult = billingClient.a("subs");
        Log.d("BillingManager", "[queryPurchases] responseCode=" + purchasesResult.b + ", purchasesList" + purchasesResult.a);

        if (purchasesResult.b == 0) {
            List<f> purchases = purchasesResult.a;

            boolean autoRenewing = hasAutoRenewing(purchases);
            purchaseState.setValue(autoRenewing);
            if (!autoRenewing) {
                runWhenConnected(this::queryPurchaseHistory);
            }

        }
    }

    private void queryPurchaseHistory() {
        billingClient.a("subs",
                this::onPurchaseHistoryResponse);
    }

    public final boolean isPurchased() {
        Boolean value = this.purchasedStatus.getValue();
        // A value that was never set, and so is null, counts as not purchased.
        return Boolean.TRUE.equals(value);
    }
}
