/*
 * Test kinds, including ALL, that an MLMTestReport records as its type.
 */
package com.jalrivio.ruskin.data.mlm;

public enum MLMTestType {
	SYSTEM,
	BITERROR,
	ALL;
}
