package com.jalrivio.ruskin.update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * A threaded handler to control the stream of data from a running command.
 * 
 *
 */
class ThreadedStreamHandler extends Thread
{
  /**
   * Filled by run() on this thread; read it only after the thread has been joined.
   */
  StringBuilder outputBuffer = new StringBuilder();
  private boolean sudoIsRequested = false;
  InputStream inputStream;
  OutputStream outputStream;
  PrintWriter printWriter;
  String adminPassword;

  /**
   * Constructor, initialise the input stream.
   * 
   * @param inputStream input stream
   */
  ThreadedStreamHandler(final InputStream inputStream)
  {
    this.inputStream = inputStream;
  }

  /**
   * Constructor, initialise the input stream, output stream and the print writer
   * to enter the root privileges.
   * 
   * @param inputStream input stream
   * @param outputStream output stream
   * @param adminPassword admin password to extend the privileges for root.
   */
  ThreadedStreamHandler(final InputStream inputStream,
                        final OutputStream outputStream,
                        final String adminPassword)
  {
    this.inputStream = inputStream;
    this.outputStream = outputStream;
    this.printWriter = new PrintWriter(outputStream, false, StandardCharsets.UTF_8);
    this.adminPassword = adminPassword;
    this.sudoIsRequested = true;
  }

  public StringBuilder getOutputBuffer()
  {
    return outputBuffer;
  }

  /**
   * Reads the stream one character at a time until end of stream, so the buffer also holds output
   * that does not end in a newline.
   */
  @Override
  public void run()
  {
    // The password is written to the process input before any output is read, so a prompt that is
    // already waiting on input gets it at once.
    if (sudoIsRequested)
    {
      printWriter.println(adminPassword);
      printWriter.flush();
    }
    try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream,
                                                                                        StandardCharsets.UTF_8)))
    {
      int c;
      while ((c = bufferedReader.read()) != -1)
      {
        // Each character is wrapped in its own one-character string before being appended to the
        // buffer.
        String line = "";
        line += (char) c;
        outputBuffer.append(line);
      }
    }
    catch (final IOException ioe)
    {
      ioe.printStackTrace();
    }
    catch (final Throwable t)
    {
      t.printStackTrace();
    }
    finally
    {
      // Closing the output stream ends the process's input; setting the field to null keeps a
      // second run from closing it again.
      try
      {
        if (outputStream != null)
        {
          outputStream.close();
          outputStream = null;
        }
      }
      catch (final IOException ignoreMe)
      {
      }
    }
  }
}
