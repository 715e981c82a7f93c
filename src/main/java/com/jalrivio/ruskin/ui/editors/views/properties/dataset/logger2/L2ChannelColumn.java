/*
 * Defines four table columns, each with a header label and a width, kept in declaration order so
 * that getAllLabels and getIndex agree on positions.
 */
package com.jalrivio.ruskin.ui.editors.views.properties.dataset.logger2;

public enum L2ChannelColumn {
	
	NUMBER("#", 25),
	CHANNEL("Parameter", 200),
	SENSOR("Sensor", 130),
	RANGING("Ranging", 70);
	
	/**
	 * Labels come out in declaration order, so index 0 holds "#" and index 3 holds "Ranging".
	 */
	public static String[] getAllLabels(){
		String[] labels = new String[L2ChannelColumn.values().length];
		for(int i = 0; i < L2ChannelColumn.values().length; i++)
			labels[i] = L2ChannelColumn.values()[i].getLabel();
		return labels;
	}

	private String label;
	private Integer width;

	
	private L2ChannelColumn(String label, Integer width){
		this.label = label;
		this.width = width;
	}
	
	/**
	 * Scans values() in order, so the result equals the constant's ordinal; for example, SENSOR
	 * gives 2.
	 */
	public int getIndex(){
		for(int i = 0; i < L2ChannelColumn.values().length; i++)
			if(this.equals(L2ChannelColumn.values()[i]))
				return i;
		return -1;
	}
	
	public String getLabel() {
		return label;
	}

	public Integer getWidth() {
		return width;
	}

	public String toString(){
		return this.getLabel();
	}
}
