/*
 * Holds a Wi-Fi module's identity (model, version, firmware-update flag, MAC address) together
 * with its network settings, all kept as plain strings that start from preset defaults. The
 * three-argument constructor fills in only the identity and leaves every setting at its default.
 * The copy constructor reads its fields from another instance through that instance's getters.
 * After construction, values change only through the setters, which store exactly what they are
 * given with no parsing or checking.
 */
package com.jalrivio.ruskin.data.wifi;

public class WifiModule {
	
	/**
	 * Identity fields; model, version and the update flag come from a constructor, while
	 * macAddress stays null until setMacAddress is called.
	 */
	private String model;
	private String version;
	/**
	 * Boxed Boolean, so it can be null; getRequiresFWUpdate returns it unchanged, and unboxing a
	 * null in a caller throws NullPointerException.
	 */
	private Boolean requiresFWUpdate;
	private String macAddress;
	
	/**
	 * Network settings start at these defaults and are held as text even where they look numeric
	 * (channel, idle, port, interval), so any caller needing a number must parse the string and
	 * handle bad input itself.
	 */
	private String ssid = "RBR";
	private String join = "0";
	private String channel = "1";
	private String passPhrase = "0";
	private String authentication = "0";
	private String dhcp = "4";
	private String IPAddress = "1.2.3.4";
	private String mask = "255.255.255.0";
	private String gateway = "1.2.3.4";
	private String open = "0";
	private String close = "0";
	private String remote = "0";
	private String idle = "10";
	private String broadcastAddress = "1.2.3.255";
	private String broadcastPort = "55555";
	private String broadcastInterval = "1";
	private String deviceID = "notConfigured";
	
	
	/**
	 * Only the identity is taken here; each setting keeps the default shown above until a setter
	 * replaces it.
	 */
	public WifiModule(String model, String version, Boolean requiresFWUpdate) {
		super();
		
		this.model = model;
		this.version = version;
		this.requiresFWUpdate = requiresFWUpdate;
		
	}

	//copy constructor
	public WifiModule(WifiModule wifiModule){
		
		// Each value is read through the source's getter, so the copy reflects whatever the source
		// holds at this moment; Strings are immutable, so sharing the references cannot let later
		// edits on one object reach the other.
		this.model = wifiModule.getModel();
		this.version = wifiModule.getVersion();
		this.requiresFWUpdate = wifiModule.getRequiresFWUpdate();
		this.ssid = wifiModule.getSsid();
		this.join = wifiModule.getJoin();
		this.channel = wifiModule.getChannel();
		this.passPhrase = wifiModule.getPassPhrase();
		this.authentication = wifiModule.getAuthentication();
		this.dhcp = wifiModule.getDhcp();
		this.IPAddress = wifiModule.getIPAddress();
		this.mask = wifiModule.getMask();
		this.gateway = wifiModule.getGateway();
		this.open = wifiModule.getOpen();
		this.close = wifiModule.getClose();
		this.remote = wifiModule.getRemote();
		this.idle = wifiModule.getIdle();
		this.broadcastInterval = wifiModule.getBroadcastInterval();
		this.broadcastPort = wifiModule.getBroadcastPort();
		this.broadcastAddress = wifiModule.getBroadcastAddress();
		this.deviceID = wifiModule.getDeviceID();

	}


	public String getAuthentication() {
		return authentication;
	}


	public String getBroadcastAddress() {
		return broadcastAddress;
	}


	public String getBroadcastInterval() {
		return broadcastInterval;
	}


	public String getBroadcastPort() {
		return broadcastPort;
	}


	public String getChannel() {
		return channel;
	}


	public String getClose() {
		return close;
	}


	public String getDeviceID() {
		return deviceID;
	}


	public String getDhcp() {
		return dhcp;
	}


	public String getGateway() {
		return gateway;
	}


	public String getIdle() {
		return idle;
	}


	public String getIPAddress() {
		return IPAddress;
	}


	public String getJoin() {
		return join;
	}


	public String getMacAddress() {
		return macAddress;
	}


	public String getMask() {
		return mask;
	}


	public String getModel() {
		return model;
	}


	public String getOpen() {
		return open;
	}


	public String getPassPhrase() {
		return passPhrase;
	}


	public String getRemote() {
		return remote;
	}


	public Boolean getRequiresFWUpdate() {
		return requiresFWUpdate;
	}


	public String getSsid() {
		return ssid;
	}


	public String getVersion() {
		return version;
	}


	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}


	public void setBroadcastAddress(String brodcastAddress) {
		this.broadcastAddress = brodcastAddress;
	}


	public void setBroadcastInterval(String broadcastInterval) {
		this.broadcastInterval = broadcastInterval;
	}


	public void setBroadcastPort(String broadcastPort) {
		this.broadcastPort = broadcastPort;
	}


	public void setChannel(String channel) {
		this.channel = channel;
	}


	public void setClose(String close) {
		this.close = close;
	}


	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}


	public void setDhcp(String dhcp) {
		this.dhcp = dhcp;
	}


	public void setGateway(String gateway) {
		this.gateway = gateway;
	}


	public void setIdle(String idle) {
		this.idle = idle;
	}


	/**
	 * The parameter differs from the field only in case, and Java names are case-sensitive, so
	 * this unqualified assignment still writes the field.
	 */
	public void setIPAddress(String iPAddress) {
		IPAddress = iPAddress;
	}


	public void setJoin(String join) {
		this.join = join;
	}


	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}


	public void setMask(String mask) {
		this.mask = mask;
	}


	public void setModel(String model) {
		this.model = model;
	}


	public void setOpen(String open) {
		this.open = open;
	}


	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}


	public void setRemote(String remote) {
		this.remote = remote;
	}


	public void setRequiresFWUpdate(Boolean requiresFWUpdate) {
		this.requiresFWUpdate = requiresFWUpdate;
	}


	public void setSsid(String ssid) {
		this.ssid = ssid;
	}


	public void setVersion(String version) {
		this.version = version;
	}


}
