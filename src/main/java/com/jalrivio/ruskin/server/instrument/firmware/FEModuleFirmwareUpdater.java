package com.jalrivio.ruskin.server.instrument.firmware;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.data.FirmwareData;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Updates firmware on a front-end module addressed over the instrument's serial link. The module
 * runs its bootloader at address 4 and its application at moduleAddress.
 */
public class FEModuleFirmwareUpdater extends SerialFirmwareUpdater {

	private static final Logger LOG = Logger.getLogger(FEModuleFirmwareUpdater.class);

	//Commands
	private static final byte CMD_MODULE_WRITE_BLOCK = 0x12;
	
	//Fields
	private int moduleAddress = 0; 

// Constructors------------------------------------------------------------------------------------------------------------	
	public FEModuleFirmwareUpdater(ICoreInstrument instrument, int moduleAddress, FirmwareImage firmwareImage) {
		super(instrument, firmwareImage);
		// With a null instrument the transport stays unset here and flash() detects one instead.
		if(instrument!=null)
		transport = (RS232Transport) instrument.getTransport();
		this.moduleAddress=moduleAddress;
	}


//Basic Communication -------------------------------------------------------------------------------------------------	
	@Override
	protected byte[] createMemorySubBlockTransmissionData(int address, byte[] data)
	{
		// Payload layout: 3-byte little-endian address, 2-byte little-endian length, then the
		// data, with a CRC appended. For example, address 0x012345 with 512 bytes gives 45 23 01
		// 00 02.
		byte[] bytes = new byte[5 + data.length];
		bytes[0]=(byte) ((address>>0)&0xFF);
		bytes[1]=(byte) ((address>>8)&0xFF);
		bytes[2]=(byte) ((address>>16)&0xFF);
		bytes[3]=(byte) ((data.length>>0)&0xFF);
		bytes[4]=(byte) ((data.length>>8)&0xFF);
		System.arraycopy(data, 0, bytes, 5, data.length);
		return CRC16CCITT.addReverseCRC(bytes);
	}
	
	@Override
	public void flash() throws InterruptedException, IOException {
		//OK, lets try to get a transport...
		if(transport ==null)
			transport = detectTransport();
		// Detection may still leave transport null, and performUpgrade reports that as a failure.
		updateStatus(UpdateState.INITIALISING);
		LOG.info(getStatus());
		performUpgrade();
	}


	/**
	 * Sends command 0x08 and waits up to 1000 ms for a reply. An empty reply means no module
	 * answered, and the caller gets an empty map.
	 */
	private Map<String,String> getModuleDetails(int address)
	{
		byte[] parameters = new byte[0];
		byte[] packet = createPacket((byte) address, (byte) 0x08, parameters);
		transmitPacket(packet);
		String deviceInfo = this.transport.getPortIO().readFEPacket(1000, true);
		if(deviceInfo.isEmpty())
		{
			LOG.error("No module detected at address: " + address);
			return Collections.emptyMap();
		}
		else
		{
			LOG.info("Detected module: " + deviceInfo);
			return getModuleMapFromResponse(deviceInfo,address);
		}
		
	}
	
