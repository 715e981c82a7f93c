/*
 * Adds a find-in-console field and a hide-prefix checkbox to the Console view toolbar for
 * DebugConsole pages. While the page is active, it also binds the workbench Find/Replace command
 * to that field. init creates the contribution items, activated adds them and activates the
 * handler, and deactivated removes both, so they exist only while the page is showing. Pressing
 * Return in the field runs a case-insensitive search over the page's StyledText that wraps at
 * either end, and a miss tints the field red until its text next changes. searchField is set only
 * when the toolbar fills the item, so the find handler does nothing before that.
 */
package com.jalrivio.ruskin.ui.consoles;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.IPageBookViewPage;

public class ConsoleSearchPageParticipant implements IConsolePageParticipant {

    private IPageBookViewPage page;

    private DebugConsole console;
    private Text searchField;
    private IContributionItem searchItem;
    private ActionContributionItem hidePrefixItem;
    private Separator sepItem;
    private IHandlerActivation findHandlerActivation;

    @Override
    public void init(IPageBookViewPage page, IConsole console) {
        // Only DebugConsole pages get these items; for any other console searchItem stays null and
        // activated returns early.
        if (!(console instanceof DebugConsole)) {
            return;
        }
        this.page = page;
        this.console = (DebugConsole) console;
        searchItem = createSearchItem();
        sepItem = new Separator();
        hidePrefixItem = new ActionContributionItem(createHidePrefixAction());
    }

    @Override
    public void activated() {
        IActionBars bars = getViewActionBars();
        if (bars == null || searchItem == null) {
            return;
        }

        IToolBarManager mgr = bars.getToolBarManager();
        // The separator and checkbox are added together with the field, so the field's id stands
        // for all three and stops duplicates when the page is activated again.
        if (mgr.find(searchItem.getId()) == null) {
            mgr.appendToGroup(IConsoleConstants.LAUNCH_GROUP, sepItem);
            mgr.appendToGroup(IConsoleConstants.LAUNCH_GROUP, searchItem);
            mgr.appendToGroup(IConsoleConstants.LAUNCH_GROUP, hidePrefixItem);
        }
        bars.updateActionBars();

        IHandlerService handlerService = getHandlerService();
        // Keeping the activation in a field means a repeated activated call does not register the
        // handler twice, and deactivated releases exactly this one.
        if (handlerService != null && findHandlerActivation == null) {
            findHandlerActivation = handlerService.activateHandler(IWorkbenchCommandConstants.EDIT_FIND_AND_REPLACE, createFindHandler());
        }
    }

    @Override
    public void deactivated() {
        IActionBars bars = getViewActionBars();
        if (bars == null) {
            return;
        }

        IToolBarManager mgr = bars.getToolBarManager();
        mgr.remove(searchItem);
        mgr.remove(sepItem);
        mgr.remove(hidePrefixItem);
        bars.updateActionBars();

        IHandlerService handlerService = getHandlerService();
        if (handlerService != null && findHandlerActivation != null) {
            handlerService.deactivateHandler(findHandlerActivation);
            findHandlerActivation = null;
        }
    }

    @Override
    public void dispose() {
        page = null;
        console = null;
        searchField = null;
        searchItem = null;
        hidePrefixItem = null;
        sepItem = null;
        findHandlerActivation = null;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }

    private IContributionItem createSearchItem() {
        return new ContributionItem("com.jalrivio.ruskin.ui.consoles.searchField") {
            @Override
            public void fill(ToolBar parent, int index) {
                // A separator-style ToolItem hosts an arbitrary control in an SWT toolbar; its
                // width of 200 becomes the field's width.
                ToolItem toolItem = new ToolItem(parent, SWT.SEPARATOR, index);
                Text field = new Text(parent, SWT.BORDER | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.SEARCH);
                field.setMessage("Find in console...");
                field.addModifyListener(e -> resetSearchTint(field));
                field.addTraverseListener(e -> {
                    if (e.detail == SWT.TRAVERSE_RETURN) {
                        // Return searches forwards and Shift+Return backwards; clearing doit stops
                        // the key from also being handled as an ordinary traversal.
                        boolean backwards = (e.stateMask & SWT.MOD2) != 0;
                        find(field.getText(), backwards);
                        e.doit = false;
                    }
                });
                searchField = field;
                toolItem.setWidth(200);
                toolItem.setControl(field);
            }
        };
    }

