package com.almero.launcher3;

import android.os.AsyncTask;

/**
 * Runs the callbacks of an AsyncTaskPageData: the background one off the main thread, then the
 * post-execute one on it unless the task was cancelled.
 */
public class AppsCustomizeAsyncTask extends AsyncTask<AsyncTaskPageData, Void, AsyncTaskPageData> {

    @Override
    protected AsyncTaskPageData doInBackground(AsyncTaskPageData... params) {
        AsyncTaskPageData data = params[0];
        if (!isCancelled() && data.doInBackgroundCallback != null) {
            data.doInBackgroundCallback.run(this, data);
        }
        return data;
    }

    @Override
    protected void onPostExecute(AsyncTaskPageData data) {
        if (data.postExecuteCallback != null) {
            data.postExecuteCallback.run(this, data);
        }
    }
}
