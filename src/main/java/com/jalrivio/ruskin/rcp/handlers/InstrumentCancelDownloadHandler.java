/*
 * Asks each instrument selected in the navigator to stop its download.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class InstrumentCancelDownloadHandler extends AbstractHandler {

    private static final Logger LOG = Logger.getLogger(InstrumentCancelDownloadHandler.class);

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The list is empty when nothing is selected or when the selection mixes instruments with
        // other nodes. In that case nothing happens.
        List<IInstrument> instruments = HandlerUtils.getInstrumentsSelectedInNavigator();
        for (IInstrument instrument : instruments) {
            try {
                // A failure is only logged, not shown to the user, and the loop still tries the
                // remaining instruments.
                instrument.stopDownload();
            } catch (RBRInstrumentException e) {
                LOG.error(String.format("Failed to stop download of instrument %s : %s:",
                        instrument.getSerialID(), e.getMessage()));
            }
        }

        return null;
    }
}
