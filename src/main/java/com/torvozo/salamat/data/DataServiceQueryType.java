package com.torvozo.salamat.data;

/**
 * The codes are not in declaration order. The lightning list codes differ from
 * DataServiceResultPayloadType.
 */
public class DataServiceQueryType {
	// Enum describing query operation to be performed in an intent from the caller to the DataService object(s).
	public static final int FMILightningList = 1; // e.g. where the FMI data service is used to fetch data
	public static final int AOELightningList = 2; // e.g. where the AOE data service is used to fetch data
	public static final int AOELightningCount = 5;
	public static final int AOERainImage = 3;
	public static final int AOERainImageList = 4;
}
