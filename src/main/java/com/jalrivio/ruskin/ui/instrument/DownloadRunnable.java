/*
 * Runs one logger download on a worker thread. It polls the instrument until download progress
 * reaches 100, builds a RuskinDataset from the transferred memory image and the deployment
 * settings, and waits until the dataset has a filename. It then writes either a hex data file or,
 * for a generic-card logger, an ASCII file. When a tcal option is on and upload is enabled, it
 * also uploads the dataset through a DatabaseWriter and records an immersion once the upload
 * completes. hasGenericCard and genericCardLoggerData are set while the dataset is built and then
 * decide what run does afterward, so generateDatasetFromInstrument must come before the writing
 * steps.
 */
package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.common.RBRCommonUtilities;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.RecentFileUtility;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filewriters.GenericCardASCIIDataWriter;
import com.jalrivio.ruskin.data.filewriters.HexFileDataWriter;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.HWLoggerModel;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;

public class DownloadRunnable implements Runnable {

	/*
	 * Logger
	 */

	private static final Logger LOG = Logger.getLogger(DownloadRunnable.class);



	public static final String DOWNLOAD_IN_PROGRESS = "Download in progress";

	public static final String READING = "Reading";

	public static final String APPROXIMATELY = "Approximately";

	public static final String REMAINING = "Remaining";

	public static final String COMPLETING_TRANSFER = "Completing transfer";

	public static final String PROCESSING_DATA = "Processing data";

	private ClientLoggerModel instrument;

	private RuskinDataset dataset;

	/**
	 * Holds -1 until run first reads the download percentage. The upload loop later reuses the
	 * field for the upload percentage.
	 */
	private int progress;

	private final boolean openFile;



	/**
	 * Logging window in the same epoch form as System.currentTimeMillis, supplied by the caller.
	 * These values, not the instrument's own start and end, are converted to logger time and
	 * stored in the dataset.
	 */
	private final long originalStartTime;

	private final long originalEndTime;

	/**
	 * The state the caller captured. Its English message becomes the dataset mode, so it must not
	 * be null.
	 */
	private final RBRInstrumentState originalInstrumentState;



	/**
	 * Set when any of the instrument's current channels has the GENERIC key. run then writes ASCII
	 * output and skips channel derivation and registry addition.
	 */
	private boolean hasGenericCard = false;

	private String genericCardLoggerData = null;

	/**
	 * Created in run only for a tcal upload and null otherwise. Both error handlers check for null
	 * before stopping an upload, and createImmersion needs it set.
	 */
	private DatabaseWriter dbw;



	public DownloadRunnable (ClientLoggerModel ins, RuskinDataset dset, boolean fullspeed,

				 boolean benchmark, boolean openFile, long origStart, long origEnd, RBRInstrumentState origState) {

		this.instrument = ins;

		this.dataset = dset;

		this.progress = -1;

		this.openFile = openFile;

		this.originalStartTime = origStart;

		this.originalEndTime = origEnd;

		this.originalInstrumentState=origState;

	}



	/**
	 * Records an immersion for this logger through dbw, using the instrument's logging start and
	 * end, its bath name and its serial number. run calls it only after an upload that was not
	 * cancelled and reached 100.
	 */
	protected void createImmersion() throws RBRFatalException, RBRErrorException, RBRWarningException {

		long startTimeMillis = instrument.getLoggingStartTime();

		long endTimeMillis =  instrument.getLoggingEndTime();

		String bathName = instrument.getBathName();

		// A serial ID that is not numeric throws NumberFormatException. run's general catch then
		// logs it as a failed download.
		int serialNumber = Integer.parseInt(instrument.getSerialID());

		dbw.createImmersions(serialNumber, bathName, startTimeMillis, endTimeMillis);

	}



