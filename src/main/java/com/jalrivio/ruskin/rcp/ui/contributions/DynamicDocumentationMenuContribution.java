/*
 * Builds a menu tree that mirrors the documentation folder on disk, with each PDF becoming an item
 * that opens the file in the system's associated program. fill asks DocumentationLauncher for the
 * root, then fillFromDirectory walks it, using getSortedEntries for each level's ordered list and
 * recursing into folders. Names shown in the menu and the PDF check both come from
 * DocumentationLauncher, so changing those rules there changes which entries appear here.
 */
package com.jalrivio.ruskin.rcp.ui.contributions;

import com.jalrivio.ruskin.rcp.sync.DocumentationLauncher;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Dynamically fills the documentation submenu. Scans the document
 * root recursively and creates menu items; subfolders become submenus.
 * Folders are listed before files. isDirty() returns true so the menu rebuilds
 * each time it is opened, picking up new or removed documents.
 *
 */
public class DynamicDocumentationMenuContribution extends ContributionItem
{

    private static final Logger LOG = Logger.getLogger(DynamicDocumentationMenuContribution.class);

    public DynamicDocumentationMenuContribution()
    {
    }

    @Override
    public void fill(Menu menu, int index)
    {

        // A null root means no documents are on disk yet, so a single disabled hint item is
        // inserted instead of a tree.
        Path root = getDocumentRoot();
        if (root == null)
        {
            MenuItem placeholder = new MenuItem(menu, SWT.PUSH, index);
            placeholder.setText("No documents available — sync to load");
            placeholder.setEnabled(false);
            return;
        }

        fillFromDirectory(menu, root, index);

    }

    private void fillFromDirectory(Menu menu, Path dir, int startIndex)
	{
		List<Path> items = getSortedEntries(dir);

		// Items go in at consecutive positions starting at the caller's index, so the sorted order
		// is kept inside the host menu.
		int index = startIndex;
		for (final Path path : items)
		{
			if (Files.isDirectory(path))
			{
                MenuItem subMenuItem = new MenuItem(menu, SWT.CASCADE, index++);
                subMenuItem.setText(DocumentationLauncher.displayName(path));

                Menu subMenu = new Menu(menu);
				subMenuItem.setMenu(subMenu);

				// Each submenu starts at position 0 because it is a fresh, empty menu; a folder
				// with no PDFs still yields an empty submenu.
				fillFromDirectory(subMenu, path, 0);
			}
			else if (DocumentationLauncher.isPdf(path))
			{
                MenuItem item = new MenuItem(menu, SWT.PUSH, index++);
                item.setText(DocumentationLauncher.displayName(path));
				// The listener captures this loop's path, so each item opens its own file.
				item.addSelectionListener(new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						openPdf(path);
					}
				});
			}
		}
	}

    private Path getDocumentRoot()
    {
        return DocumentationLauncher.getDocumentRoot();
    }

    private List<Path> getSortedEntries(Path dir)
	{
		List<Path> dirs = new ArrayList<>();
		List<Path> files = new ArrayList<>();

        // Only folders and PDFs are collected; other files are dropped here and never reach the
        // menu.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir))
        {
            for (Path path : stream)
            {
                if (Files.isDirectory(path))
                {
                    dirs.add(path);
                }
                else if (DocumentationLauncher.isPdf(path))
                {
                    files.add(path);
                }
            }
        }
        catch (IOException ioe)
        {
            // On a read error the entries gathered so far are still sorted and returned, so the
            // menu may show a partial folder rather than failing.
            LOG.error("Error reading directory " + dir + ": " + ioe.getMessage(), ioe);
		}

		// Comparison is on the lower-cased file name, so "alpha.pdf" sorts before "Beta.pdf"
		// regardless of case.
		Comparator<Path> byName = Comparator.comparing(p -> p.getFileName().toString().toLowerCase());
		dirs.sort(byName);
		files.sort(byName);

        // Folders before files
		List<Path> result = new ArrayList<>(dirs.size() + files.size());
		result.addAll(dirs);
		result.addAll(files);
		return result;
	}

    private void openPdf(Path path)
    {
        // Program.launch returns false when the system cannot open the file; the failure is only
        // logged.
        if (!Program.launch(path.toString()))
        {
            LOG.error("Failed to open PDF: " + path);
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
