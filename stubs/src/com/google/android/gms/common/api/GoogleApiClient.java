// Stand-in for Play services' GoogleApiClient (not served here): no Play services on this host,
// so connecting and disconnecting only change its own state.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private boolean connected;

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        /**
         * The API is ignored here, and nothing is added.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
