/*
 * Reuses the base dialog's browse, parse and consistency-check flow, but on OK applies the loaded
 * configuration to a logger description and an instrument record instead of producing a PDF. The
 * title and message set in createContents replace the base dialog's, because they run after the
 * base dialog's createContents.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.logger2.L2Description;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class JSONFileLoadDialog extends OEMProductConfigurationDialog {

	private static final Logger LOG = Logger.getLogger(JSONFileLoadDialog.class);

	private final static String TITLE ="Configuration file";
	private final static String INFORMATION_FACTORY = "Configures a logger description from a stored template";

	private final L2Description factoryDescription;
	private final SFInstrument sfDescription;

	public JSONFileLoadDialog(Shell parentShell,
			L2Description factoryDescription,
			SFInstrument sfDescription) {
		super(parentShell);
		this.setShellStyle(SWT.DIALOG_TRIM);
	    this.factoryDescription = factoryDescription;
	    this.sfDescription = sfDescription;
	}


	@Override
	protected Control createContents(Composite parent) {
	    Control control = super.createContents(parent);
	    getShell().setText(TITLE);
		getShell().setSize(400, 300);
		setTitle(TITLE);
	    setMessage(INFORMATION_FACTORY);
	    return control;
	}

	@Override
	public void okPressed() {
		// The base dialog keeps OK disabled until a configuration loads cleanly; with none, the
		// dialog simply closes.
		if (configuration != null) {
			try {
				// The description is updated first, so if it throws, the instrument's part number,
				// revision and template stay untouched.
				FactoryDescriptionProcessor.updateDescription(factoryDescription,sfDescription, configuration);
				sfDescription.setPartNumber(configuration.getPart().getBomNumber());
				sfDescription.setPartNumberRevision(configuration.getPart().getBomRevision());
				sfDescription.setTemplate(configuration);
			} catch (Exception e) {
				LOG.error(e.getMessage());
				setErrorMessage("ERROR: " + e.getMessage());
				// Returning here keeps the dialog open with the error shown in the title area,
				// letting the user pick another file.
				return;
			}
		}

		close();
	}
}
