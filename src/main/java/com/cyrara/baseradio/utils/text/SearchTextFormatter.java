/*
 * Folds text for station search by NFD decomposition, then drops every combining mark and
 * lower-cases in the root locale. "Canción" and "CANCIÓN" both become "cancion" this way.
 */
package com.cyrara.baseradio.utils.text;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Builds the text that both sides of the station search compare: lower case, accents removed.
 * Everything else, the LIKE wildcard '%' included, is kept.
 */
public final class SearchTextFormatter {

    public static String format(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
