/*
 * Builds a modal dialog where the user picks and configures one kind of simulated instrument, then
 * registers that instrument with RBRManager. Four generation-3 tabs sit directly on the main tab
 * folder, and a legacy tab holds a subfolder with the L2, L1 and MLM tabs. Each tab is also kept
 * in one of four lists, and both the header message and the OK action search these lists in the
 * same fixed order. On OK, the first selected tab supplies a description, the dialog closes, and
 * the description gets a random serial before being registered as a simulated transport.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.RBRManager;

import java.util.ArrayList;
import java.util.Random;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog window for HEM/Logger instruments simulation.
 */
public class SimulateAllInstrumentDialog extends TitleAreaDialog {
	
	private static final Logger LOG = Logger.getLogger(SimulateAllInstrumentDialog.class);
	/**
	 * Seeded from the clock and shared by every instance of the dialog, so serials vary between
	 * runs.
	 */
	private static final Random RANDOM = new Random(System.currentTimeMillis());

	private static final String CONFIGURE_INSTRUMENT_TITLE = Messages.ConfigureSimulatedInstrumentAction_CONFIGURE_INSTRUMENT_TITLE;

	// buttons
	private Button okButton;

	/** Tab where the attributes of the instrument are declared */
	protected TabFolder folder;
	
	/**
	 * The lists are searched in declaration order (l3, l2, l1, mlm), and the first tab reporting
	 * isSelected() wins in both okPressed and updateDialogMessage.
	 */
	private final ArrayList<IL2SimulationTab> l3Tabs = new ArrayList<IL2SimulationTab>();
	private final ArrayList<IL2SimulationTab> l2Tabs = new ArrayList<IL2SimulationTab>();
	private final ArrayList<IL1SimulationTab> l1Tabs = new ArrayList<IL1SimulationTab>();
	private final ArrayList<IMLMSimulationTab> mlmTabs = new ArrayList<IMLMSimulationTab>();

	public SimulateAllInstrumentDialog(final Shell shell) {
		super(shell);
		// Resizable and application-modal, so the rest of the application is blocked until the
		// dialog closes.
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}
	
