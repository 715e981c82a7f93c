package com.jalrivio.ruskin.serviceactions.jobs;

/**
 * Carries the user's answer to a confirmation prompt from the UI thread, where the prompt is
 * shown, back to the job thread that asked. Not confirmed until set.
 */
public class UserConfirmation {

    /**
     * Volatile so the job thread sees the UI thread's write without a lock.
     */
    private volatile boolean confirmed;

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
