package com.jalrivio.ruskin.data.actions;

import org.eclipse.jface.action.ActionContributionItem;

/**
 * A menu item for an {@link RSKAction}. The ExtendedMenuHandler shows it only while the key of
 * its action's activation state is held down.
 */
public class RSKContributionItem extends ActionContributionItem {

	/**
	 * Takes only an RSKAction, so every item of this type has an activation state to check.
	 */
	public RSKContributionItem(RSKAction action) {
		super(action);
	}
}
