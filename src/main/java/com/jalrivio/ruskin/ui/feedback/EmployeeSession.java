package com.jalrivio.ruskin.ui.feedback;

import java.time.Instant;

/**
 * A sign-in session: an opaque id handed out by the service request submitter, good until
 * the deadline the submitter set.
 *
 * <p>The id goes on authenticated submitter calls in the {@code Employee-Session} header
 * and is never read or decoded here.</p>
 */
public final class EmployeeSession {

    private final String session;
    private final String displayName;

	/** a null deadline -- one the submitter's answer could not be read for -- means no deadline from our side */
    private final Instant expiresAt;

    /**
     * expiresAt may be null, which means the session never expires locally; displayName may be
     * empty.
     */
    public EmployeeSession(String session, String displayName, Instant expiresAt) {
        this.session = session;
        this.displayName = displayName;
        this.expiresAt = expiresAt;
    }

    /** the id for the Employee-Session header */
    public String getSession() { return session; }

    /** who signed in, for telling the user; may be empty */
    public String getDisplayName() { return displayName; }

    /** true once the deadline is NOW or past it */
    public boolean isExpiredAt(Instant now) {
        // A null deadline never expires; the session is already expired at exactly the deadline
        // instant.
        return expiresAt != null && !now.isBefore(expiresAt);
    }
}
