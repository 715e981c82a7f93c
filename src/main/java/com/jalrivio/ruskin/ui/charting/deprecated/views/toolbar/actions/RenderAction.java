package com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinDatasetRenderer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;

/**
 * Render either lines or shapes or both when plotting the profile.
 * 
 */
public class RenderAction
    extends Action
    implements IMenuCreator {

    private static String CANCEL_BUTTON = Messages.RenderAction_CANCEL_BUTTON;
    private static String DRAW_LINES = Messages.RenderAction_DRAW_LINES;
    private static String DRAW_MARKERS = Messages.RenderAction_DRAW_MARKERS;
    private static String OK_BUTTON = Messages.RenderAction_OK_BUTTON;
    private static String SYMBOLS_SLOW_SYSTEM = Messages.RenderAction_SYMBOLS_SLOW_SYSTEM;
    private static String WARNING = Messages.RenderAction_WARNING;

    private MenuManager menuMgr;
    private final RuskinChartPanel chartPanel;

    /**
     * Constructor.
     * 
     * @param text The label of the action.
     * @param _panel The RuskinChartPanel which the action interacts with.
     */
    public RenderAction(final String text, final RuskinChartPanel _panel) {
        super(text, Action.AS_DROP_DOWN_MENU);
        this.chartPanel = _panel;
        // The chart panel must be set before the menu is built from its renderer.
        this.createMenuManager();
        this.setEnabled(true);
    }

	private void createMenuManager() {
        this.dispose();
        if (this.chartPanel.getRuskinDataset() == null) {
            return;
        }
        this.menuMgr = new MenuManager();

        // grab a reference to the renderer so that we can make use of RuskinDatasetRenderer methods
        final RuskinDatasetRenderer r = (RuskinDatasetRenderer) this.chartPanel.getChart().getXYPlot().getRenderer(0);

        // Draw lines
        Action linesAction = new Action(DRAW_LINES, Action.AS_CHECK_BOX) {
            @Override
            public void run() {
                if (r == null) {
                    RenderAction.this.chartPanel.setRenderDataLines(false);
                } else {
                    // The action toggles the renderer's current state and does not use the
                    // checkbox value.
                    RenderAction.this.chartPanel.setRenderDataLines(!r.getBaseLinesVisible());
                }
                RenderAction.this.chartPanel.forceRedraw();
            }
        };
        // With no renderer, both boxes start checked, yet clicking one sets rendering to false.
        if (r == null) {
            linesAction.setChecked(true);
        } else {
            linesAction.setChecked(r.getBaseLinesVisible());
        }
        this.menuMgr.add(linesAction);

        // Draw points as shapes
        Action shapesAction = new Action(DRAW_MARKERS, Action.AS_CHECK_BOX) {
            @Override
            public void run() {

                if (r == null) {
                    RenderAction.this.chartPanel.setRenderDataPoints(false);
                } else {
                    boolean ok = true;
                    // if we're turning shapes on and have more that 10000 points we may get a delay of several
                    // seconds so ask for confirmation
                    if (!r.getBaseShapesVisible()) {
                        // Only the first series of dataset 0 is counted against the 10000-point
                        // limit.
                        if (RenderAction.this.chartPanel.getChart().getXYPlot().getDataset(0).getItemCount(0) > 10000) {
                            final String[] buttons = new String[2];
                            buttons[0] = OK_BUTTON;
                            buttons[1] = CANCEL_BUTTON;

                            final MessageDialog md =
                                    new MessageDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                                                      WARNING, null, SYMBOLS_SLOW_SYSTEM, MessageDialog.WARNING,
                                                      buttons, 0);
                            md.setBlockOnOpen(true);
                            // Index 0 is OK. Cancel, or closing the dialog, leaves markers off,
                            // though a redraw still happens.
                            if (!(md.open() == 0)) {
                                ok = false;
                            }
                        }
                    }
                    if (ok) {
                        RenderAction.this.chartPanel.setRenderDataPoints(!r.getBaseShapesVisible());
                    }
                }
                RenderAction.this.chartPanel.forceRedraw();
            }
        };
        if (r == null) {
            shapesAction.setChecked(true);
        } else {
            shapesAction.setChecked(r.getBaseShapesVisible());
        }
        this.menuMgr.add(shapesAction);
        this.setMenuCreator(this);
    }

    /**
     * Dispose of the menu manager, if any.
     */
    @Override
	public void dispose() {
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
        // The menu is rebuilt on every open so its checks follow the renderer.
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
    @Override
	public Menu getMenu(final Menu parent) {
        return null;
    }

    /**
     * Show the drop down menu on the active shell.
     * 
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        final Menu menu = this.getMenu(PlatformUI.getWorkbench().getDisplay().getActiveShell());
        if (menu != null) {
            menu.setVisible(true);
        }
    }

    /**
     * Update the action to reflect the current state.
     */
    public void update() {
        this.createMenuManager();
    }
}
