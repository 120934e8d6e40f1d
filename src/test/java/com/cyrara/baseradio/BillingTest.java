/*
 * Robolectric tests of ad removal by subscription. The purchase dialog lists the products, marks
 * the chosen card, and after a purchase hides the banner and native ad on both screens.
 * BillingManager.isPurchased is checked against auto-renewing purchases and against purchase age
 * for given free trial and period values. The product and purchase helpers build their JSON by
 * string concatenation and date purchases from ShadowSystem's clock, so ages are exact whole days.
 * tearDown calls Host.newProcess so the product and purchase lists and the manager start over.
 */
package com.cyrara.baseradio;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.c;
import com.android.billingclient.api.f;
import com.android.billingclient.api.i;
import com.cyrara.baseradio.activities.StationActivity;
import com.cyrara.baseradio.activities.StationsActivity;
import com.cyrara.baseradio.utils.BillingManager;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; purchase subtracts daysAgo of these from the
     * current shadow time.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Host.newProcess();
    }

    /**
     * The arguments go into the JSON text as they are, so they must not hold quotes or
     * backslashes. An empty trial means no free trial, and periods use ISO 8601 durations such as
     * P1M or P1Y.
     */
    static i product(String id, String description, String price, String trial, String period) throws Exception {
        return new i("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"description\":\"" + description + "\",\"price\":\""
                + price + "\",\"freeTrialPeriod\":\"" + trial + "\",\"subscriptionPeriod\":\"" + period + "\"}");
    }

    /**
     * purchaseTime is daysAgo whole days before the shadow clock: daysAgo 2 puts it 172800000 ms
     * earlier, and 0 means now.
     */
    static f purchase(String id, boolean autoRenewing, long daysAgo) throws Exception {
        return new f("{\"productId\":\"" + id + "\",\"autoRenewing\":" + autoRenewing
                + ",\"purchaseTime\":" + (ShadowSystem.currentTimeMillis() - daysAgo * DAY) + "}");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the card's default background color, which is how the selected row is told apart
     * from the white ones.
     */
    private static int card(View row) {
        return ((CardView) row.findViewById(R.id.card_view)).getCardBackgroundColor().getDefaultColor();
    }

    @Test
    public void aPurchaseFromTheDialogHidesTheAdsOnBothScreens() throws Exception {
        c.products.add(product("download_1_month", "1 month without ads", "$1.99", "", "P1M"));
        c.products.add(product("download_1_year", "1 year without ads", "$9.99", "", "P1Y"));
        StationListTest.saveStations(DatabaseManager.getInstance(app), "N");
        StationsActivity list = StationListTest.open();
        StationActivity station = AdsTest.stationScreen().get();
        Host.run(700);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_ads).getVisibility());
        assertEquals(View.VISIBLE, station.findViewById(R.id.fl_adplaceholder).getVisibility());

        shadowOf(list).clickMenuItem(R.id.action_remove_ad);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.rv_sku_list);
        // The product rows bind asynchronously; waiting until position 1 has a view holder ensures
        // both rows exist before they are read.
        Host.waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null);
        View month = rows.findViewHolderForAdapterPosition(0).itemView;
        View year = rows.findViewHolderForAdapterPosition(1).itemView;
        // The period label counts months on two lines: P1M shows 1 and P1Y shows 12.
        assertEquals("1\nMonth", text(month, R.id.tv_subscription_period_time));
        assertEquals("12\nMonth", text(year, R.id.tv_subscription_period_time));
        assertEquals("$9.99", text(year, R.id.tv_price));
        int selected = app.getColor(R.color.selected_sku);
        // The first row starts out selected.
        assertEquals(selected, card(month));

        year.performClick();
        Host.run(100);
        // After clicking the year row, the selection moves to it and the month card turns white.
        assertEquals(selected, card(rows.findViewHolderForAdapterPosition(1).itemView));
        assertEquals(app.getColor(android.R.color.white), card(rows.findViewHolderForAdapterPosition(0).itemView));
        // With no pending purchase set, continue leaves the dialog open and nothing counts as
        // purchased.
        dialog.findViewById(R.id.btn_continue).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(BillingManager.getInstance(app).isPurchased());

        // Once a pending year purchase exists, continue completes it: the dialog closes, a success
        // toast shows, and both screens hide the banner and the native placeholder.
        c.pendingPurchase = purchase("download_1_year", true, 0);
        dialog.findViewById(R.id.btn_continue).performClick();
        Host.run(100);

        assertFalse(dialog.isShowing());
        assertEquals("Purchase success", ShadowToast.getTextOfLatestToast());
        assertTrue(BillingManager.getInstance(app).isPurchased());
        assertEquals(View.GONE, list.findViewById(R.id.layout_ads).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.fl_adplaceholder).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.layout_ads).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.fl_adplaceholder).getVisibility());
    }

    @Test
    public void anAutoRenewingPurchaseOrAnOwnedItemCountsAsPurchased() throws Exception {
        BillingManager manager = BillingManager.getInstance(app);
        assertFalse(manager.isPurchased());
        c.purchases.add(purchase("download_1_month", true, 100));
        // After manager.a(7, null), an auto-renewing purchase made 100 days ago counts as
        // purchased.
        manager.a(7, null);
        assertTrue(manager.isPurchased());
    }

    @Test
    public void historyDecidesByTheFreeTrialAndThePeriod() throws Exception {
        BillingManager manager = BillingManager.getInstance(app);
        // Each row gives the free trial, the period, the days since a non-renewing purchase, and
        // whether it should count as purchased. For example, with a 3-day trial and a one-week
        // period, 5 days counts while 2 and 8 do not.
        Object[][] cases = {
                {"P3D", "P1W", 5, true}, {"P3D", "P1W", 2, false}, {"P3D", "P1W", 8, false},
                {"", "P1M", 29, true}, {"", "P1M", 31, false}, {"P1W", "P1Y", 300, true}, {"", "P1Y", 400, false}};
        for (Object[] testCase : cases) {
            // Both lists are cleared every round, so startConnection sees only that row's product
            // and purchase.
            c.products.clear();
            c.purchases.clear();
            c.products.add(product("download_1_month", "1 month", "$1", (String) testCase[0], (String) testCase[1]));
            c.purchases.add(purchase("download_1_month", false, (Integer) testCase[2]));
            manager.startConnection();
            // The row itself is the failure message, so a failing case names its own inputs.
            assertEquals(java.util.Arrays.toString(testCase), testCase[3], manager.isPurchased());
        }
    }

    @Test
    public void purchasedStatusEmitsOnlyChanges() throws Exception {
        BillingManager manager = BillingManager.getInstance(app);
        List<Boolean> seen = new ArrayList<>();
        manager.purchasedStatus.observeForever(seen::add);
        f bought = purchase("download_1_month", true, 0);

        // Only changes are emitted: the first false is the value delivered when observing starts,
        // two calls with the same purchase give a single true, and the empty list gives the final
        // false.
        manager.a(0, Collections.singletonList(bought));
        manager.a(0, Collections.singletonList(bought));
        manager.a(0, Collections.emptyList());

        assertEquals(java.util.Arrays.asList(false, true, false), seen);
    }
}
