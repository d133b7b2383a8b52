package com.torvozo.salamat.data;

/**
 * AOEDataService sets both keys. Read the type first to know which Parcelable class the payload
 * is.
 */
public class DataServiceResultKey {
	// Keys for first level bundle keys that hold result sets from an operation as listed on the
	// DataServiceQueryType collection.
	public static final String ResultDataPayloadTypeInt = "result_data_payload_type"; // To indicate what data type is in the data payload - one of DataServiceResultPayloadType
	public static final String ResultDataPayload = "result_data_payload"; // a parcelable object as the payload.
}