	/**
	 * Turns the stored memory image into dataset values, then applies compensation and channel
	 * derivation, and finally wave analysis when the deployment has waves. run calls it only for
	 * non-generic loggers, after generateDatasetFromInstrument has set the image and channels.
	 */
	public void finishGenerateDatasetFromInstrument() throws RBRFatalException, RBRErrorException, RBRWarningException {

		dataset.int2dataset();

		

		//derive channel values

		HWLoggerModel deployedInstrument = instrument.getDeploymentModel();

		dataset.performDataCompensation();

		dataset.deriveChannels();

		if (deployedInstrument.hasWaves()) {

			Waves.analyzeWaveData(dataset);

		}

	}



	/**
	 * Reads the memory image, checks the header checksum, and fills the dataset with the image,
	 * logger identity, times, sampling, start condition, calibrated channels and wave settings. It
	 * also decides hasGenericCard.
	 */
	public void generateDatasetFromInstrument() throws RBRFatalException, RBRErrorException, RBRWarningException {

		HWLoggerModel deployedInstrument = instrument.getDeploymentModel();

		

		byte[] memory = instrument.transferDownload();

        Integer headerSize = deployedInstrument.getMemoryHeaderLength();

		LOG.info("Checking memory for valid header");

		// An image shorter than the header gets headerSize zero bytes placed in front of it. For
		// example, a 5-byte image with an 8-byte header becomes 13 bytes: 8 zeros followed by the
		// original 5.
		if (memory.length < headerSize.intValue()) {

			LOG.error("Memory image size is smaller than header size");

			byte[] tempMemImage = new byte[memory.length + headerSize.intValue()];

            for (int i = 0; i < tempMemImage.length; i++) {

                if (i < headerSize.intValue()) {

                    tempMemImage[i] = 0;

                } else {

                    tempMemImage[i] = memory[i - headerSize.intValue()];

                }

            }

            // Copies the padded array back into memory element by element, so memory ends up
            // holding the same bytes as tempMemImage.
            memory = new byte[tempMemImage.length];

            for(int i=0; i < memory.length; i++) {

            	memory[i] = tempMemImage[i];

            }

            LOG.error("Added place holder for header");

		} else {

			// The checksum covers the first headerSize-1 bytes, and the byte at index headerSize-1
			// holds the expected value. With headerSize 8, bytes 0 to 6 go to calculateCheckSum
			// and byte 7 is compared against the result.
			byte[] header = new byte[headerSize.intValue()-1];

			for(int i=0; i < header.length; i++) {

				header[i] = memory[i];

			}

			

			// The & 0xFF mask maps the signed byte into 0 to 255, so a stored byte of -1 is logged
			// and compared as 255.
			LOG.info("FILE CHECKSUM: " + (memory[headerSize.intValue() - 1] & 0xFF));

			char fileCheckSum = ((char) (memory[headerSize.intValue() - 1] & 0xFF));

			try{

				char checkSum = RBRCommonUtilities.calculateCheckSum(header);

				// On a mismatch the image gets the same zero-header padding as a short image, so
				// all the original bytes, including their header, follow headerSize zeros. A match
				// leaves memory unchanged.
				if (checkSum != fileCheckSum) {

				LOG.error("Checksum did not match calculated checksum");

						byte[] tempMemImage = new byte[memory.length + headerSize.intValue()];

						for (int i = 0; i < tempMemImage.length; i++) {

							    if (i < headerSize.intValue()) {

						                tempMemImage[i] = 0;

						            } else {

						                tempMemImage[i] = memory[i - headerSize.intValue()];

						            }

				            }

				            memory = new byte[tempMemImage.length];

				            for(int i=0; i < memory.length; i++) {

				            	memory[i] = tempMemImage[i];

				            }

				        LOG.error("Added place holder for header");

						} else {

				                LOG.info("Checksum matched calculated checksum....header ok.");

				        }

					} catch (Exception e){

				                LOG.error(e.getMessage());

				        }

			}

		// The bytes, padded or not, become the dataset's int memory image. int2dataset in
		// finishGenerateDatasetFromInstrument later works from this image.
		int[] memoryImage = HexUtils.bytearray2intarray(memory);

		dataset.setMemoryImage(memoryImage);



		dataset.setLoggerModel(deployedInstrument.getModel());

		dataset.setLoggerFirmware(deployedInstrument.getFirmwareVersion());

		dataset.setLoggerSerial(Integer.parseInt(deployedInstrument.getSerialID()));

        dataset.setLoggerMemoryType(deployedInstrument.getMemoryType());

		// Host time, logger clock and the logging window are all converted with the same current
		// time zone offset in hours.
		double timezoneOffset = TimeUtils.getTimeZoneOffsetInHours();

		dataset.setHostTime(TimeUtils.epochToLogger(System.currentTimeMillis(), timezoneOffset));

		dataset.setLoggerTime(TimeUtils.epochToLogger(instrument.getTime(), timezoneOffset));

        dataset.setLoggingStart(TimeUtils.epochToLogger(this.originalStartTime, timezoneOffset));

        dataset.setLoggingEnd(TimeUtils.epochToLogger(this.originalEndTime, timezoneOffset));

		dataset.setSimulated(deployedInstrument.isSimulated());

		// With 6 Hz profiling the period is fixed at 166, which is 1000/6 rounded down. Otherwise
		// the deployment's logging period is used.
		if(deployedInstrument.is6HzProfilingEnabled()) {

			dataset.setProfiling(true);

			dataset.setSamplePeriod(166);

		} else {

			dataset.setProfiling(false);

			dataset.setSamplePeriod(deployedInstrument.getLoggingSamplingPeriod());

		}

        dataset.setNBytesInMemoryHeader(deployedInstrument.getMemoryHeaderLength());



		String mode = "Invalid state";



		// The initial "Invalid state" text is always replaced here by the captured state's
		// message.
		mode = originalInstrumentState.getEnglishMessage();



		dataset.setMode(mode);

		// The averaging text is set only for instruments that have averaging. An enabled duration
		// of 30 gives "30 seconds", a disabled one gives "0 seconds", and an instrument without
		// averaging leaves the field untouched.
		if (instrument.hasAveraging()) {

			if (instrument.isAveragingEnabled()) {

				dataset.setAveraging(instrument.getAveragingDurationInSeconds()+" seconds");

			}

			else

			{

				dataset.setAveraging("0 seconds");

			}

		}

		if (!deployedInstrument.isThresholdingEnabled()) {

			dataset.setLoggerStart("Start of logging");

		}

		else

		{

			// All three thresholding values are unboxed below, so each must be non-null when
			// thresholding is on.
			Integer channelIndex = deployedInstrument.getThresholdingChannelIndex();

			Boolean greaterThan = deployedInstrument.getThresholdingWhenGreaterThan();

			Double thresholdValue = deployedInstrument.getThresholdingValue();

			DecimalFormat format = new DecimalFormat("0.0000");

			// For example, greater-than true, value 12.5 and channel index 0 give "Above threshold
			// 12.5000 channel 1". The value always has four decimals and the channel number is
			// one-based.
			dataset.setLoggerStart(((greaterThan) ? "Above threshold " : "Below threshold ") + format.format(thresholdValue) + " channel "+ (channelIndex+1));

		}



		MeasuredChannel[] channels = deployedInstrument.getInstrumentChannels();

		// The correction coefficients are copied when any deployment channel is inductive
		// conductivity. Several such channels just set the same value again.
		for(MeasuredChannel channel : channels) {

			if (channel.getType().getKey().equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())) {

				dataset.setCondCorrCoefficients(deployedInstrument.getCondCorrCoefficients());

			}

		}

