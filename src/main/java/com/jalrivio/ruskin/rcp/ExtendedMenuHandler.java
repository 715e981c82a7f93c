/*
 * Hides or shows the main menu's RSKContributionItems according to the key held down when a menu
 * opens. The constructor scans the menu tree once, and only if it finds such items does it listen
 * on each top-level menu and filter key events display-wide. Key events update one keyCode field,
 * which menuAboutToShow compares with each item's action key before rebuilding the menu.
 */
package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.actions.RSKAction;
import com.jalrivio.ruskin.data.actions.RSKContributionItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * Shows or hides the {@link RSKContributionItem}s of the main menu when a menu is about to show:
 * an item is visible only while the key matching its action's activation state key is held down.
 */
public class ExtendedMenuHandler implements IMenuListener, SafeSwtEventListener {

	/**
	 * Key code of the last KeyDown anywhere on the display, or 0 after a KeyUp; a second key down
	 * overwrites the first.
	 */
	private int functionKeyPressed;

	public ExtendedMenuHandler(IWorkbenchWindowConfigurer configer) {
		final IMenuManager menuManager = configer.getActionBarConfigurer().getMenuManager();
		
		// With no matching items nothing is registered, so menus and keys are left untouched.
		if(hasExtendedMenuItems(menuManager)) {
			initMenuListener(menuManager);
			initKeyListener(configer.getWindow());
		}
	}

	private List<RSKContributionItem> getExtendedMenuItems(IMenuManager menuManager) {
		List<RSKContributionItem> result = new ArrayList<RSKContributionItem>();

		recursiveScanExtendedMenuItems(menuManager, result);

		return result;
	}

	@Override
	public void handler(Event e) {
		switch (e.type) {
		case SWT.KeyUp:
		case SWT.FocusOut:
			this.functionKeyPressed = 0;
			break;
		case SWT.KeyDown:
			this.functionKeyPressed = e.keyCode;
			break;
		default:
			break;
		}
	}

	private boolean hasExtendedMenuItems(final IMenuManager menuManager) {
		List<RSKContributionItem> extendedItems = getExtendedMenuItems(menuManager);

		return !extendedItems.isEmpty();
	}

	private void initKeyListener(IWorkbenchWindow window) {
		// Display filters see key events before any widget, so the state is tracked whichever
		// control has focus.
		window.getShell().getDisplay().addFilter(SWT.KeyDown, this);
		window.getShell().getDisplay().addFilter(SWT.KeyUp, this);
		window.getShell().getDisplay().addFilter(SWT.FocusIn, this);
	}

	private void initMenuListener(IMenuManager mainMenuManager) {
		// Only top-level menus get the listener; their submenus are still covered because the scan
		// on show is recursive.
		for(IContributionItem menu : mainMenuManager.getItems()) {
			if (menu instanceof MenuManager) {
				((MenuManager) menu).addMenuListener(this);
			}
		}
	}

	@Override
	public void menuAboutToShow(IMenuManager menuManager) {
		if(showExtendedMenuItems(menuManager)) {
			// Forces the SWT items to be rebuilt so that the changed visibility actually appears.
			menuManager.markDirty();
			menuManager.updateAll(true);
		}
	}

	private void recursiveScanExtendedMenuItems(IMenuManager menuManager, List<RSKContributionItem> result) {
		for(IContributionItem menuItem : menuManager.getItems()) {
			// Submenus are descended into but not collected themselves, so items are gathered
			// depth-first in menu order.
			if(menuItem instanceof IMenuManager) {
				recursiveScanExtendedMenuItems((IMenuManager) menuItem, result);
			} else {
				if(menuItem instanceof RSKContributionItem) {
					RSKContributionItem actionItem = (RSKContributionItem) menuItem;
					result.add(actionItem);
				}				
			}
		}
	}

	private boolean showExtendedMenuItems(IMenuManager menuManager) {
		List<RSKContributionItem> rskContributionItems = getExtendedMenuItems(menuManager);

		for(RSKContributionItem rskContributionItem : rskContributionItems) {
			// Each item's action must be an RSKAction or the cast throws. With no key held the
			// field is 0, so only items whose key is 0 stay visible.
			RSKAction rskAction = (RSKAction) rskContributionItem.getAction();
			rskContributionItem.setVisible(rskAction.getActivationStateKey() == this.functionKeyPressed);
		}
		return !rskContributionItems.isEmpty();
	}
}
