package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.data.io.IRBRRunnableWithProgress;

import java.io.IOException;

/**
 * Interfaces that all RBR file data writers must implement.
 */
public interface IRBRFileDataWriter extends IRBRRunnableWithProgress, AutoCloseable {
    /**
     * Writes the data to file
     * @throws IOException 
     */
    void writeData() throws IOException;
}
