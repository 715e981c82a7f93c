/*
 * A toolbar drop-down action whose menu has two check-box items, one for the dataset's logger
 * errors and one for its timestamp events. Each item sets every element of its list visible or
 * hidden and then redraws the chart panel. The menu is rebuilt from the panel's current dataset at
 * construction, on every getMenu call and on update, and each rebuild disposes the previous
 * manager first. update also picks the tooltip and icon from which of the two lists are non-empty,
 * and run opens the same menu on the active shell.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions;

import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;

/**
 * Action to show/hide Logger Errors and Time Stamp Events shown on the profile.
 * 
 */
public class LoggerEventsAction
    extends Action
    implements IMenuCreator {

    /**
     * Localized labels are read from the Messages bundle once, when the class loads.
     */
    private static String DISPLAY_ERROR = Messages.LoggerEventsAction_DISPLAY_ERROR;
    private static String DISPLAY_TIM = Messages.LoggerEventsAction_DISPLAY_TIM;
    private static String ERROR_AND_TIM_DETECTED = Messages.LoggerEventsAction_ERROR_AND_TIM_DETECTED;
    private static String ERRORS_DETECTED = Messages.LoggerEventsAction_ERRORS_DETECTED;
    private static String NO_EVENTS = Messages.LoggerEventsAction_NO_EVENTS;
    private static String TIM_DETECTED = Messages.LoggerEventsAction_TIM_DETECTED;

    /**
     * Stays null while the panel has no dataset; otherwise each rebuild replaces it.
     */
    private MenuManager menuMgr = null;
    private final RuskinChartPanel chartPanel;

    /**
     * Constructor for the action.
     * 
     * @param text The label of the action.
     * @param _panel The RuskinChartPanel associated with this action.
     */
    public LoggerEventsAction(final String text, final RuskinChartPanel _panel) {
        // The drop-down style shows an arrow whose menu comes from the IMenuCreator registered at
        // the end of createMenuManager.
        super(text, Action.AS_DROP_DOWN_MENU);
        this.chartPanel = _panel;
        this.createMenuManager();
    }

	private void createMenuManager() {
        // Disposing first means a rebuild frees the previous manager before it creates a new one.
        this.dispose();
        // With no dataset, menuMgr stays null and no menu creator is set, so getMenu returns null
        // and run shows nothing.
        if (this.chartPanel.getRuskinDataset() == null) {
            return;
        }

        this.menuMgr = new MenuManager();
        Action errAction = new Action(DISPLAY_ERROR, Action.AS_CHECK_BOX) {
            @Override
            public void run() {
                // The list is fetched when the item is clicked, so it comes from the dataset
                // current at that moment.
                List<RuskinError> errors = LoggerEventsAction.this.chartPanel.getRuskinDataset().getErrors();
                for (RuskinError error : errors) {
                    // JFace flips a check-box action's state before run, so isChecked already
                    // holds the new choice.
                    error.setVisible(this.isChecked());
                }
                LoggerEventsAction.this.chartPanel.forceRedraw(true);
            }
        };
        // The check mark follows only the first error's visibility, because run always sets every
        // error the same way; && stops before get(0) on an empty list, which leaves the item
        // unchecked.
        errAction
            .setChecked((this.chartPanel.getRuskinDataset().getErrors().size() > 0)
                        && this.chartPanel.getRuskinDataset().getErrors().get(0).isVisible());

        // With 0 errors the item is both unchecked and disabled.
        errAction.setEnabled(this.chartPanel.getRuskinDataset().getErrors().size() > 0 ? true : false);
        this.menuMgr.add(errAction);

        Action tmsAction = new Action(DISPLAY_TIM, Action.AS_CHECK_BOX) {
            @Override
            public void run() {
                List<RuskinEvent> timestamps = LoggerEventsAction.this.chartPanel.getRuskinDataset().getTimestamps();
                for (RuskinEvent timestamp : timestamps) {
                    timestamp.setVisible(this.isChecked());
                }
                // Unlike errors, this choice is also stored on the panel as its default for event
                // visibility.
                LoggerEventsAction.this.chartPanel.setEventsVisibleDefault(this.isChecked());
                LoggerEventsAction.this.chartPanel.forceRedraw(true);
            }
        };
        // Uses the same first-element rule and empty-list guard as the error item.
        tmsAction
            .setChecked(this.chartPanel.getRuskinDataset().getTimestamps().size() > 0
                        && this.chartPanel.getRuskinDataset().getTimestamps().get(0).isVisible());
        tmsAction.setEnabled(this.chartPanel.getRuskinDataset().getTimestamps().size() > 0 ? true : false);
        this.menuMgr.add(tmsAction);

        // Registered only after the dataset check, so the drop-down arrow has no menu creator
        // until a dataset exists.
        this.setMenuCreator(this);
    }

    /**
     * Dispose of the menu manager, if any.
     */
    @Override
    public void dispose() {
        // The null check makes repeated calls harmless, and clearing the field lets getMenu tell
        // that no menu exists.
        if (this.menuMgr != null) {
            this.menuMgr.dispose();
            this.menuMgr = null;
        }
    }

    /**
     * Return the menu.
     * 
     * @param parent The control in which the menu is to be created in.
     * @return The menu.
     * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Control)
     */
    @Override
    public Menu getMenu(final Control parent) {
        // Rebuilding on each open keeps the check and enabled states in step with the dataset.
        this.createMenuManager();
        if (this.menuMgr == null) {
            return null;
        }
        return this.menuMgr.createContextMenu(parent);
    }

    /**
     * Get the other menu. Unused.
     * 
     * @param parent
     * @return null
     * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Menu)
     */
    public Menu getMenu(final Menu parent) {
        // Returning null means this action provides no cascading submenu.
        return null;
    }

    /**
     * Show the drop down menu on the active shell.
     * 
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        // Clicking the button itself opens the same menu as the arrow.
        final Menu menu = this.getMenu(PlatformUI.getWorkbench().getDisplay().getActiveShell());
        if (menu != null) {
            menu.setVisible(true);
        }
    }

    /**
     * Update the action to reflect the current state.
     */
    public void update() {
        // The two flags choose one of four tooltip and icon pairs; errors decide the icon, so 3
        // errors and 0 timestamps gets the same icon as both.
        final boolean tms = this.chartPanel.getRuskinDataset().getTimestamps().size() > 0;
        final boolean err = this.chartPanel.getRuskinDataset().getErrors().size() > 0;
        if (err && tms) {
            this.setToolTipText(ERROR_AND_TIM_DETECTED);
            this.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/events/methpri_obj.gif"));
        } else if (err && !tms) {
            this.setToolTipText(ERRORS_DETECTED);
            this.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/events/methpri_obj.gif"));
        } else if (tms && !err) {
            this.setToolTipText(TIM_DETECTED);
            this.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/events/methpro_obj.gif"));
        } else {
            this.setToolTipText(NO_EVENTS);
            this.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/events/methpub_obj.gif"));
        }
        // Rebuild so the enabled and checked items match the new counts.
        this.createMenuManager();
    }
}
