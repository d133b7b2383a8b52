/*
 * Six constants; adding or reordering them changes each one's ordinal() value.
 */
package com.torvozo.salamat.data;

public enum LocationTable {
    ROWID,
    TITLE,
    LAT,
    LNG,
    DIST,
    ALERTDIST
}
