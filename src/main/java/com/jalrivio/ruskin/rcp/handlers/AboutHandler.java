package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.rcp.Activator;
import com.jalrivio.ruskin.rcp.ui.splash.SplashHandler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Handler for the About action
 */
public class AboutHandler extends AbstractHandler {

    /**
     * Non-blocking splash-style About box; clicking the image closes it.
     */
    private static class AboutDialog extends Dialog {
        /**
         * Image for the dialog
         */
        final Image image;

        /**
         * Create dialog instance that does not block on open
         * 
         * @param parentShell
         *            The parent shell
         */
        protected AboutDialog(Shell parentShell) {
            super(parentShell);
            // Only APPLICATION_MODAL is set, with no trim, so the dialog has no title bar or close
            // button.
            setShellStyle(SWT.APPLICATION_MODAL);
            setBlockOnOpen(false);

            image = Activator.getInstance().getImageRegistry().get("splash.png");
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // remove the vertical margins of the button bar
            GridLayout layout = (GridLayout) parent.getLayout();
            // No buttons are created; zero margin keeps the empty button bar from adding space
            // below the image.
            layout.marginHeight = 0;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite container = (Composite) super.createDialogArea(parent);

            // Null layout lets the image label and decorators be placed by absolute coordinates.
            container.setLayout(null);

            SplashHandler.addDecorators(container);

            // Create the splash image
            Label imageLabel = new Label(container, SWT.TRANSPARENT);
            imageLabel.setLocation(0, 0);
            imageLabel.setSize(getInitialSize());
            imageLabel.setImage(image);
            // Moving below all siblings puts the image behind the decorators added above.
            imageLabel.moveBelow(null);

            imageLabel.addListener(SWT.MouseDown, event -> AboutDialog.this.close());

            return container;
        }

        @Override
        protected Point getInitialSize() {
            // The dialog is sized to the splash image; a missing registry entry leaves image null
            // and fails here.
            int width = image.getBounds().width;
            int height = image.getBounds().height;
            return new Point(width, height);
        }

    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        AboutDialog dialog = new AboutDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
        dialog.open();

        return null;
    }

}
