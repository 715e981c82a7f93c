package com.jalrivio.ruskin.data.actions;

import org.eclipse.jface.action.IAction;

/**
 * An IAction that has the ability to return an activation key.
 * An activation key is an int that represents when the action is
 * active.
 * 
 * NONE represents when no action is selected.
 *
 */
public interface RSKAction extends IAction {

	/**
	 * Returns an int representing when this action is active (ie, which part of an Editor is active, which type of
	 * data is loaded)
	 */
	public int getActivationStateKey();
	
	/**
	 * Activation key meaning no action is selected.
	 */
	public static final int NONE = 0;
}
