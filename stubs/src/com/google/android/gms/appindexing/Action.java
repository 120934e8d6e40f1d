// Stand-in for App Indexing's Action (not served here).
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    final String type;
    final String name;

    private Action(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Keeps only type and name; both URIs are ignored here.
     */
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type, name);
    }
}
