/*
 * Maps an OpH operation status to the icon and localised label used to show it. The four icons are
 * looked up once from the image registry when the class loads. Both methods share the same switch
 * shape.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.calibration.oph.OpHOperationStatus;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.swt.graphics.Image;

final class OpHStatusRendering {

    private static final Image DONE_ICON = Activator.getDefault().getImageRegistry()
        .get("icons/status/good_16.png");
    private static final Image ERROR_ICON = Activator.getDefault().getImageRegistry()
        .get("icons/status/error_16.png");
    private static final Image WORKING_ICON = Activator.getDefault().getImageRegistry()
        .get("icons/auto-deploy/in-progress.png");
    private static final Image PENDING_ICON = Activator.getDefault().getImageRegistry()
        .get("icons/status/info.png");

    // Prevent Instantiation
    private OpHStatusRendering() {
    }

    static Image iconFor(final OpHOperationStatus status) {
        return switch (status) {
            // A null status is treated as pending instead of raising an exception, so operations
            // that haven't started yet still render.
            case null -> PENDING_ICON;
            case WORKING -> WORKING_ICON;
            case DONE -> DONE_ICON;
            case ERROR -> ERROR_ICON;
        };
    }

    static String labelFor(final OpHOperationStatus status) {
        return switch (status) {
            case null -> Messages.OpHOperationStatus_PENDING;
            case WORKING -> Messages.OpHOperationStatus_WORKING;
            case DONE -> Messages.OpHOperationStatus_DONE;
            case ERROR -> Messages.OpHOperationStatus_ERROR;
        };
    }

}
