/*
 * Holds an instrument description as a map from key strings to loosely typed values, with a typed
 * getter and setter for each MLMDKey constant. Setters store under key.toString() without
 * checking, while the map constructor sends each entry through the String overload of store, which
 * rejects keys outside getRequiredKeys(). Getters cast whatever was stored, so a value of the
 * wrong type fails with ClassCastException only when it is read. Subclasses widen the accepted
 * keys by overriding getRequiredKeys(), which store consults on every call.
 */
package com.jalrivio.ruskin.data.mlm;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.instruments.Description;
import com.jalrivio.ruskin.data.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.data.instruments.InvalidKeyException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MLMDescription implements Description {
	/**
	 * Filled once by the static block with toString() of every MLMDKey constant; getRequiredKeys()
	 * hands out this shared set itself, so a caller that modifies it changes key validation for
	 * every instance that does not override that method.
	 */
	private static final Set<String> REQUIRED_KEYS = new HashSet<String>();
	
	static {
		for (MLMDKey k: MLMDKey.values()) {
			REQUIRED_KEYS.add(k.toString());
		}
	}
	
	/**
	 * Backing store shared by all getters and setters; getMap() and toMap() return this same
	 * object, so changes a caller makes to the returned map show up here.
	 */
	protected HashMap<String, Object> map = new HashMap<String, Object>();
	
	/**
	 * The entry key's static type is String, so store(String, Object) is chosen and each key is
	 * checked; the first unknown key aborts construction with InvalidDescriptionException.
	 */
	public MLMDescription(HashMap<String, Object> m) throws InvalidDescriptionException {
		for (Map.Entry<String, Object> e: m.entrySet()) {
			try {
				store(e.getKey(), e.getValue());
			} catch (InvalidKeyException e1) {
				throw new InvalidDescriptionException();
			}
		}
	}
	
	public MLMDescription() {}
	
	public String getBatteryVoltage() {
		return (String) read(MLMDKey.BATTERYVOLTAGE);
	}
	
	/**
	 * If BAUD was never stored, read returns null and unboxing it throws NullPointerException; the
	 * same holds for every getter returning int, double or boolean.
	 */
	public int getBaud() {
		return (Integer) read(MLMDKey.BAUD);
	}
	
	public double getCharacterTimeout() {
		return (Double) read(MLMDKey.CHARACTERTIMEOUT);
	}
	
	public boolean getCharacterTimeoutEnable() {
		return (Boolean) read(MLMDKey.CHARACTERTIMEOUTENABLE);
	}
	
	public boolean getDeveloperVersion() {
		return (Boolean) read(MLMDKey.DEVELOPERVERSION);
	}
	
	public boolean getDisplayACKEnable() {
		return (Boolean) read(MLMDKey.DISPLAYACKENABLE);
	}
	
	public boolean getDisplayNACKEnable() {
		return (Boolean) read(MLMDKey.DISPLAYNACKENABLE);
	}
	
	public String getEscapeCharacter() {
		return (String) read (MLMDKey.ESCAPECHARACTER);
	}
	
	public int getEscapeCharacterCount() {
		return (Integer) read(MLMDKey.ESCAPECHARACTERCOUNT);
	}
	
	public String[] getEscapeSequence() {
		return (String[]) read(MLMDKey.ESCAPECHARACTERSEQUENCE);
	}
	
	public int getEscapeSequenceTimeout() {
		return (Integer) read(MLMDKey.ESCAPE_SEQUENCE_TIMEOUT);
	}
	
	public boolean getEscapeSequenceTimeoutEnable() {
		return (Boolean) read(MLMDKey.ESCAPE_SEQUENCE_TIMEOUT_ENABLE);
	}
	
	public FirmwareVersion getFirmwareVersion() {
		return (FirmwareVersion) read(MLMDKey.FIRMWAREVERSION);
	}
	
	public String getHWVersion() {
		return (String) read(MLMDKey.HWVERSION);
	}
	
	public Map<String, Object> getMap() {
		return map;
	}
	
	public Set<String> getMapKeys() {
		return map.keySet();
	}
	
	public int getMaxCharacters() {
		return (Integer) read(MLMDKey.MAXCHARACTERS);
	}
	
	public int getMaxRetryCount() {
		return (Integer) read(MLMDKey.MAXRETRYCOUNT);
	}
	
	public String getModel() {
		return (String) read(MLMDKey.MODEL);
	}
	
	public boolean getRequestACKEnable() {
		return (Boolean) read(MLMDKey.REQUESTACKENABLE);
	}
	
	public Set<String> getRequiredKeys() {
		return REQUIRED_KEYS;
	}	
	
	public String getSendCharacter() {
		return (String) read(MLMDKey.SENDCHARACTER);
	}
	
	public boolean getSendCharacterEnable() {
		return (Boolean) read(MLMDKey.SENDCHARACTERENABLE);
	}
	
	public boolean getSendCharAndEnable() {
		return (Boolean) read(MLMDKey.SENDCHARANDENABLE);
	}
	
	/**
	 * Backed by the SERIALNUMBER key, so setSerialID and a map entry under that key feed the same
	 * value.
	 */
	@Override
	public String getSerialID() {
		return (String) read(MLMDKey.SERIALNUMBER);
	}
	
	public double getSleepTimeout() {
		return (Double) read(MLMDKey.SLEEPTIMEOUT);
	}
	
	public boolean hasEscapeCharacter() {
		return (Boolean) read(MLMDKey.HAS_ESCAPECHARACTER);
	}
	
	public boolean hasEscapeCharacterSequence() {
		return (Boolean) read(MLMDKey.HAS_ESCAPECHARACTERSEQUENCE);
	}
	
	public boolean isComplete() {
		return true;
	}
	
	/**
	 * Picked for MLMDKey arguments; looks up key.toString() and gives null when the key is absent.
	 */
	public Object read(Object key) {
		return map.get(key.toString());
	}
	
	/**
	 * Only reached with a String argument; returns null for an absent key, as HashMap.get would.
	 */
	protected Object read(String key) {
		if (map.containsKey(key)) {
			return map.get(key);
		}
		return null;
	}
	
	public void setBatteryVoltage(String value) {
		store(MLMDKey.BATTERYVOLTAGE, value);
	}
	
	public void setBaud(int baud) {
		store(MLMDKey.BAUD, baud);
	}
	
	public void setCharacterTimeout(double value) {
		store(MLMDKey.CHARACTERTIMEOUT, value);
	}
	
	public void setCharacterTimeoutEnable(boolean value) {
		store(MLMDKey.CHARACTERTIMEOUTENABLE, value);
	}
	
	public void setDeveloperVersion(boolean value) {
		store(MLMDKey.DEVELOPERVERSION, value);
	}
	
	public void setDisplayACKEnable(boolean value) {
		store(MLMDKey.DISPLAYACKENABLE, value);
	}
	
	public void setDisplayNACKEnable(boolean value) {
		store(MLMDKey.DISPLAYNACKENABLE, value);
	}
	
	public void setEscapeCharacter(String value) {
		store(MLMDKey.ESCAPECHARACTER, value);
	}
	
	public void setEscapeCharacterCount(int value) {
		store(MLMDKey.ESCAPECHARACTERCOUNT, value);
	}
	
	public void setEscapeSequence(String[] value) {
		store(MLMDKey.ESCAPECHARACTERSEQUENCE, value);
	}
	
	public void setEscapeSequenceTimeout(int value) {
		store(MLMDKey.ESCAPE_SEQUENCE_TIMEOUT, value);
	}
	
	public void setEscapeSequenceTimeoutEnable(boolean value) {
		store(MLMDKey.ESCAPE_SEQUENCE_TIMEOUT_ENABLE, value);
	}
	
	public void setFirmwareVersion(FirmwareVersion value) {
		store(MLMDKey.FIRMWAREVERSION, value);
	}
	
	public void setHasEscapeCharacter(boolean value) {
		store(MLMDKey.HAS_ESCAPECHARACTER, value);
	}
	
	public void setHasEscapeCharacterSequence(boolean value) {
		store(MLMDKey.HAS_ESCAPECHARACTERSEQUENCE, value);
	}
	
	public void setHWVersion(String value) {
		store(MLMDKey.HWVERSION, value);
	}
	
	public void setMaxCharacters(int value) {
		store(MLMDKey.MAXCHARACTERS, value);		
	}
	
	public void setMaxRetryCount(int value) {
		store(MLMDKey.MAXRETRYCOUNT, value);
	}
	
	public void setModel(String value) {
		store(MLMDKey.MODEL, value);
	}
	
	public void setRequestACKEnable(boolean value) {
		store(MLMDKey.REQUESTACKENABLE, value);
	}
	
	public void setSendCharacter(String value) {
		store(MLMDKey.SENDCHARACTER, value);
	}
	
	public void setSendCharacterEnable(boolean value) {
		store(MLMDKey.SENDCHARACTERENABLE, value);
	}
	
	public void setSendCharAndEnable(boolean value) {
		store(MLMDKey.SENDCHARANDENABLE, value);
	}
	
	@Override
	public void setSerialID(String value) {
		store(MLMDKey.SERIALNUMBER, value);
	}
	
	public void setSleepTimeout(double value) {
		store(MLMDKey.SLEEPTIMEOUT, value);
	}
	
	/**
	 * Chosen for MLMDKey arguments from the typed setters; stores without consulting
	 * getRequiredKeys() and replaces any earlier value.
	 */
	protected void store(Object key, Object value) {
		map.put(key.toString(), value);
	}
	
	/**
	 * Validation path used by the map constructors; it calls the overridable getRequiredKeys()
	 * each time, so the key set of SSMDescription applies when that subclass calls it.
	 */
	protected void store(String key, Object value) throws InvalidKeyException {
		if (getRequiredKeys().contains(key)) {
			map.put(key, value);
		} else {
			throw new InvalidKeyException();
		}
	}
	
	public Map<String, Object> toMap() {
		return map;
	}
	
	@Override
	public String toString() {
		// Emits one "key = value" line per entry in HashMap iteration order, which is not fixed;
		// array values such as the escape sequence print in their default Object form rather than
		// element by element.
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, Object> e: map.entrySet()) {
			sb.append(e.getKey()).append(" = ").append(e.getValue()).append("\n");
		}
		return sb.toString();
	}

}
