/*
 * Builds a workbench preference page that edits the application's endpoint URLs and database
 * locations, reading and writing each one through RBRPreferences, whose store the constructor also
 * gives to the page. createContents creates one labelled Text per setting plus a SQLite check box,
 * seeds each from the stored value and keeps it in a field. performDefaults refills those widgets
 * with default values without storing them, and performOk copies the widgets back into
 * RBRPreferences once isPageInitialized confirms they exist. The Salesforce URL goes through
 * applySalesforceProfileUrl, which the exports page also calls, so a changed URL drops the cached
 * Salesforce connection and authenticator.
 */
package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SFJwtAuthenticator;
import com.jalrivio.ruskin.common.salesforce.SalesforceConnection;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.ComponentFactory;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class EndpointsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Most labels end in an asterisk that points the user to NOTIFICATION_LABEL, the restart
	 * notice shown under the fields.
	 */
	private static final String ARENA_LABEL = "Arena endpoint:* ";
	private static final String DYNAMIC_BACKGROUND_ENDPOINT_LABEL = "Dynamic background endpoint:* ";
	private static final String FEATURES_LABEL = "Features endpoint:* ";
	private static final String FIRMWARE_SERVICE_LABEL = "Firmware Service endpoint:* ";
	private static final Logger LOG = Logger.getLogger(EndpointsPreferencePage.class);
	private static final String MARKETING_LABEL = "Marketing endpoint:* ";
	private static final String NOTIFICATION_LABEL = "*All changes require a restart to take effect";
	private static final String P2_UPDATE_SITE_LABEL = "P2 Update site endpoint:* ";
	private static final String PCAL_DB_LABEL = "PCAL DB endpoint:* ";
	private static final String TCAL_DB_LABEL = "TCAL DB endpoint:* ";
	private static final String SALESFORCE_LABEL = "Salesforce profile URL:* ";
	private static final String SERVICE_REQUEST_LABEL = "Service Request endpoint:* ";
	private static final String ODOCAL_PG_DB_LABEL = "ODOcal Postgres DB endpoint:* ";

	/**
	 * Each widget field is assigned only in createContents, so all of them stay null until the
	 * page has been shown once.
	 */
	private Text arena;
	private Text dynamicBackground;
	private Text features;
	private Text firmwareService;
	private Text marketing;
	private Text p2UpdateSite;
	private Text pcalDb;
	private Text pcalKwDb;
	private Text odoCalDb;
	private Text salesforce;
	private Text serviceRequest;
	private Text tcalDb;
	private Text tcalPgDb;
	private Button useSqliteForPcalDb;


	public EndpointsPreferencePage() {
		// Gives PreferencePage the same store that the RBRPreferences getters and setters use, so
		// the page's own store handling and the explicit calls below share one store.
		setPreferenceStore(RBRPreferences.getPreferenceStore());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench arg0) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Any exception while saving is logged and swallowed, and the method still returns
		// super.performOk().
		try {
			// Skips every write when the listed widgets are missing or disposed, for example when
			// OK is pressed for a page whose contents were never created.
			if (isPageInitialized()) {
				RBRPreferences.setServiceRequestEndpoint(serviceRequest.getText());
				RBRPreferences.setFirmwareServiceEndpoint(firmwareService.getText());
				RBRPreferences.setFeaturesEndpoint(features.getText());
				RBRPreferences.setMarketingEndpoint(marketing.getText());
				// The update-site field is stored under the developer-test update-site setting,
				// the same one that addP2UpdateSitePreference reads.
				RBRPreferences.setUpdateSiteDeveloperTest(p2UpdateSite.getText());
				// Route through applySalesforceProfileUrl so a changed URL drops the cached Salesforce
				// connection and authenticator state - the next Salesforce call then re-authenticates.
				applySalesforceProfileUrl(salesforce.getText());
				RBRPreferences.setArenaEndpoint(arena.getText());
				RBRPreferences.setDynamicBackgroundEndpoint(dynamicBackground.getText());
				RBRPreferences.setKwPcalDbEndpoint(pcalKwDb.getText());
				RBRPreferences.setPcalDbEndpoint(pcalDb.getText());
				RBRPreferences.setTcalDbEndpoint(tcalDb.getText());
				RBRPreferences.setTcalPgDbEndpoint(tcalPgDb.getText());
				// The check box's selection is stored as a boolean, not as text.
				RBRPreferences.setUseSqliteForPcalDb(useSqliteForPcalDb.getSelection());
				RBRPreferences.setDoCalDbEndpoint(odoCalDb.getText());
			}
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return super.performOk();
	}

	/**
	 * Persist a new Salesforce profile URL and, if it differs (ignoring surrounding whitespace) from
	 * the previous value, close the Salesforce connection and invalidate the JWT authenticator.
	 */
	static void applySalesforceProfileUrl(String url) {
		// The old value must be read before the setter runs, otherwise the comparison below would
		// always see two equal strings and never reset anything.
		String previous = RBRPreferences.getSalesforceProfileEndpoint();
		RBRPreferences.setSalesforceProfileEndpoint(url);
		if (!url.strip().equals(previous.strip())) {
			// Clear the connection and the authenticator together, so the next call
			// re-authenticates against the new URL.
			SalesforceConnection.close();
			SFJwtAuthenticator.invalidate();
			// The log shows the stripped URL, while the store keeps the value exactly as entered.
			LOG.info("Salesforce profile URL changed; the next Salesforce call re-authenticates against "
					+ url.strip());
		}
	}

	/**
	 * Each add method passes a label and the current stored value to ComponentFactory.getComponent
	 * and keeps the returned Text, so performOk and performDefaults can reach it later.
	 */
	private void addArenaPreference(Composite composite) {
		arena = ComponentFactory.getComponent(composite, ARENA_LABEL, RBRPreferences.getArenaEndpoint());
	}

	private void addDynamicBackgroundPreference(Composite composite) {
		dynamicBackground = ComponentFactory.getComponent(composite, DYNAMIC_BACKGROUND_ENDPOINT_LABEL, RBRPreferences.getDynamicBackgroundEndpoint());
	}

	private void addFeaturesPreference(Composite composite) {
		features = ComponentFactory.getComponent(composite, FEATURES_LABEL, RBRPreferences.getFeaturesEndpoint());
	}

	private void addFirmwareServicePreference(Composite composite) {
		firmwareService = ComponentFactory.getComponent(composite, FIRMWARE_SERVICE_LABEL, RBRPreferences.getFirmwareServiceEndpoint());
	}

	private void addMarketingPreference(Composite composite) {
		marketing = ComponentFactory.getComponent(composite, MARKETING_LABEL, RBRPreferences.getMarketingEndpoint());
	}

	private void addP2UpdateSitePreference(Composite composite) {
		p2UpdateSite = ComponentFactory.getComponent(composite, P2_UPDATE_SITE_LABEL, RBRPreferences.getUpdateSiteDeveloperTest());
	}

	private void addPcalDbPreference(Composite composite) {
		pcalDb = ComponentFactory.getComponent(composite, PCAL_DB_LABEL, RBRPreferences.getPcalDbEndpoint());
		// This method adds two controls: the PCAL DB text field, then a check box seeded from
		// getUseSqlitePcalDb and saved by performOk through setUseSqliteForPcalDb.
		useSqliteForPcalDb = ButtonFactory.getCheckButton(composite, "Use local SQLite db", RBRPreferences.getUseSqlitePcalDb());
	}

	private void addPcalKwPreference(Composite composite) {
		// This label and the Tcal Pg label use plain text without the asterisk marker.
		pcalKwDb = ComponentFactory.getComponent(composite, "KW Tank database", RBRPreferences.getKwPcalDbEndpoint());
	}

	private void addSalesforcePreference(Composite composite) {
		salesforce = ComponentFactory.getComponent(composite, SALESFORCE_LABEL, RBRPreferences.getSalesforceProfileEndpoint());
	}

	private void addServiceRequestPreference(Composite composite) {
		serviceRequest = ComponentFactory.getComponent(composite, SERVICE_REQUEST_LABEL, RBRPreferences.getServiceRequestEndpoint());
	}

	private void addDoCalPostgressDbPreference(Composite composite) {
		odoCalDb = ComponentFactory.getComponent(composite, ODOCAL_PG_DB_LABEL, RBRPreferences.getDoCalEndpoint());
	}

	private void addTcalDbPreference(Composite composite) {
		tcalDb = ComponentFactory.getComponent(composite, TCAL_DB_LABEL, RBRPreferences.getTcalDbEndpoint());
	}

	private void addTcalPgPreference(Composite composite) {
		tcalPgDb = ComponentFactory.getComponent(composite, "Tcal Pg database", RBRPreferences.getTcalPgDbEndpoint());
	}

	/**
	 * Check for when the user pushes OK or Apply without entering any config data.
	 * This will result in null pointer exceptions and shouldn't happen but check for it anyway.
	 * @return - TRUE when the SWT components are initialized.
	 */
	private boolean isPageInitialized() {
		// Returns true only when every widget named here is non-null and not yet disposed; the
		// first null or disposed widget short-circuits the whole check to false.
		if (serviceRequest != null && !(serviceRequest.isDisposed()) &&
			firmwareService != null && !(firmwareService.isDisposed()) &&
			features != null && !(features.isDisposed()) &&
			marketing != null && !(marketing.isDisposed()) &&
			p2UpdateSite != null && !(p2UpdateSite.isDisposed()) &&
			salesforce != null && !(salesforce.isDisposed()) &&
			arena != null && !(arena.isDisposed()) &&
			dynamicBackground != null && !(dynamicBackground.isDisposed()) &&
			pcalDb != null && !(pcalDb.isDisposed()) &&
			tcalDb != null && !(tcalDb.isDisposed()) &&
			pcalKwDb != null && !(pcalKwDb.isDisposed()) &&
			odoCalDb != null && !(odoCalDb.isDisposed()) &&
			useSqliteForPcalDb != null && !(useSqliteForPcalDb.isDisposed())
		) {
			return true;
		}
		return false;
	}

	@Override
	protected Control createContents(Composite parent) {
		// A stored log file size of 0 is replaced with 20 before the page is built.
		if (RBRPreferences.getLogFileSize() == 0) {
			RBRPreferences.setLogFileSize(20);
		}
		// mainComposite holds the grid of fields and then the restart notice label beneath it, and
		// it is the control returned to PreferencePage.
		Composite mainComposite = CompositeFactory.getComposite(parent, 1, 20, 10);
		Composite topComposite = CompositeFactory.getComposite(mainComposite, 2, 20, 10);
		// The order of these calls sets the order of the rows on screen.
		addArenaPreference(topComposite);
		addFirmwareServicePreference(topComposite);
		addFeaturesPreference(topComposite);
		addMarketingPreference(topComposite);
		addP2UpdateSitePreference(topComposite);
		addSalesforcePreference(topComposite);
		addServiceRequestPreference(topComposite);
		addDynamicBackgroundPreference(topComposite);
		addPcalKwPreference(topComposite);
		addTcalDbPreference(topComposite);
		addTcalPgPreference(topComposite);
		addDoCalPostgressDbPreference(topComposite);
		// Added last because it adds the check box as well as the text field.
		addPcalDbPreference(topComposite);
		Label label = new Label(mainComposite, SWT.NONE);
		label.setText(NOTIFICATION_LABEL);
		return mainComposite;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// Only the widgets change here; nothing reaches the store until performOk runs, and every
		// field must already exist, so this relies on createContents having run first.
		serviceRequest.setText(RBRPreferences.getServiceRequestEndpointDefault());
		firmwareService.setText(RBRPreferences.getFirmwareServiceEndpointDefault());
		features.setText(RBRPreferences.getFeaturesEndpointDefault());
		marketing.setText(RBRPreferences.getMarketingEndpointDefault());
		p2UpdateSite.setText(RBRPreferences.getUpdateSiteDeveloperTestDefault());
		salesforce.setText(RBRPreferences.getSalesforceProfileEndpointDefault());
		arena.setText(RBRPreferences.getArenaEndpointDefault());
		dynamicBackground.setText(RBRPreferences.getDynamicBackgroundEndpointDefault());
		pcalDb.setText(RBRPreferences.getPcalDbEndpointDefault());
		tcalDb.setText(RBRPreferences.getTcalDbEndpointDefault());
		tcalPgDb.setText(RBRPreferences.getTcalPgDbEndpointDefault());
		useSqliteForPcalDb.setSelection(RBRPreferences.getUseSqlitePcalDbDefault());
		pcalKwDb.setText(RBRPreferences.getKwPcalDbEndpointDefault());
		odoCalDb.setText(RBRPreferences.getDoCalEndpointDefault());
	}
}
