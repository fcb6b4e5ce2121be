package com.renterel.android;

/**
 * Placeholder resource class with no entries.
 */
public final class R {
    private R() {}
}
