package com.jalrivio.ruskin.database.sqlite.usage;

import org.apache.ibatis.session.SqlSession;

public final class SqliteSession {
	
	/**
	 * Method that opens an SQL session.
	 * 
	 * @return
	 * @throws DatabaseException
	 */
	protected static SqlSession get() throws DatabaseException{
		// Each call opens a fresh session, which the caller must close.
		return ConnectionFactory.getSession().openSession();
	}
	
	private SqliteSession() {}

}
