/*
 * Base for a worker that handles one Intent at a time. onHandleIntent copies the job id, query
 * type, result receiver and key array from the Intent into fields and starts an empty result
 * Bundle. A subclass then fills that Bundle and calls sendResult. The fields hold per-request
 * state shared between those two steps, so sendResult only makes sense after onHandleIntent has
 * run for the current Intent.
 */
package com.torvozo.appframe.data;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Base service: reads the job parameters from the Intent, and subclasses fill the result
// bundle and call sendResult() to pass it back through the ResultReceiver.
public class DataService extends IntentService
{
    private static final String TAG = "DataService";
    
    private ResultReceiver receiver;
    private Bundle result;
    private String[] keys;
    private int jobId;
    private int query;

    public DataService(String tag)
    {
        super(tag);
    }

    public int getJobId()
    {
        return jobId;
    }

    public void setJobId(int value)
    {
        jobId = value;
    }

    public String[] shuffleKeys()
    {
        // Arrays.asList is backed by keys, so the shuffle also reorders the stored array in place;
        // the array returned is a separate copy.
        List<String> stringList = Arrays.asList(keys);
        Collections.shuffle(stringList);

        return stringList.toArray(new String[stringList.size()]);
    }

    public void setKeys(String[] value)
    {
        keys = value;
    }

    public int getQueryType()
    {
        return query;
    }

    public void setQueryType(int value)
    {
        query = value;
    }

    public ResultReceiver getReceiver()
    {
        return receiver;
    }

    public void setReceiver(ResultReceiver value)
    {
        receiver = value;
    }

    public Bundle getResult()
    {
        return result;
    }

    public void setResult(Bundle value)
    {
        result = value;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // If the job id or query type extra is missing, it defaults to -1.
        setJobId(intent.getIntExtra(DataServiceQueryKey.JobID, -1));
        setQueryType(intent.getIntExtra(DataServiceQueryKey.QueryTypeInt, -1));
        setReceiver(intent.getParcelableExtra(DataServiceQueryKey.ResultReceiver));
        setKeys(intent.getStringArrayExtra(DataServiceQueryKey.AuthKeyArray));

        // Each Intent gets a fresh Bundle so values from an earlier job are not sent again.
        setResult(new Bundle());
        Log.d(TAG, "onHandleIntent: jobId=" + getJobId());
    }

    protected void sendResult()
    {
        Log.d(TAG, "sendResult: jobId=" + getJobId());
        // The job id is sent as the result code, which is how the receiving side tells jobs apart.
        getReceiver().send(getJobId(), getResult());
    }

}
