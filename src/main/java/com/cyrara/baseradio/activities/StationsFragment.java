/*
 * Shows a list of stations in a RecyclerView whose adapter is built from the filter_type and
 * filter_text fragment arguments. Row actions come back through a lambda into onRowAction. A tap
 * on the heart toggles the favorite at once in the row and saves it on a background executor, then
 * re-filters on the main thread for the favorite list. Any other tap goes, debounced, to the
 * public listener. onViewCreated must run before any row action, since it creates the adapter
 * those paths use.
 */
package com.cyrara.baseradio.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrara.baseradio.adapter.StationsAdapter;
import com.cyrara.baseradio.listeners.StationClickListener;
import com.cyrara.baseradio.models.Station;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;
import com.cyrara.rdbase.base.BaseApplication;

public final class StationsFragment extends Fragment {
    /**
     * Set by the host; when it is null, an accepted click is dropped but still restarts the
     * debounce window.
     */
    public StationClickListener listener;
    StationsAdapter adapter;
    String filterText;
    /**
     * Time of the last accepted click in whole seconds; onViewCreated resets it to 0 so the first
     * click always passes.
     */
    private long lastClickTime;

    /**
     * Runs on StationsAdapter.backgroundExecutor; the main-thread refresh is posted only when
     * exactly one row was saved, so a save that touches no row leaves the list as it is.
     */
    private void updateFavorite(Station station, String filterType) {
        // The application, not the fragment, since the fragment may be detached by the time
        // this background save runs.
        int rows_updated = DatabaseManager.getInstance(BaseApplication.getInstance()).saveStation(station);
        Log.d("StationsAdapter", "change_favorite fragment: rows=" + rows_updated);
        if (rows_updated == 1)
            StationsAdapter.mainThreadExecutor.execute(() -> applyFilter(filterType));
    }

    /**
     * Only the favorite list re-applies its stored filter text after a save; the all list and
     * other types are left alone.
     */
    private void applyFilter(String filterType) {
        if ("favorite".equals(filterType))
            adapter.setFilterText(filterText);
    }

    private void onRowAction(final String filterType, int position, final Station station, int viewId) {
        if (viewId == R.id.image_add_or_remove_fav) {
            // Toggles between "Y" and "N"; any value other than "Y", including an unexpected one,
            // becomes "Y".
            station.setFavorite("Y".equals(station.getFavorite()) ? "N" : "Y");
            // The row changes before the database write, so the heart updates without waiting for
            // the save.
            adapter.updateFavoriteAt(position, station.getFavorite());
            StationsAdapter.backgroundExecutor.execute(() -> updateFavorite(station, filterType));
            // Heart taps return here, so they never reach the listener or touch the debounce time.
            return;
        }
        // Ignore repeated clicks within about a second
        long clickTime = System.currentTimeMillis() / 1000L;
        // Whole seconds make the gap coarse: with the last click at 100, a click at 101 is ignored
        // and one at 102 passes, so the real wait is between one and two seconds.
        if (clickTime - lastClickTime > 1L) {
            if (listener != null)
                listener.onStationClick(station);
            lastClickTime = clickTime;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_stations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String text = args.getString("filter_text");
        // A missing filter_text becomes an empty string.
        this.filterText = (text == null) ? "" : text;
        lastClickTime = 0L;

        RecyclerView recyclerView = view.findViewById(R.id.recycler_stations);
        String filterType = getArguments().getString("filter_type");
        // Defaults to the all filter when the argument is absent.
        if (filterType == null) filterType = "all";
        // The lambda needs a final copy; it hands the type on to onRowAction for every row action.
        final String filterTypeFinal = filterType;
        adapter = new StationsAdapter(requireContext(), filterTypeFinal, (position, station, viewId) -> onRowAction(filterTypeFinal, position, station, viewId));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
    }
}
