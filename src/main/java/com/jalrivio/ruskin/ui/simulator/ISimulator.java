/*
 * Declares a simulated logger's clock, its answers to text queries, and control over streaming to
 * a PrintStream.
 */
package com.jalrivio.ruskin.ui.simulator;

import java.io.PrintStream;

public interface ISimulator {

    public long getLoggerTime();

    public String getLoggerResponse(String query);

    public void pauseStreaming();

    public void resumeStreaming();

    public void setOutputStream(PrintStream printStream);

}
