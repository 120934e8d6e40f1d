/*
 * Callback through which a tapped station row hands its Station onward.
 */
package com.cyrara.baseradio.listeners;

import com.cyrara.baseradio.models.Station;

public interface StationClickListener {
    void onStationClick(Station station);
}
