/*
 * Shows a modal error dialog for a file that failed to open. The body holds a wrapped read-only
 * text naming the file, a nested block with the reported reason, and two links: one opens a web
 * page in the external browser, the other opens the user feedback dialog. Both constructors only
 * store the filename and message, which createDialogArea renders later. The button bar holds a
 * single default Close button with id 0.
 */
package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.ui.feedback.UserFeedbackDialog;
import com.jalrivio.ruskin.ui.widgets.TextFactory;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class FileOpenErrorDialog extends Dialog {

    private static final Logger LOG = Logger.getLogger(FileOpenErrorDialog.class);

    /**
     * Inserted into the heading through String.format, so a null filename prints as "null".
     */
    private final String filename;

    private final String message;

    public FileOpenErrorDialog(IShellProvider parentShell, String filename, String message) {

        super(parentShell);

        this.filename = filename;
        this.message = message;
    }

    public FileOpenErrorDialog(Shell parentShell, String filename, String message) {

        super(parentShell);

        this.filename = filename;
        this.message = message;
    }

    @Override
    protected void configureShell(Shell newShell) {

        super.configureShell(newShell);

        // The title stays fixed; the filename appears only in the body text.
        newShell.setText("Error opening file");
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar
     * (org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        // create Close button only
        createButton(parent, 0, "Close", true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        try {
            Composite container = (Composite) super.createDialogArea(parent);

            // Each %n gives the platform line separator, so the two in a row leave a blank line
            // before the reason.
            TextFactory.getReadOnlyMultilineWrapableText(container, String.format("There was an error opening '%s'. %n%nThe reason reported was:", filename), 400);

            // the reason text goes into a further nested composite
            Composite reasonComp = (Composite) super.createDialogArea(container);
            // Calling the superclass again with container as parent builds a second composite
            // nested inside it, and the cast relies on that composite using a GridLayout.
            GridLayout reasonLayout = (GridLayout) reasonComp.getLayout();
            // Removing the vertical margin keeps the reason text close to the heading above it.
            reasonLayout.marginHeight = 0;

            TextFactory.getReadOnlyMultilineWrapableText(reasonComp, message, 400);

            Link link1 = new Link(container, SWT.NONE);
            link1.setText("For more information, please visit <a>Northwind Tools</a>.");
            link1.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent event) {

                }

                @Override
                public void widgetSelected(SelectionEvent event) {

                    // Open the software web address in an external web
                    // browser
                    try {
                        // If getting the browser or building the URL fails, the error is only
                        // logged, so the click has no visible effect.
                        PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser()
                                .openURL(new URI("https://vendor.example/products/software").toURL());
                    } catch (PartInitException | URISyntaxException | MalformedURLException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            });

            Link link2 = new Link(container, SWT.NONE);
            link2.setText("If the problem persists, please consider filing a <a>support request</a>.");
            link2.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent event) {

                }

                @Override
                public void widgetSelected(SelectionEvent event) {

                    // open user feedback dialog
                    UserFeedbackDialog ufd = new UserFeedbackDialog(getShell());
                    ufd.open();
                }
            });

            return container;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }
}
