/*
 * Checks that StringUtils.getNormalizeText strips the accent from "í" and leaves slashes, digits
 * and unaccented letters unchanged.
 */
package com.nordetor.google_ads.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void accentsAreRemovedAndTheRestKept() {
        assertEquals("/1/app/Economia", StringUtils.getNormalizeText("/1/app/Economía"));
        assertEquals("/1/app/home", StringUtils.getNormalizeText("/1/app/home"));
    }
}
