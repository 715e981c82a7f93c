/*
 * Shows download choices (a standard download plus temperature, pressure, conductivity and
 * radiometer calibration) and turns the user's pick into DownloadProperties. Pressure reference
 * sources and bath records are loaded once for the class. Pressure and temperature rows are built
 * only when their list is non-empty, so those widget fields can stay null. One shared listener
 * enables each combo only while its radio choice is selected. When OK is pressed, the widget state
 * is copied into the properties object, which callers read afterwards through
 * getDownloadProperties.
 */
package com.jalrivio.ruskin.ui.factory;

import com.jalrivio.ruskin.data.calibration.CalibrationType;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.RBRDialog;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FactoryDownloadDialog extends RBRDialog {

    /**
     * Holds the default-constructed instance until okPressed fills it from the widgets.
     */
    private DownloadProperties downloadProperties = new DownloadProperties();
    private static final FactoryDownloadComponents COMPONENTS = new FactoryDownloadComponents();
    private Combo tcalBathCombo;
    private Button tcalButton;
    private Button pcalButton;
    private Combo pcalMensorCombo;
    private Button pcalDeepButton;
    private Button pcalKwButton;
    private Button ccalButton;
    private Combo ccalCombo;
    private Button radiometerButton;

    /**
     * Set by the static block when the class is first initialised and shared by every dialog
     * instance, so each dialog sees the same lists.
     */
    private final static List<PcalSource> pcalsources;
    private final static List<BathRecord> tcalBathRecords;

    /**
     * Attached to every radio button and to the pressure reference combo, so any selection
     * re-evaluates all combo enable states.
     */
    private final CalibrationSelectionListener selectionListener = new CalibrationSelectionListener();

    static {
        final MensorDatabaseManager manager = MensorDatabaseManager.get();
        pcalsources = manager.getReferences();
        tcalBathRecords = DatabaseWriter.getBathRecords();
    }

    public FactoryDownloadDialog() {
        super("Factory download dialog options");
    }

    public DownloadProperties getDownloadProperties() {
        return downloadProperties;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite composite = CompositeFactory.getComposite(area, 2, CompositeFactory.SYSTEM_DEFAULT);
        populateStandardOption(composite);
        // Without reference sources, pcalButton, pcalDeepButton, pcalKwButton and pcalMensorCombo
        // stay null; configureDownloadProperties and the listener check for that.
        if (!pcalsources.isEmpty()) {
            populatePressureoptions(composite);
        }
        // Without bath records, tcalButton and tcalBathCombo stay null and the bath name later
        // falls back to NOT_AVAILABLE.
        if (!tcalBathRecords.isEmpty()) {
            populateTempertaureOptions(composite);
        }
        populateConductivityOptions(composite);
        populateRadiometerOptions(composite);
        return area;
    }

    @Override
    protected void okPressed() {
        // Copies the widget values first, while the dialog's widgets still exist;
        // getDownloadProperties only returns this copy.
        configureDownloadProperties();
        super.okPressed();
    }

    private void configureDownloadProperties() {
        // The first selected choice in this order decides the type. The standard option has no
        // branch, so leaving it selected keeps NONE.
        CalibrationType type = CalibrationType.NONE;
        if (tcalButton != null && tcalButton.getSelection()) {
            type = CalibrationType.TCAL;
        } else if (pcalButton != null && pcalButton.getSelection()) {
            type = CalibrationType.PCAL;
        } else if (pcalDeepButton != null && pcalDeepButton.getSelection()) {
            type = CalibrationType.PCAL_DEEP;
        } else if (pcalKwButton != null && pcalKwButton.getSelection()) {
            type = CalibrationType.PCAL_KW;
        } else if (ccalButton != null && ccalButton.getSelection()) {
            // Conductivity splits on the combo text: "Full" gives CCAL and "Linearity" gives
            // CCAL_LINEARITY.
            if (ccalCombo.getText().equals(FactoryDownloadComponents.CCAL_FULL_OPTION)) {
                type = CalibrationType.CCAL;
            } else if (ccalCombo.getText().equals(FactoryDownloadComponents.CCAL_LINEARITY_OPTION)) {
                type = CalibrationType.CCAL_LINEARITY;
            }
        } else if (radiometerButton != null && radiometerButton.getSelection()) {
            type = CalibrationType.RADIOMETER;
        }
        downloadProperties.setCalibrationType(type);
        // With no temperature row, the bath name becomes NOT_AVAILABLE ("NA").
        downloadProperties.setTcalBathName(tcalBathCombo != null ? tcalBathCombo.getText() : FactoryDownloadComponents.NOT_AVAILABLE);
        downloadProperties.getPcalSources().clear();
        // Fetches the PcalSource that setData stored under the serial currently shown in the
        // combo; with no sources the list is empty.
        downloadProperties.setPcalSources(
                !pcalsources.isEmpty() ? List.of((PcalSource) pcalMensorCombo.getData(pcalMensorCombo.getText())) : Collections.emptyList());
        downloadProperties.setIsFactoryDownload(true);
    }

    /**
     *
     * @param composite Composite to populate with standard download widgets
     */
    private void populateStandardOption(final Composite composite) {
        // Standard starts selected, so a dialog confirmed without changes yields calibration type
        // NONE.
        ButtonFactory.getRadioButton(composite, FactoryDownloadComponents.STANDARD_DOWNLOAD, null, selectionListener, 2, 1)
                .setSelection(true);
    }

    /**
     *
     * @param composite Composite to populate with radiometer download widgets
     */
    private void populateRadiometerOptions(final Composite composite) {
        int numberOfColumns = 1;
        // The radiometer row has only a button; selecting it only sets the RADIOMETER type.
        radiometerButton = ButtonFactory.getRadioButton(composite, FactoryDownloadComponents.RADCAL_DOWNLOAD, null,
                selectionListener, numberOfColumns, 1);
    }

    /**
     *
     * @param composite Composite to populate with temperature download widgets
     */
    private void populateTempertaureOptions(final Composite composite) {
        int numberOfColumns = 1;

        tcalButton = ButtonFactory.getRadioButton(composite, FactoryDownloadComponents.TCAL_DOWNLOAD, null, selectionListener,
                numberOfColumns, 1);

        // Each item's text keys its BathRecord through setData. Two baths with the same name add
        // two items, but the key keeps only the later record.
        tcalBathCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (BathRecord bath : tcalBathRecords) {
            tcalBathCombo.add(bath.getName());
            tcalBathCombo.setData(bath.getName(), bath);
        }
        // The placeholder ensures getItem(0) below has an item to return.
        if (tcalBathCombo.getItemCount() == 0) {
            tcalBathCombo.add(FactoryDownloadComponents.NOT_AVAILABLE);
        }
        tcalBathCombo.setText(tcalBathCombo.getItem(0));
        // A new radio button is unselected, so the combo starts disabled until the listener sees
        // the temperature choice picked.
        tcalBathCombo.setEnabled(tcalButton.getSelection());

    }

    /**
     *
     * @param composite Composite to populate with conductivity download widgets
     */
    private void populateConductivityOptions(final Composite composite) {
        int numberOfColumns = 1;
        ccalButton = ButtonFactory.getRadioButton(composite, FactoryDownloadComponents.CCAL_DOWNLOAD, null, selectionListener,
                numberOfColumns, 1);

        // Always created, which is why the listener reads ccalCombo and ccalButton without null
        // checks.
        ccalCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        ccalCombo.add(FactoryDownloadComponents.CCAL_FULL_OPTION);
        ccalCombo.add(FactoryDownloadComponents.CCAL_LINEARITY_OPTION);
        ccalCombo.select(0);
        ccalCombo.setEnabled(false);
    }

    /**
     *
     * @param composite Composite to populate with pressure download widgets
     */
    private void populatePressureoptions(final Composite composite) {
        int numberOfColumns = 2;
        pcalButton = COMPONENTS.getRadioButton(composite, FactoryDownloadComponents.PCAL_DOWNLOAD, selectionListener);
        // Lists each distinct serial from sources whose manufacturer starts with the fixed prefix,
        // keeping the first record per serial. For example, serials A, A, B give items A and B,
        // with A mapped to the first record. The combo spans three grid rows beside the pressure
        // buttons.
        pcalMensorCombo = COMPONENTS.getMensorCombo(composite, pcalsources, selectionListener);
        pcalDeepButton = COMPONENTS.getRadioButton(composite, FactoryDownloadComponents.PCAL_DEEP_DOWNLOAD, selectionListener);
        pcalKwButton = ButtonFactory.getRadioButton(composite, FactoryDownloadComponents.PCAL_KW_TANK_DOWNLOAD, null, selectionListener,
                numberOfColumns, 1);
    }

    /**
     * Re-derives every combo's enabled state from the radio buttons on each selection, whichever
     * widget fired.
     */
    private class CalibrationSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent ev) {
            // The null checks cover the temperature and pressure rows, which are skipped when
            // their list is empty.
            if (tcalBathCombo != null && tcalButton != null) {
                tcalBathCombo.setEnabled(tcalButton.getSelection());
            }
            if (pcalMensorCombo != null && pcalButton != null && pcalDeepButton != null && pcalKwButton != null) {
                // All three pressure choices share the one reference combo, so it is enabled when
                // any of them is selected.
                pcalMensorCombo.setEnabled(pcalButton.getSelection() || pcalDeepButton.getSelection() || pcalKwButton.getSelection());
            }
            ccalCombo.setEnabled(ccalButton.getSelection());
        }

    }

}
