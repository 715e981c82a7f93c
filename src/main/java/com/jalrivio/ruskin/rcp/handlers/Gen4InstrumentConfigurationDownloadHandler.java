/*
 * Saves the configuration dump of each selected instrument to a text file and opens it. The
 * command is enabled only when every selected instrument is a real, non-simulated Gen4 client
 * model, and execute relies on that by casting each one. Each dump is written as UTF-8 to a file
 * named from the serial ID and a timestamp, in the last used data directory.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler for enabling the "Download Instrument's configuration" command/action. The selected
 * instrument must be a real Gen4.
 *
 */
public class Gen4InstrumentConfigurationDownloadHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        List<IInstrument> instruments = HandlerUtils.getInstrumentsSelectedInNavigator();
        for (IInstrument instrument : instruments) {
            // This cast assumes isEnabled has ruled out other instrument types. Any other type
            // here would throw a class cast exception.
            Gen4ClientModel model = (Gen4ClientModel) instrument;
            try {
                FileUtilities.createAndOpenFile(getFileName(instrument),
                        model.readInstrumentDump().getBytes(StandardCharsets.UTF_8));
            } catch (InstrCommException | IOException e) {
                // A failed read or write is reported to the user, and the loop moves on to the
                // next instrument.
                UserNotification.error("Export failed",
                        String.format("Failed to read and open instrument %s's configuration dump: %s",
                                instrument.getSerialID(), e.getMessage()));
            }
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.AbstractHandler#isEnabled()
     */
    @Override
    public boolean isEnabled() {

        List<IInstrument> selectedInstruments = HandlerUtils.getInstrumentsSelectedInNavigator();
        // An empty selection makes allMatch return true. The selection helper also returns an
        // empty list when the navigator holds any node that is not an instrument.
        return selectedInstruments.stream()
                .allMatch((instrument) -> !instrument.isSimulated()
                        && instrument instanceof Gen4ClientModel);
    }

    /**
     * @param instrument Target instrument.
     * @return Configuration dump output file.
     */
    private String getFileName(IInstrument instrument) {
        // The name has the form serial_timestamp_dump.txt and is resolved to an absolute path
        // under the last data directory.
        String fileName = String.format("%s_%s_dump.txt", instrument.getSerialID(),
                TimeUtils.formatInstantForFilename());
        return new File(RBRPreferences.getLastDataDirectory(), fileName).getAbsolutePath();
    }
}
