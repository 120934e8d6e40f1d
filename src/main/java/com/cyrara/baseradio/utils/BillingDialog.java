/*
 * Builds and shows a subscription picker dialog. It asks BillingManager for SKU details and fills
 * a grid adapter with them when they arrive. On Continue it starts a purchase for the selected
 * SKU. A forever-observer on the manager's purchase event dismisses the dialog and shows a toast,
 * using the event's consumed flag so one event is handled only once. verifyPackageChecksum is a
 * separate check on the application package name.
 */
package com.cyrara.baseradio.utils;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.cyrara.baseradio.adapter.SkuAdapter;
import com.cyrara.bestcountry.R;
import com.cyrara.rdbase.base.BaseApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Purchase dialog for activity
 */

public final class BillingDialog {
    /**
     * The consumed flag makes each PurchaseEvent act only once. LiveData hands its last value to
     * every newly registered observer, and the observer added in showBillingDialog is never
     * removed here. Without the flag, an old success event would dismiss a freshly opened dialog.
     */
    private static void updateDialogOnPurchase(Dialog dialog, android.support.v7.app.AppCompatActivity activity, PurchaseEvent event) {
        if (event == null) return;

        boolean needToProcess = !event.consumed;
        if (needToProcess) {
            event.consumed = true;
        }

        if (!needToProcess) return;

        dialog.dismiss();
        Toast.makeText(activity, "Purchase success", Toast.LENGTH_LONG).show();
    }

    public static void showBillingDialog(android.support.v7.app.AppCompatActivity activity) {
        ArrayList<com.android.billingclient.api.i> skuList = new ArrayList<>();
        SkuAdapter adapter = new SkuAdapter(skuList);
        Dialog dialog = new Dialog(activity);

        // set data to sku adapter
        BillingManager.ResultListener<List<com.android.billingclient.api.i>> consumer = skuDetails -> {
            if (skuDetails == null) {
                skuDetails = Collections.emptyList();
            }
            skuList.addAll(skuDetails);
            adapter.skus.addAll(skuDetails);
            // notify the adapter that its data changed
            adapter.notifyDataSetChanged();
        };

        // The query is asynchronous, so the dialog first appears empty and is filled when the
        // callback fires. On a non-zero response code it stays empty.
        BillingManager.getInstance(activity).querySkuDetails(consumer);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.billing_dialog);

        // set up dialog size
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the window's current attributes keeps its other settings while width, height and
        // gravity are overridden.
        lp.copyFrom(dialog.getWindow().getAttributes());
        // display dialog with location and size
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        // view property
        RecyclerView rvSkuList = dialog.findViewById(R.id.rv_sku_list);
        Button btnContinueDialog = dialog.findViewById(R.id.btn_continue);
        rvSkuList.setAdapter(adapter);
        // The column count equals the number of subscription ids (three), so all products sit in a
        // single row.
        rvSkuList.setLayoutManager(new GridLayoutManager(activity, BillingManager.skuList.size()));

        btnContinueDialog.setOnClickListener(_view -> onContinueClicked(adapter, activity, _view));
        BillingManager.getInstance(activity).purchaseEvent.observeForever(event -> updateDialogOnPurchase(dialog, activity, event));
        // show dialog
        dialog.show();
    }

    private static void onContinueClicked(SkuAdapter adapter, android.support.v7.app.AppCompatActivity activity, View _view) {
        // Nothing happens while no SKU is selected. The activity goes in a weak reference so a
        // pending connection callback doesn't keep it alive.
        if (adapter.getSelectedSku() != null) {
            WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);
            BillingManager.getInstance(activity).startPurchase(activityWeakReference, adapter.getSelectedSku());
        }
    }

    public static boolean verifyPackageChecksum() {
        String packageName = BaseApplication.getInstance().getPackageName();
        // Each character code is weighted by the name length plus 2 and summed; for example, a
        // three-letter name uses weight 5 for every character. Any total other than the fixed
        // constant throws, so callers only ever receive true.
        int count = 2 + packageName.length();
        int sum = 0;
        for (char c : packageName.toCharArray()) {
            sum += c * count;
        }
        boolean result = sum == 88860;
        if (!result) {
            throw new RuntimeException();
        }
        return true;
    }
}
