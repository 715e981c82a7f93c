package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.mlm.SSMDescription;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.swt.widgets.Spinner;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRProgressBar;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * An SSM page.
 */
public class SSMPage extends FormPage {
	
	/**
	 * A configure poll listener.
	 */
	private class ConfigurePollListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(final SelectionEvent event) {
			// Only acts when an SSM has been loaded; with none selected the page holds empty
			// values and there is nothing to configure.
			if (SSMPage.this.selectedSSMDesc == null) {
				return;
			}

		    // The send character button must be enabled.
			// Use LF by default.
			SSMPage.this.selectedSSMDesc.setSendCharacter(SEND_CHAR_HEX_VALUES.get(1));
			// Each step below sets the widget and then the description together. Setting a widget
			// from code raises no selection event, so the description would not be updated
			// otherwise.
			SSMPage.this.sendCharCombo.select(1);

			SSMPage.this.sendCharTooButton.setSelection(true);
			SSMPage.this.selectedSSMDesc.setSendCharAndEnable(true);

			SSMPage.this.sendCharButton.setSelection(true);
			SSMPage.this.selectedSSMDesc.setSendCharacterEnable(true);

			// Disable the display ACK, display NAK, request ACK and character timeout features.
			SSMPage.this.displayACKButton.setSelection(false);
			SSMPage.this.selectedSSMDesc.setDisplayACKEnable(false);

			SSMPage.this.displayNAKButton.setSelection(false);
			SSMPage.this.selectedSSMDesc.setDisplayNACKEnable(false);

			SSMPage.this.requestACKButton.setSelection(false);
			SSMPage.this.selectedSSMDesc.setRequestACKEnable(false);

			SSMPage.this.characterTimeoutButton.setSelection(false);
			SSMPage.this.selectedSSMDesc.setCharacterTimeoutEnable(false);
			
			// Ensure there is at least 2 as the escape count.
			if (SSMPage.this.model.getDirtyModel().getHEMDescription().hasEscapeCharacter()) {
				final int escapeCount = SSMPage.this.escapeCharCountSpinner.getSelection();
				// Only raises the count. A value of 2 or more is kept as it is, e.g. 1 becomes 2
				// but 4 stays 4.
				if (escapeCount < 2) {
					SSMPage.this.escapeCharCountSpinner.setSelection(2);
					SSMPage.this.selectedSSMDesc.setEscapeCharacterCount(2);
				}
			}

