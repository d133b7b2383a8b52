/*
 * Hands out increasing job ids and keeps, for each id, how many tasks are still outstanding. Each
 * jobItemDone call decrements that count, and the job is dropped once the count reaches zero.
 * Counter updates happen while holding the manager's lock. Listener callbacks run after the lock
 * is released, on the calling thread. The listener is held weakly, so once it is collected it
 * simply stops receiving callbacks.
 */
package com.torvozo.appframe.data;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

// Tracks the number of outstanding tasks per job and notifies the listener when a job is
// added and when all of its tasks are done.
public class DataServiceJobManager
{
    /**
     * Maps each job id to its remaining task count.
     */
    private SparseArray<Integer> jobs;
    private int lastJobId;
    private WeakReference<DataServiceJobManagerInterface> listener;

    public DataServiceJobManager()
    {
        jobs = new SparseArray<Integer>();
    }

    public WeakReference<DataServiceJobManagerInterface> getListener()
    {
        return listener;
    }

    public void setListener(DataServiceJobManagerInterface value)
    {
        if (value == null)
        {
            listener = null;
        }
        else
        {
            listener = new WeakReference<DataServiceJobManagerInterface>(value);
        }
    }

    public int getLastJobId()
    {
        return lastJobId;
    }

    public int runningJobCount()
    {
        return jobs.size();
    }

    public int newJob(int taskCount)
    {
        int jobId;

        synchronized(this)
        {
            // Ids start at 1 because lastJobId starts at 0, so three calls return 1, 2 and 3.
            jobId = lastJobId + 1;
            lastJobId = jobId;
            jobs.put(jobId, taskCount);
        }

        // Copied to a local so that a concurrent setListener cannot change it between the null
        // check and the call.
        WeakReference<DataServiceJobManagerInterface> ref = listener;
        if (ref != null)
        {
            DataServiceJobManagerInterface inter = ref.get();
            if (inter != null)
            {
                inter.onDataServiceJobAdded(jobId, taskCount);
            }
        }

        return jobId;
    }

    /**
     * jobId must come from newJob and still be tracked. With taskCount 2, the first call stores 1,
     * and the second removes the job and fires onDataServiceJobDone.
     */
    public void jobItemDone(int jobId)
    {
        boolean jobDone = false;

        synchronized(this)
        {
            int taskCount = jobs.get(jobId);
            taskCount -= 1;

            if (taskCount == 0)
            {
                jobDone = true;
                jobs.delete(jobId);
            }
            else
            {
                jobs.put(jobId, taskCount);
            }
        }

        if (jobDone)
        {
            WeakReference<DataServiceJobManagerInterface> ref = listener;
            if (ref != null)
            {
                DataServiceJobManagerInterface inter = ref.get();
                if (inter != null)
                {
                    inter.onDataServiceJobDone(jobId);
                }
            }
        }
    }

    public static interface DataServiceJobManagerInterface
    {
        public void onDataServiceJobAdded(int jobId, int taskCount);
        public void onDataServiceJobDone(int jobId);
    }

}
