package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import org.apache.log4j.Logger;

/**
 * Background download of the logger's memory into instrument.memoryBuffer, one chunk per command,
 * with progress and time remaining readable from other threads while it runs.
 */
public class SerialInstrumentDataDownloadThread extends Thread
{
	private static final Logger LOG = Logger.getLogger(SerialInstrumentDataDownloadThread.class);
	
	private int downloadprogress_bytes = 0;
	private Double downloadprogress_percent = 0.0;
	private final RBRPhysicalLogger instrument;
	private Integer downloadtimeremaining = Integer.MAX_VALUE;
	private int amountOfData = 0;
	private long downloadStarted;
	private boolean failed = false;
	private Integer normalBaud = null;
	
	private boolean stop;
	
	public SerialInstrumentDataDownloadThread(RBRPhysicalLogger physicalLogger)
	{
		super("SerialInstrumentDataDownloadThread");
		instrument = physicalLogger;
	}
	
	public Double getDownloadProgress() throws InstrCommException
	{
		// Throws only while the download has failed and was not stopped by the user; a user stop
		// reports 0.0 instead of an error.
		if(failed & !instrument.stopDownloading)
		{
			LOG.error("Download incomplete");
			throw new InstrCommException("Data download failed");
		}
		
		if(instrument.stopDownloading == true)
		{
			downloadprogress_percent = 0.0;
		}

		return downloadprogress_percent;
	}
	
	/**
	 * Returns true on failure, so the result can be assigned straight to the failed flag.
	 * normalBaud is saved first so revertBaud can restore it.
	 */
	public boolean increaseBaud()
	{
		if(instrument.getTransport().supportsVariableBaud())
		{
			normalBaud = ((RS232Transport)instrument.getTransport()).getBaud();
			
			boolean failed = false;
			
			try
			{			
				instrument.setInstrumentTempBaudRate(Baudrates.BAUD_MAX.getBaud());
				LOG.info("D/L Baud rate: " + ((RS232Transport)instrument.getTransport()).getBaud());
			}
			catch(RBRIllegalArgumentException e)
			{
				LOG.error("Unable to switch Baud rate to maximal Baud rate for downloading. Continue at default rate.");
				failed = true;
			}
			catch(InstrCommException e)
			{
				LOG.error("Unable to talk to logger");
				failed = true;
			}

			return failed;
		}
		else
		{
			LOG.error("Transpor does not support vairableBaud so we are not increasing the baud");
			return true;
		}
	}
	
    /**
     * Unlike getDownloadProgress, this throws on failure even after a user stop.
     */
    public Integer reportDownloadSecondsRemaining() throws InstrCommException
    {
    	if(failed)
    	{
			LOG.error("Download failed");
    		throw new InstrCommException("Data download failed");
    	}
    	
		if(instrument.stopDownloading == true)
		{
			downloadtimeremaining = Integer.MAX_VALUE;
		}

		return downloadtimeremaining;
    }
    
    /**
     * Called after a user stop so callers see 0.0 progress and Integer.MAX_VALUE seconds remaining
     * rather than a partial figure.
     */
    protected void resetDownloadProgress()
    {
            downloadprogress_percent = 0.0;            
            downloadtimeremaining = Integer.MAX_VALUE;
    }
    
    public void revertBaud()
    {
            //check for SerialInstrument 
            if ( instrument.getTransport() instanceof RS232Transport )
            {
                    // normalBaud is only set by increaseBaud, so without a full speed download
                    // there is nothing to revert to.
                    if (normalBaud != null)
                    {
                            try
                            {			
                                    LOG.info("Reverting to baud: " + normalBaud);
                                    instrument.setInstrumentTempBaudRate(normalBaud);
                            }
                            catch(RBRIllegalArgumentException e)
                            {
        						LOG.error("Unable to switch Baud rate to maximal Baud rate for downloading. Continue at default rate.");        			
                            }
                            catch(InstrCommException e)
                            {
        						LOG.error("FIX THIS!");
                            }
                    }
                    else
                    {
                            LOG.info("Cannot revert baud - normalBaud has not yet been set");
                    }
            }
            else
            {
                    //should correct this so that the getTransport comes from a SerialInstrument class.
                    LOG.error("Unable to change baud of non-RS232 transport");
            }
    }
            
	
	
