package com.torvozo.salamat.data;

/**
 * AOEDataService reads UnixTimestampLong, IntervalSecsLong and SavePathString from the request
 * intent.
 */
public class DataServiceQueryKey extends com.torvozo.appframe.data.DataServiceQueryKey {
	// Keys for AOE-specific keys to be used in the request intent for types as listed on the
	// DataServiceQueryType collection.
	public static final String UnixTimestampLong = "unix_timestamp";
	public static final String StartDateMsec = "start_date_msec";
	public static final String EndDateMsec = "end_date_msec";
	public static final String IntervalSecsLong = "interval_secs";
	public static final String SavePathString = "save_path";
}
