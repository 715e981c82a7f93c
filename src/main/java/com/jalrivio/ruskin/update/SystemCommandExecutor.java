package com.jalrivio.ruskin.update;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an operating system command and collects what it writes to standard output and standard
 * error, each read on its own thread so neither pipe can block the command.
 */
public class SystemCommandExecutor
{
  private final List<String> command;

  private ThreadedStreamHandler outputStreamHandler;

  private ThreadedStreamHandler errorStreamHandler;

  /**
   * @param command the program followed by its arguments
   */
  public SystemCommandExecutor(final List<String> command)
  {
    if (command == null || command.isEmpty())
    {
      throw new IllegalArgumentException("The command is required.");
    }
    // Copied so later changes to the caller's list do not change the command.
    this.command = new ArrayList<>(command);
  }

  /**
   * Runs the command and waits for it and for both readers to finish.
   *
   * @return the exit value of the command
   */
  public int executeCommand() throws IOException, InterruptedException
  {
    final Process process = new ProcessBuilder(command).start();
    // Closing standard input gives the command end-of-file at once, so a command that reads input
    // does not wait forever.
    process.getOutputStream().close();
    outputStreamHandler = new ThreadedStreamHandler(process.getInputStream());
    errorStreamHandler = new ThreadedStreamHandler(process.getErrorStream());
    // Both readers start before waitFor. Otherwise a command that fills a pipe buffer would block
    // and never exit.
    outputStreamHandler.start();
    errorStreamHandler.start();
    final int exitValue = process.waitFor();
    // Joining after waitFor makes sure the buffers hold all the output before anyone reads them.
    outputStreamHandler.join();
    errorStreamHandler.join();
    return exitValue;
  }

  /**
   * @return what the command wrote to standard output (empty before it ran)
   */
  public StringBuilder getStandardOutputFromCommand()
  {
    return outputStreamHandler == null ? new StringBuilder() : outputStreamHandler.getOutputBuffer();
  }

  /**
   * @return what the command wrote to standard error (empty before it ran)
   */
  public StringBuilder getStandardErrorFromCommand()
  {
    return errorStreamHandler == null ? new StringBuilder() : errorStreamHandler.getOutputBuffer();
  }
}
