/*
 * Adds a clear-output button to the Console view toolbar while a text console's page is showing,
 * and takes it off when that page stops showing. init builds the action and its toolbar item once
 * per page. activated appends the item to the launch group of the view toolbar, and deactivated
 * removes it. Both reach the toolbar through getViewActionBars, which looks up the Console view
 * from the page's workbench page.
 */
package com.jalrivio.ruskin.ui.consoles;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.console.actions.ClearOutputAction;
import org.eclipse.ui.part.IPageBookViewPage;

public class ClearActionPageParticipant implements IConsolePageParticipant {

    private IPageBookViewPage page;

    private ClearOutputAction clearAction;

    private ActionContributionItem clearItem;

    @Override
    public void init(IPageBookViewPage page, IConsole console) {
        // For a console that is not a TextConsole the fields stay null, so activated and
        // deactivated return at once.
        if (!(console instanceof TextConsole)) {
            return;
        }
        this.page = page;
        clearAction = new ClearOutputAction((TextConsole) console);
        clearItem = new ActionContributionItem(clearAction);
    }

    @Override
    public void activated() {
        IActionBars bars = getViewActionBars();
        if (bars == null || clearItem == null) {
            return;
        }

        IToolBarManager mgr = bars.getToolBarManager();
        // Looking the item up by its id first stops a repeated activation from adding a second
        // button.
        if (mgr.find(clearItem.getId()) == null) {
            mgr.appendToGroup(IConsoleConstants.LAUNCH_GROUP, clearItem);
            bars.updateActionBars();
        }
    }

    @Override
    public void deactivated() {
        IActionBars bars = getViewActionBars();
        if (bars == null || clearItem == null) {
            return;
        }

        IToolBarManager mgr = bars.getToolBarManager();
        mgr.remove(clearItem);
        bars.updateActionBars();
    }

    @Override
    public void dispose() {
        page = null;
        clearAction = null;
        clearItem = null;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }

    /**
     * Returns null before init has stored a page and when the Console view is not open in the
     * page.
     */
    private IActionBars getViewActionBars() {
        if (page == null) {
            return null;
        }
        IViewPart view = page.getSite().getPage().findView(IConsoleConstants.ID_CONSOLE_VIEW);
        if (view == null) {
            return null;
        }
        return view.getViewSite().getActionBars();
    }
}
