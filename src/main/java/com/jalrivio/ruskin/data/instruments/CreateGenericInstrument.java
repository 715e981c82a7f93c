/*
 * Fills a logger description with one fixed set of values for a simulated instrument whose two
 * channels are the temperature and pressure keys, passing each key and value to the inherited
 * store method in turn. ID_DO1050 builds one of these first and takes over its map, so every value
 * set here is that instrument's starting point unless it stores its own.
 */
package com.jalrivio.ruskin.data.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class CreateGenericInstrument extends LoggerDescription{
	public CreateGenericInstrument(){
		store(LoggerDescriptionKey.MODEL,"Generic");
		store(LoggerDescriptionKey.SERIALNUMBER,900000);
		store(LoggerDescriptionKey.FIRMWAREVERSION,6.2);
		// Two channel keys are stored here, and AUTORANGINGINFO below holds two rows; ID_DO1050,
		// with one channel, stores a single row. Keep the row count in step with this array when
		// adding or removing a channel.
		store(LoggerDescriptionKey.CHANNELS, new String[]{ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey()});
		store(LoggerDescriptionKey.ISCALIBRATED,true);
		store(LoggerDescriptionKey.DEFAULTCALIBRATIONCOEFFICIENTS,99);
		store(LoggerDescriptionKey.CONDCORRCOEFFICIENTS,99);
		store(LoggerDescriptionKey.MEMORYTYPE,"6 AT45DB642_LP");
		store(LoggerDescriptionKey.MEMORYHEADERLENGTH,48);
		store(LoggerDescriptionKey.MEMORYCAPACITY,8380416);
		store(LoggerDescriptionKey.MEMORYUSED,0);
		store(LoggerDescriptionKey.MEMORYSAMPLESSTORED,0);
		store(LoggerDescriptionKey.SAMPLELATENCY,120);
		// These are milliseconds since the epoch read when the constructor runs, so two instances
		// built at different moments differ in both logging times.
		store(LoggerDescriptionKey.LOGGINGSTARTTIME, System.currentTimeMillis());
		// The clock is read again here rather than reused from the start time, so the gap is one
		// hour (3,600,000 ms) plus whatever time passed between the two calls.
		store(LoggerDescriptionKey.LOGGINGENDTIME,System.currentTimeMillis()+3600000);
		store(LoggerDescriptionKey.LOGGINGSAMPLINGPERIOD,1);
		store(LoggerDescriptionKey.ISPUBLIC,false);
		store(LoggerDescriptionKey.ISKEPTAWAKE,true);
		store(LoggerDescriptionKey.MINIMUMINTEGERSAMPLINGPERIOD,1);
		store(LoggerDescriptionKey.AVAILABLESUBSECONDSAMPLINGRATES,new Double[]{1.0,2.0,3.0,4.0});
		store(LoggerDescriptionKey.FACTORYDEFAULTCONNECTIONSPEED,19200);
		store(LoggerDescriptionKey.CONNECTIONSPEED,19200);
		store(LoggerDescriptionKey.ISSIMULATED,true);
		// Capabilities are stored as pairs, a HAS key for whether the feature exists and an IS key
		// for whether it is switched on; streaming and inhibit-data-storage are present but off.
		store(LoggerDescriptionKey.HASBATTERYVOLTAGE,true);
		store(LoggerDescriptionKey.BATTERYVOLTAGE,6100);
		store(LoggerDescriptionKey.HASEXTERNALPOWER,false);
		store(LoggerDescriptionKey.ISEXTERNALPOWERENABLED,false);
		store(LoggerDescriptionKey.HASMODEMCONTROL,false);
		store(LoggerDescriptionKey.ISMODEMCONTROLENABLED,false);
		store(LoggerDescriptionKey.HASENGINEERINGUNITS,true);
		store(LoggerDescriptionKey.ISENGINEERINGUNITSENABLED,true);
		store(LoggerDescriptionKey.ISBATTERYVOLTAGEDURINGREALTIMEENABLED,false);
		store(LoggerDescriptionKey.ISSERIALDURINGREALTIMEENABLED,false);
		store(LoggerDescriptionKey.HASBATTERYVOLTAGEDURINGREALTIME,false);
		store(LoggerDescriptionKey.HASSERIALDURINGREALTIME,false);
		store(LoggerDescriptionKey.HASAVERAGING,false);
		store(LoggerDescriptionKey.ISAVERAGINGENABLED,false);
		store(LoggerDescriptionKey.AVERAGINGDURATIONINSECONDS,10);
		store(LoggerDescriptionKey.AVERAGINGMAXDURATIONINSECONDS,180);
		store(LoggerDescriptionKey.HASSAMPLINGLED,true);
		store(LoggerDescriptionKey.ISSAMPLINGLEDENABLED,true);
		store(LoggerDescriptionKey.HASSTREAMING,true);
		store(LoggerDescriptionKey.ISSTREAMINGENABLED,false);
		store(LoggerDescriptionKey.STREAMINGCONNECTIONSPEED,19200);
		store(LoggerDescriptionKey.ISRS485ENABLED,false);
		store(LoggerDescriptionKey.HASINHIBITDATASTORAGE,true);
		store(LoggerDescriptionKey.ISINHIBITDATASTORAGEENABLED,false);
		store(LoggerDescriptionKey.HAS6HZPROFILING,false);
		store(LoggerDescriptionKey.IS6HZPROFILINGENABLED,false);
		store(LoggerDescriptionKey.HASTHRESHOLDING,false);
		store(LoggerDescriptionKey.ISTHRESHOLDINGENABLED,false);
		store(LoggerDescriptionKey.THRESHOLDINGCHANNELINDEX,0);
		store(LoggerDescriptionKey.THRESHOLDINGWHENGREATERTHAN,false);
		store(LoggerDescriptionKey.THRESHOLDINGVALUE,0.0);
		store(LoggerDescriptionKey.THRESHOLDINGSAMPLINGPERIOD,1);
		store(LoggerDescriptionKey.HASTHRESHOLDINGHYSTERESIS,false);
		store(LoggerDescriptionKey.ISTHRESHOLDINGHYSTERESISENABLED,false);
		store(LoggerDescriptionKey.THRESHOLDINGHYSTERESISDURATIONINSAMPLES,10);
		store(LoggerDescriptionKey.HASHIGHRATESAMPLINGFREQUENCY,false);
		store(LoggerDescriptionKey.HIGHRATERSAMPLINGFREQUENCY,6);
		store(LoggerDescriptionKey.HASWAVES,false);
		store(LoggerDescriptionKey.ISWAVESENABLED,false);
		store(LoggerDescriptionKey.WAVESWAVESAMPLINGPERIOD,1800);
		store(LoggerDescriptionKey.WAVESWAVEBURSTLENGTH,512);
		store(LoggerDescriptionKey.WAVESINSTRUMENTHEIGHT,1.0);
		store(LoggerDescriptionKey.WAVESINSTRUMENTMEANDEPTH,10.0);
		store(LoggerDescriptionKey.WAVESTIDEWAVESAMPLINGFREQUENCY,4);
		store(LoggerDescriptionKey.HASAUTORANGING,false);
		store(LoggerDescriptionKey.AUTORANGINGINFO,new Integer[][]{{3,0,0},{3,0,0}});
		store(LoggerDescriptionKey.HIGHCONDREADTIME,false);
		store(LoggerDescriptionKey.CONTAINERKEY,"NO_CONTAINER");
	}
}
