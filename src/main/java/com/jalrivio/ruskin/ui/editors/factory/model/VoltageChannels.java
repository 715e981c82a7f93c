/*
 * A fixed catalogue of the voltage-input channel types an instrument can be set up with. Each
 * entry pairs a display label with a data channel key from ChannelKeyEnum, plus two flags: whether
 * the channel can range and whether it currently does. Every constant starts with ranging false,
 * and only the Seapoint and Turner entries can range. Enum constants are single shared instances,
 * so a setRanging call changes the value every caller of that constant sees for the rest of the
 * run.
 */
package com.jalrivio.ruskin.ui.editors.factory.model;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public enum VoltageChannels {
	//     label, key, has ranging ability?, ranging?
	
	CHANNEL_VOLTAGE_BIPOLAR ("Voltage (Bipolar)", 				ChannelKeyEnum.VOLTAGE_BIPOLAR.getKey(), 			false, false),
	CHANNEL_VOLTAGE_UNIPOLAR ("Voltage (Unipolar)",				ChannelKeyEnum.VOLTAGE_UNIPOLAR.getKey(), 					false, false),
	CHANNEL_RINKO_DO ("Rinko Dissolved oxygen",					ChannelKeyEnum.RINKO_DISOLVED_O2.getKey(), 				false, false),
	CHANNEL_RINKO_TEMP ("Rinko Temperature",					ChannelKeyEnum.RINKO_TEMPERATURE.getKey(), 			false, false),
	CHANNEL_DISOLVED_O2_OXYGUARD ("Dissolved oxygen",			ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey(), 		false, false),
	CHANNEL_SEAPOINT_CHLOROPHYLL ("Seapoint Chlorophyll", 		ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey(), 		true, false ),
	CHANNEL_SEAPOINT_RHODAMINE ("Seapoint Rhodamine",			ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey(), 			true, false ),
	CHANNEL_SEAPOINT_PHYCOERYTHRIN ("Seapoint Phycoerythrin",	ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey(), 		true, false ),
	CHANNEL_SEAPOINT_UV ("Seapoint UV",							ChannelKeyEnum.FLUOROMETRY_UV.getKey(), 					true, false ),
	CHANNEL_SEAPOINT_TURBIDITY ("Seapoint Turbidity",			ChannelKeyEnum.TURBIDITY.getKey(), 						true, false ),
	CHANNEL_TRANSMITTANCE ("Transmittance",						ChannelKeyEnum.TRANSMITTANCE.getKey(), 					false, false ),
	CHANNEL_PH ("pH",											ChannelKeyEnum.PH.getKey(), 								false, false), 
	CHANNEL_PAR_BIO ("PAR - Biospherical",						ChannelKeyEnum.PAR.getKey(), 							false, false), 
	CHANNEL_PAR_LICOR ("PAR - Licor",							ChannelKeyEnum.PAR.getKey(), 							false, false), 
	CHANNEL_TURNER_CHLOROPHYLL ("Turner Chlorophyll",			ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey(), 			true, false ),
	CHANNEL_TURNER_CDOM("Turner CDOM",							ChannelKeyEnum.TURNER_CDOM.getKey(), 					true, false ),
	CHANNEL_TURNER_CRUDE_OIL("Turner Crude oil",				ChannelKeyEnum.TURNER_CRUDE_OIL.getKey(), 				true, false ),
	CHANNEL_TURNER_CYANOBACTERIA ("Turner Cyanobacteria",		ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey(), 			true, false ),
	CHANNEL_TURNER_OPTICAL_BRIGHTENERS ("Turner Optical brighteners",ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey(), true, false ),
	CHANNEL_TURNER_FLUORESCEIN ("Turner Fluorescein",			ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey(), 		true, false ),
	CHANNEL_TURNER_RHODAMINE ("Turner Rhodamine",				ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey(), 			true, false ),
	CHANNEL_TURNER_TURBIDITY ("Turner Turbidity",				ChannelKeyEnum.TURNER_TURBIDITY.getKey(), 				true, false ),
	CHANNEL_TURNER_REFINED_FUELS ("Turner Refined Fuels",		ChannelKeyEnum.TURNER_REFINED_FUELS.getKey(), 			true, false ),
	CHANNEL_TURNER_BTEX ("Turner BTEX",							ChannelKeyEnum.TURNER_BTEX.getKey(), 					true, false ),
	CHANNEL_TURNER_PHYCOCYANIN ("Turner Phycocyanin",			ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey(), 				true, false ),
	CHANNEL_TURNER_PHYCOERYTHRIN ("Turner Phycoerythrin",		ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey(), 			true, false ),
	CHANNEL_TURNER_GENERIC ("Turner Generic",					ChannelKeyEnum.TURNER_GENERIC.getKey(), 					true, false );
	

	private String name;
	private String key;
	/**
	 * Boxed from a primitive constructor argument and never reassigned, so this field never holds
	 * null.
	 */
	private Boolean hasRangingAbility;
	/**
	 * Starts non-null from the constructor, but setRanging takes a Boolean, so after a call with
	 * null this field holds null.
	 */
	private Boolean ranging;

	/**
	 * Private constructor
	 * @param _name - Channel label
	 * @param _key - Channel key
	 * @param _hasRangingAbility - Does this channel support ranging
	 * @param _ranging - Is this channel ranging
	 */
	private VoltageChannels( String _name, String _key, boolean _hasRangingAbility, boolean _ranging ) {
		this.name = _name;
		this.key = _key;
		this.ranging = _ranging;
		this.hasRangingAbility = _hasRangingAbility;
	}
	
	/**
	 * @return String key of this channel
	 */
	public String getKey() {
		return this.key;
	}
	
	/**
	 * @return String label of this channel
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * @return Returns boolean value to determine if channel has ranging ability
	 */
	public Boolean hasRaningAbility() {
		// Fixed per constant and not settable. It is true for the five Seapoint entries and every
		// Turner entry, false for the rest.
		return this.hasRangingAbility;
	}
	
	/**
	 * @return Returns boolean value to determine if channel is ranging
	 */
	public Boolean isRanging() {
		return this.ranging;
	}
	
	/**
	 * Set the ranging value of this channel
	 * @param _ranging - Set to true, if channel is ranging
	 */
	public void setRanging( Boolean _ranging ){
		// This changes the shared constant, so the new value lasts for every use of this channel
		// type until it is set again. It does not consult hasRaningAbility, so a channel whose
		// flag is false can still be marked ranging.
		this.ranging = _ranging;
	}
}
