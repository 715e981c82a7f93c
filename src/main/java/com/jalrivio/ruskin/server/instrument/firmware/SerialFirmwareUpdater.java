package com.jalrivio.ruskin.server.instrument.firmware;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.data.FirmwareData;
import com.jalrivio.msp43xflash.ApplicationProperties;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Updates the firmware of an instrument through its bootloader using the
 * serial port.
 * */
public class SerialFirmwareUpdater extends FirmwareUpdateUtility {

	private static final Logger LOG = Logger.getLogger(SerialFirmwareUpdater.class);

	protected static final byte BOOTLOADER_ADDR = 0x04;

	protected static final byte CMD_MODULE_INFO = 0x08;
	protected static final byte CMD_CHANGED_BAUDRATE = 0x09;
	protected static final byte CMD_ERASE_SECTOR = 0x41;
	protected static final byte CMD_WRITE_BLOCK = 0x42;
	protected static final byte CMD_SWITCHBOOTLOADERMODE = 0x13;
	protected static final byte CMD_RESET = 0x00;

	protected static final int MEM_BLOCK_SIZE = 512;

	protected static final int PROGRAMMING_BAUD = 115200;

	protected static final byte BSL_FLAG = (byte) 0xAA;
	protected static final byte FW_FLAG = (byte) 0x55;

	protected static final byte PACKET_START_BYTE = (byte) 'S';
	protected static final byte PACKET_END_BYTE = (byte) 'E';
	protected static final byte PACKET_ESCAPE_BYTE = (byte) 'X';

	protected static final int ERASE_BLOCK_SIZE_ODO = 4096;
	protected static final int ERASE_BLOCK_SIZE_CODA = 512;
	protected static final int ODO_BSL_FWTYPE = 201;
	protected static final int ODO_FWTYPE = 200;

	private static final List<Integer> PROTECTED_ADDRESS_SPACE_INFO_D = Arrays.asList(0x1800, 0x187F);
	private static final List<Integer> PROTECTED_ADDRESS_SPACE_INFO_C = Arrays.asList(0x1880, 0x18FF);
	private static final List<Integer> PROTECTED_ADDRESS_SPACE_INFO_B = Arrays.asList(0x1900, 0x197F);
	private static final List<Integer> PROTECTED_ADDRESS_SPACE_INFO_A = Arrays.asList(0x1980, 0x19FF);

	protected static final int PROTECTED_ADDRESS_SPACE_SIZE = 128;

	private int eraseBlockSize = ERASE_BLOCK_SIZE_ODO;

	/**
	 * align a flash block address to the given size (a block)
	 * 
	 * @param address memory address
	 * @param blockSize size of a block, a power of two
	 * @return address aligned to blocksize
	 */
	private static int alignBlock(int address, int blockSize) {
		// Clears the low bits, so the result is only correct when blockSize is a power of two. For
		// example, 0x1234 with 4096 gives 0x1000, and 0x1234 with 512 gives 0x1200.
		return address & (~(blockSize - 1));
	}

	/**
	 * check whether the given address is in one of the protected information
	 * memory segments.
	 * 
	 * An erase in this area is done by sectors of size 128 bytes instead of the
	 * normal erase block size.
	 * 
	 * @param address new memory address
	 * @return true/false data has of has not to be secured
	 */
	private static boolean isInProtected128BArea(int address) {

		// The four ranges run together from 0x1800 to 0x19FF. Both ends are inclusive, so 0x19FF
		// is protected and 0x1A00 is not.
		if (PROTECTED_ADDRESS_SPACE_INFO_A.get(0) <= address && PROTECTED_ADDRESS_SPACE_INFO_A.get(1) >= address
			|| PROTECTED_ADDRESS_SPACE_INFO_B.get(0) <= address && PROTECTED_ADDRESS_SPACE_INFO_B.get(1) >= address
			|| PROTECTED_ADDRESS_SPACE_INFO_C.get(0) <= address && PROTECTED_ADDRESS_SPACE_INFO_C.get(1) >= address
			|| PROTECTED_ADDRESS_SPACE_INFO_D.get(0) <= address && PROTECTED_ADDRESS_SPACE_INFO_D.get(1) >= address) {
			return true;
		}
		return false;
	}

