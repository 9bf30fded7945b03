/*
 * Refreshes the search engine that holder holds, reading holder.engine only when the task runs.
 */
package org.geometerplus.app.core;

/*package*/ class RefreshTask implements Runnable {

    final TextSearchEngine.Holder holder;

    RefreshTask(TextSearchEngine.Holder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.engine.refresh(true, true);
    }
};
