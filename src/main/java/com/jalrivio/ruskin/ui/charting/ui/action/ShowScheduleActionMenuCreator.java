/*
 * Builds the schedule menu in the following order. It reloads the model's schedules and adds one
 * check item per schedule that toggles whether that schedule is shown. Next comes a "Show" cascade
 * holding "show all" and a "show only" submenu with one push item per schedule. The menu ends with
 * a "hide all" item. Toggling a single schedule also posts a renderers-changed event for the
 * model.
 */
package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelRenderersChangedEvent;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ShowScheduleActionMenuCreator extends MenuCreator {

	public ShowScheduleActionMenuCreator(final ModelProvider model) {
		super(model);
	}

	@Override
	protected void addItemsToMenu(final Menu parent) {

		// This runs before either loop reads getSamplingSchedules, so both the check items and the
		// "show only" entries list the same, freshly loaded schedules.
		getModel().reloadSchedules();

		for (final SamplingSchedule schedule : getModel().getSamplingSchedules()) {
			final MenuItem item = new MenuItem(parent, SWT.CHECK);
			item.setText(schedule.getLabel());
			item.setSelection(getModel().isScheduleEnabled(schedule));

			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					// The new state is the negation of the model's current state, read when the
					// item is clicked, not taken from the item's check mark.
					getModel().showSchedule(schedule, !getModel().isScheduleEnabled(schedule), true);
					// The event is posted asynchronously after the model has been updated, so
					// listeners see the new schedule visibility.
					EventManager.async(new DatasetChartingModelRenderersChangedEvent(getModel()));
				}
			});
		}

		new MenuItem(parent, SWT.SEPARATOR);

		final MenuItem showMenuItem = new MenuItem(parent, SWT.CASCADE);
		showMenuItem.setText(Messages.ShowScheduleActionMenuCreator_SHOW);
		// The cascade's drop-down is created on the parent menu and attached to the item that
		// opens it.
		final Menu showMenu = new Menu(parent);
		showMenuItem.setMenu(showMenu);

		final MenuItem showAll = new MenuItem(showMenu, SWT.PUSH);
		showAll.setText(Messages.ShowScheduleActionMenuCreator_SHOW_ALL_SCHEDULES);
		showAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				getModel().showAllSchedules(true, true);
			}
		});

		final MenuItem showOnly = new MenuItem(showMenu, SWT.CASCADE);
		showOnly.setText(Messages.ShowScheduleActionMenuCreator_SHOW_ONLY);
		final Menu showOnlyMenu = new Menu(showMenu);
		showOnly.setMenu(showOnlyMenu);

		for (final SamplingSchedule schedule : getModel().getSamplingSchedules()) {
			final MenuItem item = new MenuItem(showOnlyMenu, SWT.PUSH);
			item.setText(schedule.getLabel());
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					// Every schedule is hidden first and only then is the chosen one shown. This
					// leaves exactly that schedule visible whatever was shown before.
					getModel().showAllSchedules(false, false);
					getModel().showSchedule(schedule, true, true);
				}
			});
		}

		new MenuItem(parent, SWT.SEPARATOR);

		final MenuItem hideAll = new MenuItem(parent, SWT.PUSH);
		hideAll.setText(Messages.ShowScheduleActionMenuCreator_HIDE_ALL_SCHEDULES);
		hideAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				getModel().showAllSchedules(false, true);
			}
		});
	}
}
