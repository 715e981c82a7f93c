/*
 * A smaller preference page that edits five of the endpoint settings also found on the endpoints
 * page: service request, firmware service, P2 update site, Salesforce profile URL and Arena.
 * createContents builds its own grid composites through compositeFactory, adds one labelled Text
 * per setting seeded from RBRPreferences, and ends with the restart notice. performDefaults
 * refills the fields with default values, and performOk writes them back, sending the Salesforce
 * URL through EndpointsPreferencePage.applySalesforceProfileUrl so both pages reset the Salesforce
 * session state in the same way.
 */
package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.ui.widgets.ComponentFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ExportsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private static final Logger LOG = Logger.getLogger(ExportsPreferencePage.class);

	private static final String NOTIFICATION_LABEL = "*All changes require a restart to take effect";
	private static final String SERVICE_REQUEST_LABEL = "Service Request endpoint:* ";
	private static final String FIRMWARE_SERVICE_LABEL = "Firmware Service endpoint:* ";
	private static final String P2_UPDATE_SITE_LABEL = "P2 Update site endpoint:* ";
	private static final String SALESFORCE_LABEL = "Salesforce profile URL:* ";
	private static final String ARENA_LABEL = "Arena endpoint:* ";

	private Text serviceRequest;
	private Text firmwareService;
	private Text p2UpdateSite;
	private Text salesforce;
	private Text arena;

	public ExportsPreferencePage() {
		setPreferenceStore(RBRPreferences.getPreferenceStore());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		// As on the endpoints page, a stored log file size of 0 is replaced with 20 before the
		// page is built.
		if (RBRPreferences.getLogFileSize() == 0) {
			RBRPreferences.setLogFileSize(20);
		}
		// The outer composite has one column and holds the field grid and then the notice, while
		// the inner one has two columns for the field rows.
		Composite mainComposite = compositeFactory(parent, 1, 20, 10);
		Composite topComposite = compositeFactory(mainComposite, 2, 20, 10);
		addArenaPreference(topComposite);
		addFirmwareServicePreference(topComposite);
		addP2UpdateSitePreference(topComposite);
		addSalesforcePreference(topComposite);
		addServiceRequestPreference(topComposite);
		Label label = new Label(mainComposite, SWT.NONE);
		label.setText(NOTIFICATION_LABEL);
		return mainComposite;
	}

	/**
	 * Creates a composite whose GridLayout takes the given column count, horizontal margin and
	 * vertical spacing between rows.
	 */
	public Composite compositeFactory(Composite parent, int numColumns, int marginWidth, int vertSpacing) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Fills and grabs the extra space in both directions, so the composite grows with its
		// parent's grid cell.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = numColumns;
		layout.marginWidth = marginWidth;
		layout.verticalSpacing = vertSpacing;
		composite.setLayout(layout);
		return composite;
	}

	/**
	 * Each add method keeps the returned Text in a field so performOk and performDefaults can use
	 * it afterwards.
	 */
	public void addArenaPreference(Composite composite) {
		arena = ComponentFactory.getComponent(composite, ARENA_LABEL, RBRPreferences.getArenaEndpoint());
	}

	public void addFirmwareServicePreference(Composite composite) {
		firmwareService = ComponentFactory.getComponent(composite, FIRMWARE_SERVICE_LABEL, RBRPreferences.getFirmwareServiceEndpoint());
	}

	public void addP2UpdateSitePreference(Composite composite) {
		p2UpdateSite = ComponentFactory.getComponent(composite, P2_UPDATE_SITE_LABEL, RBRPreferences.getUpdateSiteDeveloperTest());
	}

	public void addSalesforcePreference(Composite composite) {
		salesforce = ComponentFactory.getComponent(composite, SALESFORCE_LABEL, RBRPreferences.getSalesforceProfileEndpoint());
	}

	public void addServiceRequestPreference(Composite composite) {
		serviceRequest = ComponentFactory.getComponent(composite, SERVICE_REQUEST_LABEL, RBRPreferences.getServiceRequestEndpoint());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// The fields are filled with defaults but not saved; they reach the store only when
		// performOk runs.
		serviceRequest.setText(RBRPreferences.getServiceRequestEndpointDefault());
		firmwareService.setText(RBRPreferences.getFirmwareServiceEndpointDefault());
		p2UpdateSite.setText(RBRPreferences.getUpdateSiteDeveloperTestDefault());
		salesforce.setText(RBRPreferences.getSalesforceProfileEndpointDefault());
		arena.setText(RBRPreferences.getArenaEndpointDefault());
	}

	@Override
	public boolean performOk() {
		// There is no initialization check here, so any exception, including one from a field that
		// was never created, is logged and the method still returns super.performOk().
		try{
			RBRPreferences.setServiceRequestEndpoint(serviceRequest.getText());
			RBRPreferences.setFirmwareServiceEndpoint(firmwareService.getText());
			RBRPreferences.setUpdateSiteDeveloperTest(p2UpdateSite.getText());
			// As on the endpoints page, a changed URL drops the cached Salesforce connection and
			// authenticator state, so the next Salesforce call re-authenticates.
			EndpointsPreferencePage.applySalesforceProfileUrl(salesforce.getText());
			// The Arena endpoint is written after the Salesforce step, so an exception thrown by
			// that step leaves it unsaved.
			RBRPreferences.setArenaEndpoint(arena.getText());
		} catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
		return super.performOk();
	}
}
