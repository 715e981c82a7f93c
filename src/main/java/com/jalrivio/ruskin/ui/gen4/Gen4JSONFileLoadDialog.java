/*
 * Dialog that takes a product configuration loaded by its superclass and applies it to the
 * instrument when OK is pressed. Only a BomConfigurationSchema2 is accepted. Any other type, or an
 * exception from configureProduct, leaves the dialog open with an error message; success, or no
 * loaded configuration, closes it.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.configuration.json.OEMProductConfigurationDialog;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

public class Gen4JSONFileLoadDialog extends OEMProductConfigurationDialog {

    private static final Logger LOG = Logger.getLogger(Gen4JSONFileLoadDialog.class);
    private static final String     TITLE = "Configuration file";
    private static final String MESSAGE = "Condenses this instrument to a product from a stored JSON template";
    private final Gen4ClientModel instrument;

    public Gen4JSONFileLoadDialog(final Shell parentShell, Gen4ClientModel instrument) {
        super(parentShell, TITLE, MESSAGE);
        this.instrument = instrument;
    }

    @Override
    public void okPressed() {
    	BomConfigurationSchema2 bom;
    	
    	// With no configuration loaded, the checks are skipped and the dialog simply closes.
    	if (this.configuration != null) {
        	
        	if (this.configuration instanceof BomConfigurationSchema2) {
        		
        		bom = (BomConfigurationSchema2) this.configuration;
        	}
        	else {
        		setErrorMessage("Selected file is not a Schema2 product configuration.");
        		return;
        	}
        	
        	try {
				instrument.configureProduct(bom);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				String errorMessage = e.getMessage();
				
				if (errorMessage == null) {
					setErrorMessage("ERROR: " + errorMessage);
					return;
				}
				setErrorMessage("ERROR: " + errorMessage.lines().findFirst().orElse(errorMessage));
				UserNotification.error(TITLE, e);
				return;
			}
    	}

    	close();
    }

}
