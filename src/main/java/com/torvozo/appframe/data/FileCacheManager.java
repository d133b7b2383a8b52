/*
 * Manages the app's cache directory. trimCache deletes entries last modified more than an hour
 * ago, and clear deletes every entry. Both do nothing when given a null Context.
 */
package com.torvozo.appframe.data;

import android.content.Context;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class FileCacheManager
{
    public static File getCacheDir(Context ctx)
    {
        if (null == ctx)
        {
            return null;
        }

        return ctx.getCacheDir();
    }

    public static void trimCache(Context ctx)
    {
        File dir = FileCacheManager.getCacheDir(ctx);

        if (null == dir)
        {
            return;
        }

        String[] cachedFiles = dir.list();

        for (String cachedFile : cachedFiles)
        {
            File candidate = new File(dir, cachedFile);
            Date lastModified = new Date(candidate.lastModified());

            // The one-hour cutoff is recomputed for each file, relative to the current time.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.HOUR, -1);
            Date truncateBefore = c.getTime();

            // before is strict. With the time at 12:00 the cutoff is 11:00, so a file modified at
            // 10:59 is deleted and one modified at 11:00 is kept.
            if (lastModified.before(truncateBefore))
            {
                candidate.delete();
            }
        }

    }

    public static void clear(Context ctx)
    {
        File dir = FileCacheManager.getCacheDir(ctx);

        if (null == dir)
        {
            return;
        }

        for (String cachedFile : dir.list())
        {
            new File(dir, cachedFile).delete();
        }
    }


}
