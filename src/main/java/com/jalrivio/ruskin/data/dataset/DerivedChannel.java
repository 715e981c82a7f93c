package com.jalrivio.ruskin.data.dataset;

import java.util.Iterator;

/**
 * This channel class is used as a placeholder for derived channels, providing
 * amongst other things, lists of the parent types that comprise the derived one.
 */
public class DerivedChannel extends RuskinChannel {

	private static final long serialVersionUID = 4001682101376737162L;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            descriptive name of this type of derived channel
	 */
	public DerivedChannel(final String name) {
		// Every derived channel starts with the UNKNOWN key; the descriptive name is applied
		// afterwards through setType.
		super(ChannelKeyEnum.UNKNOWN.getKey());
		setType(name);
	}

	/**
	 * Convenience method to print out the channel types for all parent channels.
	 * 
	 * @param s
	 *            StringBuilder to place result in
	 * @param itr
	 *            Iterator containing channel types
	 */
	public void addParentChannelTypes(final String indent, final StringBuilder s, final Iterator<IChannelType> itr) {
		while (itr.hasNext()) {
			final IChannelType type = itr.next();
			s.append(indent).append("\t").append(type).append("\n");
		}
	}

	@Override
	public String toString(final String indent) {
		final StringBuilder s = new StringBuilder();
		s.append(indent).append("Derived Ruskin Channel\n");
		s.append(indent).append("\t").append(getType()).append("\n");
		s.append(indent).append("Derived from:\n");
		// getRParents and getCParents return null until a parent of that kind has been added, so
		// each kind is only listed when it is present.
		if (getType().getRParents() != null) {
			addParentChannelTypes(indent, s, getType().getRParents().iterator());
		}
		if (getType().getCParents() != null) {
			addParentChannelTypes(indent, s, getType().getCParents().iterator());
		}
		return s.toString();
	}
}
