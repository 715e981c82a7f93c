/*
 * Applies a loaded configuration when the user presses OK. For loggers newer than Gen 3, the part
 * identity is first checked against the Salesforce record, Arena and the configuration. Then the
 * factory description, the Salesforce record and the module configurations are updated from the
 * configuration. Any exception keeps the dialog open with an error message, and with no
 * configuration chosen the dialog simply closes.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.database.SFInstrument;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

public class JSONFileLoadDialog extends OEMProductConfigurationDialog {

    private static final Logger LOG = Logger.getLogger(JSONFileLoadDialog.class);

    private static final String TITLE = "Configuration file";
    private static final String MESSAGE = "Configures a logger description from a stored template";

    private final InstrumentDescription factoryDescription;
    private final SFInstrument sfDescription;

    public JSONFileLoadDialog(Shell parentShell, InstrumentDescription factoryDescription, SFInstrument sfDescription) {
        super(parentShell, TITLE, MESSAGE);
        this.factoryDescription = factoryDescription;
        this.sfDescription = sfDescription;
    }

    @Override
    public void okPressed() {
        if (configuration != null) {
            try {                
                // The Gen 4 test is made once and used twice: it decides whether verify runs, and
                // whether the Salesforce part number is overwritten below.
                boolean gen4 = Gen4PartIdentity.appliesTo(factoryDescription);
                if (gen4)
                    Gen4PartIdentity.verify(factoryDescription, sfDescription, configuration);

                JsonProcessor.updateFactoryDescription(factoryDescription, sfDescription, configuration);
                // Only older loggers take their part number and revision from the configuration's
                // BOM; for Gen 4 the Salesforce values are the ones verify compared, so they are
                // left as they are.
                if (!gen4) {
                    sfDescription.setPartNumber(configuration.getPart().getBomNumber());
                    sfDescription.setPartNumberRevision(configuration.getPart().getBomRevision());
                }
                sfDescription.setConfiguration(configuration);
                factoryDescription.updateModuleConfigurations();
                factoryDescription.updateCalibratedPressureRangeForCustomInstrument(configuration);
            } catch (Exception e) {
                LOG.error(e.getMessage());
                String message = e.getMessage();
                // A Gen 4 refusal message spans several lines, starting with the introduction, so
                // the error line gets only its first line.
                if (message != null && Gen4PartIdentity.appliesTo(factoryDescription)) {
                    // Only the first line goes to the dialog's error line; the full message is shown in a notification.
                    setErrorMessage("ERROR: " + message.lines().findFirst().orElse(message));
                    UserNotification.error(TITLE, e);
                } else {
                    setErrorMessage("ERROR: " + message);
                }
                return;
            }
        }
        close();
    }

}
