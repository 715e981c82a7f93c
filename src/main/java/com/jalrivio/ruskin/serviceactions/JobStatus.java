/*
 * Holds the outcome of one service-action job: whether it succeeded, a message, and flags for
 * Salesforce update, exclusive running and display to the user. Success, message and the
 * Salesforce flag are fixed at construction; displayedToUser can change later through its setter.
 */
package com.jalrivio.ruskin.serviceactions;

public class JobStatus {
    private boolean displayedToUser;
    private final String message;
    private boolean runExclusive;
    private final boolean success;
    private final boolean updatedSalesforce;

    /**
     * Shorthand for a failure: success and updatedSalesforce are false, and the two optional flags
     * keep their false defaults.
     */
    public static JobStatus failed(String message) {
        return new JobStatus(false, message, false);
    }

    /**
     * This constructor leaves runExclusive and displayedToUser at false.
     */
    public JobStatus(boolean success, String message, boolean updatedSalesforce) {
        this.success = success;
        this.message = message;
        this.updatedSalesforce = updatedSalesforce;
    }

    /**
     * Sets the three core fields through the shorter constructor, then the two optional flags.
     */
    public JobStatus(boolean success, String message, boolean updatedSalesforce, boolean runExclusive, boolean displayedToUser) {
        this(success, message, updatedSalesforce);
        this.displayedToUser = displayedToUser;
        this.runExclusive = runExclusive;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the displayedToUser
     */
    public boolean wasDisplayedToUser() {
        return displayedToUser;
    }

    /**
     * @return the success
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the updatedSalesforce
     */
    public boolean isUpdatedSalesforce() {
        return updatedSalesforce;
    }

    /**
     * @return the runExclusive
     */
    public boolean runExclusive() {
        return runExclusive;
    }

    /**
     * @param displayedToUser
     *            the displayedToUser to set
     */
    public void setDisplayedToUser(boolean displayedToUser) {
        // After construction, only this flag can change; runExclusive is set only by the
        // five-argument constructor.
        this.displayedToUser = displayedToUser;
    }
}
