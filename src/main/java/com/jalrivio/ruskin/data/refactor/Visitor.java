package com.jalrivio.ruskin.data.refactor;

/**
 * Visitor for tree traversal of instrument metadata.
 */
public interface Visitor {
	/**
	 * One overload exists per node type. Java picks the overload from the static type of the
	 * argument.
	 */
	void visit(Power instrument);
	void visit(InstrumentSettings instrumentSettings);
	void visit(InstrumentPermissions instrumentPermissions);
	void visit(Channel channel);
	void visit(ChannelSpecificStructure channelSpecificStructure);
}
