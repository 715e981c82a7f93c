/*
 * Builds the chart's channel drop-down menu: one check item per plotted series, then Show and Hide
 * submenus and a raw-channel toggle. The menu is rebuilt from the panel's current chart and
 * dataset each time it is requested, and the previous MenuManager is disposed first. Every item
 * changes series visibility through the shared chartPanel. For an RSKDataset, the channel-bound
 * error, event and diagnostic markers are also set to match, and the chart is then redrawn. In
 * time-series mode the series items are ordered by the integer before the first colon of their
 * labels; in channel plot mode they keep chart order and the axis channel type is disabled.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.IL2Error;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.L2ChannelErrorMarker;
import com.jalrivio.ruskin.data.logger2.L2ChannelEventMarker;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Acts as its own IMenuCreator, so the drop-down arrow and a plain click both go through
 * getMenu(Control), which rebuilds the menu.
 */
public class ShowHideChannelsAction extends Action implements IMenuCreator
{
    /**
     * Localized labels; SHOW and HIDE title the two submenus, and the others label items inside
     * them or the raw toggle.
     */
    public static final String ALL_CHANNELS = Messages.ShowHideChannelsAction_ALL_CHANNELS;

    public static final String CHANNELS = Messages.ShowHideChannelsAction_CHANNELS;
    public static final String HIDE_ALL = Messages.ShowHideChannelsAction_HIDE_ALL;
    public static final String HIDE_ALL_DERIVED = Messages.ShowHideChannelsAction_HIDE_ALL_DERIVED;
    public static final String HIDE_ALL_MEASURED = Messages.ShowHideChannelsAction_HIDE_ALL_MEASURED;
    public static final String SHOW_ALL = Messages.ShowHideChannelsAction_SHOW_ALL;
    public static final String SHOW_ALL_DERIVED = Messages.ShowHideChannelsAction_SHOW_ALL_DERIVED;
    public static final String SHOW_ALL_MEASURED = Messages.ShowHideChannelsAction_SHOW_ALL_MEASURED;
    public static final String SHOW_ONLY = Messages.ShowHideChannelsAction_SHOW_ONLY;
    public static final String TOGGLE_RAW = Messages.ShowHideChannelsAction_TOGGLE_RAW;

    public static final String SHOW = Messages.Show;
    public static final String HIDE = Messages.Hide;

    /**
     * Null until the first build with a dataset and again after dispose; getMenu(Control) returns
     * null while it is null.
     */
    private MenuManager menuMgr;
    private final RuskinChartPanel chartPanel;

    /**
     * Together with isFaultyUnicodeOS, this gates swapping the subscript-two character U+2082 for
     * a plain "2" in menu labels.
     */
    private static final boolean modifyUnicode02 = true;

    /**
     * Recomputed on each build; it matters only for datasets that are not RSKDataset or that have
     * no database type.
     */
    private boolean isDatFile;

    /**
     * Substrings matched case-insensitively against os.name; for example, "Windows XP" contains
     * "XP", so labels are rewritten there.
     */
    String faultyOSForUnicode[] = { "XP" };

    /**
     * Only stores the panel; no menu exists until getMenu or update builds one.
     */
    public ShowHideChannelsAction(String text, RuskinChartPanel _panel)
    {
        super(text, AS_DROP_DOWN_MENU);
        this.chartPanel = _panel;
    }

