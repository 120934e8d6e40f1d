package com.cyrara.baseradio.ads;

/**
 * Parser for is-eea json response
 */
public class ConfigResponse {
    /**
     * Stays false unless the response sets it, which disables ads.
     */
    boolean adsAllowed;

    public ConfigResponse() {
        this.adsAllowed = false;
    }
}
