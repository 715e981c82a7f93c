/*
 * Immutable set of five per-channel booleans supplied directly by the caller rather than decoded
 * from bits; ChannelGroup keeps one of these per channel index.
 */
package com.jalrivio.ruskin.data.gen4.header;

public class ChannelFlagsInternal {
	
	private final boolean isStored;
	private final boolean isStreamed;
	private final boolean isAlwaysHidden;
	private final boolean isHiddenForThisGroup;
	private final boolean isDerived;
	
	/**
	 * Argument order matches the field order; the two hidden flags are stored separately and
	 * nothing here combines them into one visibility answer.
	 */
	public ChannelFlagsInternal(boolean isStored, boolean isStreamed,
			boolean isAlwaysHidden, boolean isHiddenForThisGroup,
			boolean isDerived) {

		this.isStored = isStored;
		this.isStreamed = isStreamed;
		this.isAlwaysHidden = isAlwaysHidden;
		this.isHiddenForThisGroup = isHiddenForThisGroup;
		this.isDerived = isDerived;
	}
	
	public boolean isStored() {
		return isStored;
	}
	
	public boolean isStreamed() {
		return isStreamed;
	}
	
	public boolean isAlwaysHidden() {
		return isAlwaysHidden;
	}
	
	public boolean isHiddenForThisGroup() {
		return isHiddenForThisGroup;
	}
	
	public boolean isDerived() {
		return isDerived;
	}
	
}
