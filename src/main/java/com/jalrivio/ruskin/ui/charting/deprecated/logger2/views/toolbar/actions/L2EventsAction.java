/*
 * Drop-down toolbar action for logger events. update() picks a tooltip and icon from whether the
 * panel's RSK dataset has errors or information events, then rebuilds the menu manager. The
 * manager exists only while the chart panel has a dataset, and each rebuild disposes the old one
 * first. Opening the menu builds an SWT menu from the manager and appends live event, diagnostic
 * and error counts to items whose labels start with the matching message text. run() shows that
 * menu at the active shell.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.toolbar.actions;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.L2EventGroup;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2RuskinChartPanel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class L2EventsAction extends Action implements IMenuCreator {

	// Indentation for diagnostic menu items
	private static final String DIAGNOSTICS_ITEM_PREFIX = "     ";
	private static String DISPLAY_ERROR = Messages.LoggerEventsAction_DISPLAY_ERROR;
	private static String DISPLAY_EVENTS = Messages.LoggerEventsAction_DISPLAY_TIM;
	private static String ERROR_AND_TIM_DETECTED = Messages.LoggerEventsAction_ERROR_AND_TIM_DETECTED;
	private static String ERRORS_DETECTED = Messages.LoggerEventsAction_ERRORS_DETECTED;
	private static String NO_EVENTS = Messages.LoggerEventsAction_NO_EVENTS;
	private static String TIM_DETECTED = Messages.LoggerEventsAction_TIM_DETECTED;
	private static String DISPLAY_DIAGNOSTIC_EVENTS = Messages.L2EventsAction_DISPLAY_DIAGNOSTIC_EVENTS;

	/**
	 * {0} is the label and {1} the count as text, so a count of 12 gives the label, two spaces,
	 * then (12).
	 */
	private static String MENU_TEXT_FORMAT = "{0}  ({1})";

	private MenuManager menuMgr = null;
	private final L2RuskinChartPanel chartPanel;

	public L2EventsAction(String text, L2RuskinChartPanel _panel) {
		super(text, Action.AS_DROP_DOWN_MENU);

		chartPanel = _panel;
		createMenuManager();
	}

	/**
	 * Groups diagnostic events into one DiagnosticItem per L2EventGroup and counts repeats; events
	 * in groups A, B, A give two items, A with count 2 and B with count 1. It then adds a
	 * separator to the given manager.
	 */
	private void createDetailedDiagnosticsFilterAction(MenuManager menuManager, RSKDataset dataset) {
		List<IL2Event> events = getAllDiagnisticsEvents();

		List<DiagnosticItem> subCategories = new ArrayList<DiagnosticItem>();
		for (IL2Event event : events) {
			L2EventGroup eg = event.getEvent().getGroup();
			DiagnosticItem item = findDiagnosticItem(subCategories, eg);
			if (item == null) {
				subCategories.add(new DiagnosticItem(eg));
			} else
				item.increaseCounter();
		}

		menuManager.add(new Separator());
	}

	private void createMenuManager() {
		// Releases any previous manager before building a new one, since update() calls this
		// repeatedly.
		dispose();
		// Without a dataset, menuMgr stays null and no menu creator is set here, so getMenu
		// returns null.
		if (chartPanel.getRuskinDataset() != null) {
			menuMgr = new MenuManager();
			RSKDataset dataset = (RSKDataset) chartPanel.getRuskinDataset();
			// Diagnostic grouping runs only in developer runtime mode.
			if (RuntimeOptions.isDeveloper())
				createDetailedDiagnosticsFilterAction(menuMgr, dataset);

			// Registers this object as the menu creator so the drop-down asks it for the menu.
			setMenuCreator(this);
		}
	}

	@Override
	public void dispose() {
		if (menuMgr != null) {
			menuMgr.dispose();
			menuMgr = null;
		}
	}

	// Finds a diagnostic item from a list
	private DiagnosticItem findDiagnosticItem(List<DiagnosticItem> list, L2EventGroup eventGroup) {
		for (DiagnosticItem item : list) {
			// Groups are compared by reference, so each group object maps to exactly one item.
			if (item.getCategory() == eventGroup)
				return item;
		}
		return null;
	}

	private List<IL2Event> getAllDiagnisticsEvents() {
		RSKDataset dataset = (RSKDataset) chartPanel.getRuskinDataset();
		return dataset.getDiagnosticEvents();
	}

	@Override
	public Menu getMenu(Control parent) {
		// menuMgr is null when the panel had no dataset; no menu is shown then.
		if (menuMgr == null)
			return null;
		Menu menu = menuMgr.createContextMenu(parent);

		// Items are matched by label prefix, tested in the order events, diagnostics, errors, and
		// the first match wins. Each matched label is rewritten with a count read from the dataset
		// when the menu opens; other items keep their text.
		for (MenuItem item : menu.getItems()) {

			if (item.getText().startsWith(DISPLAY_EVENTS)) {
				item.setText(MessageFormat.format(MENU_TEXT_FORMAT, DISPLAY_EVENTS, String.valueOf(getNumberOfEvents())));
			} else if (item.getText().startsWith(DISPLAY_DIAGNOSTIC_EVENTS)) {
				item.setText(MessageFormat.format(MENU_TEXT_FORMAT, DISPLAY_DIAGNOSTIC_EVENTS, String.valueOf(getNumberOfDiagnostics())));
			} else if (item.getText().startsWith(DISPLAY_ERROR)) {
				item.setText(MessageFormat.format(MENU_TEXT_FORMAT, DISPLAY_ERROR, String.valueOf(getNumberOfErrors())));
			}
		}

		return menu;
	}

	/**
	 * Only the control-parented form gives a menu; as a submenu this action offers none.
	 */
	@Override
	public Menu getMenu(Menu parent) {
		return null;
	}

	private int getNumberOfDiagnostics() {
		RSKDataset dataset = (RSKDataset) chartPanel.getRuskinDataset();
		return dataset.getNumberOfDiagnosticEvents();
	}

	private int getNumberOfErrors() {
		RSKDataset dataset = (RSKDataset) chartPanel.getRuskinDataset();
		return dataset.getNumberOfErrors();
	}

	private int getNumberOfEvents() {
		RSKDataset dataset = (RSKDataset) chartPanel.getRuskinDataset();
		return dataset.getNumberOfEvents();
	}

	@Override
	public void run() {
		// Pressing the button body opens the drop-down at the active shell; nothing appears while
		// there is no dataset.
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		Menu menu = getMenu(shell);
		if (menu != null)
			menu.setVisible(true);
	}

	public void update() {
		RSKDataset dataset = (RSKDataset) chartPanel.getRuskinDataset();
		boolean number = dataset.hasInformationEvents();
		// Either L2 errors or error events put the action in the error state.
		boolean error = dataset.hasL2Errors() || dataset.hasErrorEvents();

		// Errors take precedence for the icon, so with both errors and information events the
		// error icon shows with the combined tooltip.
		if (error && number) {
			setToolTipText(ERROR_AND_TIM_DETECTED);
			setImageDescriptor(Activator.getImageDescriptor("icons/annotations/error.png"));
		} else if (error) {
			setToolTipText(ERRORS_DETECTED);
			setImageDescriptor(Activator.getImageDescriptor("icons/annotations/error.png"));
		} else if (number) {
			setToolTipText(TIM_DETECTED);
			setImageDescriptor(Activator.getImageDescriptor("icons/annotations/information.png"));
		} else {
			setToolTipText(NO_EVENTS);
			setImageDescriptor(Activator.getImageDescriptor("icons/annotations/diagnostic.png"));
		}

		// The menu is rebuilt after the icon is set, so it reflects the panel's current dataset.
		createMenuManager();
	}

	protected void updateView() {
	}
}