		ICalibration[] allcoefficients = deployedInstrument.getCalibrationCoefficients();



		// Each deployment channel gets a one-based key such as "1: " plus its calibration name,
		// and a calibration built from the coefficients at the same index.
		// getCalibrationCoefficients must therefore have an entry for every channel index.
		// Temperature and Rinko dissolved O2 each get their own calibration class, and every other
		// type gets GenericCalibration.
		for(int channdx = 0; channdx < channels.length; channdx++) {

			MeasuredChannel currentchannel = channels[channdx];

			currentchannel.setKey(Integer.toString(channdx+1) + ": " +  currentchannel.getType().getCalibrationName());



			if (channels[channdx].getType().equals(ChannelMap.getInstance().get(ChannelKeyEnum.TEMPERATURE.getKey()))) {

				currentchannel.setCalibration( new TemperatureCalibration(allcoefficients[channdx].getCoefficients()));

			}

			else if (channels[channdx].getType().equals(ChannelMap.getInstance().get(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())))

			{

				currentchannel.setCalibration(new RinkoDisolvedOxygenCalibration(allcoefficients[channdx].getCoefficients()));

			}

			else {

				currentchannel.setCalibration(new GenericCalibration(allcoefficients[channdx].getCoefficients()));

			}

			dataset.addChannel(currentchannel);

        }

