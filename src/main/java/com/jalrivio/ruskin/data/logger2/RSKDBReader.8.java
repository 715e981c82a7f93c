package com.jalrivio.ruskin.data.logger2;

/**
 * Adds no members; all reading behavior comes from AbstractFileDataReader.
 */
public class RSKDBReader extends AbstractFileDataReader {
}
