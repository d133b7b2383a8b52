/*
 * Unpacks each result Bundle sent by DataService and passes the result code, payload type and
 * Parcelable payload to a weakly held listener. Delivery goes through the Handler given to the
 * constructor.
 */
package com.torvozo.appframe.data;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

public class DataServiceReceiver extends ResultReceiver
{
    /**
     * Held weakly so this receiver does not keep the listener alive; once the listener is
     * collected, results are dropped.
     */
    private WeakReference<DataServiceListener> refListener;

    public DataServiceReceiver(Handler handler)
    {
        super(handler);
    }

    public void setListener(DataServiceListener l)
    {
        if (l != null)
        {
            refListener = new WeakReference<DataServiceListener>(l);
        }
        else
        {
            refListener = null;
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        // Read once into a local so that a concurrent setListener cannot swap it in the middle of
        // the checks.
        WeakReference<DataServiceListener> ref = refListener;
        if (null != ref)
        {
            DataServiceListener listener = ref.get();
            if (listener != null)
            {
                Parcelable result = null;
                // If the Bundle is null, the listener still gets the result code, with type
                // Unspecified and a null payload.
                int payloadType = DataServiceResultPayloadType.Unspecified;

                if (null != resultData)
                {
                    // A Bundle without the type key also yields Unspecified.
                    payloadType = resultData.getInt(DataServiceResultKey.ResultDataPayloadTypeInt, DataServiceResultPayloadType.Unspecified);
                    result = resultData.getParcelable(DataServiceResultKey.ResultDataPayload);
                }
                listener.onReceiveDataServiceResult(resultCode, payloadType, result);
            }
        }
    }

    public static interface DataServiceListener
    {
        // Returns the Intent to associate with the data operation job whose job-id is provided.
        public Intent onSendDataServiceIntent(int jobId);

        // Called with the job-id, payload type and payload received from the DataService.
        public void onReceiveDataServiceResult(int resultCode, int payloadType, Parcelable payload);
    }

}
