/*
 * Adds factory calibration choices to an instrument download page and folds the chosen calibration
 * into the download properties the base page builds. Pressure reference sources and bath records
 * are loaded once for the class; if either list is empty, the section shows only a warning and no
 * choice widgets are created. Otherwise the section builds radio buttons with companion combos.
 * Every calibration button is disabled when the instrument reports the CALBIN00 data format, and
 * one listener syncs combo enablement and then calls update. getDownloadProperties maps the
 * selection to a calibration type, bath name, pressure source and irradiance channel indices;
 * isDownloadable also requires a real bath for temperature calibration.
 */
package com.jalrivio.ruskin.ui.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.calibration.CalibrationType;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.pages.L2DownloadPage;
import com.jalrivio.ruskin.ui.model.QuadranteClientModel;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.editor.FormEditor;

public class FactoryDownloadPage extends L2DownloadPage {

    private static final FactoryDownloadComponents COMPONENTS = new FactoryDownloadComponents();
    private Combo tcalBathCombo;
    private Button tcalButton;
    private Button pcalButton;
    private Combo pcalMensorCombo;
    private Button pcalDeepButton;
    private Button pcalKwButton;
    private Button ccalButton;
    private Combo ccalCombo;
    private Button irradianceButton;
    /**
     * Each item is a channel key's text, and its setData value is that channel's index, or -1 for
     * the "n/a" placeholder.
     */
    private Combo irradianceCombo;

    /**
     * Set by the static block at class initialisation and shared by all page instances.
     */
    private final static List<PcalSource> pcalsource;
    private final static List<BathRecord> tcalBathRecords;

    /**
     * Attached to every radio button in the section, so any selection re-evaluates all combo
     * enable states.
     */
    private final CalibrationSelectionListener selectionListener = new CalibrationSelectionListener();

    static {
        final MensorDatabaseManager manager = MensorDatabaseManager.get();
        pcalsource = manager.getReferences();
        tcalBathRecords = DatabaseWriter.getBathRecords();
    }

    public FactoryDownloadPage(FormEditor editor, String id, String title, ClientL2Model instrument) {
        super(editor, id, title, instrument);
    }

    @Override
    protected void createApplicationModeSection(Composite parent) {
        // Stops after a warning when either list is empty. Even the standard button is then
        // absent, so no widget fires selectionListener. All choice fields remain null, and the
        // null checks in getDownloadProperties turn that into type NONE, bath "n/a", no pressure
        // source and irradiance index -1 (unless the instrument is a QuadranteClientModel).
        if (pcalsource.isEmpty() || tcalBathRecords.isEmpty()) {
            Composite composite = RBRComposite.get(parent);
            // When both lists are empty, the pressure message is the one shown.
            RBRLabel.getWarning(composite,
                    pcalsource.isEmpty()
                            ? "No PCal source records found. \nCalibration downloads have been disabled."
                            : "No TCal Bath records found. \nCalibration downloads have been disabled.");
            return;
        }
        final Group applicationGroup = GroupFactory.getDefaultGroup(parent, 2, "Factory download page options", false, false);
        populateStandardOption(applicationGroup);
        if (!pcalsource.isEmpty()) {
            populatePressureOptions(applicationGroup);
        }
        if (!tcalBathRecords.isEmpty()) {
            populateTempertaureOptions(applicationGroup);
        }
        populateConductivityOptions(applicationGroup);
        populateRadiometerOptions(applicationGroup);
        // On Windows, the group and all its descendants are painted WHITE.
        if (RuntimeOptions.isWindows()) {
            setBackground(applicationGroup, WHITE);
        }
    }

    /**
     * Returns false only for the CALBIN00 data format. In that case every calibration button is
     * disabled, while the standard option stays usable.
     */
    private boolean canEnableButtons() {
        return !L2DataFormat.CALBIN00.equals(instrument.getDataFormat());
    }

    /**
     *
     * @param composite Composite to populate with standard download widgets
     */
    private void populateStandardOption(final Composite composite) {
        ButtonFactory.getRadioButton(composite, FactoryDownloadComponents.STANDARD_DOWNLOAD, null, selectionListener, 2, 1)
                .setSelection(true);
    }