		// Copies the wave burst settings and marks the dataset as holding wave data. The
		// instrument height must be non-null for floatValue.
		if(deployedInstrument.hasWaves()) {

			dataset.setWaveBurstSampleRate(deployedInstrument.getWavesTideWaveSamplingFrequency());

			dataset.setWaveBurstSamplingPeriod(deployedInstrument.getWavesWaveSamplingPeriod());

			dataset.setWaveBurstSampleLength(deployedInstrument.getWavesWaveBurstLength());

			dataset.setLoggerHeight(deployedInstrument.getWavesInstrumentHeight().floatValue());

			dataset.setHasWaveData(true);

		}

		// Generic-card detection looks at the instrument's current channels, not the deployment
		// channels used above. The first GENERIC match ends the search.
		MeasuredChannel[] measuredChannels = instrument.getInstrumentChannels();

		for(MeasuredChannel measuredChannel : measuredChannels) {

			if (measuredChannel.getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {

				hasGenericCard = true;

				break;

			}

		}



		// for generic card logger, store the generic card contents as a String

		if (hasGenericCard) {

			// A second transfer supplies the card contents, decoded as characters. A line break is
			// then inserted after FET wherever TIM or STP follows, so "FETTIM" becomes "FET\nTIM".
			byte[] temp = instrument.transferDownload();

			genericCardLoggerData = HexUtils.bytearray2CharString(temp);

			genericCardLoggerData = genericCardLoggerData.replaceAll("FETTIM", "FET\nTIM");

			genericCardLoggerData = genericCardLoggerData.replaceAll("FETSTP", "FET\nSTP");

		}

		else

		{

			// Only non-generic datasets take atmospheric pressure and water density from the
			// preferences, stored as floats.
			dataset.setAtmPressure((float) RBRPreferences.getAtmosphericPressure());

			dataset.setWaterDensity((float) RBRPreferences.getDensity());

		}



        

		// Marks the dataset as a finished, non-live download with a fetching rate of 1000.
		dataset.setIsStreaming(false);

		dataset.setFetchingRate(1000);

		dataset.setIsLive(false);

		
		
	}

	/**
	 * Carries out the whole download: wait for transfer, build the dataset, wait for a filename,
	 * write the file, upload if enabled, then update recent files and register the dataset.
	 * Interruption and most failures stop the download and any running upload. An
	 * RBRInstrumentException is only logged, with no stop.
	 */
	@Override

