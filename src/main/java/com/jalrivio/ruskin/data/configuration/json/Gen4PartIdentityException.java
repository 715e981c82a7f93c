package com.jalrivio.ruskin.data.configuration.json;

import java.util.List;

/**
 * A Gen4 instrument was offered a configuration whose part disagrees with the
 * Salesforce record or with Arena.
 */
public class Gen4PartIdentityException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    private final String introduction;

    /**
     * Transient, so the discrepancies are lost if the exception is serialised; only the message
     * and introduction remain.
     */
    private final transient List<Gen4PartIdentity.Discrepancy> discrepancies;

    Gen4PartIdentityException(String introduction,
        List<Gen4PartIdentity.Discrepancy> discrepancies, String message) {
        super(message);
        this.introduction = introduction;
        // Copied so the caller cannot change the list after the exception is thrown.
        this.discrepancies = List.copyOf(discrepancies);
    }

    public String getIntroduction() {
        return introduction;
    }

    /** The discrepancies, as data. */
    public List<Gen4PartIdentity.Discrepancy> getDiscrepancies() {
        return discrepancies;
    }
}
