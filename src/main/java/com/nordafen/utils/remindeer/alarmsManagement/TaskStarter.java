package com.nordafen.utils.remindeer.alarmsManagement;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

public class TaskStarter {

    /**
     * Execute an AsyncTask
     *
     * @param task     Task to execute
     * @param paramUri Uri parameter for the task
     */
    public static void ExecuteAsyncTask(AsyncTask<Uri, Void, Integer> task, Uri paramUri) {
        // A null task or Uri means nothing runs and nothing is reported.
        if ((task != null) && (paramUri != null)) {
            // Run on the thread pool executor where available
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Tasks started here may run at the same time, so callers can't rely on the order
                // in which they finish.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paramUri);
            } else {
                task.execute(paramUri);
            }
        }
    }
}