	public void run() {

		try 

		{

			// part 1: download data

			

		// if tcal mode and uploading enabled.. 

			if ((RuntimeOptions.isTcal() || RuntimeOptions.isTcalServer()) && instrument.isUploadEnabled()) {

				instrument.setUploadProgress(1.0);

			}

			// Download progress is read as a percentage and polled once a second. The loop ends at
			// 100 or above and otherwise runs until the thread is interrupted.
			progress=(int)(1.0*instrument.getDownloadProgress());

			while (progress < 100) {

				Thread.sleep(1000);

				progress=(int)(1.0*instrument.getDownloadProgress());

			}

			

			instrument.finishDownload();

			generateDatasetFromInstrument();

			// Polls every 250 ms until the dataset has a filename. Nothing in this class sets it,
			// so the filename must come from elsewhere or the loop waits until interrupted.
			while (dataset.getFilename() == null) {

				Thread.sleep(250);

			}

			

			// part 2: create file and compute channels   

			try {

				if (!hasGenericCard) {

					finishGenerateDatasetFromInstrument();

					// Any file already at the full path is deleted before the hex writer runs, so
					// no earlier file remains there.
					File file = new File(dataset.getFileFullPath());

					if (file.exists()) {

						file.delete();

					}

					try (HexFileDataWriter writer = new HexFileDataWriter(dataset.getFilename(), dataset)) {

						writer.writeData();

					}

				} else {

					// Generic-card output goes through the ASCII writer with the card text
					// captured earlier. The dataset is written without compensation or derived
					// channels.
					try (GenericCardASCIIDataWriter writer = new GenericCardASCIIDataWriter(dataset.getFilename(), 

							dataset, genericCardLoggerData)) {

							writer.writeData();

					}

				}

			

				/*

				 * Part 3: Upload Data to Database

				 * If upload was enabled

				 */

				

				if ((RuntimeOptions.isTcal() || RuntimeOptions.isTcalServer()) && instrument.isUploadEnabled()) {

					dbw = new DatabaseWriter();

					instrument.setUploadProgress(1.0);

					instrument.enableUpload();

					dbw.startLoggerDataUpload(dataset);

					// Polls upload progress once a second until it reaches 100, drops to 0 on a
					// failed upload, or the user cancels.
					while (true) {	

						if (instrument.isUploadCancelled()) {

							dbw.stopUpload();

							break;

						}

						// Taking the ceiling means an upload at 99.1 counts as 100 and ends the
						// loop, while 0 also ends it.
						progress=(int)Math.ceil(dbw.getUploadProgress());

						instrument.setUploadTimeRemaining(dbw.getUploadTimeRemaining());

						LOG.error(progress);

						instrument.setUploadProgress(dbw.getUploadProgress());

						if(progress > 0 && progress < 100) {

							Thread.sleep(1000);

						} else {

							break;

						}						

					}

					// The upload progress display is reset to 0 once polling stops, whatever the
					// outcome.
					instrument.setUploadProgress(0.0);	
					
					

					// The immersion is recorded only when the upload was not cancelled and its
					// rounded-up progress reached 100.
					if (!instrument.isUploadCancelled() && progress >= 100) {

							createImmersion();

					}

				}

			} catch (IOException e1) {

				// A write failure is logged and run returns here. That skips the recent-files
				// update and dataset registration, and does not call stopDownload.
				LOG.error("ouch - " + e1.getMessage());

				return;

			}

			// Recent files are updated for both kinds of output. The dataset is registered only
			// when it is not generic and openFile was requested.
			RecentFileUtility.updateRecentFiles(dataset.getFilename());

			if (!hasGenericCard && openFile) {

				DatasetRegistry.add(dataset);

			}



		} catch (InterruptedException e) {

			// Reached from any of the sleeps. It stops the download, and also the upload when dbw
			// was created.
			LOG.warn("interrupted - stopping download");

			try {

				instrument.stopDownload();

				if (dbw != null) {

					dbw.stopUpload();

				}

			} catch (RBRInstrumentException inste) {

				LOG.warn(inste.getMessage());

			}

		} catch (RBRInstrumentException inste) {

			LOG.error(inste.getSeverity() + " problem with download");

		} catch (Exception e) {

			// Runtime failures, including parse and null errors, get the same stop-download and
			// stop-upload cleanup as an interruption.
			LOG.error("download failed: " + e.getMessage());

			try {

				instrument.stopDownload();

				if (dbw != null) {

					dbw.stopUpload();

				}

			} catch (RBRInstrumentException inste) {

				LOG.warn(inste.getMessage());

			}

		}

		

	}

}
