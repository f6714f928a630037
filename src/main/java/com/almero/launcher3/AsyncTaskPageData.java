package com.almero.launcher3;

import java.util.ArrayList;

/**
 * Work for one drawer page done by an AppsCustomizeAsyncTask: the page, its items, the results
 * and the two callbacks (the first runs in the background, the second on the main thread).
 */
public class AsyncTaskPageData {
    public final int page;
    public final ArrayList<Object> items;
    public final ArrayList<Object> results = new ArrayList<Object>();
    final AsyncTaskCallback doInBackgroundCallback;
    final AsyncTaskCallback postExecuteCallback;

    AsyncTaskPageData(int page, ArrayList<Object> items, AsyncTaskCallback background,
            AsyncTaskCallback postExecute) {
        this.page = page;
        this.items = items;
        this.doInBackgroundCallback = background;
        this.postExecuteCallback = postExecute;
    }
}