	/**
	 * Builds the tabs in the subfolder in order: L2 tabs, then L1, then MLM. The subfolder needs
	 * its own listener because the outer folder's listener does not fire when only an inner tab
	 * changes.
	 */
	private void addLegacyTabs(){
		final LegacyInstrumentSimulationTab parent = new LegacyInstrumentSimulationTab(this, folder, SWT.NONE);
		final TabFolder legacyfolder = parent.getSubFolder();
		createLegacyL2Tabs(legacyfolder);
		createLegacyL1Tabs(legacyfolder);
		fillMLMTabs(legacyfolder);
		legacyfolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				updateDialogMessage();
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// Kept in a field so setErrorMessage can enable or disable it.
		this.okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createContents(final Composite parent) {
		final Control control = super.createContents(parent);

		// Sets the window caption; the next line sets the bold title inside the title area.
		getShell().setText(CONFIGURE_INSTRUMENT_TITLE);
		this.setTitle(Messages.SimulateInstrumentDialog_TITLE);

		return control;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		final GridLayout gridLayout = new GridLayout();
		final GridData areaGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridLayout.numColumns = 1;
		area.setLayout(gridLayout);
		this.folder = new TabFolder(area, SWT.NONE);
		this.folder.setLayoutData(areaGD);
		// A null background makes SWT use the folder's default colour.
		this.folder.setBackground(null);

		// Must run after the folder exists, since every tab is created as a child of it. The
		// generation-3 tabs are created first, so index 0 below selects the first of them.
		createTabs();

		this.folder.pack();
		this.folder.setSelection(0);
		this.folder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				updateDialogMessage();
			}
		});
		// JFace builds the dialog area before the button bar, so okButton is still null here; the
		// null check in setErrorMessage covers this first call.
		updateDialogMessage();
		return area;
	}
	
	private void createLegacyL1Tabs(final TabFolder tabFolder){
		// Each tab is filled and then registered, and creation order fixes its position in the
		// subfolder.
		IL1SimulationTab l1Tab = new L1_1060SimulationTab(this, tabFolder, SWT.NONE);
		l1Tab.fillTab();
		l1Tabs.add(l1Tab);
		
		l1Tab = new L1_1050SimulationTab(this, tabFolder, SWT.NONE);
		l1Tab.fillTab();
		l1Tabs.add(l1Tab);
		
		l1Tab = new L1_2050SimulationTab(this, tabFolder, SWT.NONE);
		l1Tab.fillTab();
		l1Tabs.add(l1Tab);
		
		l1Tab = new L1_XRSimulationTab(this, tabFolder, SWT.NONE);
		l1Tab.fillTab();
		l1Tabs.add(l1Tab);
	}
	
	private void createLegacyL2Tabs(final TabFolder tabFolder){
		IL2SimulationTab l2Tab = new SoloSimulationTab(this, tabFolder, SWT.NONE);
		l2Tab.fillTab();
		l2Tabs.add(l2Tab);

		l2Tab = new L2SimulationTab(this, tabFolder, SWT.NONE);
		l2Tab.fillTab();
		l2Tabs.add(l2Tab);

		l2Tab = new SensorSimulationTab(this, tabFolder, SWT.NONE);
		l2Tab.fillTab();
		// This tab lives in the legacy subfolder but is stored in l3Tabs, so it is checked
		// together with the generation-3 tabs.
		l3Tabs.add(l2Tab);
	}

	/**
	 * Overwrites any serial already in the description with a fresh one. A null description
	 * registers nothing and returns false.
	 */
	private boolean createSimulatedInstrument(final HEMDescription mlmID) {
		boolean success = false;
		if(mlmID != null){
			mlmID.setSerialID(Integer.toString(generateSerial()));
			RBRManager.getInstance().addSimulatedMLMTransport(mlmID);
			success = true;
		}
		return success;
	}
	
	/**
	 * Same pattern as above, but the serial is stored under the SERIALNUMBER key instead of
	 * through a setter.
	 */
	private boolean createSimulatedInstrument(final LoggerDescription description) {
		boolean success = false;
		if(description != null){
			description.store(LoggerDescriptionKey.SERIALNUMBER, Integer.toString(generateSerial()));
			RBRManager.getInstance().addSimulatedTransport(description);
			success = true;
		}
		return success;
	}

	private boolean createSimulatedL2Instrument(final L2Description description) {
		boolean success = false;
		if(description != null){
			description.setSerialID(Integer.toString(generateSerial()));
			RBRManager.getInstance().addSimulatedTransport(description);
			success = true;
		}
		return success;
	}

	private void createTabs() {
		fillGen3Tabs();
		addLegacyTabs();
	}

	private void fillGen3Tabs() {
		IL2SimulationTab l3Tab = new Sl3SimulationTab(this, folder, SWT.NONE);
		l3Tab.fillTab();
		l3Tabs.add(l3Tab);
		
		l3Tab = new L3SimulationTab(this, folder, SWT.NONE);
		l3Tab.fillTab();
		l3Tabs.add(l3Tab);

		l3Tab = new BPR3SimulationTab(this, folder, SWT.NONE);
		l3Tab.fillTab();
		l3Tabs.add(l3Tab);

		l3Tab = new Sen3SimulationTab(this, folder, SWT.NONE);
		l3Tab.fillTab();
		l3Tabs.add(l3Tab);
	}

	private void fillMLMTabs(final TabFolder tabFolder) {
		final IMLMSimulationTab mlmTab = new MLMSimulationTab(this, tabFolder, SWT.NONE);
		mlmTab.fillTab();
		mlmTabs.add(mlmTab);	
	}
	
	/**
	 * For example, a draw of 4321 from nextInt(10000), whose range is 0 to 9999, yields 904321.
	 * Each call draws independently.
	 */
	private int generateSerial() {
		// generate serial number between 900000 and 909999
		return (900000 + RANDOM.nextInt(10000));
	}

	/**
	 * Get the absolute position (in pixels) of the center of the active shell
	 * of the application.
	 * 
	 * @return the center point of the active shell
	 */
	public Point getCenterPoint() {
		// Uses whichever shell is active when this is called. For example, bounds x=100 and
		// width=800 give a centre x of 500.
		final Shell parent = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		final Rectangle parentBounds = parent.getBounds();
		return new Point(parentBounds.x + (parentBounds.width / 2), parentBounds.y + (parentBounds.height / 2));
	}

	@Override
	protected Point getInitialLocation(final Point initialSize) {
		final Point center = getCenterPoint();
		// Shifts by half the dialog size to centre it. For example, a centre of (500,400) and a
		// size of (600,300) give a top-left corner of (200,250).
		return new Point(center.x - (initialSize.x / 2), center.y - (initialSize.y / 2));
	}

	@Override
	public void okPressed() {
		LOG.debug("Simulate Instrument pressed. Starting to create the simulated instrument");
		for(IL2SimulationTab tab : l3Tabs){
			if(tab.isSelected()){
				// The description is read before close(), because close() disposes the dialog's
				// widgets.
				final L2Description descriptionL3 = tab.getDescription();
				close();
				createSimulatedL2Instrument(descriptionL3);
				return;
			}
		}
		// Only reached when no tab in l3Tabs is selected. If no tab in any list is selected, the
		// method returns without closing the dialog.
		for(IL2SimulationTab tab : l2Tabs){
			if(tab.isSelected()){
				final L2Description descriptionL2 = tab.getDescription();
				close();
				createSimulatedL2Instrument(descriptionL2);
				return;
			}
		}
		for(IL1SimulationTab tab : l1Tabs){
			if(tab.isSelected()){
				final LoggerDescription description = tab.getDescription();
				close();
				createSimulatedInstrument(description);
				return;
			}
		}
		for(IMLMSimulationTab tab : mlmTabs){
			if(tab.isSelected()){
				final HEMDescription mlmDescription = tab.getDescription();
				close();
				createSimulatedInstrument(mlmDescription);
				return;
			}
		}
	}

	@Override
	public void setErrorMessage(final String newErrorMessage) {
		// A null message enables OK, and any non-null message disables it.
		super.setErrorMessage(newErrorMessage);
		if (okButton != null) {
			okButton.setEnabled(newErrorMessage == null);
		}
	}

	/**
	 * Uses the same search order as okPressed, so the message shown always belongs to the tab that
	 * OK would act on.
	 */
	private void updateDialogMessage() {
		for(IL2SimulationTab tab : l3Tabs){
			if(tab.isSelected()){
				setMessage(tab.getTitleMessage());
				setErrorMessage(tab.getErrorMessage());
				return;
			}
		}
		for(IL2SimulationTab tab : l2Tabs){
			if(tab.isSelected()){
				setMessage(tab.getTitleMessage());
				setErrorMessage(tab.getErrorMessage());
				return;
			}
		}
		for(IL1SimulationTab tab : l1Tabs){
			if(tab.isSelected()){
				setMessage(tab.getTitleMessage());
				setErrorMessage(tab.getErrorMessage());
				return;
			}
		}
		for(IMLMSimulationTab tab : mlmTabs){
			if(tab.isSelected()){
				setMessage(tab.getTitleMessage());
				setErrorMessage(tab.getErrorMessage());
				return;
			}
		}	
	}

}
