package com.jalrivio.ruskin.common.events.progress.listeners;

import java.util.Optional;

/**
 * Classes which wishes to receive progress information implements this interface.
 */
public interface ProgressListener {

    /**
     * Update received when progress occurs.
     *
     * @param pProgress the updated progress information as a double within the range {@code [0.0, 1.0]}
     * @param pStageName the name of the currently active stage, or {@code Optional.empty()} if no active stage exists,
     * or if the current stage lacks a name
     */
    void updateProgress(final double pProgress, final Optional<String> pStageName);

}
