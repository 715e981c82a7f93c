/*
 * Defers rebuild requests while a load is running. A request made with no load running returns
 * true and may proceed at once; otherwise it is remembered, and endLoad returns true only if that
 * load finished successfully. Each startLoad makes a new token, so endLoad from an older load
 * returns false and leaves the state untouched.
 */
package com.jalrivio.ruskin.ui.charting.ui;

final class LiveRebuildQueue {
    private Object load;
    private boolean rebuildPending;

    synchronized boolean endLoad(final Object token, final boolean loaded) {
        if (token != load) {
            return false;
        }

        load = null;

        final boolean rebuild = rebuildPending && loaded;

        rebuildPending = false;

        return rebuild;
    }

    synchronized boolean requestRebuild() {
        if (load == null) {
            return true;
        }

        rebuildPending = true;

        return false;
    }

    synchronized Object startLoad() {
        load = new Object();

        return load;
    }
}
