/*
 * Callback that receives an AppsCustomizeAsyncTask together with its AsyncTaskPageData.
 */
package com.almero.launcher3;

interface AsyncTaskCallback {
    void run(AppsCustomizeAsyncTask task, AsyncTaskPageData data);
}
