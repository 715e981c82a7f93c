/*
 * Double-dispatch hook that lets a Visitor process the implementing node.
 */
package com.jalrivio.ruskin.data.refactor;

public interface VisitorNode {
	void accept(Visitor visitor);
}
