/*
 * Lets the user fetch, edit, load, save and send a metadata table for one channel of the
 * instrument, run that channel's sensor configuration, and take a single sample of all channels.
 * Each button handler runs on the UI thread: it disables the controls and starts a worker thread.
 * The retrieve, send and configure workers call a start method on the instrument, then poll
 * hasMetaTableActionCompleted once a second, pushing getMetaTableStatus into the status read-out
 * through Display.asyncExec, and finally set the controls back. The shared checkState flag is
 * false while a worker runs, so update() skips its instrument state query then. prevState records
 * a logging or erasing state, so update() can lock the page and unlock it once the instrument
 * leaves that state.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class InstrumentGenericSerialCardPage extends RBRInstrumentFormPage implements IPropertyChangeListener {
	
	private static final Logger LOG = Logger.getLogger(InstrumentGenericSerialCardPage.class);

	private static final String GENERIC_CARD_COMBO_LABEL = Messages.InstrumentGenericSerialCardPage_GENERIC_CARD_COMBO_LABEL;
	private static final String NO_GENERIC_CARD = Messages.InstrumentGenericSerialCardPage_NO_GENERIC_CARD;
	private static final String GET_TABLE_BUTTON = Messages.InstrumentGenericSerialCardPage_GET_TABLE_BUTTON;
	private static final String GET_TABLE_FAILED = Messages.InstrumentGenericSerialCardPage_GET_TABLE_FAILED;
	
	private static final String CONFIGURE_SENSOR_BUTTON = Messages.InstrumentGenericSerialCardPage_CONFIGURE_SENSOR_BUTTON;
	private static final String CONFIGURE_SENSOR_FAILED = Messages.InstrumentGenericSerialCardPage_CONFIGURE_SENSOR_FAILED;
	private static final String FILE_OPEN = Messages.InstrumentGenericSerialCardPage_FILE_OPEN_MENU;
	private static final String FILE_OPEN_BUTTON = Messages.InstrumentGenericSerialCardPage_FILE_OPEN_BUTTON;
	private static final String SEND_TABLE_BUTTON = Messages.InstrumentGenericSerialCardPage_SEND_TABLE_BUTTON;
	private static final String SEND_TABLE_FAILED = Messages.InstrumentGenericSerialCardPage_SEND_TABLE_FAILED;
	
	private static final String FILE_SAVE_BUTTON = Messages.InstrumentGenericSerialCardPage_FILE_SAVE_BUTTON;
	
	private static final String CLEAR_EDITOR_BUTTON = Messages.InstrumentGenericSerialCardPage_CLEAR_EDITOR_BUTTON;
	private static final String TEST_GROUP_LABEL = Messages.InstrumentGenericSerialCardPage_TEST_GROUP_LABEL;
	private static final String SAMPLE_LOGGER_LABEL = Messages.InstrumentGenericSerialCardPage_SAMPLE_LOGGER_LABEL;
	private static final String SAMPLE_LOGGER_FAILED = Messages.InstrumentGenericSerialCardPage_SAMPLE_LOGGER_FAILED;
	private static final String META_TABLE_GROUP_LABEL = Messages.InstrumentGenericSerialCardPage_META_TABLE_GROUP_LABEL;

	/**
	 * A display-owned system colour, shared by every group and composite on the page; SWT system
	 * colours are not disposed by their users.
	 */
	protected static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

	private Section mainSection;

	private Composite parent;
	
	private Combo genericChannelNumbers;
	private Text metaTableEditor;
	private Text statusReadOut;
	
	private Button getMetaTable;
	private Button openTableFile;
	private Button sendTable;
	private Button configureSensor;
	private Button saveTableToFile;
	private Button sampleData;
	private Button clearReadOut;
	
	/**
	 * Each of these four fields holds the most recently started worker of its kind and is replaced
	 * on each button press.
	 */
	private RetrieveTableThread retrieveTableThread;
	private SendTableThread sendTableThread;
	private ConfigureTableThread configureThread;
	private SampleThread sampleThread;

	/**
	 * Last locking state (logging, not yet logging, erasing, profile logging) seen by
	 * createFormContent or update(); null until one is seen. update() uses it to detect the change
	 * from locked to unlocked.
	 */
	private RBRInstrumentState prevState;
	
	/**
	 * Written by the worker threads and read by update(): false from the start of a worker's run
	 * until after its try/catch ends.
	 */
	private boolean checkState = true;
	
	/**
	 * Reads the metadata table of one channel off the UI thread, streaming progress text into the
	 * status read-out.
	 */
	class RetrieveTableThread extends Thread {
		/**
		 * Holds status text while polling, then the table itself; the queued lambdas read this
		 * field when they run on the UI thread, so they show whatever it holds at that moment.
		 */
		String table;
		Integer channel;

		public RetrieveTableThread(Integer chan) {
			channel= chan;
		}

		public void run() {

			// update() skips its state query while this is false; it is set back to true after the
			// try/catch on both the success path and the caught-exception paths.
			checkState = false;
			try {
				LOG.error("_____________ Starting retrieve thread (Should be new thread)");
				instrument.startMetaTableRetrieval(channel);
				// One-second poll; an interrupt during the sleep is only logged, and the loop goes
				// on until the instrument reports completion.
				while (!instrument.hasMetaTableActionCompleted()) {
					table = instrument.getMetaTableStatus();
					Display.getDefault().asyncExec(() -> {
						statusReadOut.setText(table);
						statusReadOut.setSelection(table.length());
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						LOG.error(e.getMessage());
					}
				}
				// A final status read, so the read-out shows the finishing message even when the
				// action completed before the first poll.
				table = instrument.getMetaTableStatus();
				Display.getDefault().asyncExec(() -> {
					statusReadOut.setText(table);
					statusReadOut.setSelection(table.length());
				});
				
				// A null table re-enables the buttons with send and save off, as the catch blocks do.
				table = instrument.getMetaTable();
				// On success the editor gets the table and every control is enabled, including
				// send and save. Setting the text first fires the modify listener while the editor
				// is still read-only, which turns send and save off, so they are switched on
				// explicitly afterward.
				if (table != null) {	
					Display.getDefault().asyncExec(() -> {
						metaTableEditor.setText(table);
						statusReadOut.setSelection(table.length());

						metaTableEditor.setEditable(true);
						getMetaTable.setEnabled(true);
						sendTable.setEnabled(true);
						configureSensor.setEnabled(true);
						openTableFile.setEnabled(true);
						saveTableToFile.setEnabled(true);
						sampleData.setEnabled(true);
					});
					LOG.error("\n" + table);
				} else {
					Display.getDefault().asyncExec(() -> {
						metaTableEditor.setEditable(true);
						getMetaTable.setEnabled(true);
						sendTable.setEnabled(false);
						configureSensor.setEnabled(true);
						openTableFile.setEnabled(true);
						saveTableToFile.setEnabled(false);
						sampleData.setEnabled(true);
					});
				}
			} catch (NumberFormatException e) {
				LOG.error(e.getMessage());
				Display.getDefault().asyncExec(() -> {
					statusReadOut.setText(GET_TABLE_FAILED);
					statusReadOut.setSelection(statusReadOut.getText().length());
					
					metaTableEditor.setEditable(true);
					getMetaTable.setEnabled(true);
					sendTable.setEnabled(false);
					configureSensor.setEnabled(true);
					openTableFile.setEnabled(true);
					saveTableToFile.setEnabled(false);
					sampleData.setEnabled(true);
				});
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
				Display.getDefault().asyncExec(() -> {
					statusReadOut.setText(GET_TABLE_FAILED);
					statusReadOut.setSelection(statusReadOut.getText().length());

					metaTableEditor.setEditable(true);
					getMetaTable.setEnabled(true);
					sendTable.setEnabled(false);
					configureSensor.setEnabled(true);
					openTableFile.setEnabled(true);
					saveTableToFile.setEnabled(false);
					sampleData.setEnabled(true);
					});
			}
			checkState = true;
		}
	}

	/**
	 * Stores the given table text on the given channel, reporting progress in the status read-out.
	 */
	class SendTableThread extends Thread {
		String table;
		Integer channel;
		
		public SendTableThread(String tab, Integer chan) {
			channel= chan;
			table= tab;
		}
		
		public void run() {
			checkState = false;
			try {
				// Ensures a trailing newline, e.g. "a\nb" becomes "a\nb\n". The text must be
				// non-empty; the send button is enabled by the editor's modify listener only when
				// the text has length above zero.
				if (table.charAt(table.length()-1) != '\n') table = table + "\n";
				instrument.startMetaTableStore(table, channel);
				while (!instrument.hasMetaTableActionCompleted()) {
					// From here the field holds status text; the table was already handed to
					// startMetaTableStore.
					table = instrument.getMetaTableStatus();
					Display.getDefault().asyncExec(() -> {
						statusReadOut.setText(table);
						statusReadOut.setSelection(table.length());
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						LOG.error(e.getMessage());
					}
				}
				// After completion the editor is editable again, but send and save stay off until
				// the user edits the text.
				table = instrument.getMetaTableStatus();
				Display.getDefault().asyncExec(() -> {
					statusReadOut.setText(table);
					statusReadOut.setSelection(table.length());

					metaTableEditor.setEditable(true);
					getMetaTable.setEnabled(true);
					sendTable.setEnabled(false);
					configureSensor.setEnabled(true);
					openTableFile.setEnabled(true);
					saveTableToFile.setEnabled(false);
					sampleData.setEnabled(true);
				});
			} catch (NumberFormatException e) {
				LOG.error(e.getMessage());
				Display.getDefault().asyncExec(() -> {
					statusReadOut.setText(SEND_TABLE_FAILED);
					statusReadOut.setSelection(statusReadOut.getText().length());
					
					metaTableEditor.setEditable(true);
					getMetaTable.setEnabled(true);
					sendTable.setEnabled(false);
					configureSensor.setEnabled(true);
					openTableFile.setEnabled(true);
					saveTableToFile.setEnabled(false);
					sampleData.setEnabled(true);
				});
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
				Display.getDefault().asyncExec(() -> {
					statusReadOut.setText(SEND_TABLE_FAILED);
					statusReadOut.setSelection(statusReadOut.getText().length());

					metaTableEditor.setEditable(true);
					getMetaTable.setEnabled(true);
					sendTable.setEnabled(false);
					configureSensor.setEnabled(true);
					openTableFile.setEnabled(true);
					saveTableToFile.setEnabled(false);
					sampleData.setEnabled(true);
				});
			}
			checkState = true;
		}
		
	}

	/**
	 * Runs the instrument's sensor configuration for one channel, polling status the same way as
	 * the retrieve and send workers.
	 */
	class ConfigureTableThread extends Thread {
		String status;
		Integer channel;

		public ConfigureTableThread(Integer chan) {
			channel= chan;
		}

		public void run() {

			checkState = false;
			try {
				instrument.startMetaTableSensorConfiguration(channel);
				while (!instrument.hasMetaTableActionCompleted()) {
					status = instrument.getMetaTableStatus();
					Display.getDefault().asyncExec(() -> {
						statusReadOut.setText(status);
						statusReadOut.setSelection(status.length());
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						LOG.error(e.getMessage());
					}
				}
				// One last status read after completion, so the read-out shows the final message
				// even if the action completed before the first poll.
				status = instrument.getMetaTableStatus();
				// A null final status queues no UI update.
				if (status != null) {
					Display.getDefault().asyncExec(() -> {
						statusReadOut.setText(status);
						statusReadOut.setSelection(status.length());
						
						metaTableEditor.setEditable(true);
						getMetaTable.setEnabled(true);
						sendTable.setEnabled(false);
						configureSensor.setEnabled(true);
						openTableFile.setEnabled(true);
						saveTableToFile.setEnabled(false);
						sampleData.setEnabled(true);
					});
				}
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
				Display.getDefault().asyncExec(() -> {
					statusReadOut.setText(CONFIGURE_SENSOR_FAILED);
					statusReadOut.setSelection(statusReadOut.getText().length());
					
					metaTableEditor.setEditable(true);
					getMetaTable.setEnabled(true);
					sendTable.setEnabled(false);
					configureSensor.setEnabled(true);
					openTableFile.setEnabled(true);
					saveTableToFile.setEnabled(false);
					sampleData.setEnabled(true);
				});
			}
			checkState = true;
		}
	}

	
	/**
	 * Takes one sample of all channels and appends it as one line to the status read-out instead
	 * of replacing the text.
	 */
	class SampleThread extends Thread {
		Object[] result;
		String sample;
		
		public SampleThread() {			
		}
		
		public void run() {
			checkState = false;
			try {
				// Element 0 is read as a timestamp string; the remaining elements are the channel
				// values.
				result = instrument.getSampleAllChannels();

				// The cast requires element 0 to be a String; text that is not a long goes to the
				// NumberFormatException branch.
				long date = Long.parseLong((String)result[0]);
				sample = TimeUtils.formatInstantWithOffset(date, 0.0) + ":      ";
				// Each value is followed by two spaces, e.g. result {"1000", 1.5, 2.0} gives the
				// formatted time, a colon and six spaces, then "1.5  2.0  ".
				for (int i = 1; i < result.length; i++) {
					sample = "" + sample + result[i] + "  ";
				}

				Display.getDefault().asyncExec(() -> {
					// Appends with CRLF, so repeated samples build up a log in the read-out.
					statusReadOut.setText(statusReadOut.getText() + sample + "\r\n");
					statusReadOut.setSelection(statusReadOut.getText().length());

					metaTableEditor.setEditable(true);
					getMetaTable.setEnabled(true);
					sendTable.setEnabled(false);
					configureSensor.setEnabled(true);
					openTableFile.setEnabled(true);
					saveTableToFile.setEnabled(false);
				});
			} catch (NumberFormatException | RBRInstrumentException e) {
				LOG.error(e.getMessage());
				Display.getDefault().asyncExec(() -> {
					statusReadOut.setText(SAMPLE_LOGGER_FAILED);
					statusReadOut.setSelection(statusReadOut.getText().length());

					metaTableEditor.setEditable(true);
					getMetaTable.setEnabled(true);
					sendTable.setEnabled(false);
					configureSensor.setEnabled(true);
					openTableFile.setEnabled(true);
					saveTableToFile.setEnabled(false);
				});
			}
			checkState = true;
		}
		
	}

	
	/**
	 * The instrument model goes to the superclass, which provides the instrument field used
	 * throughout this page.
	 */
	public InstrumentGenericSerialCardPage(FormEditor editor, String id, String title, ClientLoggerModel instrument) {
		super(editor, id, title, instrument);
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		final ScrolledForm form = managedForm.getForm();
		final FormToolkit formToolkit = managedForm.getToolkit();

		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		mainSection = formToolkit.createSection(form.getBody(), Section.NO_TITLE);
		GridData gd_mainSection = new GridData(SWT.FILL, SWT.FILL, true, true);
		mainSection.setLayoutData(gd_mainSection);

		parent = formToolkit.createComposite(mainSection);
		mainSection.setClient(parent);

		// Overall organization is as a 2 column grid
		GridLayout overallGridLayout = new GridLayout();
		overallGridLayout.makeColumnsEqualWidth = false;
		// Column one holds the metadata group and, on the next row, the test group; column two
		// holds the table display, which spans 10 rows.
		overallGridLayout.numColumns = 2;
		overallGridLayout.verticalSpacing = 5;
		parent.setLayout(overallGridLayout);

		Group metaTableGroup = new Group(parent, SWT.NONE);
		metaTableGroup.setText(META_TABLE_GROUP_LABEL);
		GridData metaTableGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
		metaTableGroup.setLayoutData(metaTableGD);
		GridLayout metaTableGL = new GridLayout();
		metaTableGL.numColumns = 2;
		metaTableGL.makeColumnsEqualWidth = false;
		metaTableGroup.setLayout(metaTableGL);
		metaTableGroup.setBackground(WHITE);
		
		// combo box to select generic card
		Label channelNumberLabel = new Label(metaTableGroup, SWT.NONE);
		channelNumberLabel.setText(GENERIC_CARD_COMBO_LABEL);
		channelNumberLabel.setBackground(WHITE);

		genericChannelNumbers = new Combo(metaTableGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData chanNumGD = new GridData();

		// Populate combo box with the available generic cards
		MeasuredChannel[] measuredChannels = null;
		try {
			// If this fails, measuredChannels stays null, and the loop below adds nothing, leaving
			// only the no-card entry.
			measuredChannels = instrument.getInstrumentChannels();
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
		
		// identify generic cards and assign channel numbers
		ArrayList<Integer> genericCardsList = new ArrayList<Integer>();
		for (int i = 0; measuredChannels != null && i < measuredChannels.length; i++) {
			if (measuredChannels[i].getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {
				// Combo items are 1-based channel positions, e.g. generic channels at array
				// indices 0 and 2 give items "1" and "3".
				genericCardsList.add(i+1);
			}
		}

		// Populate combo box with available channel numbers, and adjust box size accordingly
		if (genericCardsList.size() > 0) {
			for (int i = 0; i < genericCardsList.size(); i++) {
				genericChannelNumbers.add(genericCardsList.get(i).toString());
			}
			chanNumGD.widthHint = 50;
		} else {
			genericChannelNumbers.add(NO_GENERIC_CARD);
			chanNumGD.widthHint = 150;
		}
		// Item 0 exists in both branches, so the read-only combo always starts with a selection.
		genericChannelNumbers.setText(genericChannelNumbers.getItem(0));
		genericChannelNumbers.setLayoutData(chanNumGD);

		getMetaTable = new Button(metaTableGroup, SWT.PUSH);
		getMetaTable.setText(GET_TABLE_BUTTON);
		getMetaTable.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				getMetaTable.setEnabled(false);
				configureSensor.setEnabled(false);
				sendTable.setEnabled(false);
				saveTableToFile.setEnabled(false);
				sampleData.setEnabled(false);
				
				openTableFile.setEnabled(false);
				metaTableEditor.setEditable(false);

				metaTableEditor.update();
				metaTableEditor.redraw();
				
				// The read-only combo holds only the listed items, and this button is disabled
				// when the no-card entry is shown, so parseInt here sees a channel number.
				Integer channel = Integer.parseInt(genericChannelNumbers.getText());

				LOG.error("_____________ Starting retrieve thread from this thread");
				retrieveTableThread = new RetrieveTableThread(channel);
				retrieveTableThread.start();
			}
		});
		// With no generic card, the channel-dependent buttons (get, configure, open) start
		// disabled.
		if (genericChannelNumbers.getText().equals(NO_GENERIC_CARD)) {
			getMetaTable.setEnabled(false);
		}

		// empty cell so the configure button lines up under the get table button
		new Label(metaTableGroup, SWT.NONE);
		configureSensor = new Button(metaTableGroup, SWT.PUSH);
		configureSensor.setText(CONFIGURE_SENSOR_BUTTON);
		configureSensor.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				configureSensor.setEnabled(false);
				getMetaTable.setEnabled(false);
				sendTable.setEnabled(false);
				openTableFile.setEnabled(false);
				saveTableToFile.setEnabled(false);
				sampleData.setEnabled(false);
				
				metaTableEditor.setEditable(false);

				metaTableEditor.update();
				metaTableEditor.redraw();
				
				Integer channel = Integer.parseInt(genericChannelNumbers.getText());

				configureThread = new ConfigureTableThread(channel);
				configureThread.start();
			}
		});
		if (genericChannelNumbers.getText().equals(NO_GENERIC_CARD)) {
			configureSensor.setEnabled(false);
		}

		Composite tableDisplay= new Composite(parent, SWT.NONE);
		// One column wide, spanning 10 rows of the outer grid beside the metadata and test groups.
		GridData tableDisplayGD = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 10);
		tableDisplay.setLayoutData(tableDisplayGD);
		GridLayout tableDisplayGL = new GridLayout();
		tableDisplayGL.numColumns = 4;
		tableDisplayGL.makeColumnsEqualWidth = false;
		tableDisplay.setLayout(tableDisplayGL);
		tableDisplay.setBackground(WHITE);

		metaTableEditor = new Text(tableDisplay, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData readOutGD = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 10);
		metaTableEditor.setLayoutData(readOutGD);
		// Send and save are enabled only when the editor is editable and non-empty. Text set by
		// code fires this listener too, so clearing the editor or filling it while read-only turns
		// both off.
		metaTableEditor.addModifyListener(e -> {
			if (metaTableEditor.getEditable() &&
					metaTableEditor.getText().length() > 0) {
				sendTable.setEnabled(true);
				saveTableToFile.setEnabled(true);
			} else {
				sendTable.setEnabled(false);
				saveTableToFile.setEnabled(false);
			}
		});
		
		openTableFile = new Button(tableDisplay, SWT.PUSH);
		openTableFile.setText(FILE_OPEN_BUTTON);
		openTableFile.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {

				FileDialog dialog =
						new FileDialog(PlatformUI.getWorkbench()
								.getModalDialogShellProvider().getShell(), SWT.OPEN);
				dialog.setText(FILE_OPEN);
				dialog.setFilterPath(RBRPreferences.getLastDataDirectory());

				// Only files with the RTEXT_EU extension are listed.
				dialog.setFilterExtensions(new String[]{"*." + RBRFileTypeID.RTEXT_EU.getExtension()});
				String path = dialog.open();
				// Cancelling the dialog (null path) empties the editor; choosing a file also
				// remembers its directory for the next dialog.
				if (path != null) {
					RBRPreferences.setLastDataDirectory(dialog.getFilterPath());
					
					String contents;
					try {
						// The file is read as UTF-8; on a read error the editor keeps its previous
						// text.
						contents = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
						metaTableEditor.setText(contents);
					} catch (FileNotFoundException fne) {
						LOG.error(fne.getMessage());
					} catch (IOException ioe) {
						LOG.error(ioe.getMessage());
					}
				} else {
					metaTableEditor.setText("");
				}
				// Whatever happened above, the editor ends editable with save enabled.
				metaTableEditor.setEditable(true);
				saveTableToFile.setEnabled(true);
			}
		});
		if (genericChannelNumbers.getText().equals(NO_GENERIC_CARD)) {
			openTableFile.setEnabled(false);
		}


		sendTable = new Button(tableDisplay, SWT.PUSH);
		sendTable.setText(SEND_TABLE_BUTTON);
		sendTable.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {

				getMetaTable.setEnabled(false);
				configureSensor.setEnabled(false);
				sendTable.setEnabled(false);
				openTableFile.setEnabled(false);
				sampleData.setEnabled(false);
				saveTableToFile.setEnabled(false);
				
				metaTableEditor.setEditable(false);
				// The text is captured here on the UI thread, before the worker starts, so the
				// worker never reads the widget.
				String table = metaTableEditor.getText();

				metaTableEditor.update();
				metaTableEditor.redraw();
				
				Integer channel = Integer.parseInt(genericChannelNumbers.getText());

				sendTableThread = new SendTableThread(table, channel);
				sendTableThread.start();
			}
		});
		// Send starts disabled; the modify listener enables it once the editor holds text.
		sendTable.setEnabled(false);

		saveTableToFile = new Button(tableDisplay, SWT.PUSH);
		saveTableToFile.setText(FILE_SAVE_BUTTON);
		saveTableToFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String fileName = metaTableEditor.getText();
				
				// The suggested name comes from the first <...> on one line of the table, e.g.
				// "<CT100>" gives "CT100 - Metatable.txt". The match is greedy, so "<a><b>" gives
				// "a><b".
				String expr = "<(.*)>";
				Pattern pattern = Pattern.compile(expr);
				Matcher matcher = pattern.matcher(fileName);
				if (matcher.find()) {
					fileName = matcher.group(1) + " - Metatable.txt";
				} else {
					fileName = "_Metatable.txt";
				}
				String path = RBRPreferences.getLastDataDirectory();

				// The user picks the final name, starting from the last data directory; a null
				// result skips the write.
				fileName = FileUtilities.getFileNameFromUser(RBRFileTypeID.RTEXT_EU, fileName, path);
				if (fileName != null) {
					try {
						// Writes the current editor text encoded as ISO-8859-1.
						Files.write(Paths.get(fileName), metaTableEditor.getText().getBytes(StandardCharsets.ISO_8859_1));
					} catch (IOException ex) {
						LOG.error(ex.getMessage());
					}
				}
			}
		});
		saveTableToFile.setEnabled(false);

		clearReadOut = new Button(tableDisplay, SWT.PUSH);
		clearReadOut.setText(CLEAR_EDITOR_BUTTON);
		GridData clearGD = new GridData(SWT.RIGHT, SWT.FILL, true, false);
		clearReadOut.setLayoutData(clearGD);
		clearReadOut.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// Clears only the editor, not the status read-out; the modify listener then
				// disables send and save.
				metaTableEditor.setText("");
			}
		});

		Composite statusComposite= new Composite(tableDisplay, SWT.NONE);
		// Spans all four columns of the table display, below the editor and its button row.
		GridData statusCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false, 4, 10);
		statusComposite.setLayoutData(statusCompositeGD);
		GridLayout statusCompositeGL = new GridLayout();
		statusCompositeGL.numColumns = 1;
		statusCompositeGL.makeColumnsEqualWidth = false;
		statusComposite.setLayout(statusCompositeGL);
		statusComposite.setBackground(WHITE);
		
		statusReadOut = new Text(statusComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData statusReadOutGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		statusReadOutGD.heightHint = 50;
		statusReadOut.setLayoutData(statusReadOutGD);
		// Read-only for the user; only the worker threads write to it.
		statusReadOut.setEditable(false);

		Group testTableGroup = new Group(parent, SWT.NONE);
		testTableGroup.setText(TEST_GROUP_LABEL);
		GridData testTableGD = new GridData(SWT.LEFT, SWT.TOP, false, true);
		testTableGroup.setLayoutData(testTableGD);
		GridLayout testTableGL = new GridLayout();
		testTableGL.numColumns = 2;
		testTableGL.makeColumnsEqualWidth = false;
		testTableGroup.setLayout(testTableGL);
		testTableGroup.setBackground(WHITE);

		sampleData = new Button(testTableGroup, SWT.PUSH);
		sampleData.setText(SAMPLE_LOGGER_LABEL);
		sampleData.addSelectionListener(new SelectionAdapter() {

			// Unlike the other handlers, this one disables nothing before the sample thread
			// starts.
			public void widgetSelected(SelectionEvent e) {
				sampleThread = new SampleThread();
				sampleThread.start();
			}
		});
		
		
		// If the instrument is already logging, waiting to log, erasing memory or logging a
		// profile, the page opens locked, with prevState set so update() can unlock it later.
		try {
			final RBRInstrumentState state = instrument.getInstrumentState();
			if (state == RBRInstrumentState.STATE_LOGGING
					|| state == RBRInstrumentState.STATE_NOT_YET_LOGGING
					|| state == RBRInstrumentState.STATE_ERASING_MEMORY
					|| state == RBRInstrumentState.STATE_LOGGING_PROFILE) {
				
				prevState = state;
				getMetaTable.setEnabled(false);
				openTableFile.setEnabled(false);
				sendTable.setEnabled(false);
				configureSensor.setEnabled(false);
				saveTableToFile.setEnabled(false);
				sampleData.setEnabled(false);
				
				genericChannelNumbers.setEnabled(false);
				metaTableEditor.setEnabled(false);
			}
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	
	}
	
	@Override
	protected void update() {
		if (!isActive()) {
			return;
		}
		try {
			if (checkState) {
				final RBRInstrumentState state = instrument.getInstrumentState();
				
				Display.getDefault().asyncExec(() -> {
					// The queued lambda can run after the page's widgets are gone, so it bails out
					// then.
					if (parent.isDisposed()) {
						return;
					}
					if (state == RBRInstrumentState.STATE_LOGGING
							|| state == RBRInstrumentState.STATE_NOT_YET_LOGGING
							|| state == RBRInstrumentState.STATE_ERASING_MEMORY
							|| state == RBRInstrumentState.STATE_LOGGING_PROFILE) {
						prevState = state;
						getMetaTable.setEnabled(false);
						openTableFile.setEnabled(false);
						sendTable.setEnabled(false);
						configureSensor.setEnabled(false);
						saveTableToFile.setEnabled(false);
						sampleData.setEnabled(false);
						
						genericChannelNumbers.setEnabled(false);
						metaTableEditor.setEnabled(false);
						
					} else if (prevState == RBRInstrumentState.STATE_LOGGING
							|| prevState == RBRInstrumentState.STATE_NOT_YET_LOGGING
							|| prevState == RBRInstrumentState.STATE_ERASING_MEMORY
							|| prevState == RBRInstrumentState.STATE_LOGGING_PROFILE) {
						
						prevState = state;
						getMetaTable.setEnabled(true);
						openTableFile.setEnabled(true);
						sendTable.setEnabled(false);
						configureSensor.setEnabled(true);
						saveTableToFile.setEnabled(false);
						sampleData.setEnabled(true);
						
						genericChannelNumbers.setEnabled(true);
						metaTableEditor.setEnabled(true);
					}
				});
				}
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	protected void populate() {
	}

	@Override
	public void propertyChange(PropertyChangeEvent arg0) {
	}
}
