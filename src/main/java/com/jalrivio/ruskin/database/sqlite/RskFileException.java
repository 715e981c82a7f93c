/*
 * Unchecked exception for .rsk file failures, built from a message or a cause; the third
 * constructor also keeps the SQL text.
 */
package com.jalrivio.ruskin.database.sqlite;

public class RskFileException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public	RskFileException( String message )
    {
        super( message );
    }

    public	RskFileException( Exception e )
    {
        super( e );
    }

    private String	sql;

    public	RskFileException(Exception e, String sql)
    {
        super( e );
        this.sql = sql;
    }
}