    /**
     *
     * @param composite Composite to populate with radiometer download widgets
     */
    private void populateRadiometerOptions(final Composite composite) {
        int numberOfColumns = 1;
        irradianceButton = ButtonFactory.getRadioButton(composite, FactoryDownloadComponents.RADCAL_DOWNLOAD, null,
                selectionListener, numberOfColumns, 1);
        irradianceButton.setEnabled(canEnableButtons());

        irradianceCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Offers only irradiance or PAR channels, in the instrument's channel order.
        final List<L2RuskinChannel> radiometerChannels = instrument.getChannelList().stream()
                .filter(c -> c.isRadiometerIrradianceChannel() || c.isRbrParChannel())
                .collect(Collectors.toList());
        for (L2RuskinChannel radiometerChannel : radiometerChannels) {
            // Maps the shown key text to the channel index. For example, a channel at index 5
            // shows its key, and getData on that text returns 5.
            irradianceCombo.setData(radiometerChannel.getKey().toString(), radiometerChannel.getIndex());
            irradianceCombo.add(radiometerChannel.getKey().toString());
        }
        // The placeholder maps to -1, the same value getIrradianceChannelIndexFromWidget returns
        // when no radiometer choice is active.
        if (irradianceCombo.getItemCount() == 0) {
            irradianceCombo.add("n/a");
            irradianceCombo.setData("n/a", -1);
        }
        irradianceCombo.setText(irradianceCombo.getItem(0));
        // A new radio button is unselected, so the combo starts disabled until the listener
        // enables it.
        irradianceCombo.setEnabled(irradianceButton.getSelection());
    }

    /**
     *
     * @param composite Composite to populate with temperature download widgets
     */
    private void populateTempertaureOptions(final Composite composite) {
        int numberOfColumns = 1;

        tcalButton = ButtonFactory.getRadioButton(composite, FactoryDownloadComponents.TCAL_DOWNLOAD, null, selectionListener,
                numberOfColumns, 1);

        tcalBathCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (BathRecord bath : tcalBathRecords) {
            tcalBathCombo.add(bath.getName());
            tcalBathCombo.setData(bath.getName(), bath);
        }
        // This placeholder has no setData value; isDownloadable refuses a temperature download
        // while "n/a" is shown.
        if (tcalBathCombo.getItemCount() == 0) {
            tcalBathCombo.add("n/a");
        }
        tcalBathCombo.setText(tcalBathCombo.getItem(0));
        tcalBathCombo.setEnabled(tcalButton.getSelection());
        // The combo is still built when the button is disabled, so its field is never null once
        // this row exists.
        tcalButton.setEnabled(canEnableButtons());

    }

    /**
     *
     * @param composite Composite to populate with conductivity download widgets
     */
    private void populateConductivityOptions(final Composite composite) {
        int numberOfColumns = 1;
        ccalButton = ButtonFactory.getRadioButton(composite, FactoryDownloadComponents.CCAL_DOWNLOAD, null, selectionListener,
                numberOfColumns, 1);

        ccalCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        ccalCombo.add(FactoryDownloadComponents.CCAL_FULL_OPTION);
        ccalCombo.add(FactoryDownloadComponents.CCAL_LINEARITY_OPTION);
        ccalCombo.select(0);
        ccalCombo.setEnabled(false);
        ccalButton.setEnabled(canEnableButtons());

    }

