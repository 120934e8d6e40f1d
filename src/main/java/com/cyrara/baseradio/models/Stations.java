/*
 * Holds the stations array read from the JSON response; getStations returns that same array, not a
 * copy.
 */
package com.cyrara.baseradio.models;

/**
 * Parser for the stations json response: {"stations": [...]}
 */
public class Stations {
    private Station[] stations;

    public Station[] getStations() {
        return stations;
    }
}