			// Re-applies the enabled state of the dependent widgets, because the check boxes above
			// were changed without firing their listeners.
			SSMPage.this.disableWidgets();
			SSMPage.this.setDirty();
		}
	}
	
	/**
	 * A thread that gets an ssm description when connected
	 * to an SSM.
	 */
	private class GetSSMThread extends Thread {
		
		/** channel name. */
		String channel;

		/**
		 * Construct a new instance.
		 * 
		 * @param channel channel name. 
		 */
		private GetSSMThread(final String channel) {
			super("GetSSMThread");
			this.channel = channel;
		}

		@Override
		public void run() {
			// Start the progress bar update.
			final UpdateProgressBarThread updateThread = new UpdateProgressBarThread(
					SSMPage.this.progressBar, 1, 350L);
			updateThread.start();

			// Get the ssm details.
			SSMDescription ssm = SSMPage.this.model.getDirtyModel().getSSMDescription(this.channel);
			
			// If the ssm is null re read the details.
			if (ssm == null) {
				// Any failure is swallowed and the progress update is not stopped in that case.
				// The null check that follows is what reports the failure to the user.
				try {
					model.readSSMDetails(channel);

					// Finished stop the update.
					updateThread.stopUpdate();
				} catch (final Exception ex) {
					// Do nothing here
				}
				
				// Read again whether or not the read succeeded. A failed read leaves this null,
				// and populateForSSM then shows the warning label instead of values.
				ssm = SSMPage.this.model.getDirtyModel().getSSMDescription(this.channel);
			}

			// Select the ssm description.
			SSMPage.this.selectedSSMDesc = ssm;
			// The lambda below needs an effectively final copy, because ssm may be reassigned
			// above.
			final SSMDescription ssmDesc = ssm;

			// Populate the page.
			final Display display = PlatformUI.getWorkbench().getDisplay();
			// Widgets may only be touched on the display thread, so the page is filled
			// asynchronously. The page may be closed before this runs, so a disposed list means
			// nothing is done.
			display.asyncExec(() -> {
				if (SSMPage.this.ssmList.isDisposed()) {
					return;
				}

				SSMPage.this.populateForSSM(ssmDesc);

				SSMPage.this.enableAll(true);

				SSMPage.this.progressBar.setVisible(false);
			});
		}
	}

	/**
	 * A revert calibration listener.
	 */
	private class RevertCalibrationListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(final SelectionEvent event) {
			// Revert the dirty ssm descriptions.
			SSMPage.this.model.revertDirtySSMDescriptions();

			// Get the selected ssm.
			final int index = SSMPage.this.ssmList.getSelectionIndex();
			// The list items carry a trailing space (added in populateSSMList), so the text is
			// trimmed to get the channel key. If nothing is selected the index is -1, and there is
			// nothing to reload.
			if (index != -1) {
				final String channel = SSMPage.this.ssmList.getItem(index).trim();

				// Get the ssm description from the model
				SSMDescription ssmDesc = SSMPage.this.model.getDirtyModel().getSSMDescription(channel);

				// Populate with the description.
				SSMPage.this.populateForSSM(ssmDesc);
			}

			// Update items.
			SSMPage.this.saveButton.setEnabled(false);
			SSMPage.this.revertButton.setEnabled(false);
		}
	}

	/**
	 * A thread that saves all the channel data in the SSM.
	 */
	private class SaveAllSSMThread extends Thread {
		
		/**
		 * Construct a new instance.
		 */
		public SaveAllSSMThread() {
			super("SaveSSMs");
		}

		@Override
		public void run() {
			// Start the progress bar update.
			final UpdateProgressBarThread updateThread = new UpdateProgressBarThread(
					SSMPage.this.progressBar);
			updateThread.start();

			// Save the SSM changes.
			try {
				SSMPage.this.model.saveAllSSMChanges();

				// Finished stop the update.
				updateThread.stopUpdate();
			} catch (final Exception ex) {
				LOG.error(ex.getMessage(), ex);
				final Display display = PlatformUI.getWorkbench().getDisplay();
				// On failure, save and revert are re-enabled so the unsaved changes can be retried
				// or discarded. On success they stay disabled as set when the save began.
				display.asyncExec(() -> {
					if (SSMPage.this.saveButton.isDisposed()) {
						return;
					}

					// Re enable the controls when an error occurs.
					SSMPage.this.saveButton.setEnabled(true);
					SSMPage.this.revertButton.setEnabled(true);
				});
			}

			// Hide the progress bar and re enable controls.
			final Display display = PlatformUI.getWorkbench().getDisplay();
			// Runs after both success and failure. It hides the progress bar, re-enables the page
			// and lets the user leave it again, undoing what SaveConfigurationListener set before
			// it started this thread.
			display.asyncExec(() -> {
				if (SSMPage.this.progressBar.isDisposed()) {
					return;
				}

				SSMPage.this.progressBar.setVisible(false);
				SSMPage.this.enableAll(true);

				SSMPage.this.canLeavePage = true;
			});
		}
	}
	
	/**
	 * A save configuration listener.
	 */
	private class SaveConfigurationListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(final SelectionEvent event) {
			// Cleared before the save thread starts and set again only when the thread finishes,
			// so canLeaveThePage blocks page changes while a save is in progress.
			SSMPage.this.canLeavePage = false;

			// Remove actions and update the progress bar.
			SSMPage.this.saveButton.setEnabled(false);
			SSMPage.this.revertButton.setEnabled(false);

			SSMPage.this.progressBar.setVisible(true);
			// Starts the bar at 10 of the 100 steps it was created with, so it visibly moves
			// before the save thread begins updating it.
			SSMPage.this.progressBar.setSelection(10);

			SSMPage.this.enableAll(false);

			// Save all SSM changes.
			new SaveAllSSMThread().start();
		}
	}

	private static final Logger LOG = Logger.getLogger(SSMPage.class);

	/** The identifier of the SSM page. */
	protected static final String ID = "SSM";

	/** baud values. */
	private static final String[] BAUD_VALUES = { "1200", "2400", "4800", "9600", "19200" };

	/** send char values. */
	private static final String[] SEND_CHAR_VALUES = { "CR x0D", "LF x0A" };

	/** send char hex values. */
	private static final ArrayList<String> SEND_CHAR_HEX_VALUES = new ArrayList<>();
	
	static {
		SEND_CHAR_HEX_VALUES.add("0D");
		SEND_CHAR_HEX_VALUES.add("0A");
	}

	/** escape char values. */
	private static String[] ESCAPE_CHAR_VALUES = {
		"(Ctrl-A) x01", "(Ctrl-B) x02", "(Ctrl-C) x03"
	};

	/** escape char hex values. */
	private static final ArrayList<String> ESCAPE_CHAR_HEX_VALUES = new ArrayList<>();
	
	static {
		ESCAPE_CHAR_HEX_VALUES.add("01");
		ESCAPE_CHAR_HEX_VALUES.add("02");
		ESCAPE_CHAR_HEX_VALUES.add("03");
	}

	/** The client model. */
	private final ClientMLMModel model;

	/** The selected SSM description. */
	private SSMDescription selectedSSMDesc;

	/** Whether the page can be left. */
	private boolean canLeavePage = true;

	/** general parameters group. */
	private Group generalGroup;

	/** First column composite. */
	private Composite columnOne;

	/** modem parameters group. */
	private Group modemGroup;

	/** transparent parameters group. */
	private Group transparentGroup;

	/** polling parameters group. */
	private Group pollingGroup;

	/** ssm list combo. */
	private Combo ssmList;

	/** baud label. */
	private Label baudLabel;

	/** trigger label. */
	private Label triggerLabel;

	/** char timeout label. */
	private Label charTimeoutLabel;

	/** retry label. */
	private Label retryLabel;

	/** sleep timeout label. */
	private Label sleepTimeoutLabel;

	/** gid 1 label. */
	private Label gid1Label;

	/** gid 2 label. */
	private Label gid2Label;

	/** gid 3 label. */
	private Label gid3Label;

	/** escape label. */
	private Label escapeLabel;

	/** escape count label. */
	private Label escapeCountLabel;

	/** max characters label. */
	private Label maxLabel;

	/** HW version label. */
	private Label hwVersionLabel;

	/** firmware label. */
	private Label firmwareLabel;

	/** voltage label. */
	private Label voltageLabel;

	/** warning label. */
	private Label warningLabel;

	/** escape character guard time label. */
	private Label escCharGuardTimeSpinnerLabel;

	/** voltage text. */
	private Text voltageText;

	/** hw version text. */
	private Text hwVersionText;

	/** firmware text. */
	private Text firmwareText;

	/** escape character sequence text. */
	private Text escCharSequenceText;

	/** baud rate combo. */
	private Combo baudRateCombo;

	/** character to send on when polled. */
	private Combo sendCharCombo;

	/** escape character. */
	private Combo escCharCombo;

	/** send character button. */
	private Button sendCharButton;

	/** send character too button. */
	private Button sendCharTooButton;

	/** character timeout button. */
	private Button characterTimeoutButton;

	/** request ACK button. */
	private Button requestACKButton;

	/** display ACK button. */
	private Button displayACKButton;

	/** display NAK button. */
	private Button displayNAKButton;

	/** save button. */
	private Button saveButton;

	/** revert button. */
	private Button revertButton;

	/** configure poll button. */
	private Button configurePollButton;

	/** voltage refresh button. */
	private Button voltageButton;

	/**
	 * Check button for enabling the escape character guard time. See
	 * {@link #escCharGuardTimeSpinner} for guard time value.
	 */
	private Button escapeGuardTimeEnableButton;

	/** sleep timeout spinner. */
	private Spinner sleepTimeoutSpinner;

	/** char timeout spinner. */
	private Spinner charTimeoutSpinner;

	/** escape character sequence guard time spinner. */
	private Spinner escCharGuardTimeSpinner;

	/** number of retries spinner. */
	private Spinner retrySpinner;

	/** escape char count. */
	private Spinner escapeCharCountSpinner;

	/** max characters spinner. */
	private Spinner maxCharSpinner;

	/** gid 1 spinner. */
	private Spinner gid1Spinner;

	/** gid 2 spinner. */
	private Spinner gid2Spinner;

	/** gid 3 spinner. */
	private Spinner gid3Spinner;

	/** progress bar used for various operations. */
	private ProgressBar progressBar;

	/**
	 * Construct a new instance.
	 * 
	 * @param editor editor.
	 * @param model client model
	 */
	public SSMPage(final FormEditor editor, final ClientMLMModel model) {
		super(editor, ID, Messages.MLMSSMPageTitle);
		this.model = model;
	}
	
	/**
	 * Add listeners to the widgets.
	 */
	private void addListeners() {
		// Add list listener for the selection change.
		this.ssmList.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final int index = SSMPage.this.ssmList.getSelectionIndex();
				// -1 means no item is selected, for example when the list is empty and populate
				// forces a selection event.
				if (index == -1) {
					return;
				}

				// Trimmed because populateSSMList adds a trailing space to every item.
				final String channel = SSMPage.this.ssmList.getItem(index).trim();

				SSMPage.this.connectSSM(channel);
			}
		});

		// Add a listener to the baud combo.
		this.baudRateCombo.addModifyListener(e -> {
			// Also fires when populateEmpty or populateForSSM set the text from code. If that text
			// is not one of BAUD_VALUES the index is -1, and nothing is written.
			int index = SSMPage.this.baudRateCombo.getSelectionIndex();
			if (index == -1) {
				return;
			}
			Integer baud = Integer.valueOf(BAUD_VALUES[index]);

			if (SSMPage.this.selectedSSMDesc != null) {
				SSMPage.this.selectedSSMDesc.setBaud(baud);
				SSMPage.this.setDirty();
			}
		});

		// Add a listener to the sleep timeout spinner.
		this.sleepTimeoutSpinner.addModifyListener(e -> {
			int timeout = SSMPage.this.sleepTimeoutSpinner.getSelection();
			if (SSMPage.this.selectedSSMDesc != null) {
				// The spinner holds tenths of a second as an integer, e.g. 125 is stored as 12.5.
				// populateForSSM multiplies by 10 to go back.
				SSMPage.this.selectedSSMDesc.setSleepTimeout(timeout / 10.0);
				SSMPage.this.setDirty();
			}
		});

		// Add a listener to the send character button.
		this.sendCharButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Not used.
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Also enables or disables the include-trigger check box and the character combo
				// that depend on this setting.
				Boolean enable = SSMPage.this.sendCharButton.getSelection();
				SSMPage.this.sendCharTooButton.setEnabled(enable);
				SSMPage.this.triggerLabel.setEnabled(enable);
				SSMPage.this.sendCharCombo.setEnabled(enable);
				if (SSMPage.this.selectedSSMDesc != null) {
					SSMPage.this.selectedSSMDesc.setSendCharacterEnable(enable);
					SSMPage.this.setDirty();
				}
			}
		});

		// Add a listener to the send char too button.
		this.sendCharTooButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Not used.
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (SSMPage.this.selectedSSMDesc != null) {
					SSMPage.this.selectedSSMDesc.setSendCharAndEnable(SSMPage.this.sendCharTooButton
							.getSelection());
					SSMPage.this.setDirty();
				}
			}
		});

		// Add a listener to the send character combo.
		this.sendCharCombo.addModifyListener(e -> {
			int index = SSMPage.this.sendCharCombo.getSelectionIndex();
			// The combo entries and SEND_CHAR_HEX_VALUES share the same order, so the combo index
			// picks the hex code directly.
			String character = SEND_CHAR_HEX_VALUES.get(index);

			if (SSMPage.this.selectedSSMDesc != null) {
				SSMPage.this.selectedSSMDesc.setSendCharacter(character);
				SSMPage.this.setDirty();
			}
		});

		// Add a listener to the character timeout button.
		this.characterTimeoutButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Not used.
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean enable = SSMPage.this.characterTimeoutButton.getSelection();
				SSMPage.this.charTimeoutLabel.setEnabled(enable);
				SSMPage.this.charTimeoutSpinner.setEnabled(enable);
				if (SSMPage.this.selectedSSMDesc != null) {
					SSMPage.this.selectedSSMDesc.setCharacterTimeoutEnable(enable);
					SSMPage.this.setDirty();
				}
			}
		});

		// Add a listener to the char timeout spinner.
		this.charTimeoutSpinner.addModifyListener(e -> {
			int timeout = SSMPage.this.charTimeoutSpinner.getSelection();
			if (SSMPage.this.selectedSSMDesc != null) {
				// Tenths of a second, as for the sleep timeout, e.g. 25 becomes 2.5.
				SSMPage.this.selectedSSMDesc.setCharacterTimeout(timeout / 10.0);
				SSMPage.this.setDirty();
			}
		});

		// Add a listener to the request ACK button.
		this.requestACKButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Not used.
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean enable = SSMPage.this.requestACKButton.getSelection();
				// The retry count only applies when ACK is requested, so its spinner follows this
				// check box.
				SSMPage.this.retrySpinner.setEnabled(enable);
				SSMPage.this.retryLabel.setEnabled(enable);
				if (SSMPage.this.selectedSSMDesc != null) {
					SSMPage.this.selectedSSMDesc.setRequestACKEnable(enable);
					SSMPage.this.setDirty();
				}
			}
		});

		// Add a listener to the transmission retry spinner.
		this.retrySpinner.addModifyListener(e -> {
			Integer count = SSMPage.this.retrySpinner.getSelection();
			if (SSMPage.this.selectedSSMDesc != null) {
				SSMPage.this.selectedSSMDesc.setMaxRetryCount(count);
				SSMPage.this.setDirty();
			}
		});

		// Add a listener to the display ACK button.
		this.displayACKButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Not used.
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (SSMPage.this.selectedSSMDesc != null) {
					SSMPage.this.selectedSSMDesc.setDisplayACKEnable(SSMPage.this.displayACKButton
							.getSelection());
					SSMPage.this.setDirty();
				}
			}
		});

		// Add a listener to the display NAK button.
		this.displayNAKButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Not used.
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (SSMPage.this.selectedSSMDesc != null) {
					SSMPage.this.selectedSSMDesc.setDisplayNACKEnable(SSMPage.this.displayNAKButton
							.getSelection());
					SSMPage.this.setDirty();
				}
			}
		});

		// The escape-character widgets are created only when the HEM description has an escape
		// character. This check must match the one in createTransparentParametersGroup, or the
		// fields below are null.
		if (this.model.getDirtyModel().getHEMDescription().hasEscapeCharacter()) {
			// Add a listener to the escape character combo.
			this.escCharCombo.addModifyListener(e -> {
				int index = SSMPage.this.escCharCombo.getSelectionIndex();
				// The index follows ESCAPE_CHAR_VALUES and ESCAPE_CHAR_HEX_VALUES, which must keep
				// the same length and order.
				String character = ESCAPE_CHAR_HEX_VALUES.get(index);

				if (SSMPage.this.selectedSSMDesc != null) {
					SSMPage.this.selectedSSMDesc.setEscapeCharacter(character);
					SSMPage.this.setDirty();
				}
			});

			// Add a listener to the escape character count spinner.
			this.escapeCharCountSpinner.addModifyListener(e -> {
				Integer count = SSMPage.this.escapeCharCountSpinner.getSelection();
				if (SSMPage.this.selectedSSMDesc != null) {
					SSMPage.this.selectedSSMDesc.setEscapeCharacterCount(count);
					SSMPage.this.setDirty();
				}
			});
		}
		
		// The sequence widgets exist only under the same condition used when they were created.
		if (model.getDirtyModel().getHEMDescription().hasEscapeCharacterSequence()) {
			// Add a listener to the escape character sequence text.
			escCharSequenceText.addModifyListener(e -> {
				String text = escCharSequenceText.getText(); // Expected format e.g. "x58 x34 xaa x45 x54"
				// e.g. "x58 x34" becomes {"58", "34"}. Every "x" in a token is removed, not only
				// the leading one. Repeated spaces give empty entries.
				String[] parts = text.split(" ");
				for (int i = 0; i < parts.length; i++) {
					parts[i] = parts[i].replace("x", "").trim();
				}
				if (selectedSSMDesc != null) {
					selectedSSMDesc.setEscapeSequence(parts);
					setDirty();
				}
			});

			// Add a listener to the escape character guard time enable button.
			escapeGuardTimeEnableButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (selectedSSMDesc == null) {
						return;
					}
					selectedSSMDesc.setEscapeSequenceTimeoutEnable(escapeGuardTimeEnableButton.getSelection());
					// The guard-time spinner and its label are usable only while the check box is
					// ticked.
					escCharGuardTimeSpinner.setEnabled(escapeGuardTimeEnableButton.getSelection());
					escCharGuardTimeSpinnerLabel.setEnabled(escapeGuardTimeEnableButton.getSelection());
					setDirty();
				}
			});

			// Add a listener to the escape character guard time spinner.
			escCharGuardTimeSpinner.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (selectedSSMDesc == null) {
						return;
					}
					// The raw spinner integer is stored. The spinner shows 2 decimal digits, so
					// 300 is displayed as 3.00.
					selectedSSMDesc.setEscapeSequenceTimeout(escCharGuardTimeSpinner.getSelection());
					setDirty();
				}
			});
		}

		// Add a listener to the max characters spinner.
		this.maxCharSpinner.addModifyListener(e -> {
			Integer max = SSMPage.this.maxCharSpinner.getSelection();
			if (SSMPage.this.selectedSSMDesc != null) {
				SSMPage.this.selectedSSMDesc.setMaxCharacters(max);
				SSMPage.this.setDirty();
			}
		});

		// Add a listener to the gid 1 spinner.
		this.gid1Spinner.addModifyListener(e -> {
			Integer gid = SSMPage.this.gid1Spinner.getSelection();
			if (SSMPage.this.selectedSSMDesc != null) {
				SSMPage.this.selectedSSMDesc.setGID1(gid);
				SSMPage.this.setDirty();
			}
		});

		// Add a listener to the gid 2 spinner.
		this.gid2Spinner.addModifyListener(e -> {
			Integer gid = SSMPage.this.gid2Spinner.getSelection();
			if (SSMPage.this.selectedSSMDesc != null) {
				SSMPage.this.selectedSSMDesc.setGID2(gid);
				SSMPage.this.setDirty();
			}
		});

		// Add a listener to the gid 3 spinner.
		this.gid3Spinner.addModifyListener(e -> {
			Integer gid = SSMPage.this.gid3Spinner.getSelection();
			if (SSMPage.this.selectedSSMDesc != null) {
				SSMPage.this.selectedSSMDesc.setGID3(gid);
				SSMPage.this.setDirty();
			}
		});

		// Add a listener to the battery voltage refresh button.
		this.voltageButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(final SelectionEvent e) {
				SSMPage.this.batteryVoltageButtonSelected();
			}
		});
	}

	/**
	 * Action performed when the battery voltage refresh button is selected.
	 */
	private void batteryVoltageButtonSelected() {
		if (this.selectedSSMDesc == null) {
			return;
		}

		// The voltage is read on a background thread, so the display stays responsive while the
		// device is queried.
		new BatteryVoltageUpdateThread(this.model, this.voltageText,
				this.selectedSSMDesc.getSerialID()).start();
	}

	@Override
	public boolean canLeaveThePage() {
		// Blocked while a save is running. Otherwise the form page decides.
		if (this.canLeavePage) {
			return super.canLeaveThePage();
		} else {
			return false;
		}
	}

	/**
	 * Reacts to the selection of an SSM on the combo list.
	 * 
	 * @param channel channel name.
	 */
	private void connectSSM(final String channel) {
		// All controls are disabled until GetSSMThread finishes, so no edit can be written into
		// the description while it is being replaced.
		this.enableAll(false);
		this.enableEditable(false);

		this.progressBar.setVisible(true);
		// Starts at 5 of 100. GetSSMThread then advances it in steps of 1 every 350 ms.
		this.progressBar.setSelection(5);

		new GetSSMThread(channel).start();
	}

	/**
	 * Creates the button group.
	 * 
	 * @param parent parent composite.
	 */
	private void createButtonGroup(final Composite parent) {
		final Composite buttonComposite = RBRComposite.getColumned(parent, 2);
		buttonComposite.setBackground(Colours.WHITE);

		this.saveButton = RBRButton.getPush(buttonComposite, false, Messages.MLMSaveButton,
				new SaveConfigurationListener());
		this.revertButton = RBRButton.getPush(buttonComposite, false, Messages.MLMRevertButton,
				new RevertCalibrationListener());

		this.saveButton.setEnabled(false);
		this.revertButton.setEnabled(false);

		WidgetUtilities.setCompositeColourRecursively(buttonComposite, Colours.WHITE);
	}

	/**
	 * Create the first column (containing SSM list, info, progress bar, buttons).
	 * 
	 * @param parent parent composite
	 */
	private void createColumnOne(final Composite parent) {
		this.columnOne = RBRComposite.getBackground(parent);

		// Create the ssm list group.
		this.createSSMListGroup(this.columnOne);

		// Create info group.
		this.createInfoGroup(this.columnOne);

		// Create the progress bar.
		this.createProgressBar(this.columnOne);

		// Create the button group.
		this.createButtonGroup(this.columnOne);
	}

	/**
	 * Create the third column (containing the transparent mode parameters).
	 * 
	 * @param parent parent composite
	 */
	private void createColumnThree(final Composite parent) {
		final Composite columnThree = RBRComposite.getBackground(parent);

		this.createTransparentParametersGroup(columnThree);
	}

	/**
	 * Create the second column (containing the general parameters, modem parameters, and the polling parameters).
	 * 
	 * @param parent parent composite
	 */
	private void createColumnTwo(final Composite parent) {
		final Composite columnTwo = RBRComposite.getBackground(parent);

		// Create the general parameters group.
		this.createGeneralParametersGroup(columnTwo);

		// Create the modem parameters group.
		this.createModemParametersGroup(columnTwo);

		// Create the polling parameters group.
		this.createPollingParametersGroup(columnTwo);
	}

	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		final ScrolledForm form = RBRForm.getPageForm(managedForm);
		final Composite parent = RBRComposite.getBackground(form.getBody());
		form.setContent(parent);

		// Divide the page into 3 columns.
		final Composite columnedComposite = RBRComposite.getColumned(parent, 3);
		columnedComposite.setBackground(Colours.WHITE);

		// Create the first column.
		this.createColumnOne(columnedComposite);

		// Create the second column.
		this.createColumnTwo(columnedComposite);

		// Create the third column.
		this.createColumnThree(columnedComposite);

		// Populate with the initial details.
		this.populate();
	}

	/**
	 * Create the general parameters group.
	 * 
	 * @param parent parent composite
	 */
	private void createGeneralParametersGroup(final Composite parent) {
		this.generalGroup = RBRGroup.get(parent, Messages.MLMGeneralParameters);

		// Baud Combo
		this.baudRateCombo = RBRCombo.get(this.generalGroup, Messages.MLMBaudRateLabel,
				BAUD_VALUES);
		this.baudRateCombo.setToolTipText(Messages.MLMTooltipBaud);
		this.baudLabel = this.baudRateCombo.getPairedLabel();

		// Sleep Timeout.
		this.sleepTimeoutSpinner = RBRSpinner.getDouble(this.generalGroup,
				Messages.MLMSleepTimeoutLabel, 1.0, 6000);
		// The spinner works in tenths, so a minimum of 10 is 1.0 second.
		this.sleepTimeoutSpinner.setMinimum(10);
		this.sleepTimeoutSpinner.setToolTipText(Messages.MLMTooltipSleepTimeout);

		this.sleepTimeoutLabel = this.sleepTimeoutSpinner.getPairedLabel();
	}

	/**
	 * Create the info group.
	 * 
	 * @param parent parent composite
	 */
	private void createInfoGroup(final Composite parent) {
		// Three columns per row: label, text and one more cell. That cell is a blank filler on the
		// first two rows and the refresh button on the voltage row.
		final Group infoGroup = RBRGroup.getColumned(parent, "Info", 3);

		// HW Version.
		this.hwVersionLabel = RBRLabel.get(infoGroup, false, Messages.MLMHWVersionLabel, "");
		this.hwVersionText = RBRText.getFilling(infoGroup, false, "", "");
		RBRLabel.getBlank(infoGroup);

		// Firmware Version.
		this.firmwareLabel = RBRLabel.get(infoGroup, false, Messages.MLMFirwareVersionLabel, "");
		this.firmwareText = RBRText.getFilling(infoGroup, false, "", "");
		RBRLabel.getBlank(infoGroup);

		// Battery Voltage.
		this.voltageLabel = RBRLabel.get(infoGroup, false, Messages.MLMBatteryVoltageLabel, "");
		this.voltageText = RBRText.getFilling(infoGroup, false, "", "");
		this.voltageButton = RBRButton.getPush(infoGroup, false, "",
				Messages.MLMBatteryVoltageRefresh);
		this.voltageButton.setImage(Activator.getDefault().getImageRegistry().get(
				"icons/buttons/duracell.png"));

		// Set the text to uneditable.
		this.hwVersionText.setEditable(false);
		this.firmwareText.setEditable(false);
		this.voltageText.setEditable(false);
	}

	/**
	 * Create the modem parameters group.
	 * 
	 * @param parent parent composite
	 */
	private void createModemParametersGroup(final Composite parent) {
		this.modemGroup = RBRGroup.get(parent, Messages.MLMModemParameters);

		// GID 1.
		this.gid1Spinner = RBRSpinner.getInteger(this.modemGroup, Messages.MLMSSMGID1Label, 0, 32);
		this.gid1Spinner.setToolTipText(Messages.MLMTooltipGID);
		this.gid1Label = this.gid1Spinner.getPairedLabel();

		// GID 2.
		this.gid2Spinner = RBRSpinner.getInteger(this.modemGroup, Messages.MLMSSMGID2Label, 0, 32);
		this.gid2Spinner.setToolTipText(Messages.MLMTooltipGID);
		this.gid2Label = this.gid2Spinner.getPairedLabel();

		// GID 3.
		this.gid3Spinner = RBRSpinner.getInteger(this.modemGroup, Messages.MLMSSMGID3Label, 0, 32);
		this.gid3Spinner.setToolTipText(Messages.MLMTooltipGID);
		this.gid3Label = this.gid3Spinner.getPairedLabel();
	}

	/**
	 * Create the polling parameters group.
	 * 
	 * @param parent parent composite
	 */
	private void createPollingParametersGroup(final Composite parent) {
		this.pollingGroup = RBRGroup.get(parent, Messages.MLMSSMPollingParameters);

		// Configure to poll button.
		this.configurePollButton = RBRButton.getPush(parent,
				Messages.MLMSSMConfigurePollLabel, Messages.MLMConfigureToPollToolTip,
				new ConfigurePollListener());
		// Disabled until an SSM is loaded. enableEditable turns it on.
		this.configurePollButton.setEnabled(false);
	}

	/**
	 * Create the progress bar instance.
	 * 
	 * @param parent parent composite
	 */
	private void createProgressBar(final Composite parent) {
		this.progressBar = RBRProgressBar.get(parent, 100);
		this.progressBar.setVisible(false);
	}

	/**
	 * Create the ssm list group instance.
	 * 
	 * @param parent parent composite
	 */
	private void createSSMListGroup(final Composite parent) {
		final Group ssmListGroup = RBRGroup.get(parent, Messages.MLMSSMSerialListLabel);

		// ssm list combo option.
		this.ssmList = RBRCombo.getEmpty(ssmListGroup, "Available SSMs");

		// Serial warning label.
		this.warningLabel = RBRLabel.getWarning(ssmListGroup, Messages.MLMWarningLabel);
		((GridData) this.warningLabel.getLayoutData()).exclude = true;
	}

	/**
	 * Create the transparent parameters group.
	 * 
	 * @param parent parent composite
	 */
	private void createTransparentParametersGroup(final Composite parent) {
		this.transparentGroup = RBRGroup.getColumned(parent,
				Messages.MLMTransparentParameters, 2);

		// Column one...
		final Composite columnOne = RBRComposite.getColumned(this.transparentGroup, 1);

		final Group sendCharGroup = RBRGroup.get(columnOne, Messages.MLMTriggerCharacter);

		// Send Characer.
		this.sendCharButton = RBRButton.getCheck(sendCharGroup, Messages.MLMTriggerChar,
				Messages.MLMTooltipTriggerChar);
		this.sendCharTooButton = RBRButton.getCheck(sendCharGroup, Messages.MLMIncludeTrigger,
				Messages.MLMTooltipIncludeTrigger);
		this.sendCharCombo = RBRCombo.get(sendCharGroup, Messages.MLMTriggerChar,
				SEND_CHAR_VALUES);
		this.triggerLabel = this.sendCharCombo.getPairedLabel();

		// Character Timeout.
		final Group characterTimoutGroup = RBRGroup.get(columnOne, Messages.MLMCharacterTimeout);

		this.characterTimeoutButton = RBRButton.getCheck(characterTimoutGroup,
				Messages.MLMCharTimeout, Messages.MLMTooltipCharTOEnable);
		this.charTimeoutSpinner = RBRSpinner.getDouble(characterTimoutGroup,
				String.format("%s %s", Messages.MLMCharTimeout, Messages.MLMSeconds),
				2.0, 25);
		// Tenths, so 2 is 0.2 seconds.
		this.charTimeoutSpinner.setMinimum(2);
		this.charTimeoutSpinner.setToolTipText(Messages.MLMTooltipCharTO);

		this.charTimeoutLabel = this.charTimeoutSpinner.getPairedLabel();
		
		// Column two...
		// Transmission settings.
		final Group transmissionSettingsGroup = RBRGroup.get(this.transparentGroup, "");

		// Request ACK.
		this.requestACKButton = RBRButton.getCheck(transmissionSettingsGroup,
				Messages.MLMRequestACKLabel, Messages.MLMTooltipRequestACK);

		// Max. Retries.
		this.retrySpinner = RBRSpinner.getInteger(transmissionSettingsGroup,
				Messages.MLMTransmissionRetryLabel, 0, 5);
		this.retrySpinner.setToolTipText(Messages.MLMTooltipTransmissionRetries);

		this.retryLabel = this.retrySpinner.getPairedLabel();

		// Display ACK and display NAK.
		final Composite displayComposite = RBRComposite.getColumned(transmissionSettingsGroup, 2);
		this.displayACKButton = RBRButton.getCheck(displayComposite, false,
				Messages.MLMDisplayACKLabel, Messages.MLMTooltipDisplayACK);
		this.displayNAKButton = RBRButton.getCheck(displayComposite, false,
				Messages.MLMDisplayNAKLabel, Messages.MLMTooltipDisplayNAK);

		// Escape Character.
		final Composite escCharComposite = RBRComposite.getColumned(transmissionSettingsGroup, 1);
		
		// The escape-character widgets stay null when the HEM description has no escape character.
		// Every other use checks the same condition.
		if (this.model.getDirtyModel().getHEMDescription().hasEscapeCharacter()) {
			this.escCharCombo = RBRCombo.get(escCharComposite, Messages.MLMEscapeCharLabel,
					ESCAPE_CHAR_VALUES);
			this.escCharCombo.setToolTipText(Messages.MLMTooltipEscapeChar);
			
			this.escapeLabel = this.escCharCombo.getPairedLabel();

			// Escape Character Count.
			this.escapeCharCountSpinner = RBRSpinner.getInteger(escCharComposite,
					Messages.MLMEscapeCharCountLabel, 1, 5);
			this.escapeCharCountSpinner.setMinimum(1);
			this.escapeCharCountSpinner.setToolTipText(Messages.MLMTooltipEscapeCharCount);

			this.escapeCountLabel = this.escapeCharCountSpinner.getPairedLabel();
		}
		
		// Escape character sequence.
		if (model.getDirtyModel().getHEMDescription().hasEscapeCharacterSequence()) {
			escCharSequenceText = RBRText.getFilling(escCharComposite, Messages.MLMEscapeCharSequenceLabel, "");
			// Overwrites escapeLabel when both escape features exist, so from then on escapeLabel
			// refers to the sequence label.
			escapeLabel = escCharSequenceText.getPairedLabel();

			escapeGuardTimeEnableButton = RBRButton.getCheck(escCharComposite, Messages.MLMEscapeCharSequenceGuardTimeEnableLabel);
			
			escCharGuardTimeSpinner = RBRSpinner.getDouble(escCharComposite, Messages.MLMEscapeCharSequenceGuardTimeLabel, 3.0, 6000);
			// With 2 digits, the integer value 3 is displayed as 0.03.
			escCharGuardTimeSpinner.setDigits(2);
			escCharGuardTimeSpinner.setMinimum(3);

			escCharGuardTimeSpinnerLabel = escCharGuardTimeSpinner.getPairedLabel();
		}
		
		// Maximum number of characters.
		this.maxCharSpinner = RBRSpinner.getInteger(escCharComposite, Messages.MLMMaxCharsLabel, 8,
				1024);
		// The minimum of 8 also matters when populateEmpty sets 0, because the spinner then clamps
		// it to 8.
		this.maxCharSpinner.setMinimum(8);
		// A page step of 100 lets the user move quickly across the 8 to 1024 range.
		this.maxCharSpinner.setPageIncrement(100);
		this.maxCharSpinner.setToolTipText(Messages.MLMTooltipMaxChars);

		this.maxLabel = this.maxCharSpinner.getPairedLabel();
	}

	/**
	 * Disables widgets depending on the state.
	 */
	private void disableWidgets() {
		// Sets each dependent control from the current state of its check box, after the checks
		// were changed from code.
		boolean enable = this.sendCharButton.getSelection();
		this.sendCharCombo.setEnabled(enable);
		this.sendCharTooButton.setEnabled(enable);
		this.triggerLabel.setEnabled(enable);

		enable = this.characterTimeoutButton.getSelection();
		this.charTimeoutLabel.setEnabled(enable);
		this.charTimeoutSpinner.setEnabled(enable);

		enable = this.requestACKButton.getSelection();
		this.retryLabel.setEnabled(enable);
		this.retrySpinner.setEnabled(enable);
	}

	/**
	 * Represents the finish of the discover procedure.
	 */
	public void discoverFinished() {
		// Update the serial number list.
		int index = this.ssmList.getSelectionIndex();

		String selection = null;
		if (index != -1) {
			// Stored with its trailing space, so it can be compared directly with the rebuilt
			// items, which also end in a space.
			selection = this.ssmList.getItem(index);
		}

		this.populateSSMList();

		// Select the prior selection.
		final String[] items = this.ssmList.getItems();
		int foundIndex = -1;

		if (selection != null) {
			for (int i = 0; i < items.length; i++) {
				final String item = items[i];

				if (item.equals(selection)) {
					foundIndex = i;
					this.ssmList.select(i);
					break;
				}
			}
		}

		// If a non selection found, set to default.
		if (foundIndex == -1) {
			// The previous SSM is gone or none was selected, so the page is cleared instead of
			// showing stale values. selectedSSMDesc is cleared first so the cleared values are not
			// written into it.
			this.selectedSSMDesc = null;
			this.populateEmpty();
		}

		this.progressBar.setVisible(false);
		this.enableAll(true);
		// Allows leaving the page again once discovery has finished.
		this.canLeavePage = true;
	}

	/**
	 * Enabled or disable all widgets.
	 * 
	 * @param enable flag
	 */
	private void enableAll(final boolean enable) {
		// Changes only the containers. The state of each child widget is kept, so a later enable
		// restores the previous per-widget state.
		this.columnOne.setEnabled(enable);
		this.generalGroup.setEnabled(enable);
		this.modemGroup.setEnabled(enable);
		this.transparentGroup.setEnabled(enable);
		this.pollingGroup.setEnabled(enable);
	}

	/**
	 * Enabled or disable all editable widgets.
	 * 
	 * @param enable flag
	 */
	private void enableEditable(final boolean enable) {
		this.generalGroup.setEnabled(enable);
		this.modemGroup.setEnabled(enable);
		this.transparentGroup.setEnabled(enable);
		this.pollingGroup.setEnabled(enable);

		this.voltageButton.setEnabled(enable);
		this.configurePollButton.setEnabled(enable);

		this.baudRateCombo.setEnabled(enable);
		this.sleepTimeoutSpinner.setEnabled(enable);

		this.gid1Spinner.setEnabled(enable);
		this.gid2Spinner.setEnabled(enable);
		this.gid3Spinner.setEnabled(enable);

		this.sendCharButton.setEnabled(enable);
		this.sendCharCombo.setEnabled(enable);
		this.sendCharTooButton.setEnabled(enable);

		this.characterTimeoutButton.setEnabled(enable);
		this.charTimeoutSpinner.setEnabled(enable);

		this.requestACKButton.setEnabled(enable);
		this.displayACKButton.setEnabled(enable);
		this.displayNAKButton.setEnabled(enable);

		if (this.model.getDirtyModel().getHEMDescription().hasEscapeCharacter()) {
			this.escapeCharCountSpinner.setEnabled(enable);
			this.escCharCombo.setEnabled(enable);
			// Set again in the sequence block below when both features exist, because escapeLabel
			// then refers to the sequence label.
			this.escapeLabel.setEnabled(enable);
			this.escapeCountLabel.setEnabled(enable);
		}
		
		if (this.model.getDirtyModel().getHEMDescription().hasEscapeCharacterSequence()) {
			this.escapeLabel.setEnabled(enable);
			this.escapeGuardTimeEnableButton.setEnabled(enable);
			this.escCharSequenceText.setEnabled(enable);
			// The guard-time spinner is enabled only if its check box is enabled and ticked, so it
			// stays disabled whenever the check box is off.
			this.escCharGuardTimeSpinner.setEnabled(this.escapeGuardTimeEnableButton.isEnabled() && this.escapeGuardTimeEnableButton.getSelection());
			this.escCharGuardTimeSpinnerLabel.setEnabled(this.escapeGuardTimeEnableButton.isEnabled() && this.escapeGuardTimeEnableButton.getSelection());
		}

		this.maxCharSpinner.setEnabled(enable);
		this.retrySpinner.setEnabled(enable);

		this.baudLabel.setEnabled(enable);
		this.triggerLabel.setEnabled(enable);
		this.charTimeoutLabel.setEnabled(enable);
		this.retryLabel.setEnabled(enable);
		this.sleepTimeoutLabel.setEnabled(enable);
		this.gid1Label.setEnabled(enable);
		this.gid2Label.setEnabled(enable);
		this.gid3Label.setEnabled(enable);
		this.maxLabel.setEnabled(enable);
		this.hwVersionLabel.setEnabled(enable);
		this.hwVersionText.setEnabled(enable);
		this.firmwareLabel.setEnabled(enable);
		this.firmwareText.setEnabled(enable);
		this.voltageLabel.setEnabled(enable);
		this.voltageText.setEnabled(enable);
	}

	/**
	 * @return the model
	 */
	public ClientMLMModel getModel() {
		return model;
	}

	/**
	 * Gets the reference to the progress bar
	 * 
	 * @return progress bar
	 */
	public ProgressBar getProgressBar() {
		return this.progressBar;
	}

	/**
	 * Gets the ssm list.
	 * 
	 * @return ssm list combo
	 */
	public Combo getSSMList() {
		return this.ssmList;
	}
	
	/**
	 * Populates the initial data of the SSM tab.
	 */
	private void initialPopulate() {
		this.ssmList.removeAll();

		try {
			this.ssmList.setItems(
					Arrays.stream(model.getSSMChannels())
					.sorted()
					.map(channel -> channel.concat(" "))
					.toArray(String[]::new)
				);
		} catch (final RBRFatalException | RBRErrorException | RBRWarningException e) {
			LOG.error(e.getMessage(), e);
		}

		// Runs before the listeners are added, so clearing the widgets has no effect on any model.
		this.populateEmpty();
	}

	/**
	 * Populate the ssm page with the initial details.
	 */
	private void populate() {
		// Must run before addListeners and the forced selection below, because both read widgets
		// and the list that this fills.
		this.initialPopulate();
		// Listeners are added only after the initial population, so the empty values written by
		// populateEmpty do not reach a description or mark anything dirty.
		this.addListeners();

		// Trigger a selection of the first SSM.
		this.ssmList.select(0);
		// Selecting by index fires no listener, so the selection event is sent by hand to load the
		// first SSM through the same path a user click takes. With an empty list, select(0) does
		// nothing, the index stays -1 and the list listener returns early.
		this.ssmList.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Populate with an empty details.
	 */
	private void populateEmpty() {
		final String empty = "";

		this.warningLabel.setVisible(false);

		this.voltageText.setText(empty);
		this.firmwareText.setText(empty);
		this.hwVersionText.setText(empty);
		this.sendCharButton.setSelection(false);
		this.sendCharTooButton.setSelection(false);
		this.characterTimeoutButton.setSelection(false);
		this.requestACKButton.setSelection(false);
		this.displayACKButton.setSelection(false);
		this.displayNAKButton.setSelection(false);

		this.baudRateCombo.setText(empty);
		// Resets the combo to index 0, the CR entry.
		this.sendCharCombo.select(0);
		
		if (this.model.getDirtyModel().getHEMDescription().hasEscapeCharacter()) {
			// A count of 3 is the empty default. Writing it also keeps it above the minimum of 1.
			this.escapeCharCountSpinner.setSelection(3);
			this.escCharCombo.select(0);
		}
		if (this.model.getDirtyModel().getHEMDescription().hasEscapeCharacterSequence()) {
			this.escapeGuardTimeEnableButton.setSelection(false);
			this.escCharGuardTimeSpinner.setSelection(3);
			this.escCharSequenceText.setText("");
		}

		// Spinners clamp values to their minimum, so some show that minimum rather than 0, for
		// example max characters shows 8.
		this.sleepTimeoutSpinner.setSelection(0);
		this.charTimeoutSpinner.setSelection(0);
		this.retrySpinner.setSelection(0);
		this.maxCharSpinner.setSelection(0);
		this.gid1Spinner.setSelection(0);
		this.gid2Spinner.setSelection(0);
		this.gid3Spinner.setSelection(0);

		// Nothing is selected, so editing is blocked.
		this.enableEditable(false);
	}

	/**
	 * Populate with the appropriate ssm description details.
	 * 
	 * @param ssm ssm description.
	 */
	private void populateForSSM(final SSMDescription ssm) {
		if (ssm == null) {
			this.populateEmpty();
			// A null description means reading the SSM failed. The page is cleared and the warning
			// is shown in red.
			this.warningLabel.setVisible(true);
			this.warningLabel.setForeground(Colours.RED);
			return;
		}

		this.enableEditable(true);
		this.warningLabel.setVisible(false);

		final String channel = ssm.getSerialID();

		// Read before any widget is set. Setting values from code can fire modify listeners, which
		// mark the SSM dirty through setDirty.
		final boolean dirtyState = this.model.getDirtyModel().hasDirtySSM();
		final boolean ssmDirtyState = this.model.getDirtyModel().isSSMDirty(channel);

		this.voltageText.setText(this.model.getSSMBatteryVoltage(ssm.getSerialID()));
		this.firmwareText.setText(ssm.getFirmwareVersion().toString());
		if (ssm.getDeveloperVersion()) {
			// The orange colour is never reset here, so it stays for the next SSM shown.
			this.firmwareText.setForeground(Colours.ORANGE);
		}
		this.hwVersionText.setText(ssm.getHWVersion());

		this.sendCharButton.setSelection(ssm.getSendCharacterEnable());
		this.sendCharTooButton.setSelection(ssm.getSendCharAndEnable());
		this.characterTimeoutButton.setSelection(ssm.getCharacterTimeoutEnable());
		this.requestACKButton.setSelection(ssm.getRequestACKEnable());
		this.displayACKButton.setSelection(ssm.getDisplayACKEnable());
		this.displayNAKButton.setSelection(ssm.getDisplayNACKEnable());
		this.baudRateCombo.setText(String.valueOf(ssm.getBaud()));

		// Get the value of the send character.
		final String sendChar = ssm.getSendCharacter();
		int index = SEND_CHAR_HEX_VALUES.indexOf(sendChar);
		// A send character not found in the list leaves the combo on its previous entry.
		if (index != -1) {
			sendCharCombo.select(index);
		}

		if (ssm.hasEscapeCharacter()) {
			// Get the value of the escape character.
			final String escapeChar = ssm.getEscapeCharacter();

			index = ESCAPE_CHAR_HEX_VALUES.indexOf(escapeChar);
			if (index != -1) {
				this.escCharCombo.select(index);
			}

			// Get the escape character count.
			final int escapeCount = ssm.getEscapeCharacterCount();
			this.escapeCharCountSpinner.setSelection(escapeCount);
		}
		
		if (ssm.hasEscapeCharacterSequence()) {
			// Format the escape sequence text.
			final String[] sequenceParts = ssm.getEscapeSequence();
			final StringBuilder sequence = new StringBuilder();
			for (final String part: sequenceParts) {
				// e.g. {"58","34"} gives " x58 x34", and the trim below removes the leading space.
				// The modify listener parses this same format back.
				sequence.append(" x").append(part);
			}

			this.escCharSequenceText.setText(sequence.toString().trim());
			
			this.escapeGuardTimeEnableButton.setSelection(ssm.getEscapeSequenceTimeoutEnable());
			this.escCharGuardTimeSpinnerLabel.setEnabled(this.escapeGuardTimeEnableButton.getSelection());
			this.escCharGuardTimeSpinner.setEnabled(this.escapeGuardTimeEnableButton.getSelection());
			this.escCharGuardTimeSpinner.setSelection(ssm.getEscapeSequenceTimeout());
		}
		
		// Get the sleep timeout value.
		final double sleepTimeout = ssm.getSleepTimeout() * 10.0;
		this.sleepTimeoutSpinner.setSelection((int) sleepTimeout);

		// Get the character timeout value.
		final double charTimeout = ssm.getCharacterTimeout() * 10.0;
		this.charTimeoutSpinner.setSelection((int) charTimeout);

		// Get the max retry count.
		final int maxCount = ssm.getMaxRetryCount();
		this.retrySpinner.setSelection(maxCount);

		// Get the max characters value.
		final int maxChar = ssm.getMaxCharacters();
		this.maxCharSpinner.setSelection(maxChar);

		// Get the GID values.
		final Integer gid1 = ssm.getGID1();
		this.gid1Spinner.setSelection(gid1);

		final Integer gid2 = ssm.getGID2();
		this.gid2Spinner.setSelection(gid2);

		final Integer gid3 = ssm.getGID3();
		this.gid3Spinner.setSelection(gid3);

		// Set the dirty file state.
		this.setIsSSMDirty(channel, ssmDirtyState);
		// Uses the state for all SSMs, so save stays enabled when another SSM still has unsaved
		// changes.
		this.saveButton.setEnabled(dirtyState);
		this.revertButton.setEnabled(dirtyState);

		// Disable widgets depending on state.
		this.disableWidgets();
	}

	/**
	 * Populate the ssm channel list with all the ssm details.
	 */
	private void populateSSMList() {
		this.ssmList.removeAll();

		try {
			for (final String ssmChannel : model.getSSMChannels()) {
				// Each item gets a trailing space, so every reader trims it before using the text
				// as a channel.
				this.ssmList.add(ssmChannel.concat(" "));
			}
		} catch (final RBRFatalException | RBRErrorException | RBRWarningException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Set the state of the ssm in the model dirty.
	 */
	private void setDirty() {
		// Set the channel to dirty.
		final String channel = this.selectedSSMDesc.getSerialID();
		this.model.getDirtyModel().setIsSSMDirty(channel, true);

		// Add ability to save and revert changes.
		this.saveButton.setEnabled(true);
		this.revertButton.setEnabled(true);
	}

	/**
	 * Set the state of the dirty ssm.
	 * 
	 * @param channel channel name.
	 * @param dirty   dirty state.
	 */
	private void setIsSSMDirty(final String channel, final boolean dirty) {
		this.model.getDirtyModel().setIsSSMDirty(channel, dirty);
	}
}
