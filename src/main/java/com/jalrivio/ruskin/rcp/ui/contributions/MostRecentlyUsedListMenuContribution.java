/*
 * Adds up to nine recently opened files to a menu, reading paths stored as numbered keys in the
 * preferences node of LoadFileAction's package. Each time the menu is shown, fill rebuilds the
 * list, skipping paths that no longer exist, and each item reloads its file through a new
 * LoadFileAction bound to the active workbench window.
 */
package com.jalrivio.ruskin.rcp.ui.contributions;

import com.jalrivio.ruskin.data.actions.LoadFileAction;

import java.io.File;
import java.nio.file.Paths;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;

public class MostRecentlyUsedListMenuContribution extends ContributionItem
{

    private final static Logger LOG = Logger.getLogger(MostRecentlyUsedListMenuContribution.class);
	private static final int MAX_MRU_DISPLAY_LENGTH = 9;

    /**
     * Appends the item at the end of the menu rather than at a given index, so calls must be made
     * in display order.
     */
    public void createMRULoadFileMenuItem(Menu programsMenu, final String path, String menuItemText)
	{

		MenuItem menuItem = new MenuItem(programsMenu, SWT.PUSH, programsMenu.getItemCount());
		menuItem.setText(menuItemText);

        menuItem.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent ev)
            {
                try
                {
                    LoadFileAction lfa = new LoadFileAction();
                    // A fresh action per click is initialised with whatever window is active at
                    // click time; any failure is logged instead of reaching SWT.
                    lfa.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
                    lfa.openFileAsync(path, true);
                }
                catch (Exception e)
                {
                    LOG.error(e.getMessage(), e);
                }
            }
        });

	}

    @Override
    public void fill(Menu menus, int index)
    {

        Preferences preferences = Preferences.userNodeForPackage(LoadFileAction.class);

        try
        {

            // Shown numbers are counted separately from keys, so if keys 1 and 3 exist but 2's
            // file is gone the menu reads "1: a" and "2: c".
            int mruDisplayLength = 1;

            // Keys are assumed to be "1" to "n"; the loop stops at the number of keys present or
            // at nine, whichever is smaller.
            for (int j = 1; j <= preferences.keys().length && (j <= MAX_MRU_DISPLAY_LENGTH); j++)
            {

                final String path = preferences.get(String.valueOf(j), "");

                if (Paths.get(path).toFile().exists())
                {

                    String menuItemText = (mruDisplayLength++) + ": " + new File(path).getName();

                    createMRULoadFileMenuItem(menus, path, menuItemText);

                }

            }

        }
        catch (BackingStoreException bse)
        {
            LOG.error(bse.getMessage(), bse);
        }

    }

	@Override
	public boolean isDirty()
	{
		return true;
	}

	@Override
	public boolean isDynamic()
	{
		return true;
	}

}
