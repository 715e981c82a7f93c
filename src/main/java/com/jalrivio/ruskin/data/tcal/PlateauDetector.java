/*
 * Builds calibration regions for a dataset by matching Mensor database regions against one
 * measured channel. find stores its arguments in fields and resolves the channel and source ID.
 * For the "mensor" source only, it then runs findMensorPlateaus, which walks the program regions
 * in order and reads the channel samples inside each one. It emits program, control, stable,
 * plateau, vent and helper regions, and copies the matching Mensor data into the dataset through
 * the reader. The private helpers read the fields that find sets, so each search must begin with
 * find. A null result means the channel was not found, there were no program regions, or no
 * program passed the spread check.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationInfoRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.PlateauRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.MensorRegion;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class PlateauDetector
{
	private static final Logger LOG = Logger.getLogger(PlateauDetector.class);

	private final RSKDataset dataset;
	private final RSKDBReader dataReader;

	/**
	 * Search settings for the current call, overwritten by each call to find.
	 */
	private long startTime;
	private long endTime;
	private int plateauSize;
	private int sourceId;
	private IRuskinChannel channel;
	private int calibration;

	public PlateauDetector(RSKDataset in_dataset)
	{
		dataset = in_dataset;
		dataReader = dataset.getDataReader();
	}

	/**
	 * Returns the mean of the values rounded to five decimals; an empty list or a zero sum returns
	 * 0 without dividing. Example: 1.0, 2.0 and 2.000004 sum to 5.000004, giving a mean of
	 * 1.666668; times 100000 that is 166666.8, which rounds to 166667, giving 1.66667.
	 */
	private double calcAvaValue(List<ReferenceData> data)
	{
		double avarage = 0;
		for (ReferenceData referenceData : data)
		{
			avarage += referenceData.getValue();
		}
		if (avarage != 0)
		{
			avarage = Math.round(avarage / data.size() * 100000) / 100000.0;
		}
		return avarage;
	}

	/**
	 * Only "mensor" produces regions; every other source, listed or not, ends in an empty list.
	 * The source ID is looked up before the channel check runs.
	 */
	public List<CalibrationInfoRegion> find(int calibration, long startTime, long endTime, int plateauSize, String source, String channelName)
	{
		this.calibration = calibration;
		this.startTime = startTime;
		this.endTime = endTime;
		this.plateauSize = plateauSize;
		sourceId = dataReader.getCalibrationSourceID(source);
		channel = getRuskinChannel(channelName);

		if (channel == null)
		{
			LOG.error("Channel not found: " + channelName);
			return null;
		}

		if (Objects.equals(source, "mensor"))
		{
			return findMensorPlateaus();
		}
		else if (Objects.equals(source, "mensor_barometer"))
		{

		}
		else if (Objects.equals(source, "dr1050"))
		{

		}
		else if (Objects.equals(source, "dut_tcomp_pres"))
		{

		}
		else if (Objects.equals(source, "tcal_temp"))
		{

		}
		else if (Objects.equals(source, "deadweight"))
		{

		}
		else if (Objects.equals(source, "user"))
		{

		}
		return new ArrayList<>();
	}

	private List<CalibrationInfoRegion> findMensorPlateaus()
	{
		List<CalibrationInfoRegion> regions = new ArrayList<>();
		List<Double> selection = new ArrayList<>();
		// Channel read position, kept across program regions and never reset, so each later
		// program region is scanned from where the previous one stopped.
		int index = 0;
		MensorDatabaseManager mensorDbManager = MensorDatabaseManager.get();
		List<MensorRegion> programRegions = mensorDbManager.getProgramRegions(startTime, endTime);

		if (programRegions.isEmpty())
		{
			LOG.error("Mensor database manager found no preogram regions");
			return null;
		}
		
		Boolean addedMensorProgramRegion = false;

		for (int idx = 0; idx < programRegions.size(); idx++)
		{
			MensorRegion programRegion = programRegions.get(idx);

			long programStart = programRegion.getTime1();
			long programEnd = programRegion.getTime2();

			List<MensorRegion> controlRegions = mensorDbManager.getControlRegions(programStart, programEnd, -1);
			List<MensorRegion> ventRegions = mensorDbManager.getVentRegions(programStart, programEnd, -1);
			// Helper regions span from this program's end to the next program's start, or to the
			// channel's last sample for the final program.
			List<MensorRegion> helperRegions = mensorDbManager.getProgramHelperRegions(programEnd, findProgramRegionEndPoint(programRegions, idx), -1);

			Boolean add = true;

			if (!controlRegions.isEmpty() && !helperRegions.isEmpty())
			{

				// This loop stops at the channel's last sample.
				selection.clear();
				// need to find the first index later than program start
				while (index < channel.getItemCount() && channel.getDataItem(index).getX().longValue() < programStart)
				{
					index++;
				}

				// Collects the finite Y values of samples whose times fall in [programStart,
				// programEnd).
				while (index < channel.getItemCount() && channel.getDataItem(index).getX().longValue() < programEnd)
				{
					Number y = channel.getDataItem(index).getY();
					// Null Y values are skipped, as are non-finite ones.
					if (y != null && Double.isFinite(y.doubleValue()))
					{
						selection.add(channel.getDataItem(index).getY().doubleValue());
					}
					index++;
				}

				// The check below tests the second entry of this result for the collected samples;
				// a program that fails it is dropped before any region is added for it.
				double[] results = StandardDeviation.calculateAVGandSTD(selection);
				
				if (results[1] < 0.003) continue; // Skip program regions with no measurements

				CalibrationInfoRegion program = new CalibrationInfoRegion(-1, programStart, programEnd, "Mensor program", "");
				program.setRegionType(RegionType.MENSORPROGRAM);
				program.setCalibrationId(calibration);
				regions.add(program);
				addedMensorProgramRegion = true;

				// The program fails only when no control region passes. A control region needs
				// at least 19 stable regions to count.
				Boolean failed = true; // Check if control region contains enough of stable regions
				// A passing control region adds itself, then its stable and plateau regions; any
				// stable region with fewer de-duplicated samples than plateauSize is skipped.
				for (MensorRegion controlRegion : controlRegions)
				{
					List<MensorRegion> stableRegions = mensorDbManager.getStableRegions(controlRegion.getTime1(), controlRegion.getTime2(), -1);
					if (stableRegions.isEmpty() || stableRegions.size() < 19)
					{
						continue;
					}
					else
					{
						failed = false;
						CalibrationInfoRegion control = new CalibrationInfoRegion(-1, controlRegion.getTime1(), controlRegion.getTime2(), "Mensor control", "");
						control.setRegionType(RegionType.MENSORCONTROL);
						control.setCalibrationId(calibration);
						regions.add(control);
						for (MensorRegion region : stableRegions)
						{
							List<ReferenceData> data = getMensorNormalizedData(mensorDbManager, region);
							if (data.size() < plateauSize) continue;

							CalibrationInfoRegion stable = new CalibrationInfoRegion(-1, region.getTime1(), region.getTime2(), "Mensor stable", "");
							stable.setRegionType(RegionType.MENSORSTABLE);
							stable.setCalibrationId(calibration);
							regions.add(stable);

							List<ReferenceData> mensorData = mensorDbManager.getData(region.getTime1(), region.getTime2(), region.getSourceID());
							// Raw Mensor data for the stable region is stored under the source ID
							// resolved in find.
							dataReader.addCalibrationData(mensorData, sourceId);

							// The plateau spans the first plateauSize de-duplicated samples, and
							// the size check above keeps plateauSize - 1 in range. Example: with
							// plateauSize 3 and stamps 10, 11, 12, 13, the plateau runs from 10 to
							// 12 and averages the first three values.
							long time1 = data.get(0).getTstamp();
							long time2 = data.get(plateauSize - 1).getTstamp();
							PlateauRegion plateau = new PlateauRegion(-1, time1, time2, "", "");
							plateau.setReferenceValue(calcAvaValue(data.subList(0, plateauSize)));
							plateau.setCalibrationId(calibration);
							regions.add(plateau);
						}
					}
				}

				if (failed)
				{
					// No control region passed, so the last element added is the program entry.
					regions.remove(regions.size() - 1); // Remove added program region
					add = false; // Skip addition of vent and atm regions
				}

				if (add) // Add vent and atm regions
				{
					for (MensorRegion region : ventRegions)
					{
						CalibrationInfoRegion vent = new CalibrationInfoRegion(-1, region.getTime1(), region.getTime2(),  "Mensor vent", "");
						vent.setRegionType(RegionType.MENSORVENT);
						vent.setCalibrationId(calibration);
						regions.add(vent);
						
						List<ReferenceData> mensorData = mensorDbManager.getData(region.getTime1(), region.getTime2(), region.getSourceID());
						dataReader.addCalibrationData(mensorData, sourceId);
					}

					// Only PIPEOFF and PATM helpers become regions; other types are logged and
					// skipped.
					for (MensorRegion region : helperRegions)
					{
						CalibrationInfoRegion helper = new CalibrationInfoRegion(-1, region.getTime1(), region.getTime2(), "", "");
						helper.setCalibrationId(calibration);
						switch (region.getType())
						{
						case PIPEOFF:
							helper.setRegionType(RegionType.MENSORPIPEOFF);
							helper.setName("Mensor pipeoff");
							regions.add(helper);
							break;
						case PATM:
							helper.setRegionType(RegionType.MENSORPATM);
							helper.setName("Mensor atm");
							regions.add(helper);
							break;
						default:
							LOG.info("Not adding " + region.getType().name() + " to the rsk file");
							continue;
						}
					}
				}
			}
			else
			{
				LOG.info("Skipping control data. Reason: no control or helper region availble");
				continue;
			}
		}
		// Returns null rather than an empty list when no program passed the spread check. A
		// program that passed it but was later removed for its control regions still counts here,
		// so the returned list can be empty.
		if (!addedMensorProgramRegion) return null;
		return regions;
	}

	/**
	 * Returns the next program's start time, or the time of the channel's last sample when idx is
	 * the final program.
	 */
	private long findProgramRegionEndPoint(List<MensorRegion> programRegions, int idx)
	{
		if (idx < programRegions.size() - 1)
		{
			return programRegions.get(idx + 1).getTime1();
		}
		else
		{
			return channel.getX(channel.getItemCount() - 1).longValue();
		}
	}

	/**
	 * Reads the data of all sources (source ID -1) for the region and drops any sample whose
	 * timestamp equals the previously kept one, so only adjacent duplicates collapse. Example:
	 * stamps 10, 10, 11, 10 give 10, 11, 10.
	 */
	private List<ReferenceData> getMensorNormalizedData(MensorDatabaseManager dbManager, MensorRegion region)
	{
		List<ReferenceData> result = new ArrayList<>();
		List<ReferenceData> data = dbManager.getData(region.getTime1(), region.getTime2(), -1);
		ReferenceData lastData = null;
		for (ReferenceData referenceData : data)
		{
			if (lastData != null && lastData.getTstamp() == referenceData.getTstamp())
			{
				continue;
			}

			lastData = referenceData;
			result.add(referenceData);
		}

		return result;
	}

	/**
	 * Returns the first measured channel whose key, after the first colon and trimmed, equals the
	 * name, so a key such as "x: Pressure" matches "Pressure". Keys without a colon are skipped.
	 */
	private IRuskinChannel getRuskinChannel(String channelName)
	{
		for (IRuskinChannel ch : dataset.getAllMeasuredChannels())
		{
			String key = ch.getKey().toString();
			int idx = key.indexOf(":");
			if (idx == -1) continue;

			if (Objects.equals(key.substring(idx + 1).trim(), channelName))
			{
				return ch;
			}
		}

		return null;
	}
}