	//TODO: Need to do a check on the structure of the string recived.  e.g. NAME=xxx,VER=yyy, MOD=zzz 
	protected static Map<String,String> getModuleMapFromResponse(String s,int address)
	{

		// Null or empty input and any entry lacking '=' all give an empty map, so callers treat a
		// malformed reply the same as no module.
		if(s==null || s.isEmpty())
			return Collections.emptyMap();
		Map<String,String> map = new HashMap<String,String>();
		for (String entry: s.split(",")){
			String[] keyValue = entry.split("=");
			if (keyValue.length<2){
				LOG.error("Invalid module parameter on address " + address);
				if( keyValue.length != 0)
					LOG.error("Invalid module parameter for " + keyValue[0].trim());
				return Collections.emptyMap();
			}
			// Only the first two '=' parts are kept, so "A=b=c" maps A to b. A duplicate key keeps
			// its last value.
			map.put(keyValue[0].trim(), keyValue[1].trim());
		}
		return map;
	}


	
	/**
	 * Order matters: it refuses to start if another module is already in BSL mode at address 4,
	 * then switches this module to BSL, writes, and finally clears the flag at address 4 and
	 * queries the module again.
	 */
	@Override
	protected void performUpgrade() throws IOException
	{
		updateProgress(0);
		if(transport==null)
		{
			updateStatus(UpdateState.FAILED);
			throw new IOException("Unable to find instrument");
		}
		
		

		//Create handler so we can wake logger up
		this.handler = new L2CommandHandler(transport.getPortIO());
		
		//Check to see if there is not already a module that is in BSL mode
		checkForMultipleModulesinBSLMode();
				
		//Attempt to put module into BSL mode
		try{
			// A failure here is rethrown with FINAL_STAGE_ERROR, which replaces the FAILED status
			// that putModuleInBSLMode may already have set.
			putModuleInBSLMode();
		}
		catch(IOException e)
		{
			error = String.format("Could not detect module. Cause: %s", e.getMessage());
			updateStatus(UpdateState.FINAL_STAGE_ERROR);
			throw new IOException(error);
		}
		
		//If here, we are in BSL mode and ready to write
		updateStatus(UpdateState.WRITING);
		updateProgress(30);
		LOG.info(getStatus());
		writeFirmware();
		
		//If here, writing was successful and we are ready to reset the module
		updateStatus(UpdateState.RESET);
		LOG.info(getStatus());
		// Progress restarts at 0 for the reset phase. setBootloaderFlag then moves it through 20
		// and 50.
		updateProgress(0);
		setBootloaderFlag(4,false);
		// The result is only logged; an absent module here does not fail the update.
		getModuleDetails(moduleAddress);
		updateStatus(UpdateState.FINAL_STAGE_SUCCESS);
		updateProgress(100);
		LOG.info(getStatus());
	
}

