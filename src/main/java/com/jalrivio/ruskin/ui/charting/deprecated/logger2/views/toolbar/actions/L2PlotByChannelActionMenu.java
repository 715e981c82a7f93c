/*
 * Toolbar drop-down that lets a static plot view switch between plotting by time and plotting by a
 * single channel. The menu is built lazily when first opened, from the chart panel's XY plot: a
 * plot-by-time entry, a separator, then one check-box action per series across the plot's
 * datasets. Each action reports back through actionRan, so only the entry at the reported index
 * stays checked. dispose drops the manager, and the next open rebuilds it.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.toolbar.actions;

import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2StaticPlotView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

public class L2PlotByChannelActionMenu extends Action implements IMenuCreator {

	private final L2StaticPlotView plotView;
	private final L2RuskinChartPanel panel;

	private MenuManager menuManager = null;
	/**
	 * Holds the actions in menu order; an action's position here is the index passed to actionRan.
	 */
	private final List<Action> actions = new ArrayList<Action>();

	public L2PlotByChannelActionMenu(L2StaticPlotView staticPlotView) {
		super("", Action.AS_DROP_DOWN_MENU);

		setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/depth_plot.png"));
		setToolTipText(Messages.PlotByChannelActionMenu_Label);

		plotView = staticPlotView;
		panel = plotView.getChartPanel();
	}

	/**
	 * Checks the action at selectedIndex and unchecks all the others; an out-of-range index
	 * unchecks them all.
	 */
	public void actionRan(int selectedIndex) {
		for (int i = 0; i < actions.size(); i++) {
			Action action = actions.get(i);

			boolean enable = selectedIndex == i;
			action.setChecked(enable);
		}
	}

	private void createMenuManager() {
		menuManager = new MenuManager();
		// The creator is set before the dataset check, so even without a dataset the drop-down has
		// an empty manager, which getMenu then reuses.
		setMenuCreator(this);
		IDataset dataset = panel.getRuskinDataset();

		if (dataset == null)
			return;

		// Add in a 'plot by time' option
		L2PlotByTimeAction plotByTimeAction = new L2PlotByTimeAction(plotView, this);
		// The time entry starts checked and sits at index 0, which lines up with channel numbering
		// that starts at 1.
		plotByTimeAction.setChecked(true);
		menuManager.add(plotByTimeAction);
		menuManager.add(new Separator());
		actions.add(plotByTimeAction);

		int channelNumber = 0;
		// Walks the plot's dataset slots from 0 up to the dataset's engineering channel count and
		// skips empty slots.
		for (int xYPlotIndex = 0; xYPlotIndex < dataset.getEngineeringChannelCount(); ++xYPlotIndex) {
			XYDataset xyDataset = panel.getChart().getXYPlot().getDataset(xYPlotIndex);
			if (xyDataset == null)
				continue;
			for (int i = 0; i < xyDataset.getSeriesCount(); ++i) {
				// Numbering runs across all datasets, not per dataset. Two series in slot 0 and
				// one in slot 1 give 1, 2 and 3, matching their positions after the time entry in
				// actions.
				channelNumber++;
				// Each series must be an IRuskinChannel inside an XYSeriesCollection, or the casts
				// fail; its type decides what the action plots.
				IChannelType channelType = ((IRuskinChannel) ((XYSeriesCollection) xyDataset).getSeries(i)).getType();
				L2PlotByChannelAction channelAction = new L2PlotByChannelAction(plotView, channelType, channelNumber, this);
				String text = channelNumber + ": " + channelType.getCalibrationName();
				// Windows XP cannot show the subscript '2' in menu items, so it is
				// replaced by a plain '2'.
				if (isFaultyUnicodeOS() && text.contains("\u2082"))
					text = text.replace("\u2082", "2");
				channelAction.setText(text);

				menuManager.add(channelAction);
				actions.add(channelAction);
			}
		}
	}

	@Override
	public void dispose() {
		if (menuManager != null) {
			menuManager.dispose();
			menuManager = null;
		}
	}

	@Override
	public Menu getMenu(Control parent) {
		// The manager is built on first request and after dispose, and reused otherwise; each call
		// creates a fresh SWT menu from it.
		if (menuManager == null)
			createMenuManager();

		return menuManager.createContextMenu(parent);
	}

	@Override
	public Menu getMenu(Menu parent) {
		return null;
	}

	private boolean isFaultyUnicodeOS() {
		String OS = System.getProperty("os.name");
		String[] faultyOS = { "XP" };
		for (String element : faultyOS) {
			// Case-insensitive substring match on os.name, so any name containing XP counts.
			if (OS.toUpperCase(Locale.ENGLISH).contains(element.toUpperCase(Locale.ENGLISH)))
				return true;
		}
		return false;
	}

	@Override
	public void run() {
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		// Pressing the button body shows the same menu at the active shell.
		getMenu(shell).setVisible(true);
	}
}
