/*
 * Creates the coefficient table and copies all of its rows into the same table in a database
 * attached under the name targetDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;

public class CoefficientDao extends RskDao
{
    public CoefficientDao(ConnectionProvider dbProvider)
    {
        super(dbProvider);
    }

    @Override
    public void createTable()
    {
        executeSql("CREATE TABLE coefficient ( id INTEGER PRIMARY KEY,\n" +
                       "    calibrationId INTEGER NOT NULL,\n" +
                       "    key TEXT,\n" +
                       "    value TEXT" +
                       " )\n");
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    public int exportToAttachedDb()
    {
        // This only works on a connection that already has a database attached as targetDb with a
        // coefficient table. SELECT * depends on both tables having the same columns in the same
        // order.
        return executeSql("INSERT INTO targetDb.coefficient SELECT * FROM coefficient");
    }

}