	/**
	 * Regular expression to get a response from an instrument
	 */
	protected static final String RECEIVE_EXPRESSION = "(.*)\r\n";

	/**
	 * Available baud rates for serial communication
	 */
	private static final int[] DEVICE_BAUDS = BaudUtility.SERIAL_FW_UPDATE_BAUDS_ARRAY;

	protected L2CommandHandler handler;

	protected int deviceCurrentBaud = 19200;
	protected int bytesWritten = 0;
	protected int totalBytesToWrite = 0;
	protected int chunkSize = 100;
	protected RS232Transport transport;

	public SerialFirmwareUpdater(ICoreInstrument instrument, FirmwareImage firmwareImage) {
		super(firmwareImage);

		// With a null instrument the transport stays null, and flash() will search for one.
		if (instrument != null) {
			// The cast fails at run time unless the instrument uses a serial transport.
			this.transport = (RS232Transport) instrument.getTransport();
		}
	}

	public SerialFirmwareUpdater(ITransport transport, FirmwareImage firmwareImage) {
		super(firmwareImage);
		this.transport = (RS232Transport) transport;
	}

	public SerialFirmwareUpdater(FirmwareImage firmwareImage) {
		super(firmwareImage);
	}

	/**
	 * Instruct the instrument to use a baud rate
	 * 
	 * @param baudrate baud rate to use
	 */
	private void changeFEBaudrate(int baudrate) {

		// Get the baudrate bytes, endians will be wrong, i.e. msb at lsb and
		// lsb at msb
		byte[] data = ByteBuffer.allocate(4).putInt(Integer.reverseBytes(baudrate)).array();
		// determine the correct bytes to send to the instrument to instruct it
		// to change baud rate
		byte[] packet = createPacket(BOOTLOADER_ADDR, CMD_CHANGED_BAUDRATE, data);
		transmitPacket(packet);
		// give the MSP430 time to switch baudrates
		sleep(100);
	}

	/**
	 * Request basic info from the base
	 * 
	 * @throws IOException if there is a problem transmitting the data or the
	 *             instrument does not respond
	 */
	private void getInfo() throws IOException {

		byte[] data = new byte[0];
		byte[] packet = createPacket(BOOTLOADER_ADDR, CMD_MODULE_INFO, data);

		try {
			transmitAndCheck(packet, 10);
		} catch (IOException e) {
			error = String.format("Failed to identify instrumente. Cause: %s", e.getMessage());
			LOG.error(error);
			updateStatus(UpdateState.FAILED);
			throw new IOException(error);
		}
	}

	/**
	 * Tries to change the base and FE to the default programming baud of
	 * 115200.
	 * 
	 * @return true if the transport baud could be changed, false otherwise
	 */
	private boolean changeToDefaultBaud() {
		changeFEBaudrate(SerialFirmwareUpdater.PROGRAMMING_BAUD);
		return changeTransportBaud(SerialFirmwareUpdater.PROGRAMMING_BAUD);
	}

	/**
	 * Change the baud rate on the transport
	 * 
	 * @param baud being changed to
	 * @return true if able to change false otherwise
	 */
	private boolean changeTransportBaud(int baud) {
		try {
			transport.setBaud(baud);
		} catch (IOException e) {
			LOG.error(e.getMessage());
			error = "Failed to change the baud rate";
			return false;
		}
		sleep(100);
		return true;
	}

	/**
	 * Build the payload for a block write: address, length, data and CRC
	 */
	protected byte[] createMemorySubBlockTransmissionData(int memoryAddress, byte[] memoryBlock) {
		// allocate a byte array to hold the address, length and data
		byte[] packet = new byte[6 + memoryBlock.length];
		// write the address to the first 4 array elements.
		// i.e the memory address
		packet[0] = (byte) ((memoryAddress >> 0) & 0xFF);
		packet[1] = (byte) ((memoryAddress >> 8) & 0xFF);
		packet[2] = (byte) ((memoryAddress >> 16) & 0xFF);
		packet[3] = (byte) ((memoryAddress >> 24) & 0xFF);
		// write the length, or number of bytes being sent to the next
		// two array elements
		packet[4] = (byte) ((memoryBlock.length >> 0) & 0xFF);
		packet[5] = (byte) ((memoryBlock.length >> 8) & 0xFF);
		System.arraycopy(memoryBlock, 0, packet, 6, memoryBlock.length);
		// use the checksum helper class to add a checksum to the end of the
		// data.
		return CRC16CCITT.addReverseCRC(packet);
	}

