/*
 * Names of the Intent extras that DataService.onHandleIntent reads; each extra is set with the
 * type noted beside it.
 */
package com.torvozo.appframe.data;

public class DataServiceQueryKey
{
    public static final String JobID                  = "job_id"; // Integer
    public static final String QueryTypeInt           = "query_type"; // Integer
    public static final String ResultReceiver         = "result_receiver"; // ResultReceiver (Subclass of Parcelable)
    public static final String AuthKeyArray           = "auth_key_array"; // String[]
}