    /**
     *
     * @param composite Composite to populate with pressure download widgets
     */
    private void populatePressureOptions(final Composite composite) {
        pcalButton = COMPONENTS.getRadioButton(composite, FactoryDownloadComponents.PCAL_DOWNLOAD, selectionListener);
        // Same rule as getMensorCombo: distinct serials from sources whose manufacturer starts
        // with the fixed prefix, first record per serial kept. Here the placeholder is "n/a" and
        // has no data.
        pcalMensorCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        List<String> serials = new ArrayList<>();
        for (PcalSource pcalfile : pcalsource) {
            if (pcalfile.getManufacturer().toLowerCase(Locale.ROOT).startsWith("mensor") && !serials.contains(pcalfile.getSerial())) {
                serials.add(pcalfile.getSerial());
                pcalMensorCombo.add(pcalfile.getSerial());
                pcalMensorCombo.setData(pcalfile.getSerial(), pcalfile);
            }
        }
        if (pcalMensorCombo.getItemCount() == 0) {
            pcalMensorCombo.add("n/a");
        }
        pcalMensorCombo.setText(pcalMensorCombo.getItem(0));
        pcalMensorCombo.setEnabled(false);
        // Spans three grid rows so the combo sits beside the three pressure buttons.
        pcalMensorCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));
        pcalDeepButton = COMPONENTS.getRadioButton(composite, FactoryDownloadComponents.PCAL_DEEP_DOWNLOAD, selectionListener);
        pcalKwButton = COMPONENTS.getRadioButton(composite, FactoryDownloadComponents.PCAL_KW_TANK_DOWNLOAD, selectionListener);

        pcalButton.setEnabled(canEnableButtons());
        pcalDeepButton.setEnabled(canEnableButtons());
        pcalKwButton.setEnabled(canEnableButtons());
    }

    @Override
    protected DownloadProperties getDownloadProperties() throws RBRInstrumentException {
        // Starts from the base page's properties and overwrites only the calibration-related
        // settings.
        DownloadProperties properties = super.getDownloadProperties();
        CalibrationType type = CalibrationType.NONE;
        // The first selected choice in this order wins. The standard button has no branch, so
        // selecting it leaves NONE.
        if (tcalButton != null && tcalButton.getSelection()) {
            type = CalibrationType.TCAL;
        } else if (pcalButton != null && pcalButton.getSelection()) {
            type = CalibrationType.PCAL;
        } else if (pcalDeepButton != null && pcalDeepButton.getSelection()) {
            type = CalibrationType.PCAL_DEEP;
        } else if (pcalKwButton != null && pcalKwButton.getSelection()) {
            type = CalibrationType.PCAL_KW;
        } else if (ccalButton != null && ccalButton.getSelection()) {
            // "Full" gives CCAL and "Linearity" gives CCAL_LINEARITY.
            if (ccalCombo.getText().equals(FactoryDownloadComponents.CCAL_FULL_OPTION)) {
                type = CalibrationType.CCAL;
            } else if (ccalCombo.getText().equals(FactoryDownloadComponents.CCAL_LINEARITY_OPTION)) {
                type = CalibrationType.CCAL_LINEARITY;
            }
        } else if (irradianceButton != null && irradianceButton.getSelection()) {
            type = CalibrationType.RADIOMETER;
        }
        properties.setCalibrationType(type);
        // Falls back to "n/a" when the temperature row was never built.
        properties.setTcalBathName(tcalBathCombo != null ? tcalBathCombo.getText() : "n/a");
        properties.getPcalSources().clear();
        // The extra null check on pcalMensorCombo covers the early-return case, where the pressure
        // row is never built.
        properties.setPcalSources(!pcalsource.isEmpty() && pcalMensorCombo != null
                ? List.of((PcalSource) pcalMensorCombo.getData(pcalMensorCombo.getText())) : Collections.emptyList());
        // Indices are set before the factory flag; both are applied on every call, whatever
        // calibration type was chosen.
        setIrradianceCalibrationIndicies(properties);
        properties.setIsFactoryDownload(true);
        return properties;
    }

    private void setIrradianceCalibrationIndicies(DownloadProperties properties) {
        // For a QuadranteClientModel, every irradiance or PAR channel index is sent whatever the
        // combo shows, e.g. channels at 3 and 7 give [3, 7]. Other instruments get a one-element
        // list from the widget, such as [7], or [-1] when the radiometer choice is not selected.
        if (instrument instanceof QuadranteClientModel) {
            final List<Integer> irradianceChannels = instrument.getChannelList().stream()
                    .filter(channel -> (channel.isRbrParChannel() || channel.isRadiometerIrradianceChannel()))
                    .map(L2RuskinChannel::getIndex).collect(Collectors.toList());
            properties.setIrradianceChannelIndicies(irradianceChannels);
        } else {
            properties.setIrradianceChannelIndicies(List.of(getIrradianceChannelIndexFromWidget()));
        }
    }

    private int getIrradianceChannelIndexFromWidget() {
        // irradianceButton and irradianceCombo are created together, so a non-null combo means the
        // button is also set. The result is -1 when the row is missing or the radiometer choice is
        // not selected.
        if (irradianceCombo != null && irradianceButton.getSelection()) {
            return (int) irradianceCombo.getData(irradianceCombo.getText());
        }
        return -1;
    }

    @Override
    protected boolean isDownloadable(int memoryUsed) {
        // With temperature calibration selected, this enables upload on the instrument and also
        // requires the bath text not to be "n/a" in any letter case, on top of the base check.
        if (tcalButton != null && tcalButton.getSelection()) {
            instrument.setUploadEnabled(tcalButton.getSelection());
            String bathSelection = tcalBathCombo.getText();
            boolean isBathValid = !bathSelection.toLowerCase().equals("n/a");
            return super.isDownloadable(memoryUsed) && isBathValid;
        }
        return super.isDownloadable(memoryUsed);
    }

    /**
     * Sets the background of the control and, recursively, of all its children.
     *
     * @param control To change
     * @param color To set
     */
    private void setBackground(final Control control, Color color) {
        // Recurses into the children first, then colours the composite itself; plain controls are
        // simply coloured.
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                setBackground(child, color);
            }
            control.setBackground(color);
        } else {
            control.setBackground(color);
        }
    }

    /**
     * Rows are all built together or not at all, so when this listener fires every field it reads
     * is set. That is why it needs no null checks.
     */
    private class CalibrationSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent ev) {
            tcalBathCombo.setEnabled(tcalButton.getSelection());
            // All three pressure choices share the one reference combo, so it is enabled when any
            // of them is selected.
            pcalMensorCombo.setEnabled(pcalButton.getSelection() || pcalDeepButton.getSelection() || pcalKwButton.getSelection());
            ccalCombo.setEnabled(ccalButton.getSelection());
            irradianceCombo.setEnabled(irradianceButton.getSelection());
            // Runs after the enable states change, so the page refresh sees the new selection.
            update();
        }
    }
}