    /**
     * Collects one item per series across the plot's datasets, orders them, then appends the fixed
     * submenus and the raw toggle.
     */
    private void createMenuManager()
    {
        ArrayList<ShowHideIndividualChannelAction> actions = new ArrayList<ShowHideIndividualChannelAction>();

        // Releases the previous manager before building a new one; when there is no dataset this
        // also leaves menuMgr null.
        this.dispose();

        // With no dataset menuMgr stays null after dispose, and getMenu(Control) then returns
        // null.
        if (this.chartPanel.getRuskinDataset() == null)
        {
            return;
        }

        this.menuMgr = new MenuManager();

        final String fileName = this.chartPanel.getRuskinDataset().getFilename();
        // True only for a name with at least one character before a final ".dat" or ".DAT"; for
        // example, "cast.DAT" matches, but "cast.Dat" and ".dat" do not. A null name counts as
        // false.
        isDatFile = fileName != null ? fileName.matches("^.+\\.(dat|DAT)$") : false; //$NON-NLS-1$

        // Loop through each renderer and add an action for each channel

        for (int d = 0; d < this.chartPanel.getRuskinDataset().getEngineeringChannelCount(); d++)
        {
            // Dataset index d is paired with renderer index d, and the loop bound comes from the
            // engineering channel count rather than the plot's dataset count.
            final XYDataset dataset = this.chartPanel.getChart().getXYPlot().getDataset(d);

            // Check if null to catch potential creation of renderers that do not have series within a dataset
            if (dataset != null)
            {
                final XYItemRenderer renderer = this.chartPanel.getChart().getXYPlot().getRenderer(d);

                // Add an entry for each series

                for (int i = 0; i < dataset.getSeriesCount(); i++)
                {
                    // Each item keeps its renderer and series index, so run can find the same
                    // series again later.
                    ShowHideIndividualChannelAction action = new ShowHideIndividualChannelAction(this.chartPanel, d, i);
                    // The series key becomes the label; the time-series ordering below parses this
                    // text, so it must start with an integer followed by a colon.
                    String label = ((IRuskinChannel) ((XYSeriesCollection) dataset).getSeries(i)).getKey().toString();
                    if (this.isFaultyUnicodeOS() && modifyUnicode02 && label.contains("\u2082"))
                    {
                        label = label.replace("\u2082", "2");
                    }
                    action.setText(label);
                    // The check mark mirrors the renderer's current visibility for this series.
                    action.setChecked(renderer.getSeriesVisible(i));

                    if (this.chartPanel.isChannelPlotMode())
                    {
                        // The series is compared with the panel's axis channel type by its channel
                        // type, not by identity.
                        if (((IRuskinChannel) ((XYSeriesCollection) dataset).getSeries(i)).getType().equals(this.chartPanel.getAxisChannelType()))
                        {
                            // Disable if it is axis channel type
                            action.setEnabled(false);
                        }
                    }

                    actions.add(action);
                }
            }

        }

        // Selection sort by the pair (label number, list position), adding one item per outer
        // pass. Example: labels "3:a", "1:b", "3:c" in list order. Pass one picks "1:b". Pass two
        // takes "3:a" as the first candidate after it, and "3:c" is not smaller. Pass three skips
        // "1:b" and "3:a" and picks "3:c", which shares number 3 but sits later in the list.
        if (!this.chartPanel.isChannelPlotMode())
        {
            ShowHideIndividualChannelAction lastAction = null;
            ShowHideIndividualChannelAction minAction = null;

            // Runs exactly actions.size() times, so every item is added once, provided each label
            // parses.
            for (int i = 0; i < actions.size(); i++)
            {
                for (int j = 0; j < actions.size(); j++)
                {
                    // On the first pass lastAction is null, so the action with the smallest number
                    // is picked, the earliest one if several share it.
                    if (lastAction == null)
                    {
                        // Parses the text before the first colon, so "12:Temperature" gives 12; a
                        // label without a leading integer throws NumberFormatException here.
                        if (minAction == null || Integer.parseInt(actions.get(j).getText().split(":")[0]) < Integer.parseInt(minAction.getText().split(":")[0]))
                        {
                            minAction = actions.get(j);
                        }
                    }
                    else
                    {
                        if (minAction == null)
                        {
                            // With minAction cleared after each pick, the first series that comes
                            // after the last one added becomes the starting candidate for the next
                            // pick.
                            if (isAfter(actions, j, lastAction))
                            {
                                minAction = actions.get(j);
                            }
                        }
                        else
                        {
                            // A label is a candidate only if it comes after the last one added, by
                            // number and then by list position, so labels sharing a number are
                            // picked in list order.
                            if (isAfter(actions, j, lastAction))
                            {
                                // Strictly smaller is required, so among equal numbers the
                                // earliest candidate in list order stays chosen.
                                if (Integer.parseInt(actions.get(j).getText().split(":")[0]) < Integer.parseInt(minAction.getText().split(":")[0]))
                                {
                                    minAction = actions.get(j);
                                }
                            }
                        }

                    }
                }

                // The item chosen in this pass; the outer loop runs once per item, so a candidate
                // exists on every pass.
                this.menuMgr.add(minAction);
                // The item just added becomes the lower bound for the next pass, and the candidate
                // is cleared so the search starts over.
                lastAction = minAction;
                minAction = null;
            }

        }
        else
        {
            // In channel plot mode the items keep the order in which the datasets and series were
            // visited.
            for (int i = 0; i < actions.size(); i++)
            {
                this.menuMgr.add(actions.get(i));
            }
        }

        this.menuMgr.add(new Separator());

        // Add the Show and Hide submenus

        this.menuMgr.add(new ShowHideChannelsMainAction(SHOW, this.chartPanel, true));
        // Both submenus share one class; the boolean selects whether their items show or hide
        // channels.
        this.menuMgr.add(new ShowHideChannelsMainAction(HIDE, this.chartPanel, false));

        this.menuMgr.add(new Separator());

        // Add Toggle Raw Channels action
        final Action toggleRawChannels = new Action(TOGGLE_RAW, Action.AS_CHECK_BOX)
        {
            @Override
            public void run()
            {
                // For an AS_CHECK_BOX action, JFace flips the checked state before run, so
                // isChecked already holds the new raw setting.
                ShowHideChannelsAction.this.chartPanel.setRawChannels(isChecked());
                // Posts the new setting with RAWCHANNELDISPLAY, so listeners outside this panel
                // can follow the change before the redraw.
                new EventManager().post(new EditorUpdateEvent(this, ShowHideChannelsAction.this.chartPanel.getRuskinDataset(), EditorUpdateEvent.UpdateRequest.RAWCHANNELDISPLAY,
                    Boolean.valueOf(this.isChecked())));
                ShowHideChannelsAction.this.chartPanel.forceRedraw();
            }
        };
        // An RSKDataset with a known database type decides enabling by type: EASYPARSE and
        // EPDESKTOP disable the toggle, and every other type enables it. Any other dataset enables
        // it unless the file is a .dat.
        if (this.chartPanel.getRuskinDataset() instanceof RSKDataset && ((RSKDataset) this.chartPanel.getRuskinDataset()).getDbType() != null)
        {
            switch (((RSKDataset) this.chartPanel.getRuskinDataset()).getDbType())
            {
                case EASYPARSE:
                case EPDESKTOP:
                    toggleRawChannels.setEnabled(false);
                    break;
                default:
                    toggleRawChannels.setEnabled(true);
            }
        }
        else
        {
            toggleRawChannels.setEnabled(!isDatFile);
        }
        // The check mark reflects the panel's current raw mode rather than any earlier click on an
        // older menu.
        toggleRawChannels.setChecked(this.chartPanel.isRawChannels());
        this.menuMgr.add(toggleRawChannels);

        // Checked after the rules above, so a live chart in engineering units always disables the
        // toggle.
        if (this.chartPanel.isLive() && this.chartPanel.isEngineeringUnits())
        {
            toggleRawChannels.setEnabled(false);
        }

        // Registers this object as the creator of the drop-down, so JFace calls getMenu for it.
        this.setMenuCreator(this);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuCreator#dispose() */
    public void dispose()
    {
        // Safe to call repeatedly; the null check makes a second call a no-op.
        if (this.menuMgr != null)
        {
            this.menuMgr.dispose();
            this.menuMgr = null;
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Control) */
    @Override
    public Menu getMenu(final Control parent)
    {
        // No channel menu for TCal datasets
        if (this.chartPanel.getRuskinDataset() instanceof ITCalDataset)
        {
            // TCal datasets get no channel menu, and the existing manager is left untouched.
            return null;
        }

        // Rebuilt on each open, so check marks and enabled states follow visibility changes made
        // elsewhere.
        createMenuManager();
        return this.menuMgr != null ? this.menuMgr.createContextMenu(parent) : null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Menu) */
    public Menu getMenu(final Menu parent)
    {
        // This action offers no cascading submenu when placed inside another menu.
        return null;
    }

    /**
     * Reads os.name on every call and returns true if any configured substring occurs in it.
     */
    private boolean isFaultyUnicodeOS()
    {
        String osName = System.getProperty("os.name");
        for (String element : this.faultyOSForUnicode)
        {
            // Uppercasing with Locale.ENGLISH keeps the match independent of the user's locale,
            // such as Turkish dotted and dotless i.
            if (osName.toUpperCase(Locale.ENGLISH).contains(element.toUpperCase(Locale.ENGLISH)))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the item at index j with last by label number, then by list position; for example,
     * 5 after 3 is true, and an equal number is after only if j is past last's index.
     */
    private static boolean isAfter(final List<ShowHideIndividualChannelAction> actions, final int j, final ShowHideIndividualChannelAction last)
    {
        final int number = Integer.parseInt(actions.get(j).getText().split(":")[0]);
        final int lastNumber = Integer.parseInt(last.getText().split(":")[0]);
        // indexOf finds last by equals; Action does not override equals, so this is its own
        // position in the list.
        return number > lastNumber || (number == lastNumber && j > actions.indexOf(last));
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run() */
    @Override
    public void run()
    {
        // Uses the active shell as parent; nothing is shown when getMenu returns null.
        final Menu menu = getMenu(PlatformUI.getWorkbench().getDisplay().getActiveShell());
        if (menu != null)
        {
            // Pops up the rebuilt menu with the active shell as its parent.
            menu.setVisible(true);
        }
    }

    /** This method updates the menu manager by removing previously added Actions and adding new ones */
    public void update()
    {
        // Applies the same TCal exclusion as getMenu, so update never builds a manager that
        // getMenu would refuse to show.
        if (this.chartPanel.getRuskinDataset() instanceof ITCalDataset)
        {
            return;
        }

        this.createMenuManager();
    }

    /**
     * Submenu with one push item per engineering channel type; choosing one shows only channels of
     * that type.
     */
    class ShowHideOnlyChannelAction extends Action implements IMenuCreator
    {
        private MenuManager menuMgr;
        private final RuskinChartPanel chartPanel;
        private final boolean show;

        public ShowHideOnlyChannelAction(String text, RuskinChartPanel _panel, boolean show)
        {
            super(text, AS_DROP_DOWN_MENU);
            this.chartPanel = _panel;

            // The manager built here is replaced on every getMenu call, so the items shown follow
            // the final show value and the panel's state at that time.
            this.createMenuManager();

            this.show = show;
        }

        private void createMenuManager()
        {
            this.dispose();

            this.menuMgr = new MenuManager();

            // Channel Type
            final List<IChannelType> types = this.chartPanel.getRuskinDataset().getEngineeringTypes();

            // Loop through the engineering channel types
            for (final IChannelType type : types)
            {
                final IChannelType t = type;

                // In raw mode, derived channel types get no item.
                if (this.chartPanel.isRawChannels())
                {
                    if (type.isDerived())
                    {
                        continue;
                    }
                }

                // The label is the type's calibration name followed by the localized CHANNELS
                // word.
                String text = t.getCalibrationName() + " " + CHANNELS;
                if (ShowHideChannelsAction.this.isFaultyUnicodeOS() && modifyUnicode02 && text.contains("\u2082"))
                {
                    text = text.replace("\u2082", "2");
                }

                // Items are created only for the show variant; otherwise the submenu stays empty.
                if (this.show)
                {
                    // Create action object
                    final Action action = new Action(text, Action.AS_PUSH_BUTTON)
                    {
                        @Override
                        public void run()
                        {
                            // Visibility is changed on the panel first; the marker updates below
                            // only follow it.
                            ShowHideOnlyChannelAction.this.chartPanel.showOnlyChannelType(t);

                            if (ShowHideOnlyChannelAction.this.chartPanel.getRuskinDataset() instanceof RSKDataset)
                            {
                                final RSKDataset dataset = (RSKDataset) ShowHideOnlyChannelAction.this.chartPanel.getRuskinDataset();
                                Boolean isVisible;
                                final List<IL2Event> events = dataset.getErrorEvents();
                                for (final IL2Event event : events)
                                {
                                    // Only channel-bound error events are updated, and their
                                    // channel index must be valid in getAllEngineeringChannels().
                                    if (event instanceof L2ChannelEventMarker)
                                    {
                                        // An error event stays visible only if its channel has the
                                        // chosen type and errors are displayed. Its channel index
                                        // must be valid in getAllEngineeringChannels().
                                        isVisible = dataset.getAllEngineeringChannels().get(((L2ChannelEventMarker) event).getChannelIndex()).getType().equals(t);
                                        event.setVisible(isVisible && dataset.areErrorsDisplayed());
                                    }
                                }

                                final List<IL2Event> diagnostics = dataset.getDiagnosticEvents();
                                for (final IL2Event event : diagnostics)
                                {
                                    // Only channel-bound diagnostic events are updated.
                                    if (event instanceof L2ChannelEventMarker)
                                    {
                                        final Integer index = ((L2ChannelEventMarker) event).getChannelIndex();
                                        isVisible = dataset.getAllEngineeringChannels().get(index).getType().equals(t);
                                        // Same rule for diagnostics, gated by the dataset's
                                        // diagnostics flag.
                                        event.setVisible(isVisible && dataset.areDiagnosticsDisplayed());
                                    }
                                }
                            }

                            ShowHideOnlyChannelAction.this.chartPanel.forceRedraw();
                        }
                    };

                    // The axis channel type cannot be made the only one shown in channel plot
                    // mode.
                    if (this.chartPanel.isChannelPlotMode())
                    {
                        if (type.equals(this.chartPanel.getAxisChannelType()))
                        {
                            // Disable if it is axis channel type
                            action.setEnabled(false);
                        }
                    }

                    // Add button to menu
                    this.menuMgr.add(action);
                }
            }

            // Register the drop down creator

            this.setMenuCreator(this);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IMenuCreator#dispose() */
        public void dispose()
        {
            if (this.menuMgr != null)
            {
                this.menuMgr.dispose();
                this.menuMgr = null;
            }
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Control) */
        @Override
        public Menu getMenu(final Control parent)
        {
            // Each open disposes the previous manager and rebuilds it from the current panel.
            this.dispose();

            this.createMenuManager();

            return this.menuMgr.createContextMenu(parent);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Menu) */
        public Menu getMenu(final Menu parent)
        {
            this.dispose();

            this.createMenuManager();

            // Used when hosted inside another menu: only action and separator items are copied,
            // and a fill index of -1 appends each one.
            final Menu menu = new Menu(parent);

            // Get the items for this action

            for (final IContributionItem item : this.menuMgr.getItems())
            {
                if (item instanceof ActionContributionItem)
                {
                    item.fill(menu, -1);
                }
                else if (item instanceof Separator)
                {
                    item.fill(menu, -1);
                }
            }

            return menu;
        }
    }

    /**
     * Check item bound to one series by its renderer and series index; it toggles that series and
     * aligns its markers.
     */
    class ShowHideIndividualChannelAction extends Action
    {
        private final RuskinChartPanel panel;
        private final int rendererIndex;
        private final int seriesIndex;

        private ShowHideIndividualChannelAction(RuskinChartPanel panel, int rendererIndex, int seriesIndex)
        {
            // Label and check state are set by createMenuManager after construction.
            super("", AS_CHECK_BOX); //$NON-NLS-1$

            this.panel = panel;

            this.rendererIndex = rendererIndex;
            this.seriesIndex = seriesIndex;
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.Action#run() */
        @Override
        public void run()
        {
            // The panel toggles the series; the visibility read further down is the state after
            // this toggle.
            this.panel.showHideChannel(this.rendererIndex, this.seriesIndex);
            if (ShowHideChannelsAction.this.chartPanel.getRuskinDataset() instanceof RSKDataset)
            {
                final XYDataset xydataset = ShowHideChannelsAction.this.chartPanel.getChart().getXYPlot().getDataset(this.rendererIndex);

                // For an RSKDataset, each series is expected to be an L2RuskinChannel; it is
                // looked up again from the chart by the stored indexes.
                final L2RuskinChannel cmo = (L2RuskinChannel) ((XYSeriesCollection) xydataset).getSeries(this.seriesIndex);
                final RSKDataset dataset = (RSKDataset) ShowHideChannelsAction.this.chartPanel.getRuskinDataset();

                // Position of this series in the dataset's channel list, matched against the
                // markers' channel indexes; it is -1 if the series is absent.
                final int channelIndex = dataset.getChannels().indexOf(cmo);

                final boolean isVisible = ShowHideChannelsAction.this.chartPanel.getChart().getXYPlot().getRenderer(this.rendererIndex).getSeriesVisible(this.seriesIndex);

                // Errors tied to this channel follow the series' visibility, and only while the
                // dataset displays errors.
                for (final Iterator<IL2Error> errors = dataset.getL2ErrorIterator(); errors.hasNext();)
                {
                    final IL2Error error = errors.next();
                    if (error instanceof L2ChannelErrorMarker)
                    {
                        if (((L2ChannelErrorMarker) error).getChannelIndex() == channelIndex)
                        {
                            error.setVisible(isVisible && dataset.areErrorsDisplayed());
                        }
                    }
                }

                // Error events of this channel use the dataset's events-displayed flag;
                // diagnostics below use the diagnostics flag.
                dataset.getErrorEvents().stream().filter(L2ChannelEventMarker.class::isInstance).map(L2ChannelEventMarker.class::cast)
                    .filter(event -> event.getChannelIndex().intValue() == channelIndex).forEach(event -> event.setVisible(isVisible && dataset.areEventsDisplayed()));

                dataset.getDiagnosticEvents().stream().filter(L2ChannelEventMarker.class::isInstance).map(L2ChannelEventMarker.class::cast)
                    .filter(event -> event.getChannelIndex().intValue() == channelIndex).forEach(event -> event.setVisible(isVisible && dataset.areDiagnosticsDisplayed()));

                // RSK datasets get forceRedraw(true) here in addition to the plain forceRedraw
                // below.
                ShowHideChannelsAction.this.chartPanel.forceRedraw(true);
            }

            this.panel.forceRedraw();
        }

    }

    /**
     * Show or Hide submenu; the show flag sets the direction of every item inside it.
     */
    class ShowHideChannelsMainAction extends Action implements IMenuCreator
    {
        private MenuManager menuMgr;
        private final RuskinChartPanel chartPanel;
        private final boolean show;

        public ShowHideChannelsMainAction(String text, RuskinChartPanel _panel, boolean show)
        {
            super(text, AS_DROP_DOWN_MENU);
            this.chartPanel = _panel;

            // Replaced by the rebuild in getMenu, so the items use the show value set just below.
            this.createMenuManager();

            this.show = show;
        }

        private void createMenuManager()
        {
            this.dispose();

            this.menuMgr = new MenuManager();

            this.menuMgr.add(new Action(ALL_CHANNELS, AS_CHECK_BOX)
            {
                @Override
                public void run()
                {
                    // Applies to every channel, and then the RSK markers of all channels are set
                    // to the same state.
                    ShowHideChannelsMainAction.this.chartPanel.showHideAll(ShowHideChannelsMainAction.this.show);
                    if (ShowHideChannelsMainAction.this.chartPanel.getRuskinDataset() instanceof RSKDataset)
                    {
                        final RSKDataset dataset = (RSKDataset) ShowHideChannelsMainAction.this.chartPanel.getRuskinDataset();
                        ShowHideChannelsMainAction.this.displayErrors(dataset);
                        ShowHideChannelsMainAction.this.displayEvents(dataset);

                        ShowHideChannelsMainAction.this.chartPanel.forceRedraw(true);
                    }
                    ShowHideChannelsMainAction.this.chartPanel.forceRedraw();
                }
            });

            final Action hideAllMeasuredChannelsAction = new Action(HIDE_ALL_MEASURED, Action.AS_CHECK_BOX)
            {
                @Override
                public void run()
                {
                    // Sets measured channels to the submenu's show value, then aligns all channel
                    // markers the same way.
                    ShowHideChannelsMainAction.this.chartPanel.setMeasuredChannelsVisible(ShowHideChannelsMainAction.this.show);

                    if (ShowHideChannelsMainAction.this.chartPanel.getRuskinDataset() instanceof RSKDataset)
                    {
                        final RSKDataset dataset = (RSKDataset) ShowHideChannelsMainAction.this.chartPanel.getRuskinDataset();
                        ShowHideChannelsMainAction.this.displayErrors(dataset);
                        ShowHideChannelsMainAction.this.displayEvents(dataset);
                        ShowHideChannelsMainAction.this.chartPanel.forceRedraw(true);
                    }
                    ShowHideChannelsMainAction.this.chartPanel.forceRedraw();
                }
            };
            // Disabled in raw mode, as is the derived-channel item.
            hideAllMeasuredChannelsAction.setEnabled(!this.chartPanel.isRawChannels());

            this.menuMgr.add(hideAllMeasuredChannelsAction);

            // Present only when the dataset has at least one derived channel.
            if (this.chartPanel.getRuskinDataset().getDerivedChannelCount() != 0)
            {
                final Action hideAllDerivedChannelsAction = new Action(HIDE_ALL_DERIVED, Action.AS_PUSH_BUTTON)
                {
                    @Override
                    public void run()
                    {
                        ShowHideChannelsMainAction.this.chartPanel.setDerivedChannelsVisible(ShowHideChannelsMainAction.this.show);
                    }
                };

                hideAllDerivedChannelsAction.setEnabled(!this.chartPanel.isRawChannels());
                this.menuMgr.add(hideAllDerivedChannelsAction);
            }

            // Show only exists in the Show submenu.
            if (this.show)
            {
                // Add the ShowOnly option
                this.menuMgr.add(new ShowHideOnlyChannelAction(SHOW_ONLY, this.chartPanel, this.show));
            }

            // Register the drop down creator

            this.setMenuCreator(this);
        }

        /**
         * Sets every channel-bound error marker to show, gated by errors being displayed, whatever
         * its channel.
         */
        private void displayErrors(final RSKDataset dataset)
        {
            for (final Iterator<IL2Error> errors = dataset.getL2ErrorIterator(); errors.hasNext();)
            {
                final IL2Error error = errors.next();
                if (error instanceof L2ChannelErrorMarker)
                {
                    error.setVisible(this.show && dataset.areErrorsDisplayed());
                }
            }
        }

        /**
         * Handles channel-bound error events and diagnostics the same way as errors, each gated by
         * its own display flag.
         */
        private void displayEvents(final RSKDataset dataset)
        {
            dataset.getErrorEvents().stream().filter(L2ChannelEventMarker.class::isInstance).map(L2ChannelEventMarker.class::cast)
                .forEach(event -> event.setVisible(this.show && dataset.areErrorsDisplayed()));

            dataset.getDiagnosticEvents().stream().filter(L2ChannelEventMarker.class::isInstance).map(L2ChannelEventMarker.class::cast)
                .forEach(event -> event.setVisible(this.show && dataset.areDiagnosticsDisplayed()));
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IMenuCreator#dispose() */
        public void dispose()
        {
            if (this.menuMgr != null)
            {
                this.menuMgr.dispose();
                this.menuMgr = null;
            }
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Control) */
        @Override
        public Menu getMenu(final Control parent)
        {
            // Rebuilt on each open, like the other menus in this class.
            this.dispose();

            this.createMenuManager();

            return this.menuMgr.createContextMenu(parent);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Menu) */
        public Menu getMenu(final Menu parent)
        {
            this.dispose();

            this.createMenuManager();

            // Cascading variant: copies only action and separator items into a new child menu of
            // parent.
            final Menu menu = new Menu(parent);

            // Get the items for this action

            for (final IContributionItem item : this.menuMgr.getItems())
            {
                if (item instanceof ActionContributionItem)
                {
                    item.fill(menu, -1);
                }
                else if (item instanceof Separator)
                {
                    item.fill(menu, -1);
                }
            }

            return menu;
        }
    }

}
