/*
 * Picks the raw-data processor for a download from the firmware type. Most SL3, sensor and L3
 * types, and L2_REVG, share the RevG processor, while L2_REV_C_EASY and SOLO_2 get their own. L2,
 * and any type not listed, falls back to checking the dataset's logger model and firmware version.
 * Only that fallback reads the dataset; the other branches take the model from the loggerModel
 * argument.
 */
package com.jalrivio.ruskin.data.instrument.data;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.IRSKProcessRawData;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.ProcessRawRSKData;
import com.jalrivio.ruskin.data.logger2.ProcessSoloRawRSKData;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.revg.RevGProcessRawRSKData;
import com.jalrivio.ruskin.data.solo2.Solo2ProcessRawRSKData;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.firmware.FirmwareType;

public class DataProcessorFactory {

	public static IRSKProcessRawData getDataProcessor(RskFile rskFile,
			RSKDataset dataset, DownloadProperties downloadConfig,
			FirmwareType firmwareType, String loggerModel) {
		IRSKProcessRawData dataProcessor;
		// Switching on an enum means a null firmwareType throws NullPointerException before any
		// case is chosen.
		switch (firmwareType) {
		case L2:
			dataProcessor = getDefaultDataProcessor(rskFile, dataset,
					downloadConfig, firmwareType);
			break;
		case L2_REV_C_EASY:
			dataProcessor = new ProcessRawRSKData(rskFile, downloadConfig,
					firmwareType.getTypeInteger(), loggerModel);
			break;
		case SOLO_2:
			dataProcessor = new Solo2ProcessRawRSKData(rskFile, downloadConfig,
					firmwareType.getTypeInteger(), loggerModel);
			break;
		case SL3_WINBONDMEMORY_SERIAL:
		case SL3_WINBONDMEMORY:
		case SL3_SERIAL:
		case SL3:
		case SL3_WB_RADIOMETER:
		case TRIDENTE_SENSOR:
		case QUADRANTE_SENSOR:
		case CODA_TU:
		case L3:
		case L2_REVG:
			dataProcessor = new RevGProcessRawRSKData(rskFile, downloadConfig,
					firmwareType.getTypeInteger(), loggerModel);
			break;
		default:
			dataProcessor = getDefaultDataProcessor(rskFile, dataset,
					downloadConfig, firmwareType);
			break;
		}

		return dataProcessor;
	}

	private static IRSKProcessRawData getDefaultDataProcessor(
			RskFile rskFile, RSKDataset dataset,
			DownloadProperties downloadConfig, FirmwareType firmwareType) {
		// The measured-channel count sizes the arrays that toArray fills in both channel-passing
		// branches below.
		int realChannelCount = dataset.getMeasuredChannelCount();

		// The Solo model check comes first, so a Solo logger gets the Solo processor whatever its
		// firmware version, and it receives only the measured channels.
		if (dataset.getLoggerModel().contains(Model.RBRSOLO.getSearchString())) {
			return new ProcessSoloRawRSKData(rskFile, downloadConfig,
					firmwareType.getTypeInteger(), dataset
							.getMeasuredChannels().toArray(
									new L2RuskinChannel[realChannelCount]),
					dataset.getLoggerModel());
		} else if (dataset.getLoggerFirmware().isOlderThan(
				FirmwareVersion.of("10.700"))) {
			// For firmware older than 10.700, for example 10.650, the processor is given the
			// dataset's channel list as an array.
			return new ProcessRawRSKData(rskFile, downloadConfig,
					firmwareType.getTypeInteger(), dataset.getChannels()
							.toArray(new L2RuskinChannel[realChannelCount]),
					dataset.getLoggerModel());
		} else {
			// From 10.700 onward, no channel array is passed, only the file, config, type number
			// and model.
			return new ProcessRawRSKData(rskFile, downloadConfig,
					firmwareType.getTypeInteger(), dataset.getLoggerModel());
		}
	}

}
