/*
 * Bundle keys under which a result payload and its integer type are stored.
 */
package com.torvozo.appframe.data;

public class DataServiceResultKey
{
    public static final String ResultDataPayload      = "result_data_payload"; // Parcelable
    public static final String ResultDataPayloadTypeInt = "result_data_payload_type";
}
