/*
 * Holds editable copies of one HEM description and of SSM descriptions keyed by channel, with a
 * dirty flag for the HEM and one per channel. Each copy is a new description built from the
 * source's map. Callers set the flags, and ClientMLMModel clears them after saving or reverting.
 */
package com.jalrivio.ruskin.ui.core.mlm;

import com.jalrivio.ruskin.data.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.SSMDescription;

import java.util.HashMap;
import java.util.Set;

public class DirtyMLMModel {
	
	protected HEMDescription hemDescription = null;
	protected HashMap<String, SSMDescription> ssmMap = new HashMap<String, SSMDescription>();
	
	// These variables indicate whether the hemDescription and ssmDescriptions have changed
	boolean isHEMDirty = false;
	HashMap<String, Boolean> ssmDirtyMap = new HashMap<String, Boolean>();
	
	@SuppressWarnings("javadoc")
	public DirtyMLMModel(HEMDescription hemDesc) {
		initHEMDescription(hemDesc);
	}

	/**
	 * A null description is stored as a null entry so that the channel is still listed. If
	 * building the copy throws InvalidDescriptionException, the trace is printed and null is
	 * stored.
	 */
	public void addSSMDescription(String channel, SSMDescription ssmDesc) {
		
		if(ssmDesc == null) {
			ssmMap.put(channel, null);
			return;
		}
		
		SSMDescription ssmCopy = null;
		try {
			ssmCopy = new SSMDescription(ssmDesc.getMap());
		} catch (InvalidDescriptionException e) {
			e.printStackTrace();
		}
		ssmMap.put(channel, ssmCopy);
	}

	public void clearSSMs() {
		this.ssmMap.clear();
		this.ssmDirtyMap.clear();
	}
	
	@SuppressWarnings("javadoc")
	public HEMDescription getHEMDescription() {
		return hemDescription;
	}

	@SuppressWarnings("javadoc")
	public Set<String> getSSMChannels() {
		return ssmMap.keySet();
	}
	
	@SuppressWarnings("javadoc")
	public SSMDescription getSSMDescription(String channel) {
		// Trims the channel before the lookup, whereas addSSMDescription and the dirty flags use
		// the key exactly as given.
		return ssmMap.get(channel.trim());
	}
	
	public boolean hasDirtySSM() {
		return ssmDirtyMap.containsValue(true);
	}

	/**
	 * If the copy fails, the previous description is kept (null when called from the constructor);
	 * the dirty flag is cleared either way.
	 */
	public void initHEMDescription(HEMDescription hemDesc) {
		try {
			hemDescription = new HEMDescription(hemDesc.getMap()); 
		} catch(InvalidDescriptionException e) {
			e.printStackTrace();
		}
		setIsHEMDirty(false);
	}
	
	@SuppressWarnings("javadoc")
	public boolean isHEMDirty() {
		return isHEMDirty;
	}
	
	@SuppressWarnings("javadoc")
	public boolean isSSMDirty(String channel) {
		// A channel that was never flagged counts as clean; this check also avoids unboxing the
		// null that get would return.
		if(!ssmDirtyMap.containsKey(channel)) {
			return false;
		}

		return ssmDirtyMap.get(channel);
	}
	
	@SuppressWarnings("javadoc")
	public void setIsHEMDirty(boolean dirty) {
		this.isHEMDirty = dirty;
	}
	
	@SuppressWarnings("javadoc")
	public void setIsSSMDirty(String channel, boolean dirty) {
		ssmDirtyMap.put(channel, dirty);
	}
}