	/**
	 * Streaming is paused and the baud raised before the loop, then both are restored afterwards
	 * whatever the outcome, except when a RBRIllegalArgumentException returns early.
	 */
	@Override
	public void run()
	{
		
		LOG.info("Starting to download " + amountOfData);
		int attemptMoreData = 0;
		int attempt = 0;
		char[] chunkArray = null;
		Double TransmitTime = null;
		
		//Watch the start time
		downloadStarted = System.currentTimeMillis();

		//Disable streaming if currently enabled.
		boolean restartStreaming = false;
		
		try
		{
			if ( instrument.isStreaming() )
			{
				instrument.setStreamingEnabled(false);
				restartStreaming = true;
				
				LOG.info("Disabling streaming during download");
			}
		}
		catch ( InstrCommException e )
		{
			failed = true;
			LOG.warn("Unable to verify isStreaming");
		}
		catch (InstrCapabilityUnsupportedException e) 
		{
			LOG.error("OUCH!");
		}

		//Switch to full speed if wanted. 
		if(instrument.isFullSpeedDownload())
		{
		    LOG.info("Increasing baud for download");
			if(increaseBaud()) LOG.error("Unable to increase baud for download");
		}

		//aim to transfer about 250ms worth of data between down sync's 
		Integer currentBaud = instrument.getConnectionSpeed();
		// About 250 ms of traffic at 8 bits per byte, e.g. 115200 baud gives 0.25 * 115200 / 8 =
		// 3600 bytes.
		int chunkSize = (int) (0.25 * currentBaud) / 8;
		
		stop = false;
		downloadprogress_bytes = 0;
		
		//when the last chunk is reached, the logger is asked again (up to 5 times) whether more data has been stored that needs downloading
		
		while( downloadprogress_bytes < amountOfData
			   &
			   instrument.stopDownloading == false
			   &
			   attempt < 3 //not more than 3 attemts for checksum errors.
			   &
			   !stop
			 )
		{
			downloadprogress_percent = ((double) downloadprogress_bytes) / ( (double) amountOfData);
			
			Double timeelapsed = ( (double) System.currentTimeMillis() - downloadStarted) / 1000.0;

			// On the first pass progress is 0, so this divides by zero and gives Infinity or NaN;
			// intValue turns these into Integer.MAX_VALUE or 0.
			Double dtr = ( (1 - downloadprogress_percent) ) / (downloadprogress_percent / timeelapsed);
			
			downloadtimeremaining = dtr.intValue();
			
			//Calculate expected transmit time for command + package returned
			TransmitTime = (1.0 / (double) currentBaud) * 8 * chunkSize;
			
			// Shrinks the final chunk so it ends exactly at amountOfData; e.g. 10000 bytes with
			// 3600 byte chunks gives 3600, 3600, 2800.
			chunkSize = ( (downloadprogress_bytes + chunkSize) > amountOfData ? amountOfData-downloadprogress_bytes : chunkSize );
			
			LOG.debug("Download package size: "+ chunkSize); 
			LOG.debug("Package transmit time will be :" + TransmitTime + " secs");
			
			//Data size to download 
			try 
			{
				// Up to 5 times, when the next chunk would be the last, memory used is read again
				// because the logger may have stored more since the download began.
				if ( ( (downloadprogress_bytes + chunkSize) == amountOfData )  &  attemptMoreData < 5 )
				{
					//ask again for the memory used, since more data may still be waiting
					attemptMoreData++;
					
					// Header bytes are added so the size matches the buffer layout, which holds
					// the header plus logged data.
					int dataSize = instrument.getMemoryUsed() + instrument.capabilities[Caps.HEADERBYTES.Address()];
					
					// Grows the buffer only when the new size is at least its current length; a
					// smaller report leaves amountOfData unchanged.
					if( dataSize >= instrument.memoryBuffer.length)
					{
						//in some cases we need to check that we are asking for more data than to exist and that we need to re-allocate the buffer.
						amountOfData = dataSize;
						
						if ( (downloadprogress_bytes + chunkSize) != amountOfData )
						{
							LOG.info("Found some extra data so lets download that too " + amountOfData);
							
				      		// The copy keeps bytes already downloaded, since the new array starts
				      		// as zeros.
				      		byte[] tempArray = new byte[amountOfData];
				      		
				      		//copy the buffer to the temporary buffer
				      		for(int i = 0; i < instrument.memoryBuffer.length; i++)
				      		{
				      			tempArray[i] = instrument.memoryBuffer[i];
				      		}
				      		
				      		//re-allocate original memory Buffer with correct amount of data
				      		instrument.memoryBuffer = new byte[amountOfData];
				      		
				      		//copy from temporary buffer to new buffer to maintainbuffer
				      		for(int i = 0; i < instrument.memoryBuffer.length; i++)
				      		{
				      			instrument.memoryBuffer[i] = tempArray[i];
				      		}
						}
					}
				}
				
				//This creates an array with one more byte than we ask for, to verify we don't receive more than requested
				chunkArray = new char[chunkSize + 1];
				
				//download a chunk of data
				String start = RBRUtilities.toHexStringLSFirstLeadingZeros(downloadprogress_bytes, 4);
				String end = RBRUtilities.toHexStringLSFirstLeadingZeros((downloadprogress_bytes+chunkSize), 4);
				Integer n = chunkSize + 1; // READ MORE BYTES TO ALLOW US TO
										   // VERIFY WE ARENT
										   // MISSING GETTING MORE STUFF THAN
										   // WE SHOULD

				chunkArray = instrument.commandhandler.command_I(start, end, n, 1000);

				if (attempt > 0)
				{
					LOG.warn("****************************************Read package - Trial: "+ attempt);
				}
				
				LOG.debug("Download byte: " +downloadprogress_bytes+" to "+(downloadprogress_bytes+chunkSize));

				if ( !RBRUtilities.checksum_check_SingleByte(chunkArray) )
				{
					LOG.warn("*************************************** CHECKSUM error during data download: Start address: " + downloadprogress_bytes + " Stop address: "+ (downloadprogress_bytes+chunkSize)	);
					chunkArray = null;
					attempt++;
					// Offsets the increment at the end of the loop so the same chunk is read
					// again.
					downloadprogress_bytes -= chunkSize;
				} else
				{
					attempt = 0;
				}
			}
			catch (InstrCommException e)
			{
				chunkArray = null;
				attempt++;
				downloadprogress_bytes -= chunkSize;
				LOG.error("Exception: "+e.getMessage());
				LOG.error("Read package again - Trial: "+ attempt +" at Baud " + currentBaud);
			}
			catch (RBRIllegalArgumentException e)
			{
				failed = true;
				LOG.error("PROBLEM IN DOWNLOAD");
				return;
			}
			
			// Three failed reads of one chunk in a row end the download; any good read resets the
			// count to 0.
			if (attempt >= 3)
			{
				LOG.error("Tried to download package " + downloadprogress_bytes+ " to "+(downloadprogress_bytes+chunkSize)+" 3 times. Will terminate download!");
				failed = true;
				break;
			}
			
			if( instrument.stopDownloading == true)
			{
				LOG.info("Download halted by user request");
				failed = true;
				break;
			}
			

				
			//Finish by adding results to buffer
			if( chunkArray != null)
			{
				for (int x = 0; x < chunkSize & !instrument.stopDownloading; x++)
				{
					// Only chunkSize bytes are copied; the extra byte read is not stored.
					instrument.memoryBuffer[downloadprogress_bytes + x] = (byte) chunkArray[x];
				}
			}
					
			downloadprogress_bytes+= chunkSize;
		}	
		
		//need to reset the progress if we got stopped by user 
		if(instrument.stopDownloading)
		{
			resetDownloadProgress();
		}
		
		// Recomputed after the loop so a completed download reports 1.0, or after a user stop the
		// fraction reached.
		downloadprogress_percent = ((double) downloadprogress_bytes) / ( (double) amountOfData);
		
      //restore the baud
      if(instrument.isFullSpeedDownload())
      {
    	  revertBaud();
      }
			
      // Restart streaming if it was on before
      if(restartStreaming)
      {
	      try
	      {
	    	  LOG.info("Re-enabling streaming after download");
	         instrument.setStreamingEnabled(true);
	      }
	      catch( InstrCapabilityUnsupportedException e )
	      {
	         e.printStackTrace();
	      }
	      catch( InstrCommException e )
	      {
	         e.printStackTrace();
	      }
      }
      
	  LOG.info("*** DOWNLOAD THREAD FINISHED *** Problem: " + failed);
		
	}
	
	public void setAmountOfDataToDownload(int num)
	{
		amountOfData = num;
	}
	
	   /**
	    * stop is also checked by the loop; stopDownload on the instrument covers the loop and the
	    * copy into the buffer.
	    */
	   public void shutdown()
	   {
	      synchronized(this)
	      {
	         stop = true;
	      }      

	      if(instrument != null)
	      {
	    	  instrument.stopDownload();
	      }
	   }

	
	
}
