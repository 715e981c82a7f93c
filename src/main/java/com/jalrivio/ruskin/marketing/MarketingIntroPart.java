/*
 * Builds an Eclipse intro page: a bordered area holding an embedded browser that shows a local
 * release-notes HTML file, with a link below it. The runtime role picks the file through
 * ReleaseNotes, and getFilePath places it under the release content folder. Clicking the link
 * hands the online release-notes address to the system launcher instead of the embedded browser. A
 * static block resolves the stylesheet's location when the class loads, and a failure there is
 * only logged.
 */
package com.jalrivio.ruskin.marketing;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.io.FileUtilities;

import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.part.IntroPart;

@SuppressWarnings("restriction")
public class MarketingIntroPart extends IntroPart {

	/**
	 * A Link widget does not follow its href by itself; this listener is what opens the address,
	 * through the operating system's default program.
	 */
	private static class ShowAllReleaseNotesListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			Program.launch(ALL_RELEASE_NOTES_URL);
		}
	}

    private static final String ALL_RELEASE_NOTES_URL = "https://support.vendor.example/Release-notes/";

    private static Logger LOG = Logger.getLogger(MarketingIntroPart.class);

    static {
        // Expose the release files on start-up
        try {
            // The returned URL is discarded; only the lookup of the stylesheet path matters here.
            FileUtilities.getURL(getFilePath("style.css"));
        } catch (IOException e) {
            LOG.error("Issue finding helper files: " + e.getMessage());
        }
    }

    /**
     * Create contents of the part.
     */
    @Override
    public void createPartControl(Composite container) {
       
        // Outer one-column grid with 10-pixel margins and 15-pixel gaps between rows, filling the
        // intro area.
        Composite composite = new Composite(container, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 15;
        gridLayout.marginTop = 10;
        gridLayout.marginLeft = 10;
        gridLayout.marginRight = 10;
        gridLayout.marginBottom = 10;
        composite.setLayout(gridLayout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

        // Zero margins so the browser and link sit flush against the bordered notes area.
        GridLayout notesLayout = new GridLayout(1, false);
        notesLayout.marginHeight = 0;
        notesLayout.marginWidth = 0;

        // Hook in the latest release notes and the link to all release notes
        Composite notesComposite = new Composite(composite, SWT.BORDER);
        notesComposite.setLayout(notesLayout);
        notesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // Work with the local file
        URL notesURL = null;
        try {
            // If the file cannot be resolved, notesURL stays null and the browser below is left
            // blank, but the page still opens.
            notesURL = FileUtilities.getURL(getFilePath(ReleaseNotes.getFileName(RuntimeOptions.hasFactoryRole())));
        } catch (IOException e) {
            LOG.error("Cannot locate essential release notes html files: " + e.getMessage());
        }
        // Created even without a URL so the layout and the link below keep the same place.
        Browser notes = new Browser(notesComposite, SWT.NONE);
        if (notesURL != null) {
            notes.setUrl(notesURL.toString());
        }
        notes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Link moreReleaseNotes = new Link(notesComposite, SWT.NONE);
        // The href only makes the text look like a link; the target comes from
        // ShowAllReleaseNotesListener.
        moreReleaseNotes.setText("<a href=\"" + ALL_RELEASE_NOTES_URL + "\">Click here to see all Release Notes</a>");
        moreReleaseNotes.addSelectionListener(new ShowAllReleaseNotesListener());
    }

    @Override
    public void dispose() {
        // Nothing to do currently
    }

    @Override
    public void standbyStateChanged(boolean standby) {
        // Nothing to do currently
    }

    @Override
    public void setFocus() {
    }

    /**
     * Maps a bare filename into the release content folder, for example "style.css" becomes
     * "/content/release/style.css".
     */
    public static Path getFilePath(String filename) {
        return new Path ("/content/release/" + filename);
    }

}
