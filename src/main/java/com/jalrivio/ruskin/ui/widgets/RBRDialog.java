package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This class provide boilerplate dialog framework. The default title and size can be easily modified
 *
 */
public class RBRDialog
    extends Dialog {

    private String title = "";

    private int width = 400;

    private int height = 200;

    private boolean sized = false;

    /**
     * Creates a resizable, application modal dialog with the given title
     */
    public RBRDialog(final String title) {
        // The parent shell is taken from the workbench, so a running workbench is needed when the
        // dialog is constructed.
        super(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

        this.title = title;
    }

    /**
     * This sets the title of the dialog box
     */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    /**
     * This is a simple method which allows client to configure the size of the dialog
     */
    public RBRDialog(final String title, final int width, final int height) {
        // The title constructor runs first, so its shell style is also kept for sized dialogs.
        this(title);
        this.width = width;
        this.height = height;
        this.sized = true;
    }

    @Override
    protected Point getInitialSize() {
        // This size is applied before initializeBounds, which packs dialogs created without a size.
        return new Point(width, height);
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();

        // A dialog created without a size is packed to the preferred size of its contents; one
        // created with a width and height keeps them. The preferred size becomes the minimum so the
        // dialog cannot shrink below its contents.
        if (!sized) {
            getShell().pack();
        }
        Point p = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        getShell().setMinimumSize(p.x, p.y);
    }

    @Override
    protected Point getInitialLocation(final Point initialSize) {
        Point shellCenter = getCenterPoint();
        // Half the dialog size is subtracted from the centre. For example, a 400 by 200 dialog
        // over a centre at (800, 500) is placed at (600, 400).
        return new Point(shellCenter.x - initialSize.x / 2, shellCenter.y - initialSize.y / 2);
    }

    /**
     * This returns the centre of the active shell, or of the display if there is no active shell
     */
    private Point getCenterPoint() {
        Point result;
        // Without an active shell, the dialog is centred on the whole display instead.
        Shell parentShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
        Rectangle shellBounds;
        if (null == parentShell) {
            shellBounds = PlatformUI.getWorkbench().getDisplay().getBounds();
        } else {
            shellBounds = parentShell.getBounds();
        }
        result = new Point(shellBounds.x + shellBounds.width / 2, shellBounds.y + shellBounds.height
                / 2);
        return result;
    }

    /**
     * Additionally handles the Yes button
     */
    @Override
    protected void buttonPressed(final int buttonId) {
        // The base class handles only OK and Cancel; the Yes id falls through, so it is handled
        // here.
        super.buttonPressed(buttonId);
        if (IDialogConstants.YES_ID == buttonId) {
            yesPressed();
        }
    }

    protected void yesPressed() {
        // The return code is set before close, so open() reports YES_ID to the caller.
        setReturnCode(IDialogConstants.YES_ID);
        close();
    }

}
