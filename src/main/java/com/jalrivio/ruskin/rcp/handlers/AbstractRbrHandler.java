package com.jalrivio.ruskin.rcp.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Base handler for abstracting out common commands
 */
public abstract class AbstractRbrHandler extends AbstractHandler {

    /**
     * Centres a dialog of the given size on the monitor of the modal dialog shell. For example, a
     * 1920x1080 monitor and a 600x400 dialog give (660, 340); monitor origin is not added, so on a
     * secondary monitor the point is relative to its top-left.
     */
    protected Point getInitialLocation(int dialogWidth, int dialogHeight) {

        final Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();

        final Rectangle screenSize = shell.getMonitor().getBounds();

        final int locationX = (screenSize.width - dialogWidth) / 2;
        final int locationY = (screenSize.height - dialogHeight) / 2;

        return new Point(locationX, locationY);
    }

    protected Shell getShell() {
        return PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
    }
}
