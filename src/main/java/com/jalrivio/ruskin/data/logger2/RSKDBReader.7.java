package com.jalrivio.ruskin.data.logger2;

/**
 * Declares no members, so all reading behavior comes from AbstractFileDataReader.
 */
public class RSKDBReader extends AbstractFileDataReader
{
}
