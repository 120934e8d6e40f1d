/*
 * Lists radio stations from DatabaseManager in a RecyclerView through ListAdapter, which diffs the
 * rows by station id. Database reads run on a shared background thread, and the results are posted
 * to the main thread through MainThreadExecutor before submitList. The constructor loads stations
 * for its filter type, "all" or "favorite", and setFilterText replaces the list with a search
 * result for the same type. When only a station's favorite flag changes, the diff passes the new
 * flag as a String payload, so just the heart icon is updated. Row and heart clicks go to
 * OnStationClickListener with the id of the clicked view.
 */
package com.cyrara.baseradio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrara.baseradio.models.Station;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class StationsAdapter extends android.support.v7.recyclerview.extensions.ListAdapter {

    /**
     * Static and single-threaded, so every adapter instance shares it and loads and searches run
     * one at a time, in the order they were submitted.
     */
    public static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    public static final Executor mainThreadExecutor = new MainThreadExecutor();
    private final OnStationClickListener listener;
    private final String filterType;
    private final byte[] placeholderImage;
    private final Context appContext;

    public StationsAdapter(Context context, String filterType_In, OnStationClickListener listener_In) {
        super(new android.support.v7.util.DiffUtil.ItemCallback() {
            @Override
            public final boolean areItemsTheSame(Object oldItem, Object newItem) {
                Station oldStation = (Station) oldItem;
                Station newStation = (Station) newItem;
                // Rows match by id; areContentsTheSame then compares them with Station.equals.
                return oldStation.getId() == newStation.getId();
            }

            @Override
            public final boolean areContentsTheSame(Object oldItem, Object newItem) {
                Station oldStation = (Station) oldItem;
                return ((Station) newItem).equals(oldStation);
            }

            @Override
            public final Object getChangePayload(Object oldItem, Object newItem) {
                Station oldStation = (Station) oldItem;
                Station newStation = (Station) newItem;
                // Only the favorite flag differs: pass it as payload to update just the icon
                if (oldStation.equalsExceptFavorite(newStation)) {
                    return newStation.getFavorite();
                }
                return null;
            }
        });

        this.listener = listener_In;
        this.filterType = filterType_In;
        // Only the application context is kept, so the background tasks hold no reference to the
        // passed context.
        appContext = context.getApplicationContext();

        // Encodes the temp_img drawable as PNG bytes once. bind then decodes it in the same way as
        // a station image whenever the stored text is not valid base64.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BitmapFactory.decodeResource(appContext.getResources(), R.drawable.temp_img)
                .compress(Bitmap.CompressFormat.PNG, 90, bos);
        placeholderImage = bos.toByteArray();

        // The first load runs off the main thread, and the list stays empty until its result is
        // posted.
        backgroundExecutor.execute(() -> {
            loadStationsByType(filterType_In);
        });
    }

    public final void setFilterText(String filterText) {
        backgroundExecutor.execute(() -> {
            filterStations(filterText);
        });
    }

    private void filterStations(String filterText) {
        // A null filter text is searched as "" within the current filterType.
        final List<Station> filteredStations = DatabaseManager.getInstance(appContext)
                .searchStations(filterText == null ? "" : filterText, filterType);

        Log.d("StationsAdapter", "filter: filterText=" + filterText + ", filterType=" + filterType);
        mainThreadExecutor.execute(() -> {
            publishFilterResult(filteredStations);
        });
    }

    private void publishFilterResult(List<Station> filteredStations){
        submitList(filteredStations);
    }

    private void loadStationsByType(String filterType_In) {
        final List<Station> stations;
        // Any type other than "all" or "favorite" yields an empty list.
        if ("all".equals(filterType_In)) {
            stations = DatabaseManager.getInstance(appContext).getActiveStations();
        } else if ("favorite".equals(filterType_In)) {
            stations = DatabaseManager.getInstance(appContext).getFavoriteStations();
        } else {
            stations = Collections.emptyList();
        }
        Log.d("StationsAdapter", "StationsAdapter: filterType=" + filterType_In + ", stations=" + stations);
        mainThreadExecutor.execute(() -> {
            publishTypeResult(stations);
        });
    }

    private void publishTypeResult(List<Station> stations){
        submitList(stations);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StationViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_listview_station, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StationViewHolder stationHolder = (StationViewHolder) holder;
        Log.d("StationsAdapter", "onBindViewHolder: position=" + position);
        stationHolder.bind((Station) getItem(position));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        StationViewHolder stationHolder = (StationViewHolder) holder;
        if (payloads.isEmpty()) {
            stationHolder.bind((Station) getItem(position));
            return;
        }

        Object o = payloads.get(0);
        if (o instanceof String) {
            Log.d("StationsAdapter", "onBindViewHolder: position=" + position + ", o=" + o);
            stationHolder.updateFavoriteIcon((String) o);
        }
    }

    /**
     * Swaps the heart of the row at position through the String payload of the partial bind.
     */
    public final void updateFavoriteAt(int position, String favorite) {
        notifyItemChanged(position, favorite);
    }

    public interface OnStationClickListener {
        /**
         * vId is the id of the clicked view, which lets the receiver tell a heart click from a row
         * click.
         */
        void onClick(int position, Station station, int vId);
    }

    final class StationViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView descriptionText;
        private final ImageView imageView;
        private final ImageView favoriteButton;

        StationViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.station_name);
            descriptionText = itemView.findViewById(R.id.station_description);
            imageView = itemView.findViewById(R.id.station_image);
            favoriteButton = itemView.findViewById(R.id.image_add_or_remove_fav);

            // One listener serves both the row and the heart button; the view id passed on tells
            // them apart.
            View.OnClickListener listener = this::onItemClick;

            itemView.setOnClickListener(listener);
            favoriteButton.setOnClickListener(listener);
        }

        private void onItemClick(View view) {
            // Reads the station by adapter position at click time, so it gives the current item
            // even after the list was replaced.
            listener.onClick(getAdapterPosition(), (Station) StationsAdapter.this.getItem(getAdapterPosition()), view.getId());
        }

        final void bind(Station station) {
            byte[] imageBytes;

            try {
                // Text that is not valid base64 shows the placeholder image instead.
                imageBytes = Base64.decode(station.getImagen(), Base64.DEFAULT);
            } catch (IllegalArgumentException exception) {
                imageBytes = placeholderImage;
            }

            nameText.setText(station.getName());
            descriptionText.setText(station.getDescription());
            // If the bytes are not an image, decodeByteArray returns null and the image view is
            // cleared.
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));

            updateFavoriteIcon(station.getFavorite());
        }

        final void updateFavoriteIcon(String favoriteFlag) {
            // Only "Y" and "N" change the icon. Any other value keeps whatever icon the recycled
            // view last showed.
            if ("Y".equals(favoriteFlag))
                favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
            else if ("N".equals(favoriteFlag))
                favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        }
    }

    static final class MainThreadExecutor implements Executor {
        /**
         * Runs each command on the main looper, where submitList and the views are used.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final void execute(Runnable command) {
            handler.post(command);
        }
    }
}
