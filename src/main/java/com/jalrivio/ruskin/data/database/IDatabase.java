/*
 * Declares no methods; it gives implementing classes a shared type.
 */
package com.jalrivio.ruskin.data.database;

public interface IDatabase
{
}
