/*
 * A drop-down toolbar action that lists x-axis choices for the static plot view: a "Time" item, a
 * separator, then one item per series found in the chart's plot datasets. Items are numbered in
 * order, and each label adds the channel's calibration name. The menu is built on the first
 * getMenu call and cached until dispose. Each item keeps a reference to this menu and calls
 * actionRan with its index after plotting; run opens the menu on the active shell.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions;

import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.deprecated.views.StaticPlotView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Class for the creation of the dropdown menu under the depth plot button.
 * 
 */
public class PlotByChannelActionMenu
    extends Action
    implements IMenuCreator {

    /*--------------------------------------------------------------------------------------
     - NON-STATIC FIELDS
     --------------------------------------------------------------------------------------*/
    private final StaticPlotView plotView;
    /**
     * Read from the view once, at construction; every later dataset and chart lookup goes through
     * it.
     */
    private final RuskinChartPanel panel;

    /**
     * Null before the first getMenu call and after dispose, either of which makes the next getMenu
     * rebuild.
     */
    private MenuManager menuManager = null;
    /**
     * Appended to on each build: the time action first, then channel actions in menu order.
     */
    private final List<Action> actions = new ArrayList<Action>();

    /*--------------------------------------------------------------------------------------
     - CONSTRUCTORS / FACTORY METHODS
     --------------------------------------------------------------------------------------*/
    public PlotByChannelActionMenu(StaticPlotView staticPlotView) {
        super("", Action.AS_DROP_DOWN_MENU);
        setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/depth_plot.png"));
        setToolTipText(Messages.PlotByChannelActionMenu_Label);
        this.plotView = staticPlotView;
        this.panel = plotView.getChartPanel();
    }

    /*--------------------------------------------------------------------------------------
     - NON-STATIC METHODS
     --------------------------------------------------------------------------------------*/

    /**
     * Called when the menu item specified by selectedIndex has been run. Currently does nothing.
     * 
     * @param selectedIndex the index of the action.
     */
    public void actionRan(int selectedIndex) {
    }

    /**
     * CreateMenuManager, create the menu manager for the drop down menu for the PlotByChannelActionMenu.
     */
	private void createMenuManager() {
        // The manager and the menu creator are set before the dataset check, so with no dataset an
        // empty manager is cached and reused until dispose.
        this.menuManager = new MenuManager();
        this.setMenuCreator(this);

        // Find which channels to display
        IDataset dataset = this.panel.getRuskinDataset();
        if (dataset == null) {
            return;
        }

        // Plot by time action.
        PlotByTimeAction timeAction = new PlotByTimeAction(plotView, this);
        // The time item is always first and carries index 0.
        this.menuManager.add(timeAction);
        this.menuManager.add(new Separator());
        this.actions.add(timeAction);

        // One counter runs across all datasets, so the first channel is 1 and numbering stays
        // continuous.
        int channelNumber = 0;

        // Walks plot dataset slots 0 through count minus one; an empty slot is skipped without
        // using a number.
        for (int i = 0; i < dataset.getEngineeringChannelCount(); i++) {

            XYDataset xyDataset = this.panel.getChart().getXYPlot().getDataset(i);
            if (xyDataset == null) {
                continue;
            }
            for (int y = 0; y < xyDataset.getSeriesCount(); y++) {

                channelNumber++;
                // The casts need each dataset to be an XYSeriesCollection whose series implement
                // IRuskinChannel; anything else throws ClassCastException.
                IChannelType channelType = ((IRuskinChannel) ((XYSeriesCollection) xyDataset).getSeries(y)).getType();

                PlotByChannelAction action
                        = new PlotByChannelAction(this.plotView, channelType, channelNumber, this);

                // For example, the third series with calibration name "Temperature" is labelled
                // "3: Temperature".
                String actionLabel = channelNumber + ": " + channelType.getCalibrationName();

                // When the OS name contains XP, the subscript two is turned into a plain 2 before
                // the label is set.
                if (isFaultyUnicodeOS() && actionLabel.contains("\u2082")) { // "\u2082" = SUBSCRIPT 2
                    actionLabel = actionLabel.replace("\u2082", "2"); // "\u2082" = SUBSCRIPT 2
                }

                action.setText(actionLabel);
                this.menuManager.add(action);
                this.actions.add(action);
            }
        }
    }

    /**
     * Dispose of resources used.
     */
    public void dispose() {
        // Clearing the field makes the next getMenu rebuild from the current chart.
        if (this.menuManager != null) {
            this.menuManager.dispose();
            this.menuManager = null;
        }
    }

    /**
     * Create a menu manager if there is none yet and return the menu associated with the action.
     */
    @Override
    public Menu getMenu(Control parent) {
        if (this.menuManager == null) {
            createMenuManager();
        }

        // Each call creates a new SWT menu from the cached manager.
        return this.menuManager.createContextMenu(parent);
    }

    /**
     * Unused; returns null.
     */
    public Menu getMenu(Menu parent) {
        // No cascading submenu is provided.
        return null;
    }

    private boolean isFaultyUnicodeOS() {

        String osName = System.getProperty("os.name");

        String[] faultyOSForUnicode = {"XP"};

        for (String element : faultyOSForUnicode) {
            // Uppercasing with an English locale keeps the match independent of the default
            // locale, so "Windows XP" matches in any locale.
            if (osName.toUpperCase(Locale.ENGLISH).contains(element.toUpperCase(Locale.ENGLISH))) {
                return true;
            }
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        // Clicking the button itself opens the same menu as the arrow.
        this.getMenu(PlatformUI.getWorkbench().getDisplay().getActiveShell()).setVisible(true);
    }
}
