/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.jalrivio.ruskin.data.model.database;

public class EntityManager {
}
