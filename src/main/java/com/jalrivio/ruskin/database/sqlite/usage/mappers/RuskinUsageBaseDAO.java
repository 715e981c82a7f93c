/*
 * Base for session-linked usage mappers. It declares the create, delete and mark-synched
 * operations, and supplies left-join fragments that attach Session, Hardware and Location rows by
 * SessionId to a main table aliased t.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.RuskinUsage;

import java.sql.SQLException;

public interface RuskinUsageBaseDAO
{
    String MQL_SESSION_LEFT_JOIN = " LEFT JOIN Session AS S ON S.SessionId = t.SessionId";
    String MQL_HARDWARE_LEFT_JOIN = " LEFT JOIN Hardware AS H ON H.SessionId = t.SessionId";
    String MQL_LOCATION_LEFT_JOIN = " LEFT JOIN Location AS L ON L.SessionId = t.SessionId";

    void doCreateUsage(RuskinUsage session) throws SQLException;
    void doDeleteUsage(RuskinUsage session) throws SQLException;
    void doSetSynched(RuskinUsage session) throws SQLException;
}
