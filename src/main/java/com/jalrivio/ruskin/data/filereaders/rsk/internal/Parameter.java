/*
 * Declares an empty public class with no fields or methods declared.
 */
package com.jalrivio.ruskin.data.filereaders.rsk.internal;

public class Parameter {
}
