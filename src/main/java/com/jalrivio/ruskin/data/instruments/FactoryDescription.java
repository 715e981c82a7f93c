/*
 * Holds a model's factory-set capabilities and settings in one string-keyed map, where each key is
 * the name of a FactoryDescriptionKey constant and each typed getter or setter reads or writes one
 * entry. Setters go through store(Object, Object), which accepts any key, while the map
 * constructor goes through store(String, Object), which rejects keys outside the required set and
 * so turns an unknown key into InvalidDescriptionException. Getters cast whatever is stored and
 * return null for an absent key, and isComplete reports whether every constant has an entry.
 */
package com.jalrivio.ruskin.data.instruments;

import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FactoryDescription {
	/**
	 * Each constant's name is both a map key and an entry in REQUIRED_KEYS, so adding a constant
	 * makes descriptions lacking it incomplete and lets the map constructor accept it.
	 */
	public enum FactoryDescriptionKey{
		MODEL,
		SERIALNUMBER,
		FIRMWAREVERSION,
		DEFAULTBAUD,
		CPU,
		MEMORYSIZE,
		MEMORYTYPE,
		PROFILING,
		HYSTERESIS,
		AVERAGING_LEVEL,
		THRESHOLDING_LEVEL,
		RSCOMM_LEVEL,
		UVCOMM,
		FEOPEN,
		BATTERY,
		REALTIME,
		EXPRESS,
		WINDOWSMINVERSION, 
		OEM, 
		WAVES, 
		HI_RATE, 
		EXTPOWER, 
		ENGUNITS_LEVEL, 
		ENGUNITS_ENABLED, 
		DATA_FORMAT, 
		MODEM_LEVEL, 
		MODEMFPORCH, 
		MODEMBPORCH, 
		MODEMACTIVE, 
		MODEMINACTIVE, 
		TEST, 
		ADVANCED, 
		STARTCHAR_LEVEL, 
		MBARI_PUCK, 
		CHANNELS, 
		CHANNELADDRESSES,
		LATENCY, 
		READINGTIME, 
		RANGESWITCHINGCHANNELDETAILS, RUSKINVERSION, 
		MULTIDROP, 
		OPERATOR, RS485}
	/**
	 * Filled once from the enum names and shared by every instance; getRequiredKeys hands out this
	 * same set.
	 */
	private static final Set<String> REQUIRED_KEYS = new HashSet<String>();
	static{
		for(FactoryDescriptionKey key:FactoryDescriptionKey.values()){
			REQUIRED_KEYS.add(key.toString());
		}
	}
	/**
	 * Backing store for every value; keys are strings, matching the map the second constructor
	 * accepts and toMap returns, and values may be null.
	 */
	private final Map<String,Object> map = new HashMap<String,Object>();
	
	/**
	 * Starts empty, so isComplete stays false until every required key has been stored.
	 */
	public FactoryDescription(){}
	/**
	 * 
	 * @param map
	 * @throws InvalidDescriptionException if keys map has key not in required keys
	 */
	public FactoryDescription(Map<String,Object> map)throws InvalidDescriptionException{
		// Each entry is checked by key only: a null or misspelled key makes store throw
		// InvalidKeyException, rethrown as InvalidDescriptionException without the original cause,
		// while a value of the wrong type is accepted and fails later as a ClassCastException in
		// its getter.
		for(Map.Entry<String,Object> entry:map.entrySet()){
			try {
				store(entry.getKey(),entry.getValue());
			} catch (InvalidKeyException e) {
				throw new InvalidDescriptionException();
			}
		}
	}
	
	public Integer getAdvancedCommsLevel() {
		return (Integer)read(FactoryDescriptionKey.ADVANCED);
	}
	
	public Integer getAveragingLevel(){
		return (Integer)read(FactoryDescriptionKey.AVERAGING_LEVEL);
	}
	public Integer[] getChannelAddresses(){
		return (Integer[])read(FactoryDescriptionKey.CHANNELADDRESSES);
	}
	public String[] getChannels(){
		return (String[])read(FactoryDescriptionKey.CHANNELS);
	}
	public String getCPUType(){
		return (String)read(FactoryDescriptionKey.CPU);
	}
	public String getDataFormat() {
		return (String)read(FactoryDescriptionKey.DATA_FORMAT);
	}
	public Integer getDefaultBaud(){
		return (Integer)read(FactoryDescriptionKey.DEFAULTBAUD);
	}
	public Integer getEngUnitsLevel() {
		return (Integer)read(FactoryDescriptionKey.ENGUNITS_LEVEL);
	}
	/**
	 * Unlike most getters this casts to FirmwareVersion, so a map loaded with the version as a
	 * string or number passes the constructor but fails here.
	 */
	public FirmwareVersion getFirmwareVersion(){
		return (FirmwareVersion)read(FactoryDescriptionKey.FIRMWAREVERSION);
	}
	
	public Integer getLatency() {
		return (Integer)read(FactoryDescriptionKey.LATENCY);
	}
	/**
	 * Returns the map's live key view, so removing a key through it removes that entry from this
	 * description.
	 */
	public Set<String> getMapKeys() {
		return map.keySet();
	}
	public Integer getMemorySize() {
		return (Integer)read(FactoryDescriptionKey.MEMORYSIZE);
	}
	public String getMemoryType() {
		return (String)read(FactoryDescriptionKey.MEMORYTYPE);
	}
	public Double getMinWindowsVersion() {
		return (Double)read(FactoryDescriptionKey.WINDOWSMINVERSION);
	}
	public String getModel(){
		return (String)read(FactoryDescriptionKey.MODEL);
	}
	public Integer getModemActiveLevel() {
		return (Integer)read(FactoryDescriptionKey.MODEMACTIVE);
	}
	public Integer getModemBackPorch() {
		return (Integer)read(FactoryDescriptionKey.MODEMBPORCH);
	}
	public Integer getModemFrontPorch() {
		return (Integer)read(FactoryDescriptionKey.MODEMFPORCH);
	}
	public Integer getModemInactiveLevel() {
		return (Integer)read(FactoryDescriptionKey.MODEMINACTIVE);
	}
	public Integer getModemLevel() {
		return (Integer)read(FactoryDescriptionKey.MODEM_LEVEL);
	}
	public String getOperator() {
		return (String)read(FactoryDescriptionKey.OPERATOR);
	}
	public Object[] getRangeChannelDetails() {
		return (Object[]) read(FactoryDescriptionKey.RANGESWITCHINGCHANNELDETAILS);
	}
	public Integer getReadingTime() {
		return (Integer)read(FactoryDescriptionKey.READINGTIME);
	}
	/**
	 * Returns the shared static set itself, so changing it alters which keys every instance
	 * accepts and what isComplete requires.
	 */
	public Set<String> getRequiredKeys() {
		return REQUIRED_KEYS;
	}
	public Integer getRSCommLevel() {
		return (Integer)read(FactoryDescriptionKey.RSCOMM_LEVEL);
	}
	public String getRuskinVersion() {
		return (String)read(FactoryDescriptionKey.RUSKINVERSION);
	}
	public String getSerialNumber() {
		return (String)read(FactoryDescriptionKey.SERIALNUMBER);
	}
	public Integer getStartCharLevel() {
		return (Integer)read(FactoryDescriptionKey.STARTCHAR_LEVEL);
	}
	/**
	 * Reads the EXPRESS entry; the getter name and the key name differ, so search for the key when
	 * tracing where this value is set.
	 */
	public Integer getTempBaudRates() {
		return (Integer)read(FactoryDescriptionKey.EXPRESS);
	}
	public Integer getThresholdingLevel(){
		return (Integer)read(FactoryDescriptionKey.THRESHOLDING_LEVEL);
	}
	public Boolean hasBatteryReadout(){
		return (Boolean)read(FactoryDescriptionKey.BATTERY);
	}
	public Boolean hasExternalPowerConnector() {
		return (Boolean)read(FactoryDescriptionKey.EXTPOWER);
	}
	public Boolean hasFrontEndComms(){
		return (Boolean)read(FactoryDescriptionKey.FEOPEN);
	}
	public Boolean hasHysteresis(){
		return (Boolean)read(FactoryDescriptionKey.HYSTERESIS);
	}
	public Boolean hasProfiling(){
		return (Boolean)read(FactoryDescriptionKey.PROFILING);
	}
	public Boolean hasRealtimeOutput(){
		return (Boolean)read(FactoryDescriptionKey.REALTIME);
	}
	public Boolean hasUVComm(){
		return (Boolean)read(FactoryDescriptionKey.UVCOMM);
	}
	/**
	 * Checks presence only, with containsKey, so an entry stored as null still counts; for example
	 * a map holding all 43 keys with MODEL set to null is complete, while extra keys added through
	 * toMap make no difference.
	 */
	public Boolean isComplete(){
		for(String key:REQUIRED_KEYS){
			if(!map.containsKey(key)) return false;
		}
		return true;
	}
	public Boolean isEngUnitsEnabled() {
		return (Boolean)read(FactoryDescriptionKey.ENGUNITS_ENABLED);
	}
	public Boolean isHiRateSamplingSupported() {
		return (Boolean)read(FactoryDescriptionKey.HI_RATE);
	}

	public Boolean isMBARIPuckSupported() {
		return (Boolean)read(FactoryDescriptionKey.MBARI_PUCK);
	}
	public Boolean isMemoryTestSupported() {
		return (Boolean)read(FactoryDescriptionKey.TEST);
	}
	public Boolean isMultiDrop485Supported() {
		return (Boolean)read(FactoryDescriptionKey.MULTIDROP);
	}
	public Boolean isOEMCommsEnabled(){
		return (Boolean)read(FactoryDescriptionKey.OEM);
	}
	public Boolean isRS485() {
		return (Boolean)read(FactoryDescriptionKey.RS485);
	}
	public Boolean isWavesSupported(){
		return (Boolean)read(FactoryDescriptionKey.WAVES);
	}
	
	/**
	 * Chosen for enum keys and any argument whose static type is not String; the key's toString is
	 * the lookup string, and a null key throws NullPointerException.
	 */
	public Object read(Object key){
		return map.get(key.toString());
	}
	/**
	 * Chosen over read(Object) when the argument's static type is String and the caller can see
	 * this protected method; it gives the same result as map.get, since a missing key yields null
	 * either way.
	 */
	protected Object read(String key){
		if(map.containsKey(key)){
			return map.get(key);
		}
		else return null;
	}
	
	/**
	 * These setters all go through store(Object, Object), so they never throw InvalidKeyException
	 * and accept null, which then makes the matching getter return null.
	 */
	public void setAdvancedCommsLevel(Integer level) {
		store(FactoryDescriptionKey.ADVANCED,level);
	}
	public void setAveragingLevel(Integer level) {
		store(FactoryDescriptionKey.AVERAGING_LEVEL,level);
	}
	public void setChannelAddresses(Integer[] addresses){
		store(FactoryDescriptionKey.CHANNELADDRESSES,addresses);
	}
	public void setChannels(String[] channels){
		store(FactoryDescriptionKey.CHANNELS,channels);
	}
	public void setCPUType(String type) {
		store(FactoryDescriptionKey.CPU,type);
	}

	public void setDataFormat(String format){
		store(FactoryDescriptionKey.DATA_FORMAT,format);
	}
	public void setDefaultBaud(Integer baud) {
		store(FactoryDescriptionKey.DEFAULTBAUD,baud);
	}
	public void setEngUnitsEnabled(Boolean enabled) {
		store(FactoryDescriptionKey.ENGUNITS_ENABLED, enabled);
	}
	public void setEngUnitsLevel(Integer level){
		store(FactoryDescriptionKey.ENGUNITS_LEVEL,level);
	}
	public void setExternalPowerConnector(Boolean enable){
		store(FactoryDescriptionKey.EXTPOWER,enable);
	}
	public void setFirmwareVersion(FirmwareVersion version){
		store(FactoryDescriptionKey.FIRMWAREVERSION,version);
	}
	public void setHasBatteryReadout(Boolean enable) {
		store(FactoryDescriptionKey.BATTERY,enable);
	}
	public void setHasFrontEndComms(Boolean enable){
		store(FactoryDescriptionKey.FEOPEN,enable);
	}
	
	public void setHasHysteresis(Boolean enable) {
		store(FactoryDescriptionKey.HYSTERESIS,enable);		
	}
	public void setHasProfiling(Boolean enable){
		store(FactoryDescriptionKey.PROFILING,enable);
	}
	public void setHasRealtimeOutput(Boolean enable){
		store(FactoryDescriptionKey.REALTIME,enable);
	}
	public void setHasUVComm(Boolean enable){
		store(FactoryDescriptionKey.UVCOMM,enable);
	}
	public void setHiRateSamplingSupported(Boolean enable) {
		store(FactoryDescriptionKey.HI_RATE,enable);
	}
	public void setIsRS485(Boolean enabled) {
		store(FactoryDescriptionKey.RS485,enabled);
	}
	
	public void setLatency(Integer latency){
		store(FactoryDescriptionKey.LATENCY,latency);
	}
	public void setMBARIPuckSupported(Boolean enable) {
		store(FactoryDescriptionKey.MBARI_PUCK,enable);
	}
	public void setMemorySize(Integer size){
		store(FactoryDescriptionKey.MEMORYSIZE,size);
	}
	public void setMemoryTestSupported(Boolean enable){
		store(FactoryDescriptionKey.TEST,enable);
	}
	public void setMemoryType(String type) {
		store(FactoryDescriptionKey.MEMORYTYPE,type);
	}
	public void setMinWindowsVersion(Double version){
		store(FactoryDescriptionKey.WINDOWSMINVERSION,version);
	}
	public void setModel(String model){
		store(FactoryDescriptionKey.MODEL,model);
	}
	public void setModemActiveLevel(Integer level){
		store(FactoryDescriptionKey.MODEMACTIVE,level);
	}
	public void setModemBackPorch(Integer level){
		store(FactoryDescriptionKey.MODEMBPORCH,level);
	}
	public void setModemFrontPorch(Integer level){
		store(FactoryDescriptionKey.MODEMFPORCH,level);
	}
	public void setModemInactiveLevel(Integer level){
		store(FactoryDescriptionKey.MODEMINACTIVE,level);
	}
	public void setModemLevel(Integer level){
		store(FactoryDescriptionKey.MODEM_LEVEL,level);
	}
	public void setMultiDrop485(Boolean enabled){
		store(FactoryDescriptionKey.MULTIDROP,enabled);
	}
	
	public void setOEMCommsEnabled(Boolean enable){
		store(FactoryDescriptionKey.OEM,enable);
	}
	public void setOperator(String userName) {
		store(FactoryDescriptionKey.OPERATOR,userName);
	}
	public void setRangeChannelDetails(Object[] rangeChannelDetails) {
		store(FactoryDescriptionKey.RANGESWITCHINGCHANNELDETAILS,rangeChannelDetails);
	}
	public void setReadingTime(Integer readingTime) {
		store(FactoryDescriptionKey.READINGTIME,readingTime);
	}
	public void setRSCommLevel(Integer level) {
		store(FactoryDescriptionKey.RSCOMM_LEVEL,level);
		
	}
	public void setRuskinVersion(String version) {
		store(FactoryDescriptionKey.RUSKINVERSION,version);
	}
	public void setSerialNumber(String serialNumber){
		store(FactoryDescriptionKey.SERIALNUMBER,serialNumber);
	}
	
	public void setStartCharLevel(Integer level) {
		store(FactoryDescriptionKey.STARTCHAR_LEVEL,level);
	}
	public void setTempBaudRates(Integer level) {
		store(FactoryDescriptionKey.EXPRESS,level);
	}
	public void setThresholdingLevel(Integer level) {
		store(FactoryDescriptionKey.THRESHOLDING_LEVEL,level);
	}
	public void setWavesSupported(Boolean enable){
		store(FactoryDescriptionKey.WAVES,enable);
	}
	
	/**
	 * Unchecked write used by the setters; for a FactoryDescriptionKey the stored key is the
	 * constant's name, which matches the entries in REQUIRED_KEYS.
	 */
	protected void store(Object key,Object value){
		map.put(key.toString(),value);
	}
	/**
	 * 
	 * @param key
	 * @param value
	 * @throws InvalidKeyException on storing invalid key (not in required keys)
	 */
	protected void store(String key,Object value) throws InvalidKeyException{
		// Membership is tested through the overridable getRequiredKeys, so a subclass that widens
		// or narrows that set changes which keys this accepts.
		if(getRequiredKeys().contains(key)) map.put(key, value);
		else throw new InvalidKeyException();
	}
	

	/**
	 * Returns the backing map rather than a copy, so entries put through it skip the key check in
	 * store(String, Object) and change this description directly.
	 */
	public Map<String,Object> toMap(){
		return map;
	}
}
