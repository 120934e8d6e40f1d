/*
 * Shows subscription items from the billing library in a RecyclerView with a single selection.
 * selectedPosition starts at 0, so the first row is selected before any click. A click moves the
 * selection and sends Boolean payloads that repaint only the two affected rows. Full binds fill
 * each row's period and price from the item's JSON, and getSelectedSku returns the item at the
 * selected position.
 */
package com.cyrara.baseradio.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.i;
import com.cyrara.bestcountry.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter to wire the retrieved Sku list
 */
public final class SkuAdapter extends RecyclerView.Adapter {
    /**
     * Index into skus of the highlighted row; getSelectedSku reads it.
     */
    int selectedPosition = 0;
    public List<i> skus;

    public SkuAdapter(List<i> skuList) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter.
        this.skus = new ArrayList<>(skuList);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SkuViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sku_details_row, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSku((SkuViewHolder) holder, position);

    }


    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        SkuViewHolder skuHolder = (SkuViewHolder) holder;
        if (payloads.isEmpty()) {
            bindSku(skuHolder, position);
            return;
        }

        Object payload = payloads.get(0);
        if (payload instanceof Boolean) {
            Log.d("BillingManager", "[onBindViewHolder] payloads[0]=" + payload + ", position=" + position);
            skuHolder.updateSelection((Boolean) payload);
        }
    }

    private void bindSku(SkuViewHolder holder, int position) {
        i sku = skus == null ? null : skus.get(position);
        if (sku == null) {
            return;
        }
        Log.d("BillingManager", "[onBindViewHolder] " + position);
        holder.updateSelection(position == selectedPosition);
        // The first character of the description is the period: months, otherwise years
        long months = 0L;
        // For example, "3 months" has "month" at index 2 and gives 3, while "1 year" gives 12 × 1
        // = 12. A description that begins with "month" has index 0 and takes the year branch.
        if (sku.a.optString("description").indexOf("month") > 0) {
            months = Long.parseLong(
                    sku.a.optString("description")
                    .substring(0, 1));
        } else {
            months = 12L* Long.parseLong(
                    sku.a.optString("description")
                    .substring(0, 1));
        }
        // The period is always shown in months, so a yearly item reads "12" over "Month".
        holder.durationText.setText(months + "\nMonth");
        holder.priceText.setText(sku.a.optString("price"));
    }

    @Override
    public final int getItemCount() {
        return skus == null ? 0 : skus.size();
    }

    public final i getSelectedSku(){
        // Returns null when there are no items; otherwise selectedPosition must still be in range.
        if(skus == null || skus.size() == 0) return null;
        return skus.get(selectedPosition);
    }

    final class SkuViewHolder extends RecyclerView.ViewHolder {

        TextView durationText;
        TextView priceText;
        private CardView card;

        SkuViewHolder(View itemView) {
            super(itemView);
            durationText = itemView.findViewById(R.id.tv_subscription_period_time);
            priceText = itemView.findViewById(R.id.tv_price);
            card = itemView.findViewById(R.id.card_view);
            View.OnClickListener clickListener = view -> {
                onItemClick(view);
            };

            itemView.setOnClickListener(clickListener);
        }

        private void onItemClick(View itemView) {
            // Sends TRUE to the newly clicked row and FALSE to the previous one, so only those two
            // rows are repainted rather than fully rebound.
            int previous = selectedPosition;
            selectedPosition  = this.getAdapterPosition();
            SkuAdapter.this.notifyItemChanged(selectedPosition, Boolean.TRUE);
            SkuAdapter.this.notifyItemChanged(previous, Boolean.FALSE);
        }

        public final void updateSelection(boolean isSelected) {
            // Selected rows get a selected_sku card with white price text; unselected rows get a
            // white card with ascent_color price text.
            card.setCardBackgroundColor(android.support.v4.content.ContextCompat.getColor(this.itemView.getContext(),
                    isSelected ? R.color.selected_sku : android.R.color.white));
            priceText.setTextColor(android.support.v4.content.ContextCompat.getColor(this.itemView.getContext(),
                    !isSelected ? R.color.ascent_color : android.R.color.white));
        }
    }
}
