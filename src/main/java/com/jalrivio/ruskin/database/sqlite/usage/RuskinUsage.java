/*
 * Base type for usage records written to the usage database. It holds the union of the hardware,
 * location and session fields, so each subclass fills only the part that applies to it.
 * Construction stamps the application version and session id from system properties, together with
 * the creation time. toString lists a subclass's own fields by matching them, through reflection,
 * to its public getters.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public abstract class RuskinUsage implements DatabaseWritable {
	// Declaration for Ruskin Usage
	protected RuskinUsageEnum ruskinUsageEnum;

	// Description
	protected int id;
	protected String sessionId;
	protected long timeStamp;
	/**
	 * New records start as "0" here.
	 */
	protected String synched = "0";

	// Hardware Specs
	protected String os;
	protected String architecture;
	protected int processors;
	protected String macAddress;
	protected long totalMemory;

	// Location IP
	protected String privateIP;
	protected String publicIP;
	protected String city;
	protected String stateRegion;
	protected String country;
	protected String latitude;
	protected String longitude;

	// Session 
	protected long sessionStart = 0;
	protected long sessionFinish = 0;
	protected long duration = 0;
	protected String features = "";
	protected String version;
	
	public RuskinUsage() {
		// System.getProperty returns null when a property is unset, so version and sessionId can
		// be null.
		this.version = System.getProperty("Ruskin.version");
		this.sessionId = System.getProperty("Ruskin.sessionid");
		this.timeStamp = System.currentTimeMillis();
	}

	public int getId() {
		return id;
	}

	public RuskinUsageEnum getRuskinUsageEnum() {
		return ruskinUsageEnum;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
	
	public String getArchitecture() {
		return architecture;
	}
	
	public String getMacAddress() {
		return macAddress;
	}
	
	public String getOs() {
		return os;
	}
	
	public int getProcessors() {
		return processors;
	}
	
	public long getTotalMemory() {
		return totalMemory;
	}
	
	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}
	
	public String getInsertString(){
		return null;
	}
	
	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getPrivateIP() {
		return privateIP;
	}

	public String getPublicIP() {
		return publicIP;
	}
	public String getStateRegion() {
		return stateRegion;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public String getFeatures() {
		return features;
	}

	public long getSessionFinish() {
		return sessionFinish;
	}
	
	public long getSessionStart() {
		return sessionStart;
	}
	public String getVersion() {
		return version;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setFeatures(String features) {
		this.features = features;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String toString() {
		StringBuilder st = new StringBuilder();
		try {
			st.append("\n[" + getClass().getSimpleName() + "]");
			// getDeclaredFields on the runtime subclass returns only that subclass's own fields,
			// not the ones declared here. A field prints once for each public get or is method
			// whose name contains the field name, ignoring case. For example, a field "channels"
			// matches "getChannels".
			for (Field field : getClass().getDeclaredFields()) {
				for (Method method : getClass().getMethods()) {
					if (method.getName().toLowerCase(Locale.ROOT).contains(field.getName().toLowerCase(Locale.ROOT))
							&& (method.getName().startsWith("get") || method.getName().startsWith("is"))) {
						st.append("\n" + field.getName() + ": " + method.invoke(this, (Object[]) null));
					}
				}
			}
		} catch (IllegalAccessException | InvocationTargetException e) {
		}
		return st.toString();
	}
}
