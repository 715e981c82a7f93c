/*
 * Tests one value read by a Field; false makes parsing fail.
 */
package com.jalrivio.ruskin.data.logger2.fileio.internal.parse;

@FunctionalInterface
public interface Validator {

    public boolean validate(Number n);
}
