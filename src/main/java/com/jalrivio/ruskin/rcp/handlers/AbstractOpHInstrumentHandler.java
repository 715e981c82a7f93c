package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Base handler for abstracting out common OpH commands 
 */
abstract class AbstractOpHInstrumentHandler extends AbstractHandler {

    private static final Logger LOG = Logger.getLogger(AbstractOpHInstrumentHandler.class);

    /**
     * Opens the handler's dialog for the selected OpH instruments. Does nothing
     * if no OpH instrument is selected.
     * 
     * @return null
     */
    @Override
    public final Object execute(ExecutionEvent event) {
        final List<OpHClientModel> instruments = getSelectedOpHInstruments();

        if (instruments.isEmpty()) {
            LOG.warn(getClass().getSimpleName() + " triggered with no RBRcoda OpH instruments selected");
            return null;
        }

        openDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), instruments);
        return null;
    }

    @Override
    public final boolean isEnabled() {
        final var selected = HandlerUtils.getInstrumentsSelectedInNavigator();
        // Enabled only when at least one instrument is selected and every selected one is an OpH
        // model; a mixed selection disables it.
        if (!selected.isEmpty() && selected.stream().allMatch(OpHClientModel.class::isInstance)) {
            return true;
        }
        return false;
    }

    /* Opens the handler-specific dialog for the given instruments */
    protected abstract void openDialog(Shell shell, List<OpHClientModel> instruments);

    /**
     * Returns the selected instruments that are OpH models.
     */
    private static List<OpHClientModel> getSelectedOpHInstruments() {

        // Narrows the selection to OpH models, so execute gets an empty list when none are
        // selected.
        return HandlerUtils.getInstrumentsSelectedInNavigator().stream().filter(OpHClientModel.class::isInstance)
                .map(OpHClientModel.class::cast).toList();
    }
}
