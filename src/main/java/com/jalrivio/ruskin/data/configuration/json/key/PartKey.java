/*
 * Provides string constants for keys such as part, number, revision, description and customer,
 * with no state or logic.
 */
package com.jalrivio.ruskin.data.configuration.json.key;

public class PartKey {

    /**
     * B
     */
    public static final String BOM_NUMBER = "bomnumber";
    public static final String BOM_REVISION = "bomrevision";



    /**
     * C
     */
    public static final String CUSTOMER = "customer";
    /**
     * CUSTOMER_NAME holds just name, so it matches a key called name, not a customer-prefixed one.
     */
    public static final String CUSTOMER_NAME = "name";
    public static final String CUSTOMER_PART = "customerpart";



    /**
     * D
     */
    public static final String DESCRIPTION = "description";



    /**
     * N
     */
    public static final String NUMBER = "number";



    /**
     * P
     */
    public static final String PART = "part";
    /**
     * pressureRating is camelCase and differs from MechanicalKey's Pressure rating.
     */
    public static final String PRESSURE_RATING = "pressureRating";



    /**
     * R
     */
    public static final String REVISION = "revision";



}
