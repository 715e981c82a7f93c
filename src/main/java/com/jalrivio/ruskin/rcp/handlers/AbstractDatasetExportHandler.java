package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Abstract handler for all dataset export functionality
 */
abstract class AbstractDatasetExportHandler extends AbstractHandler {

    private static final Logger LOG = Logger.getLogger(AbstractDatasetExportHandler.class);

    /**
     * Type of the export handler
     */
    protected final RBRFileTypeID typeId;

    public AbstractDatasetExportHandler(RBRFileTypeID typeId) {
        this.typeId = typeId;
    }

    /**
     * Saves the datasets selected in the navigator in this handler's file type.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            List<IDataset> datasets = HandlerUtils.getDatasetsSelectedInNavigator();
            FileUtilities.saveDatasetsAs(datasets, typeId);
            return null;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            final IStatus status = new Status(IStatus.ERROR, typeId.name(), e.getMessage());
            ErrorDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    Messages.FileExportAction_ERROR, Messages.FileExportAction_FAILED, status);
            throw new ExecutionException(e.getMessage(), e);
        }
    }
}