	/**
	 * A module already in BSL mode answers only at address 4. So address 4 is tried when the
	 * module's own address is silent, and the flag is written to whichever address answered.
	 */
	private void putModuleInBSLMode() throws IOException
	{
		//First look for the module running in application mode at its own address
		Map<String,String> mapDetails = getModuleDetails(moduleAddress);
		
		if (mapDetails.isEmpty())
		{
			//We a couple of options here...it could be that the board isn't there if we are in this state, or it might be that the board is in BSL mode already
			mapDetails = getModuleDetails(4);
			if (mapDetails.isEmpty())
			{
				//If here, then the module is no there at all
				updateStatus(UpdateState.FAILED);
				throw new IOException("Unable to put module in BSL mode");
			}
			else
			{
				//If here, then board is already in BSL mode, so we don't need to reset it to get it in BSL mode...but we might need to do it to get it out if writing was successful
	
			    setBootloaderFlag(4,true);
			}
		}			
		else
		{
			//If here, we have found the board running in application mode, but it should be running in BSL mode
			setBootloaderFlag(moduleAddress,true);
		}
		updateProgress(10);
	}



	
	/**
	 * The 500 ms pause gives the board time to restart. An interrupt ends the pause early and
	 * restores the interrupt flag.
	 */
	void resetBoard(int address)
	{
		byte[] parameters = new byte[0];
		byte[] packet = createPacket((byte) address, (byte) 0x00, parameters);
		
		transmitPacket(packet);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			LOG.error(e.getMessage(), e);
			Thread.currentThread().interrupt(); 
		}
			
	}
	
	private void setBootloaderFlag(int address, boolean bBootLoaderFlag) throws IOException
	{
			byte[] packet;

			byte[] parameters = new byte[1];
			// 0xAA enters bootloader mode and 0x55 leaves it. The acknowledgement is expected to
			// be 6 bytes.
			parameters[0] = (bBootLoaderFlag==true)?(byte) 0xAA:(byte) 0x55;
			packet = createPacket((byte) address, (byte) 0x13, parameters);
			try {
				// Wait for the acknowledgement of the flag command
				transmitAndCheck(packet, 6);
			} catch (IOException e) {
				error = "Failed to switch to firmware mode from bootloader mode. "+ e.getMessage();
				LOG.error(error);
				updateStatus(UpdateState.FAILED);
				throw new IOException(error);
			}

			updateProgress(20);
				
			//Need to reset to actually set the flag in instrument
			resetBoard(address);
			updateProgress(50);

		}
	
	
	@Override
	protected void transmitAndCheck(byte[] packet, int rxLength) throws IOException {
		// Tries the packet twice, allowing up to 5000 ms each, and accepts only a reply of exactly
		// rxLength. Otherwise it throws an IOException.
		final int retryLimit=2;
		for (int i=0; i<retryLimit; i++)
		{
			transmitPacket(packet);
			//Read Response
			char[] response = this.transport.getPortIO().readFixedLengthCharArray(rxLength, 5000,true);
			if(response==null ||  response.length==0)
			{
				LOG.debug("Didn't receive response....trying again");
			}   
			else if(response.length != rxLength)
			{
				LOG.debug(String.format("Only recived %d bytes when I was expecting %d....trying again", response.length, rxLength));
			}
			else
				return;
		}
		error = "Time out getting response";
		LOG.error(error);
		throw new IOException(error);
	}
	
	
	/**
	 * handler must be set before the first call, which performUpgrade does.
	 */
	@Override
	protected void transmitPacket(byte[] packet)
	{		
		//Wake up the logger	
		handler.wakeUp();
		int txLength;
		int ptr=0;
		while(ptr<packet.length)
		{
			txLength=(ptr+chunkSize)>packet.length?packet.length-ptr:chunkSize;
			byte[] buffer=new byte[txLength];
			System.arraycopy(packet, ptr, buffer, 0, txLength);
			this.transport.getPortIO().transmit(buffer);
			ptr+=txLength;
			try {
				// Paces chunks at about 1920 bytes per second, roughly the byte rate of 19200 baud
				// with 10 bits per byte. For example, a 64-byte chunk waits 33 ms.
				Thread.sleep(buffer.length*1000/1920);
			} catch (InterruptedException e) {
				LOG.error(e.getMessage(), e);
				Thread.currentThread().interrupt(); 
			}
		}
	}	
	

	@Override
	protected void writeFirmware() throws IOException
	{
		// bytesWritten is not reset here, so percentages assume it starts at zero for this
		// updater.
		totalBytesToWrite = getTotalSizeOfMemoryImage();
		for (FirmwareData memoryBlock : firmwareImage.getFirmware())
		{
			LOG.info("WRITE: 0x"+Integer.toHexString(memoryBlock.getAddress()).toUpperCase());
			writeMemoryBlock(memoryBlock);
		}
	}
	
	
	
	@Override	
	protected void writeMemoryBlock(FirmwareData memoryBlock) throws IOException
	{
		byte[] parameters;
		byte[] packet;
		int pp=0;
		long time=0;
		while(pp<memoryBlock.getData().length)
		{
			//Segregate data in blocks of 512 bytes
			int len=(memoryBlock.getData().length-pp)<512?(memoryBlock.getData().length-pp):512;
			byte[] block = Arrays.copyOfRange(memoryBlock.getData(), pp, pp+len);
			
			int n = memoryBlock.getAddress()+pp;
			parameters=createMemorySubBlockTransmissionData(n, block);
			// The module is addressed at its BSL address while writing
			packet = createPacket((byte)4, CMD_MODULE_WRITE_BLOCK, parameters);
			try
			{
				// The write acknowledgement is expected to be 9 bytes.
				transmitAndCheck(packet, 9);
			}
			catch(IOException e)
			{
				error = String.format("Failed to write memory block 0x%s. Cause: %s", Integer.toHexString(memoryBlock.getAddress()).toUpperCase(), e.getMessage() );
				LOG.error(error);
				updateStatus(UpdateState.FAILED);
				throw new IOException(error);
			}
			pp += block.length;
			bytesWritten += block.length;
			updateProgress(bytesWritten*100/totalBytesToWrite);
			// time starts at 0, so the first sub-block always logs. After that a log line appears
			// at most every 5 s.
			if(System.currentTimeMillis()-time>5000)
			{
				LOG.info("Writing "+getProgress()+"% complete");
				time=System.currentTimeMillis();
			}
		}
		LOG.info("Writing "+getProgress()+"% complete");
	}
	
	private void checkForMultipleModulesinBSLMode() throws IOException
	{
		// When moduleAddress is 4 this check is skipped, because that module is meant to answer
		// there.
		if(moduleAddress!=4) {
			Map<String,String> mapDetails = getModuleDetails(4);
			if (!mapDetails.isEmpty()) {
				updateStatus(UpdateState.FAILED); 
				throw new IOException("There is already a module in BSL mode: " + mapDetails.toString());
			}
		}
	}
}
