/*
 * Holds integer codes for radar image kinds; the one code defined, Rain, is 1.
 */
package com.torvozo.salamat.data;

public class RadarImageType {
    public static final int Rain = 1;
}
