/*
 * Builds a factory-only group of radio options that choose a calibration type for the next
 * download, and writes that choice into a download properties object set on the instrument. Which
 * options appear depends on the runtime role, on whether the instrument counts as a barometer, and
 * on whether the pressure reference and bath lists loaded at class initialization are empty. All
 * radios and combos share one listener. It enables each combo only while its radio is selected,
 * then rebuilds the download properties, so nothing reaches the instrument until the user makes a
 * selection. Options that are not built leave their fields null, and both the listener and
 * configureDownloadProperties check each one.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.manager;

import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.calibration.validation.paa10.Paa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.calibration.CalibrationType;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.ui.factory.FactoryDownloadComponents;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;

import java.util.Collections;
import java.util.EventListener;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 *
 *	Composite for selecting factory download (calibration) options
 */
public class FactoryDownloadComposite {
	private static final FactoryDownloadComponents COMPONENTS = new FactoryDownloadComponents();
	/**
	 * A PA10 pressure rating counts as a barometer only when it is strictly between 0 and this
	 * value. For example, 10 qualifies, while 0 and 20 do not.
	 */
	private static final int BAROMETER_PRESSURE_RATING_THRESHOLD = 20;

	//	Composite elements
	private Gen4DownloadProperties downloadProperties = new Gen4DownloadProperties();
	/**
	 * Assigned only for the factory role. In other cases no controls exist.
	 */
	private Composite control;

	private Combo tcalBathCombo;
	private Button tcalButton;
	private Button pcalButton;
	private Combo pcalMensorCombo;
	private Button pcalDeepButton;
	private Button pcalKwButton;
	private Button paa10BarometerButton;
	private Combo paa10BarometerCombo;
	private Button ccalButton;
	private Combo ccalCombo;
	private Button radiometerButton;

	private final Gen4ClientModel instrument;
	/**
	 * Both lists load once, when the class initializes, and are shared by every instance. Their
	 * emptiness decides which pressure and temperature options are built.
	 */
	private static final List<PcalSource> pcalsources = MensorDatabaseManager.get().getReferences();
	private static final List<BathRecord> tcalBathRecords = DatabaseWriter.getBathRecords();

	private final CalibrationSelectionListener selectionListener = new CalibrationSelectionListener();

	public FactoryDownloadComposite(Composite parent, Gen4ClientModel instrument) {
		this.instrument = instrument;
		create(parent);
	}

	private void create(Composite parent) {
		// Without the factory role, the hosting card is hidden and no options are built, so
		// configureDownloadProperties is never triggered.
		if(!RuntimeOptions.hasFactoryRole()) {
			parent.setVisible(false);
			return;
		}

		control = RBRGroup.get(parent, "Factory download options");
		Composite optionComposite = RBRComposite.getColumned(control, 2);

		populateStandardOption(optionComposite);

		// A barometer gets only Standard and, if reference sources exist, the barometer option.
		// All other calibrations are skipped.
		if(isBarometer()) {
			if(!pcalsources.isEmpty())
				populateBarometerOption(optionComposite);
			return;
		}

		if(!pcalsources.isEmpty())
			populatePressureoptions(optionComposite);

		if(!tcalBathRecords.isEmpty())
			populateTempertaureOptions(optionComposite);

		populateConductivityOptions(optionComposite);

		populateRadiometerOptions(optionComposite);
	}

	private void populateStandardOption(Composite composite) {
		Button standardDownloadButton = RBRButton.getRadio(composite, "Standard", selectionListener);
		standardDownloadButton.setSelection(true);
		// The Standard radio has no combo, so an empty cell keeps the two-column grid aligned.
		getEmptyColumn(composite);
	}

	private void populateRadiometerOptions(Composite composite) {
		radiometerButton = RBRButton.getRadio(composite, "Radiometer/PAR calibration", selectionListener);
		getEmptyColumn(composite);
	}

	private void populateTempertaureOptions(Composite composite) {
		tcalButton = RBRButton.getRadio(composite, "Temperature calibration", selectionListener);

		tcalBathCombo = RBRCombo.getFilling(composite, false, null, null, selectionListener);

		for(BathRecord bath : tcalBathRecords) {
			tcalBathCombo.add(bath.getName());
			// Each bath name is mapped to its record through setData, so the record can later be
			// found from the combo's text.
			tcalBathCombo.setData(bath.getName(), bath);
		}

		if(tcalBathCombo.getItemCount() == 0)
			tcalBathCombo.add("NA"); //$NON-NLS-1$

		// The first bath is preselected. The combo starts disabled because the temperature radio
		// is not yet selected.
		tcalBathCombo.setText(tcalBathCombo.getItem(0));
		tcalBathCombo.setEnabled(tcalButton.getSelection());
	}

	private void populateConductivityOptions(Composite composite) {
		ccalButton = RBRButton.getRadio(composite, "Conductivity calibration", selectionListener);
		// configureDownloadProperties matches these two literal texts to choose between full and
		// linearity conductivity calibration.
		ccalCombo = RBRCombo.get(composite, false, null, new String[] {"Full", "Linearity"}, new EventListener[] {selectionListener}); //$NON-NLS-1$ //$NON-NLS-2$
		ccalCombo.setEnabled(false);
	}

