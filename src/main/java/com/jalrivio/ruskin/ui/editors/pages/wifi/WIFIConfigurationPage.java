/*
 * Builds an editor form page that shows each setting of a WiFi module twice: the value reported by
 * the hardware module, as a read-only label, and the value held by the model's UI module, as an
 * editable text field. In the firmware branch the page offers only a firmware update button;
 * otherwise it builds the full settings grid and a button that pushes the configuration to the
 * module. Edits reach the UI module through one shared modify listener. Each button calls into the
 * model, then starts a watcher thread that animates a status label once per second until the model
 * reports completion, and then removes the model from the WIFIManager registry.
 */
package com.jalrivio.ruskin.ui.editors.pages.wifi;

import com.jalrivio.ruskin.ui.core.wifi.ClientWIFIModel;
import com.jalrivio.ruskin.ui.core.wifi.WIFIManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class WIFIConfigurationPage extends FormPage{

	public static final String ID = "WIFI";
	
	/**
	 * Fetched from the default display when the class loads, so the class must first be loaded
	 * where a display can be created. System colors belong to the display and are not disposed by
	 * this page.
	 */
	private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	
	/**
	 * Four spinner frames. The watcher thread moves one frame forward each tick, and any other
	 * text, including the initial single space, falls through to frame 0. With three frames after
	 * that, the cycle is " ", 0, 1, 2, 3, 0, and so on.
	 */
	private static final String fwMessage0 = "Updating firmware....... --";
	private static final String fwMessage1 = "Updating firmware....... \\";
	private static final String fwMessage2 = "Updating firmware.......  |";
	private static final String fwMessage3 = "Updating firmware....... /";
	
	private static final String configMessage0 = "Updating configuration....... --";
	private static final String configMessage1 = "Updating configuration....... \\";
	private static final String configMessage2 = "Updating configuration.......  |";
	private static final String configMessage3 = "Updating configuration....... /";
	
	/**
	 * Supplies two modules: the hardware one, read only to fill the display labels, and the UI
	 * one, read to fill the text fields and written by FieldEditListener.
	 */
	private final ClientWIFIModel model;
	
	private Composite parent;
	
	private Button performConfiguraiontButton;
	private Button updateFirmwareButton;
	
	/**
	 * Shared by both branches of createFormContent and by the watcher threads, which only touch it
	 * through Display.asyncExec.
	 */
	private Label updatingMessage;
	
	/**
	 * These fields stay null when the page is built in the firmware branch, because only the other
	 * branch creates them; FieldEditListener then matches none of them.
	 */
	private Text ssidText;
	private Text joinText;
	private Text channelText;
	private Text passwordText;
	private Text dhcpText;
	private Text addressText;
	private Text maskText;
	private Text gatewayText;
	private Text openText;
	private Text closeText;
	private Text remoteText;
	private Text idleText;
	private Text bcastAddressText;
	private Text intervalText;
	private Text portText;
	private Text deviceIdText;
	private Text authenticationText;
	
	/**
	 * One instance of each listener serves the whole page. FieldEditListener tells its sources
	 * apart by comparing the event widget with the text fields above.
	 */
	private final UpdateFirmwareListener updateFirmwareListener = new UpdateFirmwareListener();
	private final ConfigureModuleListener configureModuleListener = new ConfigureModuleListener();
	private final FieldEditListener fieldEditListener = new FieldEditListener();
	
	public WIFIConfigurationPage(FormEditor editor, final ClientWIFIModel model) {
		// Registers the page with its editor under ID, with "Configuration" as its tab title.
		super(editor, ID, "Configuration");
		this.model = model;
	}
	
	/**
	 * Returns a fresh GridData on each call, because SWT layout data must not be shared between
	 * controls. The 100-pixel minimum and hint give each value column a fixed width.
	 */
	private static GridData createWidgetGD(){
		final GridData widgetGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		widgetGD.minimumWidth = 100;
		widgetGD.widthHint = 100;
		return widgetGD;
	}
	
	/**
	 * Adds three rows to a three-column composite. Each row holds a caption, the hardware value
	 * and an editable field, so the order of creation decides the grid cells.
	 */
	private void createBroadcastGroup(final Composite broadcastGroup){
		
		// Each value and field widget in this group gets its own layout data with a width of 100
		// pixels.
		final GridData broadcastWidgetsGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		broadcastWidgetsGD.minimumWidth = 100;
		broadcastWidgetsGD.widthHint = 100;
		
		//broadcast address
		final Label bcastAddrLabel = new Label(broadcastGroup, SWT.NONE);
		bcastAddrLabel.setText("Bcast Address");
		
		final Label addressLabel = new Label(broadcastGroup, SWT.READ_ONLY|SWT.BORDER);
		addressLabel.setText(model.getHwModule().getBroadcastAddress());
		addressLabel.setLayoutData(broadcastWidgetsGD);
		
		// The listener is attached after setText, so filling in the initial value fires no modify
		// event and writes nothing back to the model.
		this.bcastAddressText = new Text(broadcastGroup, SWT.BORDER);
		this.bcastAddressText.setText(model.getUIModule().getBroadcastAddress());
		this.bcastAddressText.setLayoutData(createWidgetGD());
		this.bcastAddressText.addModifyListener(fieldEditListener);
		
		//broadcast port
		final Label bcastPortLabel = new Label(broadcastGroup, SWT.NONE);
		bcastPortLabel.setText("Bcast Port");
		
		final Label portLabel = new Label(broadcastGroup, SWT.READ_ONLY|SWT.BORDER);
		portLabel.setText(model.getHwModule().getBroadcastPort());
		portLabel.setLayoutData(createWidgetGD());
		
		this.portText = new Text(broadcastGroup, SWT.BORDER);
		this.portText.setText(model.getUIModule().getBroadcastPort());
		this.portText.setLayoutData(createWidgetGD());
		this.portText.addModifyListener(fieldEditListener);
		
		
		//broadcast interval
		final Label bcastIntervalLabel = new Label(broadcastGroup, SWT.NONE);
		bcastIntervalLabel.setText("Bcast Interval");
		
		final Label intervalLabel = new Label(broadcastGroup, SWT.READ_ONLY|SWT.BORDER);
		intervalLabel.setText(model.getHwModule().getBroadcastInterval());
		intervalLabel.setLayoutData(createWidgetGD());
		
		this.intervalText = new Text(broadcastGroup, SWT.BORDER);
		this.intervalText.setText(model.getUIModule().getBroadcastInterval());
		this.intervalText.setLayoutData(createWidgetGD());
		this.intervalText.addModifyListener(fieldEditListener);
	}
	
	/**
	 * Same three-cells-per-row pattern as the broadcast group, here for the open, close, remote
	 * and idle timer values.
	 */
	private void createCOMMGroup(final Composite commGroup) {
		final GridData commWidgetsGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		commWidgetsGD.minimumWidth = 100;
		commWidgetsGD.widthHint = 100;
		
		//open
		final Label openLabel = new Label(commGroup, SWT.NONE);
		openLabel.setText("Open");
		
		final Label openDisplayLabel = new Label(commGroup, SWT.READ_ONLY|SWT.BORDER);
		openDisplayLabel.setText(model.getHwModule().getOpen());
		openDisplayLabel.setLayoutData(commWidgetsGD);
		
		this.openText = new Text(commGroup, SWT.BORDER);
		this.openText.setText(model.getUIModule().getOpen());
		this.openText.setLayoutData(createWidgetGD());
		this.openText.addModifyListener(fieldEditListener);
		
		//close
		final Label closeLabel = new Label(commGroup, SWT.NONE);
		closeLabel.setText("Close");
		
		final Label closeDisplayLabel = new Label(commGroup, SWT.READ_ONLY|SWT.BORDER);
		closeDisplayLabel.setText(model.getHwModule().getClose());
		closeDisplayLabel.setLayoutData(createWidgetGD());
		
		this.closeText = new Text(commGroup, SWT.BORDER);
		this.closeText.setText(model.getUIModule().getClose());
		this.closeText.setLayoutData(createWidgetGD());
		this.closeText.addModifyListener(fieldEditListener);
		
		//remote
		final Label remoteLabel = new Label(commGroup, SWT.NONE);
		remoteLabel.setText("Remote");
		
		final Label remoteDisplayLabel = new Label(commGroup, SWT.READ_ONLY|SWT.BORDER);
		remoteDisplayLabel.setText(model.getHwModule().getRemote());
		remoteDisplayLabel.setLayoutData(createWidgetGD());
		
		this.remoteText = new Text(commGroup, SWT.BORDER);
		this.remoteText.setText(model.getUIModule().getRemote());
		this.remoteText.setLayoutData(createWidgetGD());
		this.remoteText.addModifyListener(fieldEditListener);
		
		//idletimer
		final Label idleLabel = new Label(commGroup, SWT.NONE);
		idleLabel.setText("Idle timer");
		
		final Label idleDisplayLabel = new Label(commGroup, SWT.READ_ONLY|SWT.BORDER);
		idleDisplayLabel.setText(model.getHwModule().getIdle());
		idleDisplayLabel.setLayoutData(createWidgetGD());
		
		this.idleText = new Text(commGroup, SWT.BORDER);
		this.idleText.setText(model.getUIModule().getIdle());
		this.idleText.setLayoutData(createWidgetGD());
		this.idleText.addModifyListener(fieldEditListener);
	}

	@Override
	protected void createFormContent(final IManagedForm managedForm) {

		// The body gets a one-column grid that fills the form; everything else lives inside the
		// two-column parent composite.
		final ScrolledForm form = managedForm.getForm();
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// In both branches the two-column parent receives its children in pairs. In the firmware
		// branch: version box and notice, then button and status. In the other branch: the two
		// setting panels, then button and status. The closing label spans both columns.
		parent = new Composite(form.getBody(), SWT.NONE);
		final GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		parent.setLayout(gl);
		final GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		
		parent.setLayoutData(gd);
		parent.setBackground(WHITE);
		
		form.setContent(parent);
		
		// When the hardware module asks for a firmware update, the settings grid is not built at
		// all. Only the version, the update button and the status label are shown.
		if (model.getHwModule().getRequiresFWUpdate()){
			
			final Composite wlanComp = new Composite(parent, SWT.NONE);
			final GridLayout wlanGroupGL = new GridLayout();
			wlanGroupGL.numColumns = 2;
			wlanGroupGL.makeColumnsEqualWidth = false;
			wlanComp.setLayout(wlanGroupGL);
			wlanComp.setBackground(WHITE);
			
			final Label versionLabel = new Label(wlanComp, SWT.NONE);
			versionLabel.setText("Version ");
			versionLabel.setBackground(WHITE);
			
			final Label version = new Label(wlanComp, SWT.NONE);
			version.setText(model.getVersion());
			version.setBackground(WHITE);
			
			final Label upateFirmwareLabel = new Label(parent, SWT.NONE);
			upateFirmwareLabel.setText("The firmware version needs to be updated before proceeding");
			upateFirmwareLabel.setBackground(WHITE);
			
			updateFirmwareButton = new Button(parent, SWT.PUSH);
			updateFirmwareButton.setText("Update firmware");
			updateFirmwareButton.addSelectionListener(updateFirmwareListener);
			
			updatingMessage = new Label(parent, SWT.None);
			updatingMessage.setText(" ");
			updatingMessage.setBackground(WHITE);
			// Grabs spare horizontal space so that the longer spinner text fits without a new
			// layout pass.
			final GridData messageGD = new GridData(SWT.FILL, SWT.FILL, true, false);
			updatingMessage.setLayoutData(messageGD);
			
			// If the model is already updating when the page is built, for example because the
			// page was reopened, the button starts disabled and a new watcher resumes the spinner
			// instead of allowing a second start.
			if (model.isUpdatingFirmware()){
				updateFirmwareButton.setEnabled(false);
				new FirmwareUpdateWatchThread().start();
			}	

		} else {
			
			// The first bordered panel holds the version, the MAC address, and the WLAN and IP
			// rows. All of them follow the three-column caption, hardware value, editable field
			// layout.
			final Composite mainComp = new Composite(parent, SWT.BORDER);
			final GridLayout mainCompGL = new GridLayout();
			mainCompGL.numColumns = 3;
			mainCompGL.makeColumnsEqualWidth = false;
			mainComp.setLayout(mainCompGL);

			createWidgets(mainComp);
			createWLanGroup(mainComp);
			createIPGroup(mainComp);
			
			// The second panel is given the same three-column GridLayout object and holds the
			// communication, broadcast and device ID rows.
			final Composite mainComp2 = new Composite(parent, SWT.BORDER);
			mainComp2.setLayout(mainCompGL);
			final GridData mainComp2GD = new GridData(SWT.FILL, SWT.FILL, false, false);
			mainComp2.setLayoutData(mainComp2GD);
			
			createCOMMGroup(mainComp2);
			createBroadcastGroup(mainComp2);
			createOptGroup(mainComp2);
			
			performConfiguraiontButton = new Button(parent, SWT.PUSH);
			performConfiguraiontButton.setText("Perform required setup");
			performConfiguraiontButton.addSelectionListener(configureModuleListener);
			
			updatingMessage = new Label(parent, SWT.None);
			updatingMessage.setText(" ");
			updatingMessage.setBackground(WHITE);
			final GridData messageGD = new GridData(SWT.FILL, SWT.FILL, true, false);
			updatingMessage.setLayoutData(messageGD);
			
			// Same resume logic as the firmware branch, keyed on the configuration flag instead.
			if (model.isUpdatingConfiguration()){
				performConfiguraiontButton.setEnabled(false);
				new ConfigurationUpdateWatchThread().start();
			}
		}
		
		final Label messageLabel = new Label(parent, SWT.NONE);
		messageLabel.setText("The module will reboot following the update");
		messageLabel.setBackground(WHITE);
		// Spans two columns, so it takes a row of its own below the button and status pair in
		// either branch.
		final GridData messageGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		messageLabel.setLayoutData(messageGD);
	}
	
	/**
	 * Adds the DHCP, address, mask and gateway rows. Each row pairs the hardware value with a
	 * field bound to the UI module.
	 */
	private void createIPGroup(final Composite ipGroup){
		
		final GridData ipWidgetsGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		ipWidgetsGD.minimumWidth = 100;
		ipWidgetsGD.widthHint = 100;
		
		//dhcp
		final Label dhcpLabel = new Label(ipGroup, SWT.NONE);
		dhcpLabel.setText("DHCP");
		
		final Label dhcpDisplayLabel = new Label(ipGroup, SWT.READ_ONLY|SWT.BORDER);
		dhcpDisplayLabel.setText(model.getHwModule().getDhcp());
		dhcpDisplayLabel.setLayoutData(ipWidgetsGD);
		
		dhcpText = new Text(ipGroup, SWT.BORDER);
		dhcpText.setText(model.getUIModule().getDhcp());
		dhcpText.setLayoutData(createWidgetGD());
		dhcpText.addModifyListener(fieldEditListener);
		
		//address
		final Label addressLabel = new Label(ipGroup, SWT.NONE);
		addressLabel.setText("Address");
		
		final Label addressDisplayLabel = new Label(ipGroup, SWT.READ_ONLY|SWT.BORDER);
		addressDisplayLabel.setText(model.getHwModule().getIPAddress());
		addressDisplayLabel.setLayoutData(createWidgetGD());
		
		addressText = new Text(ipGroup, SWT.BORDER);
		addressText.setText(model.getUIModule().getIPAddress());
		addressText.setLayoutData(createWidgetGD());
		addressText.addModifyListener(fieldEditListener);
		
		//mask
		final Label maskLabel = new Label(ipGroup, SWT.NONE);
		maskLabel.setText("Mask");
		
		final Label maskDisplayLabel = new Label(ipGroup, SWT.READ_ONLY|SWT.BORDER);
		maskDisplayLabel.setText(model.getHwModule().getMask());
		maskDisplayLabel.setLayoutData(createWidgetGD());
		
		maskText = new Text(ipGroup, SWT.BORDER);
		maskText.setText(model.getUIModule().getMask());
		maskText.setLayoutData(createWidgetGD());
		maskText.addModifyListener(fieldEditListener);
		
		//gateway
		final Label gatewayLabel = new Label(ipGroup, SWT.NONE);
		gatewayLabel.setText("Gateway");
		
		final Label gatewayDisplayLabel = new Label(ipGroup, SWT.READ_ONLY|SWT.BORDER);
		gatewayDisplayLabel.setText(model.getHwModule().getGateway());
		gatewayDisplayLabel.setLayoutData(createWidgetGD());
		
		gatewayText = new Text(ipGroup, SWT.BORDER);
		gatewayText.setText(model.getUIModule().getGateway());
		gatewayText.setLayoutData(createWidgetGD());
		gatewayText.addModifyListener(fieldEditListener);
	}
	
	/**
	 * Adds a single row for the device ID. The local layout data is used only by the hardware
	 * value label.
	 */
	private void createOptGroup(final Composite optGroup){
		
		final GridData broadcastWidgetsGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		broadcastWidgetsGD.minimumWidth = 100;
		broadcastWidgetsGD.widthHint = 100;
		
		//device id
		final Label deviceIdLabel = new Label(optGroup, SWT.NONE);
		deviceIdLabel.setText("Device ID");
		
		final Label deviceIdDisplayLabel = new Label(optGroup, SWT.READ_ONLY|SWT.BORDER);
		deviceIdDisplayLabel.setText(model.getHwModule().getDeviceID());
		deviceIdDisplayLabel.setLayoutData(broadcastWidgetsGD);
		
		this.deviceIdText = new Text(optGroup, SWT.BORDER);
		this.deviceIdText.setText(model.getUIModule().getDeviceID());
		this.deviceIdText.setLayoutData(createWidgetGD());
		this.deviceIdText.addModifyListener(fieldEditListener);

	}

	/**
	 * Fills two read-only rows, version and MAC address. These have no editable field, so an empty
	 * label pads each row's third cell. Without that padding, the WLAN rows that follow would
	 * start one cell late and shift the whole grid.
	 */
	private void createWidgets(final Composite main){
		
		final GridData wlanWidgetsGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		wlanWidgetsGD.minimumWidth = 100;
		wlanWidgetsGD.widthHint = 100;
		
		final Label versionLabel = new Label(main, SWT.NONE);
		versionLabel.setText("Version ");

		final Label version = new Label(main, SWT.BORDER);
		version.setText(model.getVersion());
		version.setLayoutData(wlanWidgetsGD);
		
		new Label(main, SWT.NONE);
		
		final Label macAddressLabel = new Label(main, SWT.NONE);
		macAddressLabel.setText("Mac Address");

		final Label macAddress = new Label(main, SWT.BORDER);
		macAddress.setText(model.getHwModule().getMacAddress());
		macAddress.setLayoutData(createWidgetGD());
		
		new Label(main, SWT.NONE);
		
	}
	
	/**
	 * Adds the SSID, join, channel, password and authentication rows to the same three-column
	 * panel that createWidgets started.
	 */
	private void createWLanGroup(final Composite wlanGroup){
		
		final GridData wlanWidgetsGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		wlanWidgetsGD.minimumWidth = 100;
		wlanWidgetsGD.widthHint = 100;
		
		final Label ssidLabel = new Label(wlanGroup, SWT.NONE);
		ssidLabel.setText("SSID");
		
		final Label ssidDisplayLabel = new Label(wlanGroup, SWT.READ_ONLY|SWT.BORDER);
		ssidDisplayLabel.setText(model.getHwModule().getSsid());
		ssidDisplayLabel.setLayoutData(wlanWidgetsGD);
		
		ssidText = new Text(wlanGroup, SWT.BORDER);
		ssidText.setText(model.getUIModule().getSsid());
		ssidText.setLayoutData(createWidgetGD());
		ssidText.addModifyListener(fieldEditListener);
		
		final Label joinLabel = new Label(wlanGroup, SWT.NONE);
		joinLabel.setText("Join");
		
		final Label joinDisplayLabel = new Label(wlanGroup, SWT.READ_ONLY|SWT.BORDER);
		joinDisplayLabel.setText(model.getHwModule().getJoin());
		joinDisplayLabel.setLayoutData(createWidgetGD());
		
		joinText = new Text(wlanGroup, SWT.BORDER);
		joinText.setText(model.getUIModule().getJoin());
		joinText.setLayoutData(createWidgetGD());
		joinText.addModifyListener(fieldEditListener);
		
		final Label channelLabel = new Label(wlanGroup, SWT.NONE);
		channelLabel.setText("Channel");
		
		final Label channelDisplayLabel = new Label(wlanGroup, SWT.READ_ONLY|SWT.BORDER);
		channelDisplayLabel.setText(model.getHwModule().getChannel());
		channelDisplayLabel.setLayoutData(createWidgetGD());
		
		channelText = new Text(wlanGroup, SWT.BORDER);
		channelText.setText(model.getUIModule().getChannel());
		channelText.setLayoutData(createWidgetGD());
		channelText.addModifyListener(fieldEditListener);
		
		final Label passwordLabel = new Label(wlanGroup, SWT.NONE);
		passwordLabel.setText("Password");
		
		final Label passwordDisplayLabel = new Label(wlanGroup, SWT.READ_ONLY|SWT.BORDER);
		passwordDisplayLabel.setText(model.getHwModule().getPassPhrase());
		passwordDisplayLabel.setLayoutData(createWidgetGD());
		
		passwordText = new Text(wlanGroup, SWT.BORDER);
		passwordText.setText(model.getUIModule().getPassPhrase());
		passwordText.setLayoutData(createWidgetGD());
		passwordText.addModifyListener(fieldEditListener);
		
		final Label authenticationLabel = new Label(wlanGroup, SWT.NONE);
		authenticationLabel.setText("Authentication");
		
		final Label authenticationDisplayLabel = new Label(wlanGroup, SWT.READ_ONLY|SWT.BORDER);
		authenticationDisplayLabel.setText(model.getHwModule().getAuthentication());
		authenticationDisplayLabel.setLayoutData(createWidgetGD());
		
		authenticationText = new Text(wlanGroup, SWT.BORDER);
		authenticationText.setText(model.getUIModule().getAuthentication());
		authenticationText.setLayoutData(createWidgetGD());
		authenticationText.addModifyListener(fieldEditListener);

	}
	
	public ClientWIFIModel getModel() {
		return model;
	}
	
	/**
	 * Disables the button before calling the model, so that a second click cannot start another
	 * update. The watcher loops only while isUpdatingFirmware() is true. If the model already
	 * reports false when the thread first checks, the loop body never runs and the registry
	 * removal happens at once.
	 */
	class UpdateFirmwareListener extends SelectionAdapter{
		
		@Override
		public void widgetSelected(final SelectionEvent ev) {
			updateFirmwareButton.setEnabled(false);
			model.startFirmwareUpdate();
			new FirmwareUpdateWatchThread().start();
		}
	}
	
	/**
	 * Runs off the UI thread, so it never touches the label directly. Each tick queues one frame
	 * change with asyncExec and then sleeps for one second. An interrupt only cuts one sleep
	 * short, and the loop goes on. The loop ends only when the model flag clears, not when the
	 * page is closed.
	 */
	private class FirmwareUpdateWatchThread extends Thread{
		@Override
		public void run(){
			while(model.isUpdatingFirmware()){
				Display.getDefault().asyncExec(() -> {
						// The page may be disposed while the thread still runs. A queued update
						// then finds the label disposed and does nothing, rather than throwing.
						if (updatingMessage != null && !updatingMessage.isDisposed()){
							if (updatingMessage.getText().equals(fwMessage0)){
								updatingMessage.setText(fwMessage1);
							} else if (updatingMessage.getText().equals(fwMessage1)){
								updatingMessage.setText(fwMessage2);
							} else if (updatingMessage.getText().equals(fwMessage2)){
								updatingMessage.setText(fwMessage3);
							} else {
								updatingMessage.setText(fwMessage0);
							}
						}
				});
				
				try {
					Thread.sleep(1000L);
				} catch (final InterruptedException e) {
					//Do nothing
				}
			}	
			// Reached only after the model reports the firmware update finished. It runs on the
			// watcher thread, not the UI thread.
			WIFIManager.getSingleton().getRegistry().removeInstrument(model);
		}
	}
	
	/**
	 * Same sequence as the firmware listener: disable the button, start the work in the model,
	 * then watch the configuration flag.
	 */
	class ConfigureModuleListener extends SelectionAdapter{
		@Override
		public void widgetSelected(final SelectionEvent ev) {
			performConfiguraiontButton.setEnabled(false);
			model.configureModule();
			new ConfigurationUpdateWatchThread().start();
		}
	}
	
	/**
	 * Mirrors FirmwareUpdateWatchThread with the configuration frames and the configuration flag.
	 * The one-second tick gives roughly one frame per second.
	 */
	private class ConfigurationUpdateWatchThread extends Thread{
		@Override
		public void run(){
			while(model.isUpdatingConfiguration()){
				Display.getDefault().asyncExec(() -> {
						if (updatingMessage != null && !updatingMessage.isDisposed()){
							if (updatingMessage.getText().equals(configMessage0)){
								updatingMessage.setText(configMessage1);
							} else if (updatingMessage.getText().equals(configMessage1)){
								updatingMessage.setText(configMessage2);
							} else if (updatingMessage.getText().equals(configMessage2)){
								updatingMessage.setText(configMessage3);
							} else {
								updatingMessage.setText(configMessage0);
							}
						}
				});
				
				try {
					Thread.sleep(1000L);
				} catch (final InterruptedException e) {
					//Do nothing
				}
			}
			// Like the firmware watcher, it removes the model from the registry once the
			// configuration flag clears.
			WIFIManager.getSingleton().getRegistry().removeInstrument(model);
		}
	}
	
	/**
	 * Copies a field into the matching UI module setter only when the text is non-empty. Clearing
	 * a field therefore leaves the model with its last non-empty value. Deleting "abc" one key at
	 * a time sends "ab" and then "a", but the empty text is skipped, so the model keeps "a".
	 */
	class FieldEditListener implements ModifyListener{
		@Override
		public void modifyText(final ModifyEvent ev) {
			// The chain stops at the first field equal to the source widget. Events from widgets
			// that match none of the fields are ignored.
			if (ev.widget.equals(ssidText)){
				if (ssidText.getText() != null && ssidText.getText().length() >= 1){
					model.getUIModule().setSsid(ssidText.getText());
				}
			} else if (ev.widget.equals(joinText)){
				if (joinText.getText() != null && joinText.getText().length() >= 1){
					model.getUIModule().setJoin(joinText.getText());
				}
			} else if (ev.widget.equals(channelText)){
				if (channelText.getText() != null && channelText.getText().length() >= 1){
					model.getUIModule().setChannel(channelText.getText());
				}
			} else if (ev.widget.equals(passwordText)){
				if (passwordText.getText() != null && passwordText.getText().length() >= 1){
					model.getUIModule().setPassPhrase(passwordText.getText());
				}
			} else if (ev.widget.equals(dhcpText)){
				if (dhcpText.getText() != null && dhcpText.getText().length() >= 1){
					model.getUIModule().setDhcp(dhcpText.getText());
				}
			} else if (ev.widget.equals(addressText)){
				if (addressText.getText() != null && addressText.getText().length() >= 1){
					model.getUIModule().setIPAddress(addressText.getText());
				}
			} else if (ev.widget.equals(maskText)){
				if (maskText.getText() != null && maskText.getText().length() >= 1){
					model.getUIModule().setMask(maskText.getText());
				}
			} else if (ev.widget.equals(gatewayText)){
				if (gatewayText.getText() != null && gatewayText.getText().length() >= 1){
					model.getUIModule().setGateway(gatewayText.getText());
				}
			} else if (ev.widget.equals(openText)){
				if (openText.getText() != null && openText.getText().length() >= 1){
					model.getUIModule().setOpen(openText.getText());
				}
			} else if (ev.widget.equals(closeText)){
				if (closeText.getText() != null && closeText.getText().length() >= 1){
					model.getUIModule().setClose(closeText.getText());
				}
			} else if (ev.widget.equals(remoteText)){
				if (remoteText.getText() != null && remoteText.getText().length() >= 1){
					model.getUIModule().setRemote(remoteText.getText());
				}
			} else if (ev.widget.equals(idleText)){
				if (idleText.getText() != null && idleText.getText().length() >= 1){
					model.getUIModule().setIdle(idleText.getText());
				}
			} else if (ev.widget.equals(bcastAddressText)){
				if (bcastAddressText.getText() != null && bcastAddressText.getText().length() >= 1){
					model.getUIModule().setBroadcastAddress(bcastAddressText.getText());
				}
			} else if (ev.widget.equals(intervalText)){
				if (intervalText.getText() != null && intervalText.getText().length() >= 1){
					model.getUIModule().setBroadcastInterval(intervalText.getText());
				}
			} else if (ev.widget.equals(portText)){
				if (portText.getText() != null && portText.getText().length() >= 1){
					model.getUIModule().setBroadcastPort(portText.getText());
				}
			} else if (ev.widget.equals(deviceIdText)){
				if (deviceIdText.getText() != null && deviceIdText.getText().length() >= 1){
					model.getUIModule().setDeviceID(deviceIdText.getText());
				}
			}
		}
	}
}
