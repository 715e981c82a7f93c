/*
 * Extends the logger download page with a factory-only group of mutually exclusive radio buttons
 * that choose a calibration mode: normal, temperature, three pressure variants, conductivity or
 * radiometer. Where a mode needs more detail it is paired with a combo for the bath, the Mensor
 * source or the conductivity type. The group is built only when the Mensor database connection
 * opens; otherwise every widget field stays null, which is why the later methods test for null.
 * Every radio selection goes through one shared listener that enables the matching combo and calls
 * update(). At download time getDownloadProperties copies the selections into the inherited
 * properties and marks them as a factory download, while isDownloadable holds back a temperature
 * calibration until a real bath is chosen.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.editor.FormEditor;

public class FactoryDownloadPage extends L2DownloadPage {

	/**
	 * Shared by every radio button, so any selection change recomputes the enabled state of all
	 * three combos at once; the result depends only on the current selections, so repeated calls
	 * give the same state.
	 */
	private class CalibrationSelectionListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(final SelectionEvent ev) {
			tcalBathCombo.setEnabled(tcalButton.getSelection());
			// One Mensor combo serves all three pressure modes, so it stays enabled when any of
			// them is selected.
			pcalMensorCombo.setEnabled(pcalButton.getSelection() || pcalDeepButton.getSelection() || pcalDWButton.getSelection());
			ccalCombo.setEnabled(ccalButton.getSelection());
			
			update();
		}
	}
	
	/**
	 * Mensor sources kept in the same order as the serials placed in the Mensor combo, so a combo
	 * index picks the matching source; it is empty when no Mensor source exists or the group was
	 * not built.
	 */
	private final ArrayList<PcalSource> pcalsource = new ArrayList<>();
	private final CalibrationSelectionListener calibrationSelectionListener = new CalibrationSelectionListener();

	private static final String CCAL_LINEARITY = "Linearity";
	private static final String CCAL_FULL = "Full";

	private Combo tcalBathCombo;
	private Button tcalButton;
						
	private Button pcalButton;
	private Combo pcalMensorCombo;
	private Button pcalDeepButton;
	private Button pcalDWButton;
	
	private Button ccalButton;
	private Combo ccalCombo;
	
	private Button radiometerButton;
	
	/**
	 * Creates an instance of the FactoryDownloadPage class
	 * @param editor the form editor
	 * @param id		String ID
	 * @param title	String Title
	 * @param instrument  the instrument
	 */
	public FactoryDownloadPage(final FormEditor editor, final String id, final String title, final ClientL2Model instrument) {
		super(editor, id, title, instrument);
	}
	
	@Override
	protected void createApplicationModeSection(final Composite parent) {
		final MensorDatabaseManager manager = new MensorDatabaseManager(false);
		
		if (!manager.isConnectionOpen()) {
			//There is no database, don't create this panel
			return;
		}
		
		final Group mainComposite = new Group(parent, SWT.NONE);
		final GridData mainCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		mainComposite.setLayoutData(mainCompositeGD);

		// Two columns: radio buttons on the left, their combos on the right.
		final GridLayout mainCompositeGL = new GridLayout(2, false);
		mainComposite.setLayout(mainCompositeGL);
		
		mainComposite.setText("Factory download options");

		// Default choice, so a plain download with no calibration flags is the starting state; the
		// radio buttons share this group, so selecting one clears the others.
		final Button none = new Button(mainComposite, SWT.RADIO);
		none.setText("Normal");
		none.addSelectionListener(calibrationSelectionListener);
		none.setSelection(true);

		//Label to take up left panel space!
		new Label(mainComposite, SWT.NONE);

		pcalButton = new Button(mainComposite, SWT.RADIO);
		pcalButton.setText("Pressure calibration (Mensor)");
		pcalButton.addSelectionListener(calibrationSelectionListener);
		pcalMensorCombo = new Combo(mainComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		
		final PcalSource[] sources = manager.getSources();
		final ArrayList<String> options = new ArrayList<>();

		// Keeps only sources whose manufacturer starts with mensor in any case, and only the first
		// source per serial; for example sources Mensor/S1, MENSOR Inc/S1 and Paros/S2 yield one
		// combo item S1 and one stored source.
		for (PcalSource source : sources) {
			if (source.getManufacturer().toLowerCase(Locale.ROOT).startsWith("mensor") && !options.contains(source.getSerial())) {
				pcalsource.add(source);
				options.add(source.getSerial());
			}
		}
		
		// With no Mensor source the combo shows a single NA item and pcalsource stays empty, which
		// getDownloadProperties turns into a null source.
		pcalMensorCombo.setItems(!options.isEmpty() ? options.toArray(new String[options.size()]) : new String[]{"NA"});
		pcalMensorCombo.setText(pcalMensorCombo.getItem(0));
		pcalMensorCombo.setEnabled(false); //Disabled until a pressure calibration is selected
		// Spans three rows so the one combo sits beside the Mensor, Paros + mensor and Deadweight
		// buttons.
		pcalMensorCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));
		
		pcalDeepButton = new Button(mainComposite, SWT.RADIO);
		pcalDeepButton.setText("Pressure calibration (Paros + mensor)");
		pcalDeepButton.addSelectionListener(calibrationSelectionListener);
		
		pcalDWButton = new Button(mainComposite, SWT.RADIO);
		pcalDWButton.setText("Pressure calibration (Deadweight)");
		pcalDWButton.addSelectionListener(calibrationSelectionListener);

		tcalButton = new Button(mainComposite, SWT.RADIO);
		tcalButton.setText("Temperature calibration");
		tcalButton.addSelectionListener(calibrationSelectionListener);
				
		tcalBathCombo = new Combo(mainComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The first item n/a means no bath; isDownloadable refuses a temperature calibration while
		// it is selected.
		tcalBathCombo.setItems(new String[] {"n/a", "Bath1", "Bath2", "Bath3", "Bath4"});
		tcalBathCombo.setText(tcalBathCombo.getItem(0));
		tcalBathCombo.setEnabled(tcalButton.getSelection());
		// Each bath change calls update(), just as a radio change does.
		tcalBathCombo.addModifyListener((e) -> update());
		
		ccalButton = new Button(mainComposite, SWT.RADIO);
		ccalButton.setText("Conductivity calibration");
		ccalButton.addSelectionListener(calibrationSelectionListener);

		ccalCombo = new Combo(mainComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Full is added first and selected, so conductivity calibration defaults to the full type.
		ccalCombo.add(CCAL_FULL);
		ccalCombo.add(CCAL_LINEARITY);
		ccalCombo.select(0);
		ccalCombo.setEnabled(false);
				
		radiometerButton = new Button(mainComposite, SWT.RADIO);
		radiometerButton.setText("Radiometer calibration");
		radiometerButton.addSelectionListener(calibrationSelectionListener);
		
		// For instruments reporting the CALBIN00 data format every option is disabled, leaving
		// Normal selected and no calibration choosable.
		if (L2DataFormat.CALBIN00.equals(instrument.getDataFormat())) {
			none.setEnabled(false);
			tcalButton.setEnabled(false);
			pcalButton.setEnabled(false);
			pcalDWButton.setEnabled(false);
			pcalDeepButton.setEnabled(false);
			ccalButton.setEnabled(false);
			radiometerButton.setEnabled(false);
		}
		
		// On Windows the whole group, including every child control, gets the white background.
		if (RuntimeOptions.isWindows()) {
			setBackground(mainComposite, WHITE);
		}	
	}

	@Override
	protected DownloadProperties getDownloadProperties() throws RBRInstrumentException {		
		// Starts from the properties the base page builds and adds only the factory flags.
		final DownloadProperties properties = super.getDownloadProperties();
				
		// Each check tests for null because the widgets do not exist when no database was found;
		// the flags then read false and the bath name is NA.
		properties.setIsTcal(tcalButton != null && tcalButton.getSelection());
		properties.setTcalBathName(tcalBathCombo != null ? tcalBathCombo.getText() : "NA");
	
		properties.setIsPcal(pcalButton != null && pcalButton.getSelection());
		// Works because pcalsource and the combo items share indices; when pcalsource is empty the
		// combo is never read.
		properties.setPcalSource(!pcalsource.isEmpty() ? pcalsource.get(pcalMensorCombo.getSelectionIndex()) : null);
		
		properties.setIsPcalDW(pcalDWButton != null && pcalDWButton.getSelection());
		properties.setIsPcalDeep(pcalDeepButton != null && pcalDeepButton.getSelection());
		
		// When conductivity is not selected, both conductivity flags are left as the base
		// properties set them; for example, choosing Linearity gives isCcal false and
		// isCcalLinearity true.
		if (ccalButton!= null && ccalButton.getSelection()) {
			//Conductivity calibration has been selected.
			properties.setIsCcal(ccalCombo.getText().equals(CCAL_FULL));
			properties.setIsCcalLinearity(ccalCombo.getText().equals(CCAL_LINEARITY));
		}
		
		properties.setIsRadiometerCalibration(radiometerButton != null && radiometerButton.getSelection());
				
		properties.setIsFactoryDownload(true);

		return properties;
	}
		
	@Override
	protected boolean isDownloadable(final int memoryUsed) {
		// Only a temperature calibration adds a condition: with tcal selected and bath n/a the
		// result is false even when the base check passes, while any other mode defers to the base
		// check alone.
		if (tcalButton != null && tcalButton.getSelection()) {
			// Enables upload on the instrument each time this check runs with temperature
			// calibration selected.
			instrument.setUploadEnabled(tcalButton.getSelection());
			final String selectedBath = tcalBathCombo.getText();
			final boolean isBathSelected = !selectedBath.equals("n/a");
			return super.isDownloadable(memoryUsed) && isBathSelected;
		}
		return super.isDownloadable(memoryUsed);
	}
	
	// set background colours to white
	// this method is called recursively
	private void setBackground(final Control control, final Color color) {
		// Walks the control tree depth first, colouring children before their parent composite;
		// plain controls are coloured directly.
		if (control instanceof Composite) {
			for (Control c : ((Composite)control).getChildren()) {
				setBackground(c, color);
			}
			control.setBackground(color);
		} else {
			control.setBackground(color);
		}
	}
}
