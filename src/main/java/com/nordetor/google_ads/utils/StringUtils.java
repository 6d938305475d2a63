/*
 * Strips diacritics: NFD splits each accented letter into a base letter plus combining marks, and
 * the regex then deletes every mark.
 */
package com.nordetor.google_ads.utils;

import java.text.Normalizer;

public class StringUtils {

    /**
     * Removes accents and other diacritics, so "/1/app/Economía" gives "/1/app/Economia". The
     * rest of the text is kept as it is.
     */
    public static String getNormalizeText(String text) {
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFD);
        return normalized.replaceAll("\\p{M}", "");
    }
}
