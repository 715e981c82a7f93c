/*
 * Builds an editor page for configuring a microsalinometer, laid out as four groups in a
 * two-column grid: averaging and thresholds, salinity type, outgoing and incoming sockets, and
 * periodic file storage. Most controls write straight to RBRPreferences as the user edits them,
 * and some also update the microsalinometer model taken from the logger passed to the constructor.
 * One shared text listener filters keystrokes in every numeric field and stores parsed values for
 * the three non-socket fields. A shared selection listener keeps the salinity type in the model
 * and in preferences in step with the radio buttons. The create methods assign the widget fields
 * inside createFormContent, and the listeners read those fields later, so they expect the whole
 * page to exist.
 */
package com.jalrivio.ruskin.ui.editors.pages.microsalinometer;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class MicrosalinometerConfigurationPage extends FormPage {

	/**
	 * Five-decimal format used for the threshold and anomaly fields, for example 0.004 becomes
	 * "0.00400".
	 */
	private static final String valueFormat5 = "%.5f"; //$NON-NLS-1$
	/**
	 * System colors belong to the default Display and are looked up once, when the class loads.
	 */
	private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	private static final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	/**
	 * Logger model that supplies the serial ID, network state and the outgoing data-stream socket.
	 */
	private ClientLoggerModel instrument;
	/**
	 * Microsalinometer model taken from the logger in the constructor; it holds the salinity type,
	 * the averaging time and the pump socket server.
	 */
	private final ClientMSModel salInstrument;
	private CDateTime intervalDateTime;
	private Text stdThresholdText;
	private Text graphLimit;
	private Text incomingSocketText;
	private Text outgoingSocketText;
	private Text absoluteSalinityAnomalyText;
	/**
	 * Set while the socket section is built, and used later by the socket button listeners as the
	 * key for the per-instrument port preferences.
	 */
	private String serial;
	private Label socketMessageLabel;
	private Button absoluteSalinityCheckBox;
	private Button referenceSalinityCheckBox;
	private Button practicalSalinityCheckBox;
	/**
	 * A single instance serves every numeric Text on the page. verifyText accepts or rejects each
	 * typed character, and modifyText stores the accepted value in preferences, choosing the
	 * preference by which widget fired the event.
	 */
	protected class TextInputListener implements ModifyListener, VerifyListener {
		@Override
		public void modifyText(ModifyEvent event) {
			// Socket fields only get the verify half of this listener, so no branch handles them;
			// their text is read only when an Open button is pressed.
			if (((Text) event.widget).equals(stdThresholdText)) {
				String text = stdThresholdText.getText();
				// An empty field or a lone dot leaves the stored preference at its previous value
				// instead of failing to parse.
				if (text == null || text.length() == 0 || text.equals(".")) { //$NON-NLS-1$
					return;
				}
				// The verify filter allows only digits and at most one dot, and a lone dot is
				// skipped above, so the text parses as a plain decimal such as "12.5".
				RBRPreferences.setMS310ValidDataThreshold(Double.parseDouble(text));
			}
			else if (((Text) event.widget).equals(graphLimit)) {
				// The verify filter never accepts a dot in this field, so any non-empty text is
				// digits only; an empty field keeps the previous preference.
				String text = graphLimit.getText();
				if (text == null || text.length() == 0) {
					return;
				}
				RBRPreferences.setMS310GraphLimit(Integer.parseInt(text));
			}
			else if (((Text) event.widget).equals(absoluteSalinityAnomalyText)) {
				// Same handling as the threshold field: an empty field or a lone dot leaves the
				// stored anomaly unchanged.
				String text = absoluteSalinityAnomalyText.getText();
				if (text == null || text.length() == 0 || text.equals(".")) { //$NON-NLS-1$
					return;
				}
				RBRPreferences.setMicrosalinometerAbsoluteSalinityAnomaly(Double.parseDouble(text));
			}
		}

		@Override
		public void verifyText(VerifyEvent event) {
			((Text) event.widget).removeModifyListener(this);
			// Characters are rejected by default and only the cases below switch doit back on, so
			// letters, signs and spaces are all refused.
			event.doit = false;
			char newChar = event.character;
			String currentText = ((Text) event.widget).getText();

			// 0x30 = 0 & 0x39 = 9
			// accept digits 0-9
			if (Character.isDigit(newChar)) {
				event.doit = true;
			}
			// backspace
			if (newChar == 0x8) {
				event.doit = true;
			}

			// backspace and delete
			if (newChar == 0x8 || newChar == 0x7f) {
				event.doit = true;
			}
			// dot '.'
			if ( !((Text) event.widget).equals(graphLimit) && !((Text) event.widget).equals(outgoingSocketText) && !((Text) event.widget).equals(incomingSocketText)) {
				// only if text does not already contain a '.' dot will we accept.
				if (!currentText.contains(".")) { //$NON-NLS-1$
					// A second dot is refused. For example, typing '.' into "12.5" is rejected
					// because the current text already contains one.
					if (newChar == 0x2e) {
						event.doit = true;
					}
				}
			}
			((Text) event.widget).addModifyListener(this);
		}
	}
	private final TextInputListener textInputListener = new TextInputListener();

	/**
	 * The three buttons are radios in one group, and the handler reads all of them instead of the
	 * event source. The first selected one, checked in the order practical then reference
	 * (otherwise absolute), decides the type.
	 */
	private class SalinityListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (practicalSalinityCheckBox.getSelection()) {
				// The model is changed only when the type actually differs, so re-selecting the
				// current radio writes nothing. A table header is stored only once the model has a
				// file path.
				if (!salInstrument.getSalinityType().equals(ClientMSModel.Salinity.PRACTICAL)) {
					salInstrument.setSalinityType(ClientMSModel.Salinity.PRACTICAL);
					if (salInstrument.getFilePath() != null) {
						salInstrument.storePSalinityTableHeader();
					}
				}
			}
			else if(referenceSalinityCheckBox.getSelection()){
				if (!salInstrument.getSalinityType().equals(ClientMSModel.Salinity.REFERENCE)) {
					salInstrument.setSalinityType(ClientMSModel.Salinity.REFERENCE);
					if (salInstrument.getFilePath() != null) {
						salInstrument.storeRSalinityTableHeader();
					}
				}
			}
			else {
				if (!salInstrument.getSalinityType().equals(ClientMSModel.Salinity.ABSOLUTE)) {
					salInstrument.setSalinityType(ClientMSModel.Salinity.ABSOLUTE);
					if (salInstrument.getFilePath() != null) {
						salInstrument.storeASalinityTableHeader();
					}
				}
			}
			// All three display flags are saved on every event, so preferences always mirror the
			// radios. The anomaly field is usable only while absolute salinity is chosen.
			RBRPreferences.setMicrosalinometerPracticalSalinityDisplay(practicalSalinityCheckBox.getSelection());
			RBRPreferences.setMicrosalinometerReferenceSalinityDisplay(referenceSalinityCheckBox.getSelection());
			RBRPreferences.setMicrosalinometerAbsoluteSalinityDisplay(absoluteSalinityCheckBox.getSelection());
			absoluteSalinityAnomalyText.setEnabled(absoluteSalinityCheckBox.getSelection());
		}
	}
	private final SalinityListener salinityListener = new SalinityListener();

	public MicrosalinometerConfigurationPage(FormEditor editor, String id, String title, ClientLoggerModel instrument) {
		super(editor, id, title);
		this.instrument = instrument;
		// The microsalinometer model is fixed for the page's lifetime; the socket section and the
		// salinity listener both act on it.
		this.salInstrument = instrument.getMicroSalinometer();
	}

	private void createFileSection(Composite parent) {
		Group fileStoreGroup = new Group(parent, SWT.NONE);
		fileStoreGroup.setText(Messages.MicrosalinometerConfigurationPage_FILE_GROUP_LABEL);
		GridData fileStoreGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		fileStoreGroup.setLayoutData(fileStoreGroupGD);
		GridLayout fileStoreGroupGL = new GridLayout(2, false);
		fileStoreGroup.setLayout(fileStoreGroupGL);
		fileStoreGroup.setBackground(WHITE);
		
		Button periodicStore = new Button(fileStoreGroup, SWT.CHECK);
		periodicStore.setText(Messages.MS310InformationPage_PERIODIC_STORE_LABEL);
		periodicStore.setBackground(WHITE);
		// This listener uses intervalDateTime, which is created further down. It only runs on user
		// clicks, after the method has finished.
		periodicStore.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			RBRPreferences.setMS310AutoSampleStoreEnabled(periodicStore.getSelection());
			intervalDateTime.setEnabled(periodicStore.getSelection());
		});
		// Setting the selection from code does not fire the listener above, so the enabled state
		// of the interval is set explicitly at the end.
		periodicStore.setSelection(RBRPreferences.isMS310AutoSampleStoreEnabled());

		Composite intervalComposite = new Composite(fileStoreGroup, SWT.NONE);
		GridData intervalCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		intervalComposite.setLayoutData(intervalCompositeGD);
		GridLayout intervalCompositeGL = new GridLayout(2, false);
		intervalCompositeGL.marginLeft = 10;
		intervalCompositeGL.marginHeight = 0;
		intervalComposite.setLayout(intervalCompositeGL);
		intervalComposite.setBackground(WHITE);

		Label intervalLabel = new Label(intervalComposite, SWT.NONE);
		intervalLabel.setText(Messages.MS310InformationPage_PERIODIC_STORE_INTERVAL_LABEL);
		intervalLabel.setBackground(WHITE);

		intervalDateTime = new CDateTime(intervalComposite, 67108865);
		GridData autoSampleIntervalGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		intervalDateTime.setLayoutData(autoSampleIntervalGD);
		// Preferences keep the interval in seconds and the widget works in milliseconds. For
		// example, 60 s is shown as 60000 ms, and a selection of 60000 is stored back as 60.
		long duration = RBRPreferences.getMS310SampleStoreInterval() * 1000;
		intervalDateTime.setSelection(duration);
		intervalDateTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				RBRPreferences.setMS310SampleStoreInterval((int) (intervalDateTime.getSelection() / 1000L));
			}
		});
		intervalDateTime.setEnabled(periodicStore.getSelection());
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		FormToolkit formToolkit = managedForm.getToolkit();
		ScrolledForm form = managedForm.getForm();
		// The body gets a one-column grid holding a single composite, which then gets the
		// two-column grid.
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite = formToolkit.createComposite(form.getBody());

		GridLayout gridLayout = new GridLayout();
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		composite.setLayout(gridLayout);

		// Order sets placement in the two-column grid: settings and salinity fill the first row,
		// sockets and file storage the second.
		createSettingsSection(composite);
		createSalinitySection(composite);
		createSocketSection(composite);

		createFileSection(composite);
	}

	private void createSalinitySection(Composite parent) {
		Group salinityDisplayGroup = new Group(parent, SWT.NONE);
		salinityDisplayGroup.setText(Messages.MicrosalinometerConfigurationPage_SALINITY_GROUP_LABEL);
		GridData salinityDisplayGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		salinityDisplayGroup.setLayoutData(salinityDisplayGroupGD);
		GridLayout salinityDisplayGroupGL = new GridLayout(1, false);
		salinityDisplayGroup.setLayout(salinityDisplayGroupGL);
		salinityDisplayGroup.setBackground(WHITE);

		

		// SWT keeps radio buttons in the same Group mutually exclusive. The initial selections
		// come from preferences and do not fire salinityListener, so the model's salinity type is
		// left as it is.
		practicalSalinityCheckBox = new Button(salinityDisplayGroup, SWT.RADIO);
		practicalSalinityCheckBox.setText(Messages.MicrosalinometerConfigurationPage_PRACTICAL_SALINITY_LABEL);
		practicalSalinityCheckBox.setBackground(WHITE);
		practicalSalinityCheckBox.addSelectionListener(salinityListener);
		practicalSalinityCheckBox.setSelection(RBRPreferences.isMicrosalinometerPracticalSalinityDisplay());
		
		referenceSalinityCheckBox = new Button(salinityDisplayGroup, SWT.RADIO);
		referenceSalinityCheckBox.setText(Messages.MicrosalinometerConfigurationPage_REFERENCE_SALINITY_LABEL);
		referenceSalinityCheckBox.setBackground(WHITE);
		referenceSalinityCheckBox.addSelectionListener(salinityListener);
		referenceSalinityCheckBox.setSelection(RBRPreferences.isMicrosalinometerReferenceSalinityDisplay());

		absoluteSalinityCheckBox = new Button(salinityDisplayGroup, SWT.RADIO);
		absoluteSalinityCheckBox.setText(Messages.MicrosalinometerConfigurationPage_ABSOLUTE_SALINITY_LABEL);
		absoluteSalinityCheckBox.setBackground(WHITE);
		absoluteSalinityCheckBox.addSelectionListener(salinityListener);
		absoluteSalinityCheckBox.setSelection(RBRPreferences.isMicrosalinometerAbsoluteSalinityDisplay());

		Composite absoluteSalinityAnomalyComposite = new Composite(salinityDisplayGroup, SWT.NONE);
		GridData absoluteSalinityAnomalyCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		absoluteSalinityAnomalyComposite.setLayoutData(absoluteSalinityAnomalyCompositeGD);
		GridLayout absoluteSalinityAnomalyCompositeGL = new GridLayout(2, false);
		absoluteSalinityAnomalyCompositeGL.marginLeft = 10;
		absoluteSalinityAnomalyCompositeGL.marginHeight = 0;
		absoluteSalinityAnomalyComposite.setLayout(absoluteSalinityAnomalyCompositeGL);
		absoluteSalinityAnomalyComposite.setBackground(WHITE);

		Label absoluteSalinityAnomalyLabel = new Label(absoluteSalinityAnomalyComposite, SWT.NONE);
		absoluteSalinityAnomalyLabel.setText(Messages.MicrosalinometerConfigurationPage_ABSOLUTE_SALINITY_ANOMALY_LABEL);
		absoluteSalinityAnomalyLabel.setBackground(WHITE);

		absoluteSalinityAnomalyText = new Text(absoluteSalinityAnomalyComposite, SWT.BORDER);
		// English locale keeps the decimal separator a dot, which matches the verify filter and
		// Double.parseDouble. The text is set before the listeners are attached, so the initial
		// value is not filtered or written back.
		absoluteSalinityAnomalyText.setText(String.format(Locale.ENGLISH, valueFormat5, RBRPreferences.getMicrosalinometerAbsoluteSalinityAnomaly()));
		absoluteSalinityAnomalyText.setBackground(WHITE);
		GridData absoluteSalinityAnomalyTextGD = new GridData();
		absoluteSalinityAnomalyTextGD.widthHint = 60;
		absoluteSalinityAnomalyText.setLayoutData(absoluteSalinityAnomalyTextGD);
		// Starts disabled unless absolute salinity is the selected display; salinityListener
		// toggles it afterwards.
		absoluteSalinityAnomalyText.setEnabled(absoluteSalinityCheckBox.getSelection());
		absoluteSalinityAnomalyText.addModifyListener(textInputListener);
		absoluteSalinityAnomalyText.addVerifyListener(textInputListener);
	}

	private void createSettingsSection(Composite parent) {
		Group dataSettingsGroup = new Group(parent, SWT.NONE);
		dataSettingsGroup.setText(Messages.MicrosalinometerConfigurationPage_SETTINGS_GROUP_LABEL);
		GridData dataSettingsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		dataSettingsGroup.setLayoutData(dataSettingsGroupGD);
		GridLayout dataSettingsGroupGL = new GridLayout(2, false);
		dataSettingsGroup.setLayout(dataSettingsGroupGL);
		dataSettingsGroup.setBackground(WHITE);

		Label averageLabel = new Label(dataSettingsGroup, SWT.NONE);
		averageLabel.setText(Messages.MS310InformationPage_SAMPLES_AVERAGE_LABEL);
		averageLabel.setBackground(WHITE);

		Spinner averageSpinner = new Spinner(dataSettingsGroup, SWT.BORDER);
		GridData numSamplesToAverage_gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		averageSpinner.setLayoutData(numSamplesToAverage_gd);
		// Averaging is limited to 1 through 1000 and starts from the model's current value. Each
		// change goes to both the model and preferences.
		averageSpinner.setMinimum(1);
		averageSpinner.setMaximum(1000);
		averageSpinner.setSelection(salInstrument.getAveragingTime());
		averageSpinner.setBackground(WHITE);
		averageSpinner.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			salInstrument.setAveragingTime(averageSpinner.getSelection());
			RBRPreferences.setMS310AveragingTime(averageSpinner.getSelection());
		});

		Label stdThresholdLabel = new Label(dataSettingsGroup, SWT.NONE);
		stdThresholdLabel.setText(Messages.MS310InformationPage_STD_THRESHOLD_LABEL);
		stdThresholdLabel.setBackground(WHITE);

		stdThresholdText = new Text(dataSettingsGroup, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		stdThresholdText.setLayoutData(gridData);
		// Set before the listeners are attached, so the formatted preference value is not filtered
		// or stored back.
		stdThresholdText.setText(String.format(Locale.ENGLISH, valueFormat5, RBRPreferences.getMS310ValidDataThreshold()));
		stdThresholdText.addModifyListener(textInputListener);
		stdThresholdText.addVerifyListener(textInputListener);

		Label graphLimitLabel = new Label(dataSettingsGroup, SWT.NONE);
		graphLimitLabel.setText(Messages.MS310InformationPage_GRAPHLIMIT_LABEL);
		graphLimitLabel.setBackground(WHITE);

		graphLimit = new Text(dataSettingsGroup, SWT.BORDER);
		GridData graphLimitGD = new GridData();
		graphLimitGD.widthHint = 60;
		graphLimit.setLayoutData(graphLimitGD);
		// Graph limit is shown as a plain integer; the verify filter keeps dots out of this field.
		graphLimit.setText(Integer.toString(RBRPreferences.getMS310GraphLimit()));
		graphLimit.addModifyListener(textInputListener);
		graphLimit.addVerifyListener(textInputListener);
	}

	private void createSocketSection(Composite parent) {
		Group socketGroup = new Group(parent, SWT.NONE);
		socketGroup.setText(Messages.MicrosalinometerConfigurationPage_SOCKETS_GROUP_LABEL);
		GridData socketGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		socketGroup.setLayoutData(socketGroupGD);
		// Three columns per row: label, port field and an Open/Close button.
		GridLayout socketGroupGL = new GridLayout(3, false);
		socketGroup.setLayout(socketGroupGL);
		socketGroup.setBackground(WHITE);

		Label outgoingSocketLabel = new Label(socketGroup, SWT.NONE);
		outgoingSocketLabel.setText(Messages.MS310InformationPage_OUT_SOCKET_LABEL);
		outgoingSocketLabel.setBackground(WHITE);

		outgoingSocketText = new Text(socketGroup, SWT.BORDER);
		GridData outgoingSocketTextGD = new GridData();
		outgoingSocketTextGD.widthHint = 60;
		outgoingSocketText.setLayoutData(outgoingSocketTextGD);
		// Ports are stored per instrument, keyed by serial ID.
		serial = instrument.getSerialID();
		int socket = RBRPreferences.getOutgoingSocketDataStream(serial);
		while (socket == 0) {
			socket = RBRPreferences.getOutgoingSocketDataStream(serial);
		}
		outgoingSocketText.setText(Integer.toString(socket));
		// Only the verify listener is attached, so typing a port changes no preference until Open
		// succeeds.
		outgoingSocketText.addVerifyListener(textInputListener);

		Button openOutSocketButton = new Button(socketGroup, SWT.PUSH);
		// The initial button label and field state follow whether the data socket is already open,
		// and the listener uses the label text as that state from then on.
		if (instrument.isDataSocketOpen()) {
			outgoingSocketText.setEnabled(false);
			openOutSocketButton.setText(Messages.MS310InformationPage_CLOSE_LABEL);
		}
		else {
			openOutSocketButton.setText(Messages.MS310InformationPage_OPEN_LABEL);
			outgoingSocketText.setEnabled(true);
		}
		openOutSocketButton.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			// A Close label means the socket is open: closing it frees the port field for editing
			// again.
			if (openOutSocketButton.getText().equals(Messages.MS310InformationPage_CLOSE_LABEL)) {
				openOutSocketButton.setText(Messages.MS310InformationPage_OPEN_LABEL);
				instrument.closeDataStreamSocket();
				outgoingSocketText.setEnabled(true);
			}
			else {
				Integer newSocket = Integer.parseInt(outgoingSocketText.getText());
				// Success is confirmed by asking the instrument afterwards. Only then is the port
				// saved for this serial, the field locked and the message cleared; otherwise the
				// error is shown and the field stays editable.
				instrument.openDataStreamSocket(newSocket);
				if (instrument.isDataSocketOpen()) {
					RBRPreferences.setOutgoingSocketDataStream(serial, newSocket);
					outgoingSocketText.setEnabled(false);
					openOutSocketButton.setText(Messages.MS310InformationPage_CLOSE_LABEL);
					socketMessageLabel.setText(""); //$NON-NLS-1$
				}
				else {
					socketMessageLabel.setText(Messages.MS310ConfigurationPage_SOCKET_OPEN_ERROR);
				}
			}
		});

		// The incoming pump-control socket row is only built for network-connected instruments, so
		// incomingSocketText stays null otherwise.
		if (instrument.isConnectedViaNetwork()) {
			Label incomingSocketLabel = new Label(socketGroup, SWT.NONE);
			incomingSocketLabel.setText(Messages.MS310InformationPage_IN_SOCKET_LABEL);
			incomingSocketLabel.setBackground(WHITE);

			incomingSocketText = new Text(socketGroup, SWT.BORDER);
			GridData incomingSocketTextGD = new GridData();
			incomingSocketTextGD.widthHint = 60;
			incomingSocketText.setLayoutData(incomingSocketTextGD);
			serial = instrument.getSerialID();
			socket = RBRPreferences.getIncomingSocketPumpSoftwareControl(serial);
			if (socket == 0) {
				// default port derived from the numeric part of the serial ID
				socket = 5000 + Integer.parseInt(instrument.getSerialID().substring(3));
			}
			// The chosen port, whether from preferences or the default, is saved right away so it
			// persists before any socket is opened. For example, a serial "ABC123" with no stored
			// port gives 5000 + 123 = 5123.
			RBRPreferences.setIncomingSocketPumpSoftwareControl(serial,socket);
			incomingSocketText.setText(Integer.toString(socket));
			incomingSocketText.addVerifyListener(textInputListener);

			Button openSocketButton = new Button(socketGroup, SWT.PUSH);

			// Mirrors the outgoing socket row, but against the pump socket server of the
			// microsalinometer model.
			if (salInstrument.isPumpSocketServerOpen()) {
				incomingSocketText.setEnabled(false);
				openSocketButton.setText(Messages.MS310InformationPage_CLOSE_LABEL);
			}
			else {
				openSocketButton.setText(Messages.MS310InformationPage_OPEN_LABEL);
				incomingSocketText.setEnabled(true);
			}
			openSocketButton.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
				if (openSocketButton.getText().equals(Messages.MS310InformationPage_CLOSE_LABEL)) {
					openSocketButton.setText(Messages.MS310InformationPage_OPEN_LABEL);
					salInstrument.closePumpSocketServer();
					incomingSocketText.setEnabled(true);
				}
				else {
					Integer newSocket = Integer.parseInt(incomingSocketText.getText());
					salInstrument.openPumpSocketServer(newSocket);
					// As with the outgoing socket, the port is saved and the field locked only if
					// the server reports open after the attempt.
					if (salInstrument.isPumpSocketServerOpen()) {
						RBRPreferences.setIncomingSocketPumpSoftwareControl(serial, newSocket);
						incomingSocketText.setEnabled(false);
						openSocketButton.setText(Messages.MS310InformationPage_CLOSE_LABEL);
						socketMessageLabel.setText(""); //$NON-NLS-1$
					}
					else {
						socketMessageLabel.setText(Messages.MS310ConfigurationPage_SOCKET_OPEN_ERROR);
					}
				}
			});
		}

		// Created last, after both button listeners, which only reference it when clicked. It
		// spans all three columns so errors appear on their own row below the socket rows.
		socketMessageLabel = new Label(socketGroup, SWT.NONE);
		socketMessageLabel.setBackground(WHITE);
		socketMessageLabel.setForeground(RED);
		GridData messageGD = new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1);
		messageGD.widthHint = 130;
		socketMessageLabel.setLayoutData(messageGD);
	}
}
