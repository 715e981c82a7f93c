/*
 * Holds the single string constant schema, with no other members or logic.
 */
package com.jalrivio.ruskin.data.configuration.json.key;

public class SchemaKey {

    /**
     * S
     */
    public static final String SCHEMA = "schema";



}