	/**
	 * Create a packet for sending information over serial
	 * 
	 * @param address address in bytes of component being contacted
	 * @param command command in bytes for component being contacted
	 * @param data data in bytes to be transmitted to the component
	 * @return data wrapped in byte array to form a packet
	 */
	protected byte[] createPacket(byte address, byte command, byte[] data) {
		// allocate a byte array to hold the data after it's prepared
		// the data is going to take up the size of the array passed, plus a
		// start of frame byte, address and command byte, a checksum byte and
		// an end of frame byte.

		int packetsize = data.length + 2 + 3;

		// determine how many escape bytes might be needed and allocate that
		// much extra space

		if ((address == PACKET_START_BYTE) || (address == PACKET_END_BYTE) || (address == PACKET_ESCAPE_BYTE)) {
			packetsize++;
		}

		for (byte current : data) {

			if ((current == PACKET_START_BYTE) || (current == PACKET_END_BYTE) || (current == PACKET_ESCAPE_BYTE)) {
				packetsize++;
			}
		}

		// Create the data packet
		byte[] packet = new byte[packetsize];

		int i = 0;
		byte checksum = 0;

		// Set the start of packet byte
		packet[i++] = PACKET_START_BYTE;

		if ((address == PACKET_START_BYTE) || (address == PACKET_END_BYTE) || (address == PACKET_ESCAPE_BYTE)) {
			// escape the address byte
			packet[i++] = PACKET_ESCAPE_BYTE;
			// An escaped byte is sent as the escape marker followed by the byte plus 0x20. For
			// example, 'S' (0x53) goes out as 'X' then 0x73.
			packet[i++] = (byte) (address + 0x20);
		} else {
			packet[i++] = address;
		}

		checksum += address;

		// Set the command byte
		packet[i++] = command;
		checksum += command;

		for (byte currentByte : data) {
			if ((currentByte == PACKET_START_BYTE) || (currentByte == PACKET_END_BYTE)
					|| (currentByte == PACKET_ESCAPE_BYTE)) {
				packet[i++] = PACKET_ESCAPE_BYTE;
				packet[i++] = (byte) (currentByte + 0x20);
			} else {
				packet[i++] = currentByte;
			}
			checksum += currentByte;
		}

		// calculate the checksum and if it's equal to a special char, escape
		// it!
		checksum = (byte) (-91 - checksum);

		// Escaping the checksum adds a byte the size estimate above did not count, so the array is
		// grown by one here. Without the copy, writing the end byte would overflow.
		if ((checksum == PACKET_START_BYTE) || (checksum == PACKET_END_BYTE) || (checksum == PACKET_ESCAPE_BYTE)) {
			packet[i++] = PACKET_ESCAPE_BYTE;
			checksum += 0x20;
			packetsize++;
			packet = Arrays.copyOf(packet, packetsize);
		}

		// set the checksum
		packet[i++] = checksum;
		// append the end of packet byte
		packet[i] = PACKET_END_BYTE;
		return packet;
	}

	/**
	 * Try to detect the BSL at different bauds
	 * 
	 * @throws IOException if the bsl could not be detected
	 */
	private void detectBSL() throws IOException {
		for (int baud : DEVICE_BAUDS) {
			changeTransportBaud(baud);
			if (isBSLDetected()) {
				deviceCurrentBaud = baud;
				return;
			}
		}
		updateStatus(UpdateState.FAILED);
		throw new IOException("Unable to detect instrument");
	}

	/**
	 * Try to detect the BSL at a baud
	 * 
	 * @param baud to look on
	 * @return true if the BSL was detected false otherwise
	 */
	private boolean detectBSL(int baud) {
		changeTransportBaud(baud);
		if (isBSLDetected()) {
			deviceCurrentBaud = baud;
			return true;
		}
		return false;
	}

