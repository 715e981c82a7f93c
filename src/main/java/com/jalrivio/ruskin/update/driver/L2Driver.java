package com.jalrivio.ruskin.update.driver;

import com.jalrivio.ruskin.update.Activator;
import com.jalrivio.ruskin.update.SystemCommandExecutor;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * This class is created to install the L2 device drivers to the client's
 * computer. Both 32 bit and 64 bits are supported. An external command is run
 * to complete the installation.
 * 
 *
 */
public class L2Driver
{

  private static final Logger LOG = Logger.getLogger(L2Driver.class);

  // This path is a url format of the place to find the driver installer.
  private static String intallExePath;

  // This path is a url format of the place to find the device cdc file.
  private static String cdcPathString;

  // stores the output from the executable
  private static String output;

  private static String error;

  // Default value for 64 bit system is false.
  private static boolean is64Bit = false;

  private L2Driver()
  {
  }

  /**
   * Command to install the driver. It is executed like a terminal based command.
   * 
   * @param command command to execute to install the driver
   * @throws InterruptedException if the execution is interuppted
   * @throws IOException if failed to install the driver
   */
  private static void executeCommand(final List<String> command) throws InterruptedException, IOException
  {
    // The return value is read as bit fields: the top bit means failure, bits 8 to 15 mean the
    // driver was copied but not installed, and bits 0 to 7 are a count that only gets logged.
    final SystemCommandExecutor commandExecutor = new SystemCommandExecutor(command);
    final int returnValue = commandExecutor.executeCommand();

    // The highest bit of the return value flags a failed installation.
    if ((returnValue & Integer.MIN_VALUE) == Integer.MIN_VALUE)
    {
      LOG.error("Installation of logger driver failed");
      throw new IOException("Failed to install driver");
    }
    // For example, a return value of 0x0102 has 1 in bits 8 to 15, so it fails here even though
    // the low byte is 2.
    if (((returnValue >> 8) & 0xff) > 0)
    {
      LOG.error("Logger driver copied but installation failed. Driver may already be installed or logger may not be connected");
      throw new IOException("Driver copied but failed to install. Driver may already be installed or logger may not be connected");
    }

    if ((returnValue & 0xff) > 0)
    {
      LOG.info("Installation of logger driver may have been successful");
    }
    output = commandExecutor.getStandardOutputFromCommand().toString();
    LOG.info("OUTPUT: " + output);

    error = commandExecutor.getStandardErrorFromCommand().toString();
    LOG.info("ERROR: " + error);

    // Any text at all on standard error is treated as a failure, even when the return value showed
    // no failure.
    if ((error != null) && (error.length() > 0))
    {
      LOG.error("ERROR: " + error);
      throw new IOException(error);
    }
    LOG.info("YUP!! Successful installation of logger driver");
  }

  public static String getError()
  {
    return error;
  }

  public static String getOutput()
  {
    return output;
  }

  /**
   * Initialization method to set the driver to be use for the both the software
   * and USB connection to the L2.
   * 
   * We have all the drivers in the plugin bundle and getting it from the
   * application folder.
   */
  private static void initialize()
  {
    /*
     * Check whether the OS is 32 or 64bits system.
     */

    is64Bit = System.getenv("ProgramFiles(x86)") != null;

    final String executable = is64Bit ? "dpinst-amd64.exe" : "dpinst-x86.exe";

    final Bundle bundle = Activator.getDefault().getBundle();

    // Single path to the location of the installer according to the
    // 32/64 bit hardware. This should match the location of the bundle.
    final Path installExePath = new Path("/L2driver/" + executable);

    // Single path to the location of the device cdc file. This should match
    // the location of the bundle.
    final Path cdcPath = new Path("/L2driver/RBR_CDC.inf");

    // FileLocator.find returns null when the path is not in the bundle.
    final URL installExeUrl = FileLocator.find(bundle, installExePath, Collections.emptyMap());

    final URL cdcUrl = FileLocator.find(bundle, cdcPath, Collections.emptyMap());

    try
    {
      // toFileURL copies the bundle entry to the file system if needed, so the path it returns can
      // be run as an executable.
      intallExePath = FileLocator.toFileURL(installExeUrl).getPath();
      cdcPathString = FileLocator.toFileURL(cdcUrl).getPath();
    }
    catch (final IOException e)
    {
      // The paths stay null when this fails, and install() reports that as a missing driver.
      LOG.error("Can't find the file ");
      return;

    }
    LOG.info("Found the path to " + executable);
  }

  /**
   * Installs the driver.
   * 
   * @throws InterruptedException if the execution is interrupted
   * @throws IOException in case there is an error installing the driver
   * 
   */
  public static void install() throws InterruptedException, IOException
  {
    // setting back to null allows initialise to run again to ensure that
    // the driver
    // is available.
    intallExePath = null;

    initialize();

    if ((intallExePath == null) || (cdcPathString == null))
    {
      throw new IOException("We could not find the driver to install");
    }
    LOG.info("Trying to perform the driver installation.....");

    final List<String> command = new ArrayList<>();

    command.add(intallExePath);
    // The /lm switch is added only for the 32-bit installer.
    if (!is64Bit)
    {
      command.add("/lm");
    }
    command.add("/sw");
    LOG.error(command.toString());

    executeCommand(command);
    LOG.info("Done installing");
  }

}
