/*
 * Builds a fresh map of default description values, keyed by L2DKey, which holds identity,
 * firmware, connection, power, memory, schedule, format and feature settings for an instrument.
 * Every capable, allow, has and enable flag set here is false, so a map taken straight from get()
 * switches on no optional feature until a caller overwrites those entries. Values are stored as
 * Object, so the boxed type chosen for each key (Integer, Long, Double, String, enum or array) is
 * the type that readers of the map must cast to.
 */
package com.jalrivio.ruskin.data.logger2;

import static com.jalrivio.ruskin.common.logger2.SubSecondPeriod.ONE_HZ;
import static com.jalrivio.ruskin.data.logger2.L2DKey.*;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Power.Capacity;
import com.jalrivio.ruskin.data.logger2.L2Power.Source;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2MemorySizeOptions;
import com.jalrivio.ruskin.data.logger2.factory.MemoryType;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.InstrumentPowerModule;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;

import java.util.ArrayList;
import java.util.EnumMap;

public class DefaultDescription {
	/**
	 * Each call builds a new EnumMap and new list, array and settings objects, so callers can
	 * change the returned map without affecting other results; iteration follows the declaration
	 * order of L2DKey, not the order of the puts below.
	 */
	public static EnumMap<L2DKey, Object> get() {
		// EnumMap rejects null keys but accepts null values, which the puts for CHANNELMODULES and
		// SFDESCRIPTION rely on.
		EnumMap<L2DKey, Object> map = new EnumMap<L2DKey, Object>(L2DKey.class);

		map.put(UPDATERUSKIN, Boolean.FALSE);

		map.put(CLOCKSYNC, ClockSync.NONE);

		map.put(HASPROMPT, Boolean.TRUE);
		map.put(PROMPT, Boolean.TRUE);

		map.put(HASCONFIRMATION, Boolean.TRUE);
		map.put(CONFIRMATION, Boolean.TRUE);

		map.put(MODELTYPE, Model.DEFAULT);
		map.put(SERIALNUMBER, "999999");

		map.put(FIRMWAREVERSION, "1.000"); // not empty String!
		map.put(FWLOCK, Boolean.FALSE);
		map.put(FWTYPE, FirmwareType.UNKNOWN);
		map.put(SVNVERSION, Integer.valueOf(0));
		map.put(PCBVERSION, "A");
		map.put(CPUVERSION, "0");
		map.put(ISFIRMWAREUPDATEALLOWED, Boolean.FALSE);
		map.put(ISBPRZERO, Boolean.FALSE);
		map.put(ISPLUSSIZED, Boolean.FALSE);

		// The link is stored as the String from name() rather than as the Link constant, so
		// readers compare it with Link.USB.name() or convert it with Link.valueOf.
		map.put(LINK, Link.USB.name());

		map.put(HASSERIAL, Boolean.FALSE);
		map.put(SERIALCONNECTIONSPEED, Integer.valueOf(19200));
		// The shared BaudUtility array is put by reference, so every map returned by get() points
		// at that same array; writing to its elements would change the default for all of them.
		map.put(SERIALSUPPORTEDCONNECTIONSPEED, BaudUtility.DEFAULT_GEN2_BAUDS_ARRAY);
		map.put(HASSERIALMODE, Boolean.FALSE);
		map.put(SERIALMODE, L2SerialMode.RS232);

		map.put(SERIALAUX1, new StreamSerialAuxilarySettings(false));

		map.put(WIFI, new WiFiModule());

		map.put(PARTNUMBER, "");
		map.put(ISSIMULATED, Boolean.FALSE);
		map.put(ISCONNECTEDVIANETWORK, Boolean.FALSE);
		map.put(CHANNELS, new ArrayList<L2RuskinChannel>());
		// An explicit null keeps the key present, so containsKey(CHANNELMODULES) is true while get
		// returns null; readers must check for null.
		map.put(CHANNELMODULES, null);
		map.put(LATENCY, Integer.valueOf(0));
		map.put(READTIME, Integer.valueOf(0));
		// The minimum sampling period of 1000 matches LOGGINGSAMPLINGPERIOD and USERPERIODLIMIT,
		// so the default period already sits at both limits.
		map.put(MINSAMPLINGPERIOD, Integer.valueOf(1000));

		map.put(ISCALIBRATED, Boolean.TRUE);
		map.put(PARAMETERS, new L2Parameters());

		map.put(POWERSOURCE, Source.USB);
		map.put(HASREGPOWER, Boolean.FALSE);
		// Double.valueOf(0) stores 0.0 as a Double; casting this value to Integer would throw
		// ClassCastException, and the same applies to INTPOWER and EXTPOWER.
		map.put(REGPOWER, Double.valueOf(0));
		map.put(HASINTPOWER, Boolean.FALSE);
		map.put(INTPOWER, Double.valueOf(0));
		map.put(HASEXTPOWER, Boolean.FALSE);
		map.put(EXTPOWER, Double.valueOf(0));
		map.put(POWERCAPACITY, Capacity.cap24WH);
		map.put(HASREMAININGCAPACITY, Boolean.FALSE);

		map.put(POWERSUPPLY, "none");
		map.put(INTERNALSOURCE, new InstrumentPowerModule(Carriage.L2_12V));
		map.put(EXTERNALSOURCE, new InstrumentPowerModule(Carriage.EXTERNAL));

		// Capacity is stored as a Long byte count taken from the 1 Gb size option, which keeps
		// large sizes out of int range.
		map.put(MEMORYCAPACITY, Long.valueOf(L2MemorySizeOptions.option_1Gb.getSizeInBytes()));
		map.put(MEMORYHEADERLENGTH, Integer.valueOf(512));

		map.put(STARTNOW, Boolean.FALSE);

		// Start and end come from TimeUtils on each call, so by default the logging window spans
		// the whole range the logger can represent.
		map.put(LOGGINGSTARTTIME, Long.valueOf(TimeUtils.getMinimumLoggerTime()));
		map.put(LOGGINGENDTIME, Long.valueOf(TimeUtils.getMaximumLoggerTime()));
		map.put(SAMPLINGMODE, SamplingMode.CONTINUOUS);

		// The sampling period is an Integer, while BURSTINGINTERVAL and SIMULATIONSAMPLINGPERIOD
		// below are Longs that also hold 1000; the two types must not be mixed when casting.
		map.put(LOGGINGSAMPLINGPERIOD, Integer.valueOf(1000));

		map.put(BURSTINGCOUNT, Long.valueOf(1));
		map.put(BURSTINGINTERVAL, Long.valueOf(1000));
		
		map.put(HASSIMULATIONMODE, Boolean.FALSE);
		map.put(ISSIMULATIONMODEENABLED, Boolean.FALSE);
		map.put(SIMULATIONSAMPLINGPERIOD, Long.valueOf(1000));

		map.put(HAS_AGGREGATE, Boolean.FALSE);
		map.put(HASAVERAGING, Boolean.FALSE);
		map.put(HASBURSTING, Boolean.FALSE);
		map.put(HASTIDES, Boolean.FALSE);
		map.put(HASWAVES, Boolean.FALSE);
		map.put(HASFASTCONTINUOUS, Boolean.FALSE);
		map.put(HASFASTAVERAGE, Boolean.FALSE);
		map.put(HASFASTBURST, Boolean.FALSE);
		map.put(HASFASTTIDE, Boolean.FALSE);
		map.put(HASFASTWAVE, Boolean.FALSE);

		map.put(USERPERIODLIMIT, Integer.valueOf(1000));
		// A new one-element array is built on each call, and its only rate, ONE_HZ, is also the
		// FACTORYPERIODLIMIT value set at the end.
		map.put(SUPPORTEDSAMPLINGRATES, new SubSecondPeriod[] { SubSecondPeriod.ONE_HZ });

		map.put(DDSAMPLING, new DirectionalSamplingSchedule(false));
		map.put(REGIMES, new RegimesSamplingSchedule(false));

		map.put(HASUSBSTREAMING, Boolean.FALSE);
		map.put(HASRS232STREAMING, Boolean.FALSE);
		map.put(ISSTREAMINGUSBENABLED, Boolean.FALSE);
		map.put(ISSTREAMINGRS232ENABLED, Boolean.FALSE);

		map.put(HASOUTPUTFORMAT, Boolean.FALSE);
		map.put(OUTPUTFORMAT, L2OutputFormat.CALTEXT01);
		// The supported output formats contain only the current output format, so the default
		// selection is always within the supported set; SUPPORTEDDATAFORMATS follows the same
		// pattern for RAWBIN00.
		map.put(SUPPORTEDOUTPUTFORMATS, new L2OutputFormat[] { L2OutputFormat.CALTEXT01 });

		map.put(HASDATAFORMAT, Boolean.FALSE);
		map.put(DATAFORMAT, L2DataFormat.RAWBIN00);
		map.put(NEWDATAFORMAT, L2DataFormat.RAWBIN00);
		map.put(HASNEWDATAFORMATCOMMAND, Boolean.FALSE);
		map.put(SUPPORTEDDATAFORMATS, new L2DataFormat[] { L2DataFormat.RAWBIN00 });
		
		map.put(THRESHOLDING, new L2ThresholdingInformation(false));
		map.put(TWISTACTIVATION, new L2TwistActivationInformation(false));

		map.put(FLAVOUR, L2Flavour.NONE);
		map.put(POWERSCHEME, PowerScheme.REGULAR);

		map.put(SSMCONNECTION, Boolean.FALSE);
		map.put(USE_POWERED_END_CAP, Boolean.FALSE);

		map.put(USE_RATE_SELECTION, Boolean.FALSE);
		map.put(ENABLEUPONCONFIGURATION, Boolean.FALSE);

		map.put(UV_ANTIFOULING, new ModuleUVAntifouling());
		// The product version is read from Application on each call and is not fixed in this
		// class.
		map.put(RUSKINVERSION, Application.getProductVersion());

		map.put(MEMORYTYPE, MemoryType.MT29F1G01AAA);
		map.put(CAPABLE_MEMORYSIZE, Boolean.FALSE);
		// The physical size comes from the same MemoryType constant as MEMORYTYPE, so both entries
		// must be changed together to stay consistent.
		map.put(MEMORYPHYSICALSIZE, Long.valueOf(MemoryType.MT29F1G01AAA.getSize()));
		map.put(MARKETINGNAME, "");		

		// A zero-length array, not null, lets readers iterate over modules without a null check.
		map.put(MODULE, new AbstractFEModule[0]);
		map.put(CAPABLE_CHANNELSTATUS, Boolean.FALSE);
		map.put(SYSTEMLATENCY, Integer.valueOf(1000));
		map.put(SYSTEMREADTIME, Integer.valueOf(1000));
		
		map.put(CAPABLE_STREAM_USB, Boolean.FALSE);
		map.put(ALLOW_STREAM_USB, Boolean.FALSE);
		map.put(ENABLE_STREAM_USB, Boolean.FALSE);
		map.put(CAPABLE_STREAM_SERIAL, Boolean.FALSE);
		map.put(ALLOW_STREAM_SERIAL, Boolean.FALSE);
		map.put(ENABLE_STREAM_SERIAL, Boolean.FALSE);
		
		map.put(CAPABLE_AGGREGATE, Boolean.FALSE);
		map.put(ALLOW_AGGREGATE, Boolean.FALSE);
		map.put(CAPABLE_AVERAGING, Boolean.FALSE);
		map.put(ALLOW_AVERAGING, Boolean.FALSE);
		map.put(CAPABLE_BURSTING, Boolean.FALSE);
		map.put(ALLOW_BURSTING, Boolean.FALSE);
		map.put(CAPABLE_TIDE, Boolean.FALSE);
		map.put(ALLOW_TIDE, Boolean.FALSE);
		map.put(CAPABLE_WAVE, Boolean.FALSE);
		map.put(ALLOW_WAVE, Boolean.FALSE);
		map.put(CAPABLE_FASTWAVE, Boolean.FALSE);
		map.put(ALLOW_FASTWAVE, Boolean.FALSE);
		map.put(CAPABLE_REGIMES, Boolean.FALSE);
		map.put(ALLOW_REGIMES, Boolean.FALSE);
		map.put(CAPABLE_DIRECTIONAL_SAMPLING, Boolean.FALSE);
		map.put(ALLOW_DIRECTIONAL_SAMPLING, Boolean.FALSE);
		map.put(CAPABLE_FASTCONTINUOUS, Boolean.FALSE);
		map.put(ALLOW_FASTCONTINUOUS, Boolean.FALSE);

		map.put(CAPABLE_WIFI, Boolean.FALSE);
		map.put(ALLOW_WIFI, Boolean.FALSE);
		
		map.put(HASUSERPERIODLIMIT, Boolean.FALSE);
		map.put(HASFACTORYPERIODLIMIT, Boolean.FALSE);
		map.put(CAPABLE_FASTAVERAGE, Boolean.FALSE);
		map.put(ALLOW_FASTAVERAGE, Boolean.FALSE);
		map.put(CAPABLE_FASTBURST, Boolean.FALSE);
		map.put(ALLOW_FASTBURST, Boolean.FALSE);
		map.put(CAPABLE_FASTTIDE, Boolean.FALSE);
		map.put(ALLOW_FASTTIDE, Boolean.FALSE);

		map.put(CAPABLE_PAUSE, Boolean.FALSE);
		map.put(ALLOW_PAUSE, Boolean.FALSE);
		map.put(HASFEBAUD, Boolean.FALSE);
		map.put(FEBAUD, Integer.valueOf(19200));
		map.put(HASFECOMMS, Boolean.FALSE);

		map.put(CAPABLE_THRESHOLDING, Boolean.FALSE);
		map.put(ALLOW_THRESHOLDING, Boolean.FALSE);

		map.put(CAPABLE_TWISTACTIVATION, Boolean.FALSE);
		map.put(ALLOW_TWISTACTIVATION, Boolean.FALSE);

		// Like CHANNELMODULES, this key is present with a null value.
		map.put(SFDESCRIPTION, null);

		map.put(CELLCOUNT, Integer.valueOf(8));
		map.put(VALVECONTROL, new ValveParameters());
		map.put(HASPAUSERESUME, Boolean.FALSE);

		// Each module list is a separate new ArrayList, so adding to one does not change the
		// other.
		map.put(PHYSICAL_MODULES, new ArrayList<AbstractFEModule>());
		map.put(SUPPORTING_MODULE, new ArrayList<AbstractFEModule>());
		
		map.put(FACTORYPERIODLIMIT, ONE_HZ);
		
		// The map is returned mutable, and callers are expected to overwrite entries with values
		// read from a real instrument.
		return map;
	}
}
