/*
 * Holds what one Arena lookup found for a part: its item GUID, number and revision, the BOM lines,
 * the GUID of the configuration item in its BOM, the raw bytes of that item's configuration and
 * can-act-as files, and the marketing number. Both byte arrays are cloned on the way in and on the
 * way out, so no caller shares the stored array. The other fields are stored as given, and the BOM
 * line array is handed out as is.
 */
package com.jalrivio.ruskin.data.arena;

import com.jalrivio.ruskin.data.arena.json.JSONArray;

public class ArenaBom {
	private String bomGuid;
	private String bomPart;
	private String bomRevision;
	/**
	 * Raw results array from the BOM lookup; ArenaManager reads each entry's item.guid to find the
	 * configuration item.
	 */
	private JSONArray bomItems;
	private String configurationGuid;
	/**
	 * Raw file bytes, left unparsed here; ArenaManager hands them to BomConfigurationSelector.
	 */
	private byte[] configurationFile;
	private byte[] canActAsFile;
	private String marketingPartNumber;
	private String itemNumber;

	public String getBomGuid() {
		return bomGuid;
	}
	
	public JSONArray getBomItems() {
		return this.bomItems;
	}

	public String getBomPartNumber() {
		return bomPart;
	}

	public String getBomRevision() {
		return bomRevision;
	}

	public byte[] getCanActAsFile() {
		return (canActAsFile == null) ? null : canActAsFile.clone();
	}

	public byte[] getConfigurationFile() {
		return (configurationFile == null) ? null : configurationFile.clone();
	}

	public String getConfigurationGuid() {
		return configurationGuid;
	}

	public String getItemNumber() {
		return itemNumber;
	}

	public String getMarketingPartNumber() {
		return marketingPartNumber;
	}

	public void setBomGuid(String guid) {
		this.bomGuid = guid;
	}
	
	public void setBomItems(JSONArray bomItems) {
		this.bomItems = bomItems;
	}

	public void setBomRevision(String bomRevision) {
		this.bomRevision = bomRevision;
	}

	public void setCanActAsFile(byte[] configurationFile) {
		this.canActAsFile = (configurationFile == null) ? null : configurationFile.clone();
	}

	public void setConfigurationFile(byte[] configurationFile) {
		this.configurationFile = (configurationFile == null) ? null : configurationFile.clone();
	}

	public void setConfigurationGuid(String configurationGuid) {
		this.configurationGuid = configurationGuid;
	}

	public void setItemNumber(String itemNumber) {
		this.itemNumber = itemNumber;
	}

	public void setMarketingPartNumber(String marketingPartNumber) {
		this.marketingPartNumber = marketingPartNumber;
	}

	/**
	 * Fills the field that getBomPartNumber returns, even though the setter's name differs from
	 * the getter's.
	 */
	public void setPartNumber(String bomPart) {
		this.bomPart = bomPart;
	}
}
