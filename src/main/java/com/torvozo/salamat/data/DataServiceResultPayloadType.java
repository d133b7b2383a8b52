package com.torvozo.salamat.data;

/**
 * The lightning list codes are swapped relative to DataServiceQueryType, so query codes cannot be
 * reused here.
 */
public class DataServiceResultPayloadType {
	// Key to indicate what type of data the payload is
	public static final int Unspecified = 0;
	public static final int AOELightningList = 1;
	public static final int FMILightningList = 2;
	public static final int AOELightningCount = 5;
	public static final int AOERainImage = 3;
	public static final int AOERainImageList = 4;
}
