/*
 * Holds the notices array read from the JSON response and hands it back unchanged through
 * getNotices.
 */
package com.cyrara.baseradio.models;

/**
 * Parser for the notices json response: {"notices": [...]}
 */
public class Notices {
    private Notice[] notices;

    public Notice[] getNotices() {
        return notices;
    }
}