	private void populatePressureoptions(Composite composite) {
		pcalButton = RBRButton.getRadio(composite, "Pressure calibration (Mensor)", selectionListener);

		// All three pressure radios share this one Mensor combo, and the listener enables it when
		// any of them is selected.
		pcalMensorCombo = COMPONENTS.getMensorCombo(composite, pcalsources, selectionListener);

		pcalDeepButton = RBRButton.getRadio(composite, "Pressure calibration (Paros + mensor)", selectionListener);
		getEmptyColumn(composite);

		pcalKwButton = RBRButton.getRadio(composite, "Pressure calibration (KW tank)", selectionListener);
		getEmptyColumn(composite);
	}

	private PcalSource getPreferredBarometer() {
		// The source whose id matches the stored preference is used. If none matches, null is
		// passed to the barometer combo builder.
		final int barometerId = RBRPreferences.getPcalBarometerId();
		return pcalsources.stream()
			.filter(source -> source.getId() == barometerId)
			.findFirst()
			.orElse(null);
	}

	private boolean isBarometer() {
		if(!instrument.containsPA10PressureChannel())
			return false;

		final int pressureRating = Pa10PressureCalibrationValidationData.getPressureRating(instrument.getSerialID());
		return pressureRating > 0 && pressureRating < BAROMETER_PRESSURE_RATING_THRESHOLD;
	}

	private void populateBarometerOption(final Composite composite) {
		paa10BarometerButton = RBRButton.getRadio(composite, "Pressure calibration (Barometer)", selectionListener);
		paa10BarometerCombo = COMPONENTS.getBarometerCombo(composite, getPreferredBarometer(), selectionListener);
	}

	private void configureDownloadProperties() {
		// The radios are tested in a fixed order and the first selected one wins. Standard has no
		// field, so choosing it leaves NONE.
		CalibrationType calibrationType = CalibrationType.NONE;

		if(tcalButton != null && tcalButton.getSelection())
			calibrationType = CalibrationType.TCAL;
		else if(paa10BarometerButton != null && paa10BarometerButton.getSelection())
			calibrationType = CalibrationType.PAA10_CAL;
		else if(pcalButton != null && pcalButton.getSelection()) {
			// Without a PA10 channel the result is PCAL. With one, a Paa10 serial gives PAA10_CAL
			// and any other serial gives PA10_CAL.
			if(!instrument.containsPA10PressureChannel())
				calibrationType = CalibrationType.PCAL;
			else if(Paa10PressureCalibrationValidationData.isPaa10(instrument.getSerialID()))
				calibrationType = CalibrationType.PAA10_CAL;
			else
				calibrationType = CalibrationType.PA10_CAL;
		} else if(pcalDeepButton != null && pcalDeepButton.getSelection())
			calibrationType = instrument.containsPA10PressureChannel() ? CalibrationType.PA10_DEEP_CAL : CalibrationType.PCAL_DEEP;
		else if(pcalKwButton != null && pcalKwButton.getSelection())
			calibrationType = CalibrationType.PCAL_KW;
		else if(ccalButton != null && ccalButton.getSelection()) {
			// If the combo text matches neither literal, for example before any item is picked,
			// the type stays NONE.
			if(ccalCombo.getText().equals("Full"))
				calibrationType = CalibrationType.CCAL;
			else if(ccalCombo.getText().equals("Linearity"))
				calibrationType = CalibrationType.CCAL_LINEARITY;
		} else if(radiometerButton != null && radiometerButton.getSelection())
			calibrationType = CalibrationType.RADIOMETER;

		downloadProperties.setCalibrationType(calibrationType);
		// When no temperature option was built, the bath name is set to "NA".
		downloadProperties.setTcalBathName(tcalBathCombo != null ? tcalBathCombo.getText() : "NA"); //$NON-NLS-1$

		downloadProperties.getPcalSources().clear();
		// The source list is cleared on every call, and the barometer combo takes precedence over
		// the Mensor combo. PA10_DEEP_CAL leaves the list empty, and so does combo text with no
		// mapped source.
		final Combo pcalSourceCombo = paa10BarometerCombo != null ? paa10BarometerCombo : pcalMensorCombo;
		if(calibrationType != CalibrationType.PA10_DEEP_CAL && pcalSourceCombo != null) {
			final PcalSource selectedSource = (PcalSource)pcalSourceCombo.getData(pcalSourceCombo.getText());
			downloadProperties.setPcalSources(selectedSource != null ? List.of(selectedSource) : Collections.emptyList());
		}
		downloadProperties.setIsFactoryDownload(true);

		// The same properties object is reused and overwritten on each selection, then set on the
		// instrument again.
		instrument.setDownloadProperties(downloadProperties);
	}

	private void getEmptyColumn(Composite parent) {
		//	Fills a grid column with an empty composite
		RBRComposite.get(parent);
	}

	private class CalibrationSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent ev) {
			// Each combo is enabled only while its own radio is selected, and every combo check is
			// skipped when its widgets were not built.
			if(tcalBathCombo != null && tcalButton != null)
				tcalBathCombo.setEnabled(tcalButton.getSelection());

			if(pcalMensorCombo != null && pcalButton != null && pcalDeepButton != null && pcalKwButton != null) {
				pcalMensorCombo.setEnabled(pcalButton.getSelection() || pcalDeepButton.getSelection() || pcalKwButton.getSelection());
			}

			if(ccalCombo != null && ccalButton != null)
				ccalCombo.setEnabled(ccalButton.getSelection());

			configureDownloadProperties();
		}
	}
}