	/**
	 * Try to detect the BSL on the transport at different bauds
	 * 
	 * @param t transport to look on
	 * @return true if the BSL was detected false otherwise
	 */
	private boolean detectBSL(RS232Transport t) {
		for (int baud : DEVICE_BAUDS) {
			try {
				t.setBaud(baud);
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
			if (isBSLDetected()) {
				deviceCurrentBaud = baud;
				return true;
			}
		}
		return false;
	}

	/**
	 * Try to detect the FW on the transport at different bauds
	 * 
	 * @return true if the instrument was detected false otherwise
	 */
	private boolean detectInstrument() {
		for (int baud : DEVICE_BAUDS) {
			try {
				transport.setBaud(baud);
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
			if (isInstrumentDetected()) {
				deviceCurrentBaud = baud;
				return true;
			}
		}
		return false;
	}

	protected RS232Transport detectTransport() throws IOException {
		Set<ITransport> transports = RBRManager.getInstance().getTransports();
		for (ITransport t : transports) {
			if (t.isBlacklisted()) {
				continue;
			}

			if (t.getInstrument() == null) {
				// This transport has no instrument associated with it
				if (t instanceof RS232Transport) {
					// Sets transport and handler before probing, because detectBSL reads through
					// them.
					transport = (RS232Transport) t;
					handler = new L2CommandHandler(t.getPortIO());
					if (detectBSL((RS232Transport) t)) {
						return (RS232Transport) t;
					}
				}
			}
		}
		// Reached when no free serial transport answers as a bootloader.
		updateStatus("The logger is in BSL mode now");
		throw new IOException("Failed to find instrument");
	}

	/**
	 * Erase a sector of the device
	 * 
	 * @param address of the component to erase
	 * @param memoryAddress of the block
	 * @throws IOException if the erase did not complete properly
	 */
	private void eraseSector(byte address, int memoryAddress) throws IOException {

		// Sends the address least significant byte first, with a reversed CRC appended, before
		// framing.
		byte[] data = ByteBuffer.allocate(4).putInt(Integer.reverseBytes(memoryAddress)).array();
		byte[] packet = createPacket(address, CMD_ERASE_SECTOR, CRC16CCITT.addReverseCRC(data));

		try {
			transmitAndCheck(packet, 9);
		} catch (IOException e) {
			error = String.format("Failed to erase block 0x%s. Cause: %s",
				Integer.toHexString(memoryAddress).toUpperCase(), e.getMessage());
			LOG.error(error);
			updateStatus(UpdateState.FAILED);
			throw new IOException(error);
		}
	}

	/**
	 * Erase all the blocks in the memory image
	 * 
	 * @throws IOException if there was an issue erasing the device
	 */
	private void eraseSectors() throws IOException {

		updateStatus(UpdateState.ERASING);
		LOG.info(getStatus());

		List<Integer> sectors = getEraseSectors(eraseBlockSize);
		int count = 1;
		long lastTime = 0;
		for (Integer sector : sectors) {
			eraseSector(BOOTLOADER_ADDR, sector.intValue());
			// Percentage of sectors erased so far. It assumes the list is not empty.
			updateProgress(count * 100 / sectors.size());
			if (System.currentTimeMillis() - lastTime > 3000) {
				LOG.info(String.format("Erasing %d%% complete", getProgress()));
				lastTime = System.currentTimeMillis();
			}
			count++;
		}
		LOG.info(String.format("Erasing %d%% complete", getProgress()));
	}

	@Override
	public void flash() throws InterruptedException, IOException {

		if (transport == null) {
			transport = detectTransport();
		}

		updateStatus(UpdateState.INITIALISING);
		LOG.info(getStatus());
		// Progress is set to 40 before the erase phase, which then resets it from its own count.
		updateProgress(40);
		performUpgrade();
	}

	/**
	 * @param eraseSize in bytes
	 * @return start addresses of the sectors to erase for the firmware image
	 */
	public List<Integer> getEraseSectors(int eraseSize) {
		List<Integer> sectors = new ArrayList<Integer>();
		for (FirmwareData data : firmwareImage.getFirmware()) {
			int currentAddress = data.getAddress();
			int maxSize = data.getAddress() + data.getData().length;

			while (currentAddress < maxSize) {
				int sector;
				if (isInProtected128BArea(currentAddress)) {
					sector = alignBlock(currentAddress, PROTECTED_ADDRESS_SPACE_SIZE);

					// Segments can share a sector, so duplicates are skipped to avoid erasing the
					// same sector twice.
					if (!sectors.contains(sector)) {
						sectors.add(sector);
					}
					// Moves on to the next 128-byte sector, so the rest of the segment is walked too.
					currentAddress = sector + PROTECTED_ADDRESS_SPACE_SIZE;
					continue;
				} else {
					sector = alignBlock(currentAddress, eraseSize);
				}

				if (!sectors.contains(sector)) {
					sectors.add(sector);
				}
				// Moves to the next sector start rather than the current address plus eraseSize,
				// so an unaligned start does not skip a sector. For example, with 4096: 0x4100
				// aligns to 0x4000, then the next address is 0x5000.
				currentAddress = sector + eraseSize;
			}
		}
		return sectors;
	}

	@Override
	public String getFlashUtilityString() throws InterruptedException, IOException {
		return "L2Flash = v" + ApplicationProperties.getVersion().get().split("-")[0];
	}

	/**
	 * Calculate the total size of the memory image
	 * 
	 * @return total size of the memory image
	 */
	public int getTotalSizeOfMemoryImage() {
		int size = 0;
		for (FirmwareData data : firmwareImage.getFirmware()) {
			size += data.getData().length;
		}
		return size;
	}

	/**
	 * Attempt to determine if the instrument is in BSL mode. This is done by
	 * requesting 'id' from the instrument and seeing what type is returned
	 * 
	 * @return true if the instrument is in BSL mode, false otherwise
	 */
	private boolean isBSLDetected() {

		Map<String, String> parts = null;
		int attempt = 0;
		// Up to three tries. A failed read leaves parts null, which is then treated as no
		// bootloader found.
		while (attempt++ < 3) {
			try {
				wakeUp();
				String response = handler.readValueFromLogger("id", RECEIVE_EXPRESSION, 2);
				parts = handler.parseKeyValuesFromResponse("id", response);
				break;
			} catch (InstrCommException e) {
				LOG.error(e.getMessage());
			}
		}

		if (parts == null || !parts.containsKey("fwtype")) {
			transport.getPortIO().purgeReceiver();
			return false;
		}
		int fwType = Integer.parseInt(parts.get("fwtype"));
		// The erase size is taken from any instrument that reports fwtype, even one that is not a
		// bootloader. A later successful detection overwrites it.
		this.eraseBlockSize = getEraseBlockSize(fwType);

		return isBSLType(fwType);
	}

	/**
	 * Determine the sector erase size for the fwType
	 * 
	 * @param fwType to determine sector erase size of
	 * @return sector erase size for the fwType
	 */
	private int getEraseBlockSize(int fwType) {
		if (isODO(fwType)) {
			return ERASE_BLOCK_SIZE_ODO;
		} else {
			return ERASE_BLOCK_SIZE_CODA;
		}
	}

	/**
	 * Determine if the fwType is a BSL type
	 * 
	 * @param type to determine if BSL
	 * @return true if the fwType is a BSL type false otherwise
	 */
	private boolean isBSLType(int type) {
		if (type == FirmwareType.BSL_SERIAL.getTypeInteger()
				|| type == FirmwareType.SL3_SERIAL_BOOTLOADER.getTypeInteger()) {
			return true;
		}
		return false;
	}

	/**
	 * Determine if the fwType is that of an ODO
	 * 
	 * @param fwType to determine if ODO
	 * @return true if an ODO, false otherwise
	 */
	private boolean isODO(int fwType) {
		if (fwType == ODO_BSL_FWTYPE || fwType == ODO_FWTYPE) {
			return true;
		}
		return false;
	}

	/**
	 * Check that an instrument is present by requesting the FW type
	 * 
	 * @return true if on instrument was able to be contacted false otherwise
	 */
	private boolean isInstrumentDetected() {
		Map<String, String> parts;
		try {
			handler.wakeUp();
			String response = handler.readValueFromLogger("id", RECEIVE_EXPRESSION);
			parts = handler.parseKeyValuesFromResponse("id", response);
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			return false;
		}
		// Compares the reported fwtype text with the image's firmware type string.
		if (parts.containsKey("fwtype") && parts.get("fwtype").equals(firmwareImage.getFirmwareType())) {
			return true;
		}
		return false;
	}

	/**
	 * This method checks whether the BSL was at the incorrect baud rate and
	 * fails if it cannot be changed back
	 * 
	 * @throws IOException if a correct BSL baud rate was not found or the BSL
	 *             cannot be detected at the correct baud rate
	 */
	private void setUpProgrammingBaud() throws IOException {
		while (true) {
			// Exits once detection reports the programming baud. Each loop either sets
			// deviceCurrentBaud to PROGRAMMING_BAUD or throws.
			if (deviceCurrentBaud == PROGRAMMING_BAUD) {
				// BSL is at correct baudrate so return
				return;
			}
			// BSL is not at correct baud rate
			if (!changeToDefaultBaud()) {
				// The logger cannot change its baud rate fail
				updateStatus(UpdateState.FAILED);
				throw new IOException("Unable to change instrument to programming baud");
			}
			// Check the BSL answers at the new baud before looping
			if (!detectBSL(PROGRAMMING_BAUD)) {
				updateStatus(UpdateState.FAILED);
				throw new IOException("Unable to find instrument at programming baud");
			}
		}
	}

	/**
	 * Main upgrade sequence for base station MSP430's
	 *
	 * @throws IOException if the upgrade fails (e.g. problem
	 *             with reading/writing to the port)
	 */
	protected void performUpgrade() throws IOException {

		if (transport == null) {
			updateStatus(UpdateState.FAILED);
			throw new IOException("Unable to find instrument");
		}

		transport.stopSearchingForInstrument();
		handler = new L2CommandHandler(transport.getPortIO());
		// Order matters: the bootloader must be found at its current baud, then moved to the
		// programming baud, then erased before writing.
		detectBSL();
		setUpProgrammingBaud();
		eraseSectors();
		writeFirmware();

		// firmware write phase has finished

		// switch the instrument from bootloader mode to firmware mode
		setBootloaderFlag(false);

		resetInstrument();
		transport.startSearchingForInstrument();
		updateStatus(UpdateState.FINISHED);
		updateProgress(100);
		LOG.info(getStatus());
	}

	/**
	 * Instruct the instrument to reset
	 */
	void resetBoard() {
		byte[] data = new byte[0];
		byte[] packet = createPacket(BOOTLOADER_ADDR, CMD_RESET, data);
		transmitPacket(packet);
		// give the MSP430 time to set the flags and reset the instrument
		sleep(100);
	}

	/**
	 * Reset the instrument and try to detect the F/W at different bauds
	 */
	private void resetInstrument() {
		updateStatus(UpdateState.RESET);
		LOG.info(getStatus());
		updateProgress(0);
		updateProgress(20);
		resetBoard();
		updateProgress(50);
		// The result is ignored, so the update is reported finished even if the firmware is not
		// found after reset.
		detectInstrument();
		updateProgress(80);
	}

	/**
	 * Change BootLoader State for FE
	 * 
	 * @param runBootloader boolean of bootloader state to set
	 * @throws IOException if no response was received to verify the change
	 */
	private void setBootloaderFlag(boolean runBootloader) throws IOException {

		byte[] data = new byte[1];
		data[0] = runBootloader ? BSL_FLAG : FW_FLAG;

		byte[] packet = createPacket(BOOTLOADER_ADDR, SerialFirmwareUpdater.CMD_SWITCHBOOTLOADERMODE, data);

		try {
			transmitAndCheck(packet, 6);
		} catch (IOException e) {
			error = "Failed to switch to firmware mode from bootloader mode. " + e.getMessage();
			LOG.error(error);
			updateStatus(UpdateState.FAILED);
			throw new IOException(error);
		}
	}

	/**
	 * @param millis to sleep
	 */
	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			LOG.error(e.getMessage());
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Method to transmit a packet and check that a response is received
	 * 
	 * @param packet the data payload to send
	 * @param responseSize expected number of bytes in the response.
	 * @throws IOException
	 */
	protected void transmitAndCheck(byte[] packet, int responseSize) throws IOException {
		transmitPacket(packet);

		// Waits up to 1000 ms. Only the length of the reply is checked, not its contents.
		char[] response = transport.getPortIO().readFixedLengthCharArray(responseSize, 1000, true);

		if (response == null || response.length != responseSize) {
			error = "Time out getting response for packet transmission";
			LOG.error(error);
			throw new IOException(error);
		}
	}

	protected void transmitPacket(byte[] packet) {
		handler.wakeUp();

		// Sends in chunks of chunkSize bytes. The last chunk holds whatever remains, for example
		// 250 bytes goes out as 100, 100 and 50.
		for (int index = 0; index < packet.length;) {
			// the message is split into chunks of size chunkSize and
			// transmitted individually
			byte[] transmitChunk;
			if (index + chunkSize > packet.length) {
				transmitChunk = new byte[packet.length - index];
			} else {
				transmitChunk = new byte[chunkSize];
			}

			System.arraycopy(packet, index, transmitChunk, 0, transmitChunk.length);
			transport.getPortIO().transmit(transmitChunk);
			index = index + transmitChunk.length;
		}
	}

	private void wakeUp() {
		handler.wakeUp();
		// Drops any leftover wake-up bytes so the next reply read starts clean.
		transport.getPortIO().purgeReceiver();
	}

	/**
	 * Writes the firmware image to the base MSP430
	 *
	 * @throws IOException
	 */
	protected void writeFirmware() throws IOException {

		updateStatus(UpdateState.WRITING);
		LOG.info(getStatus());

		totalBytesToWrite = getTotalSizeOfMemoryImage();
		for (FirmwareData data : firmwareImage.getFirmware()) {
			writeMemoryBlock(data);
		}
	}

	/**
	 * @param data firmware segment to write
	 * @throws IOException
	 */
	protected void writeMemoryBlock(FirmwareData data) throws IOException {
		int index = 0;
		long lastTime = 0;

		while (index < data.getData().length) {
			int location = data.getAddress() + index;
			// when writing should not do writes across memory
			// block boundary, which is 0x200 bytes on MSP430.
			int modSizeRemaining = location % MEM_BLOCK_SIZE;
			int blockSize;
			// A location already on a 512-byte boundary is sent in chunks of
			// up to 512 bytes. Otherwise the first chunk stops at the next boundary. For example,
			// location 0x4180 sends 0x80 bytes first.
			if (modSizeRemaining == 0) {
				blockSize = data.getData().length - index < MEM_BLOCK_SIZE ? data.getData().length - index
						: MEM_BLOCK_SIZE;
			} else {
				blockSize = Math.min(MEM_BLOCK_SIZE - modSizeRemaining, data.getData().length - index);
			}
			byte[] block = Arrays.copyOfRange(data.getData(), index, index + blockSize);
			byte[] blockWCRC = createMemorySubBlockTransmissionData(location, block);
			byte[] packet = createPacket(BOOTLOADER_ADDR, CMD_WRITE_BLOCK, blockWCRC);

			try {
				transmitAndCheck(packet, 11);
			} catch (IOException e) {
				error = String.format("Failed to write memory block %d. Cause: %s", data.getAddress(), e.getMessage());
				LOG.error(error);
				updateStatus(UpdateState.FAILED);
				throw new IOException(error);
			}

			index += block.length;
			bytesWritten += block.length;

			// Progress counts bytes across all segments. totalBytesToWrite must be set first, or
			// this divides by zero.
			updateProgress((bytesWritten * 100) / totalBytesToWrite);

			if (System.currentTimeMillis() - lastTime > 5000) {
				LOG.info("Writing " + getProgress() + "% complete");
				lastTime = System.currentTimeMillis();
			}
		}
		LOG.info("Writing " + getProgress() + "% complete");
	}
}