    private Action createHidePrefixAction() {
        // The checkbox state is passed to the console on each click, and the console redraws its
        // buffered events only when the value actually changes.
        Action action = new Action("Hide log prefix", IAction.AS_CHECK_BOX) {
            @Override
            public void run() {
                if (console != null) {
                    console.setHidePrefix(isChecked());
                }
            }
        };
        action.setToolTipText("Hide timestamp, level, thread and logger prefix");
        return action;
    }

    private IHandler createFindHandler() {
        return new AbstractHandler() {
            @Override
            public Object execute(ExecutionEvent event) {
                focusSearchField();
                return null;
            }
        };
    }

    private void focusSearchField() {
        if (searchField != null && !searchField.isDisposed()) {
            searchField.setFocus();
            searchField.selectAll();
        }
    }

    /**
     * Text and query are both lower-cased, so matching ignores case. A forward search starts at
     * the caret, which sits at the end of a match once it is selected, so repeated Return steps
     * through the matches. A backward search starts one before the selection start, so the current
     * match is skipped. In "abcabc" with query "bc": caret 0 finds 1, caret 3 finds 4, and caret 6
     * finds nothing and wraps to 1. Going backwards with 4..6 selected searches from 3 and finds
     * 1.
     */
    private void find(String query, boolean backwards) {
        StyledText styledText = getStyledText();
        // An empty query, or a page whose control is not a StyledText, leaves the selection alone
        // and does not tint the field.
        if (styledText == null || query == null || query.isEmpty()) {
            return;
        }

        String text = styledText.getText().toLowerCase();
        String needle = query.toLowerCase();
        int caret = styledText.getCaretOffset();
        int selectionStart = styledText.getSelection().x;

        int match;
        if (backwards) {
            // With the selection starting at 0 this searches from -1 and finds nothing, so the
            // search wraps to the last match in the text.
            match = text.lastIndexOf(needle, selectionStart - 1);
            if (match < 0) {
                match = text.lastIndexOf(needle);
            }
        } else {
            match = text.indexOf(needle, caret);
            if (match < 0) {
                match = text.indexOf(needle);
            }
        }

        if (match < 0) {
            indicateNoMatch();
            return;
        }

        styledText.setSelection(match, match + needle.length());
        styledText.showSelection();
    }

    private void indicateNoMatch() {
        if (searchField != null && !searchField.isDisposed()) {
            searchField.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        }
    }

    private void resetSearchTint(Text field) {
        if (!field.isDisposed()) {
            // Null restores the field's default background, undoing the red no-match tint.
            field.setBackground(null);
        }
    }

    private StyledText getStyledText() {
        if (page == null) {
            return null;
        }
        Control control = page.getControl();
        return control instanceof StyledText ? (StyledText) control : null;
    }

    private IActionBars getViewActionBars() {
        IViewPart view = getConsoleView();
        return view != null ? view.getViewSite().getActionBars() : null;
    }

    private IHandlerService getHandlerService() {
        IViewPart view = getConsoleView();
        // The handler service comes from the Console view's site, so the Find handler applies
        // within that view.
        return view != null ? (IHandlerService) view.getViewSite().getService(IHandlerService.class) : null;
    }

    private IViewPart getConsoleView() {
        if (page == null) {
            return null;
        }
        return page.getSite().getPage().findView(IConsoleConstants.ID_CONSOLE_VIEW);
    }
}
