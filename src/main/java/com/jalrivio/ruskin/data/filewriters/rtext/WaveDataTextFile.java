package com.jalrivio.ruskin.data.filewriters.rtext;

import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

// ==================================================================================================
// A Text-file with a comma-separated list of wave metrics
// ==================================================================================================
public class WaveDataTextFile extends CreateZipFile implements IExportEntity {

	/**
	 * Create failures on IOException are logged here and rethrown unchecked, so the export fails
	 * instead of leaving this entry incomplete.
	 */
	private static final Logger LOG = Logger.getLogger(WaveDataTextFile.class);
	private static final String FILE_NAME = "wave";
	private static final int WAVE_PRECISION = 4;

	private RTextZipFileDataWriter dataWriter;

	// ----------------------------------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------------------------------
	public WaveDataTextFile(RTextZipFileDataWriter dataWriter) {
		super(dataWriter.getOutputStream());
		this.dataWriter = dataWriter;
	}

	// ----------------------------------------------------------------------------------------------
	// Create Wave data file for this dataset
	// ----------------------------------------------------------------------------------------------
	@Override
	public void create(int datasetId) {
		try {

			dataWriter.fireIOProgress(IOProgressEventType.WRITING_WAVES); // notify IO progress bar

			String subFileName = getFileName(dataWriter.getFileNameOnly(), FILE_NAME);
			openZipEntry(subFileName);

			// collect the wave and depth channels that make up the columns
			ArrayList<L2ChannelKeyEnum> channelList = new ArrayList<L2ChannelKeyEnum>();

			for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) { // go through the list of channels
				L2ChannelType type = new L2ChannelType(channel);
				if (type.isWaveChannel() || type.isDepthChannel()) { // if type is wave channel or depth channel
					channelList.add(channel); // add it to the list of channels
				}
			}

			// Two extra slots hold the fixed Time and Burst columns ahead of the channel columns.
			String headers[] = new String[channelList.size() + 2]; // keep the header row
			int i = 0;
			headers[i++] = "Time"; // add Time column
			headers[i++] = "Burst"; // add Burst column

			for (L2ChannelKeyEnum channel : channelList) { // for the every channel to be displayed
				// The depth column holds the burst mean, so it gets its own header rather than the
				// calibration name.
				headers[i++] = channel.getKey().equals(L2ChannelKeyEnum.DEPTH.getKey()) ? "Mean Depth" : channel.getCalibrationNamePlainText();
			}
			writeColumnHeaders(headers); // write the column headers to the file

			List<IL2Event> bstEvents = ((RSKDataset) dataWriter.getDataset()).retrieveAllWaveEvents(); // retrieve all wave burst events

			// Position of the first pressure channel among the engineering types; if none is
			// pressure, this ends equal to the number of types.
			Integer pressureChannelIndex = 0;

			for (IChannelType type : dataWriter.getDataset().getEngineeringTypes()) {
				if (type.isPressureChannel()) { // if the channel type is pressure channel
					break; // stop the loop
				}
				pressureChannelIndex++; // increment the index key
			}

			// if there are more than 100 bursts, only send a progress event every (size/100) bursts
			int sendMessageSample = (bstEvents.size() > 100) ? bstEvents.size() / 100 : 1;

			// The row number written is n + 1, so Burst numbers stay tied to the burst index even
			// when bursts outside the time window are skipped.
			for (int n = 0; n < bstEvents.size(); n++) {
				if (n % sendMessageSample == 0) {
					dataWriter.fireIOProgress(IOProgressEventType.WRITING_PROGRESS); // notify IO progress bar
				}

				L2Burst burst = ((RSKDataset) dataWriter.getDataset()).retrieveBurst(pressureChannelIndex, n); // get the burst from retrieve burst with pressure channel index and burst record index

				// if same burst has dates between the searched time interval
				if (burst.getTime() >= dataWriter.getDataStart() && burst.getTime() <= dataWriter.getDataEnd()) {
					write(formatTime(burst.getTime(), dataWriter.getOffset())); // write the time of burst into the file
					write(","); // write comma as a separator
					write(Integer.toString(n + 1)); // write the index number of burst

					// Values must follow the same channel order used to build the headers, or
					// columns shift under the wrong heading.
					for (L2ChannelKeyEnum channel : channelList) {
						write(",");
						switch (channel) {
							case DEPTH:
								// Locale.ENGLISH forces a dot as the decimal separator, so commas
								// inside numbers never split a field; 1.5 becomes "1.5000".
								write(String.format(String.format(Locale.ENGLISH, "%." + WAVE_PRECISION + "f", burst.getMeanDepth()))); // write the mean depth value
								break;
							case SIGNIFICANT_WAVE_HEIGHT:
								write(String.format(Locale.ENGLISH, "%." + WAVE_PRECISION + "f", burst.getSigHeight())); // write the Sig.Wave Height value
								break;
							case SIGNIFICANT_WAVE_PERIOD:
								write(String.format(Locale.ENGLISH, "%." + WAVE_PRECISION + "f", burst.getSigPeriod())); // write the significant Wave Period value
								break;
							case ONETENTH_WAVE_HEIGHT:
								write(String.format(Locale.ENGLISH, "%." + WAVE_PRECISION + "f", burst.getTenthHeight())); // write 1/10 Wave Height value
								break;
							case ONETENTH_WAVE_PERIOD:
								write(String.format(Locale.ENGLISH, "%." + WAVE_PRECISION + "f", burst.getTenthPeriod())); // write 1/10 wave period value
								break;
							case MAX_WAVE_HEIGHT:
								write(String.format(Locale.ENGLISH, "%." + WAVE_PRECISION + "f", burst.getMaxHeight())); // write the max wave height value
								break;
							case MAX_WAVE_PERIOD:
								write(String.format(Locale.ENGLISH, "%." + WAVE_PRECISION + "f", burst.getMaxPeriod())); // write the max wave period value
								break;
							case AVG_WAVE_HEIGHT:
								write(String.format(Locale.ENGLISH, "%." + WAVE_PRECISION + "f", burst.getAvgHeight())); // write the average wave height value
								break;
							case AVG_WAVE_PERIOD:
								write(String.format(Locale.ENGLISH, "%." + WAVE_PRECISION + "f", burst.getAvgPeriod())); // write the average wave period value
								break;
							case WAVE_ENERGY:
								write(String.format(Locale.ENGLISH, "%." + WAVE_PRECISION + "f", burst.getEnergy())); // write the wave energy value
								break;
							// A wave or depth channel with no case here still gets its comma,
							// leaving an empty field so the row keeps the header's width.
							default:
								break;
						}
					}
					// Rows end in CR LF; only rows inside the time window get one.
					write("\r\n");
				}
			}
			// Not reached after an IOException, so the entry is then never closed here.
			closeZipEntry();

		} catch (IOException e) {
			LOG.error("ERROR in creating WaveDataFile : " + e.getMessage()); // error logging
			throw new UncheckedIOException(e);
		}
	}
}
