/*
 * Talks to a networked thermometer over a line-based text protocol and keeps the latest reading
 * for each channel. `initialize` first works out which of two command sets the device answers to,
 * then takes a first reading. After that, `updateSample` clears the shared `sampleMap` and refills
 * it with one sample per channel. `getSample` and `generateEmptySample` read and overwrite that
 * same map while holding its lock. A reply that names the wrong channel is handled by discarding a
 * few late replies and, if the mismatch persists, reconnecting.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.data.tcal.ThermometerRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ThermometerConnection extends AbstractConnection
{
  /**
   * The 1594A command gets the channel number appended (channel 2 gives "FETCH?2"), while the 1590
   * template has its "?" replaced (channel 2 gives "TC(2)").
   */
  private static final String FLUKE_1594A_COMMAND_TEMPERATURE = "FETCH?";
  private static final String FLUKE_1590_COMMAND_TEMPERATURE = "TC(?)";
  private static final int FLUKE_1594A_NUMBER_OF_CHANNELS = 4;
  private static final int FLUKE_1590_NUMBER_OF_CHANNELS = 2;
  /**
   * With 3, one 1594A request reads at most four lines, the first reply plus three late ones,
   * before the mismatch is rethrown.
   */
  private static final int MAX_LATE_REPLIES_TO_DISCARD = 3;
  static final String COMMAND_SET_FLUKE_1594A = "FLUKE_1594A";
  private static final String COMMAND_SET_FLUKE_1590 = "FLUKE_1590";
  private static final String COMMAND_VALUE_SEPERATOR = ":";
  /**
   * Maps a command set to its channel count, and `updateSample` polls channels 1 through that
   * count, so `commandSet` must hold one of these two keys before polling starts.
   */
  private static final Map<String, Integer> CHANNELCOUNT = new HashMap<>();
  private static final Logger LOG = Logger.getLogger(ThermometerConnection.class);
  /**
   * Empty means not yet detected, and `initializeCommandSet` probes the device only while it is
   * empty.
   */
  private String commandSet = "";
  private volatile Map<Integer, ThermometerSample> sampleMap = new HashMap<>();

  static
  {
    CHANNELCOUNT.put(COMMAND_SET_FLUKE_1594A, FLUKE_1594A_NUMBER_OF_CHANNELS);
    CHANNELCOUNT.put(COMMAND_SET_FLUKE_1590, FLUKE_1590_NUMBER_OF_CHANNELS);
  }

  public ThermometerConnection(final String ip, final int port, final String identifier)
  {
    super(ip, port, identifier);

    startUpdateTrigger();
  }

  public ThermometerConnection(final ThermometerRecord record)
  {
    super(record.getIp(), record.getPort(), record.getIdentifier());

    startUpdateTrigger();
  }

  /**
   * Fixes the command set up front and marks initialization done, so no probe runs; unlike the
   * public constructors it does not call `startUpdateTrigger`.
   */
  ThermometerConnection(final String ip, final int port, final String identifier, final String commandSet)
  {
    super(ip, port, identifier);
    this.commandSet = commandSet;
    this.initializing = false;
  }
  
  /**
   * Matches on IP and port only; the identifier is not compared.
   */
  public boolean isForRecord(ThermometerRecord record)
  {
    if(record.getIp().equals(ip) && record.getPort() == port)
    {
      return true;
    }
    
    return false;
  }

  @Override
  protected void initialize(final BufferedReader in, final PrintWriter out)
  {
    try
    {
      initializeCommandSet(in, out);
      updateSample(in, out);

      // With no socket after the first read, the method returns before clearing `initializing`, so
      // the connection stays in its initializing state.
      if (socket == null)
      {
        return;
      }

      LOG.debug("Initializaing connection: " + this.sampleMap.toString());
      this.initializing = false;
      LOG.info("Connection initialization complete!");
    }
    catch (final IOException e)
    {
      LOG.error(String.format("Failed to initialize connection: %s", e.getMessage()));
    }
  }

  private double extractDoubleFromFluke159AResponse(final String response, final int channel) throws ChannelMismatchException
  {
    /*
     * Extract the double value from the response string.
     * The expected format is something like the  following.
     * "-1.000000E+0,3,6
     * "1.000000E+0,3,7
     * "2.024200E+1,3,8
     * "1.014200E+1,3,9
     * Battery,Scanner Command Sent,Channel,
     * 
     */
    if (response == null || response.isEmpty())
    {
      return Double.NaN;
    }

    // For example, "2.024200E+1,3,8" splits into value "2.024200E+1", "3" and channel "8", which
    // gives 20.242 when channel 8 was asked for.
    String[] data = response.trim().split(",");

    // The reply holds three fields (value, command, channel) or four (value, unit, channel,
    // time); either way field 0 is the value and field 2 the channel.
    if (data.length != 3 && data.length != 4)
    {
      return Double.NaN;
    }

    try
    {
      int channelNumber = Integer.parseInt(data[2]);

      // Throwing here instead of returning NaN lets `getFluke1594ATemperature` tell a late reply
      // apart from a bad one and read the next line.
      if (channelNumber != channel)
      {
        throw new ChannelMismatchException(String.format("asked for channel %d but the reply is for channel %s (%s)",
           channel, data[2], response));
      }

      return Double.parseDouble(data[0].trim());
    }
    catch (NumberFormatException e)
    {
      LOG.error(e.getMessage());
      return Double.NaN;
    }
  }

  private double extractDoubleFromFluke1590Response(final String response, final int channel)
  {
    /*
     * Extract the double value from the response string.
     * The expected format is something like the  following.
     * In the command set, the stored convention is to use ":" as a 
     * separator to parse the response and the temperature.
     * 
     * 1:20.03 C
     * 2:-5.08 C.
     * Channel Temperature
     */
    if (response == null || response.isEmpty())
    {
      return Double.NaN;
    }

    // For example, "1:20.03 C" gives channel "1" and text "20.03 C", which `parseValueFromText`
    // turns into the temperature.
    String[] data = response.split(COMMAND_VALUE_SEPERATOR);
    String responseChannel = data[0];
    String responseTemperature = data[1];

    // Unlike the 1594A path, a wrong channel here returns NaN quietly, so no late-reply discarding
    // or reconnect happens for this command set.
    if (Integer.parseInt(responseChannel) != channel)
    {
      return Double.NaN;
    }

    return parseValueFromText(responseTemperature);
  }

  private void initializeCommandSet(final BufferedReader in, final PrintWriter out) throws IOException
  {
    if (!this.commandSet.isEmpty())
    {
      return;
    }

    // The probe tries 1594A on channel 1 first. Either a reading or a channel mismatch proves the
    // device speaks 1594A. Any other `IOException` falls back to 1590. If 1590 also fails, the
    // exception reaches `initialize` and `commandSet` stays empty. `ChannelMismatchException` is
    // an `IOException`, so its catch must come before the general one.
    try
    {
      getFluke1594ATemperature(in, out, 1);
      this.commandSet = COMMAND_SET_FLUKE_1594A;
    }
    catch (ChannelMismatchException e) // thermometer supports the command set but when asking for the1st channel we get temperature from another one. Assume the check succeeded, i.e. do not retry
    {                                  // NB: we are not interested in attempting to get the right temperate (hopefully it will be correct in the next cycle) so not retrying
      this.commandSet = COMMAND_SET_FLUKE_1594A;
    }
    catch (IOException e)
    {
      getFluke1590Temperature(in, out, 1);
      this.commandSet = COMMAND_SET_FLUKE_1590;
    }
  }

  @Override
  protected void updateSample(final BufferedReader in, final PrintWriter out) throws IOException
  {
    // Clearing first means a channel that fails this cycle has no entry, so `getSample` reports an
    // invalid sample for it rather than a stale reading.
    synchronized (this.sampleMap)
    {
      this.sampleMap.clear();
    }

    for (int i = 1; i <= CHANNELCOUNT.get(this.commandSet); i++)
    {
      try
      {
        ThermometerSample newSample = new ThermometerSample(i);
        newSample.setTemperature(getTemperature(in, out, newSample.getChannel()));
        newSample.setTime(System.currentTimeMillis());
        
        synchronized (this.sampleMap)
        {
          this.sampleMap.put(newSample.getChannel(), newSample);
        }

        LOG.trace(newSample.toString());
      }
      catch (ChannelMismatchException e)
      {
        LOG.warn(String.format("Channel %d: %s. Reconnecting.", i, e.getMessage()));

        reconnect();

        return;
      }
      catch (final IOException e)
      {
        LOG.debug(String.format("Channel %d: %s", i, e.getMessage()));
      }
    }

    // Fails only when every channel failed; one good channel is enough.
    if (this.sampleMap.isEmpty())
    {
      throw new IOException("Unable to obtain thermometer readings");
    }
  }

  private double getTemperature(final BufferedReader in, final PrintWriter out, final int channel)
      throws IOException
  {
    switch (this.commandSet)
    {
      case COMMAND_SET_FLUKE_1594A:
        return getFluke1594ATemperature(in, out, channel);
      case COMMAND_SET_FLUKE_1590:
        return getFluke1590Temperature(in, out, channel);
      // An empty or unknown command set raises an unchecked exception, which the `IOException`
      // handlers in `updateSample` do not catch.
      default:
        throw new IllegalArgumentException("Unknown command set");
    }
  }
  
  private double getFluke1594ATemperature(final BufferedReader in, final PrintWriter out, final int channel) throws IOException
  {
    String command = FLUKE_1594A_COMMAND_TEMPERATURE + channel;

    String response = read(command, in, out);
    int discarded = 0;

    // Each mismatch reads the next pending line without resending the command. For example,
    // replies for channels 4, 4, 4, 4 when asking for 1 discard three lines and rethrow on the
    // fourth.
    while (true)
    {
      try
      {
        return extractDoubleFromFluke159AResponse(response, channel);
      }
      catch (final ChannelMismatchException e)
      {
        if (discarded == MAX_LATE_REPLIES_TO_DISCARD)
        {
          throw e;
        }

        LOG.warn(String.format("Channel %d: discarding a late reply, %s", channel, e.getMessage()));
        response = readResponse(in);
        
        ++discarded;
      }
    }
  }
  
  private double getFluke1590Temperature(final BufferedReader in, final PrintWriter out, final int channel) throws IOException
  {
    String command = FLUKE_1590_COMMAND_TEMPERATURE.replace("?", Integer.toString(channel));

    final String response = read(command, in, out);
    return extractDoubleFromFluke1590Response(response, channel);
  }

  /**
   * Hands out a copy so callers cannot change the cached sample. An unread channel yields a sample
   * with this channel number, NaN temperature and time 0.
   */
  public ThermometerSample getSample(final int channel)
  {
    synchronized (this.sampleMap)
    {
      ThermometerSample sample = this.sampleMap.get(channel);
      
      if (sample == null)
      {
        return new ThermometerSample(channel); // invalid sample
      }
      
      return new ThermometerSample(sample);
    }
  }
  
  /**
   * Keeps every channel key present but replaces each reading with a NaN sample stamped with the
   * current time; an empty map stays empty.
   */
  @Override
  protected void generateEmptySample()
  {
    synchronized (this.sampleMap)
    {
      for (Map.Entry<Integer, ThermometerSample> entry : this.sampleMap.entrySet())
      {
        ThermometerSample ts = new ThermometerSample(entry.getKey());
        ts.setTime(System.currentTimeMillis());
        
        entry.setValue(ts);
      }
    }
  }

  /**
   * Extends `IOException` so it can pass through the `throws IOException` signatures while still
   * being caught separately where a mismatch needs different handling.
   */
  private static final class ChannelMismatchException extends IOException
  {
    private static final long serialVersionUID = 1L;

    ChannelMismatchException(final String message)
    {
      super(message);
    }
  }
}
