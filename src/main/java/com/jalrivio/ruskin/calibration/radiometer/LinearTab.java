/*
 * Builds and refreshes the "Linear" tab of an irradiance calibration view. The tab holds a
 * reference-device combo, a details panel whose inputs depend on that choice, and a table of the
 * model's core calibration points. fillTab must run first, because it creates the tab item and the
 * composites that fillMainSection, update and every listener later write into. Each edit is
 * written straight into the IrradianceCalibrationModel held in viewModel, and most edits then call
 * updateTable to push the model's points back into the table. Changing the reference device
 * rebuilds only the details panel, while update rebuilds the whole main section.
 */
package com.jalrivio.ruskin.calibration.radiometer;

import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.listeners.DoubleValueListener;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.RBRWidgetControl;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class LinearTab {

    private static final Logger LOG = Logger.getLogger(LinearTab.class);

    private static final String TAB_TITLE = "Linear";

    private final TabFolder folder;
    /**
     * Not final because setIrradianceCalibrationModel can replace it. The listeners read this
     * field when an event fires, so they always act on the current model.
     */
    private IrradianceCalibrationModel viewModel;
    private final int style;
    private Composite tabComp;
    private TabItem tab;
    private Composite mainSection;
    private Composite referenceDetailsComposite;

    private LinearTable calibrationTable;
    private RBRTableViewer calibrationTableViewer;

    /**
     * Its text is compared with the model's reference selection, so the details panel is rebuilt
     * only on a real change.
     */
    private Combo refefenceDeviceCombo;
    private Text darkOffsetReading;
    private Text irLightFluxText;
    private Text totalLightFluxText;
    private Text filterTransmissionFactorText;
    private Text irFilterTransmissionFactorText;
    private Text netSpectralIrradianceText;
    private Combo wavelengthFilter;
    /**
     * Each item's text key is mapped through setData to its ReferenceStandardEquipment, which
     * ReferenceSelectionListener looks up again on selection.
     */
    private Combo referenceSelection;
    /**
     * Created only on the first createTableSection call; later rebuilds find it non-null and keep
     * the same clipboard.
     */
    private Clipboard calibrationCoeffsClipboard;


    /**
     * Each of these listener instances is shared by every widget it is attached to. TextListener
     * tells the fields apart by comparing the event widget with the field references, so those
     * fields must hold the widgets currently shown.
     */
    private ReferenceComboListener referenceComboListener = new ReferenceComboListener();
    private TextListener textListener = new TextListener();
    private FilterComboListener filterComboListener = new FilterComboListener();


    public LinearTab(IrradianceCalibrationModel viewModel, TabFolder folder, int style) {
        this.folder = folder;
        this.style = style;
        this.viewModel = viewModel;
    }


    /**
     * PAR channels get PAR equipment and radiometer irradiance channels get wavelength-filtered
     * radiometer equipment; any other channel gets no entries. Keys have the form "model -
     * serial", so two entries with the same model and serial share one key, and the data lookup
     * returns the later one.
     */
    private void addReferenceOptions() {
        List<ReferenceStandardEquipment> references = new ArrayList<>();
        if (viewModel.isParChannel()) {
            references.addAll(ReferenceStandardEquipment.getParEquipment());
        } else if (viewModel.isRadiometerIrradianceChannel()) {
            references.addAll(getRadiometerReferenceOptions());
        }

        references.forEach(reference -> {
            String key = String.format("%s - %s", reference.getModelNo(), reference.getSerialId());
            referenceSelection.add(key);
            referenceSelection.setData(key, reference);
        });

        // A programmatic select sends no selection event in SWT. Firing Selection by hand makes
        // ReferenceSelectionListener store this default reference in the model.
        referenceSelection.select(0);
        referenceSelection.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Called from fillTab and from update; update disposes mainSection's children first, so each
     * call builds fresh widgets and replaces the table fields.
     */
    private void fillMainSection() {
        createReferenceSection(mainSection);
        createTableSection(mainSection);
    }

    private void createReferenceSection(Composite parent) {
        refefenceDeviceCombo = RBRCombo.get(
                parent, null, viewModel.getReferenceOptions().toArray(String[]::new), referenceComboListener);

        referenceDetailsComposite = RBRComposite.getColumned(parent, 1);
        createReferenceOptionSection(referenceDetailsComposite);
    }

    /**
     * Clears the panel, then builds either the power-meter inputs or the RBR reference inputs,
     * depending on the model's current reference selection. Colours and layout are applied again
     * because the new children are added to a parent that is already shown.
     */
    private void createReferenceOptionSection(Composite parent) {
        // Dispose of existing widgets
        Arrays.asList(parent.getChildren()).stream().forEach(Widget::dispose);

        if (viewModel.isReferencePowerMeterSelected()) {
            createPowerMeterReferenceOptionSection(parent);
        } else {
            createRBRReferenceOptionSection(parent);
        }

        RBRWidgetControl.updateSystemColourRecursively(parent);
        parent.layout();
    }

    private void createPowerMeterReferenceOptionSection(Composite parent) {
        Composite powerMeterComposite = RBRComposite.getColumned(parent, 1);

        // PAR channels get no wavelength filter combo, so for them wavelengthFilter is left as it
        // was.
        if (!viewModel.isParChannel()) {
            wavelengthFilter = RBRCombo.get(
                    powerMeterComposite, "Wavelength filter", viewModel.getFilterOptions().toArray(String[]::new), filterComboListener);
            // Run after the combo exists, so it can preselect and lock the filter that matches the
            // channel sensor's wavelength.
            updateWavelengthFilterSelection(viewModel.getChannel());
        }

        totalLightFluxText = RBRText.get(powerMeterComposite, "Total light flux",
                Double.toString(viewModel.getTotalLightFlux()), textListener);
        irLightFluxText = RBRText.get(
                powerMeterComposite, "IR light flux", Double.toString(viewModel.getIrLightFlux()), textListener);
        // Locale.ROOT keeps a '.' decimal separator, which Double.parseDouble in TextListener
        // accepts when the field is edited.
        filterTransmissionFactorText = RBRText.get(powerMeterComposite, "PAR Filters Transmission/BW Factor",
                String.format(Locale.ROOT, "%.3f", viewModel.getFilterTransmissionFactor()), textListener);
        irFilterTransmissionFactorText = RBRText.get(powerMeterComposite, "IR filter transmission",
                Double.toString(viewModel.getIrFilterTransmission()), textListener);
    }

    private void createRBRReferenceOptionSection(Composite parent) {
        // The label depends on the channel type, but both labels feed the same model value.
        netSpectralIrradianceText = RBRText.get(
                parent,
                viewModel.isParChannel() ? "PPF density" : "Spectral irradiance",
                String.format(Locale.ROOT, "%2.6f", viewModel.getNetSpectralIrradianceOfRbrReference()),
                textListener);
        darkOffsetReading = RBRText.get(
                parent, "Dark offset reading", String.format(Locale.ROOT, "%2.6f", viewModel.getDarkOffset()), textListener);
        Button fixedZeroCorrectedVoltageRatioButton = RBRButton.getCheck(
                parent,
                false,
                "Fixed zero corrected Vr",
                "Sets the corrected voltage ratio of the lowest point to zero.",
                true,
                new EventListener[]{new IrradianceLowPointVoltageRatioListener(viewModel)});
        // Firing Selection by hand applies the box's initial state to the model through
        // IrradianceLowPointVoltageRatioListener without a user click.
        fixedZeroCorrectedVoltageRatioButton.notifyListeners(SWT.Selection, new Event());
        // Created with no items; addReferenceOptions fills it and picks the first entry.
        referenceSelection = RBRCombo.get(parent, "Reference", null, new ReferenceSelectionListener());
        addReferenceOptions();
    }

    /**
     * The table is wrapped by LinearTableViewer, which supplies the cell text. tabComp has already
     * been set by fillTab, so the layout call here is valid on the first build.
     */
    private void createTableSection(Composite parent) {
        Composite mainComposite = RBRComposite.getColumned(parent, 1);
        calibrationTable = new LinearTable(mainComposite);

        calibrationTableViewer = LinearTableViewer.get(calibrationTable);
        tabComp.layout(true);

        if (calibrationCoeffsClipboard == null) {
            calibrationCoeffsClipboard = new Clipboard(calibrationTable.getDisplay());
        }
    }

    /**
     * The order matters: the tab item needs tabComp as its control before the main section is
     * built inside it, and populate needs the table to exist before it loads the points.
     */
    public void fillTab() {
        tab = new TabItem(folder, style);
        tab.setText(TAB_TITLE);
        folder.setBackground(Colours.WHITE);

        tabComp = RBRComposite.getColumned(folder, 2);
        tab.setControl(tabComp);

        mainSection = RBRComposite.getColumned(tabComp, 1);
        fillMainSection();

        populate();
        tabComp.pack();
    }

    /**
     * If the channel has no sensor or no sensor wavelength, it logs a warning and queries with an
     * empty wavelength instead.
     */
    private List<ReferenceStandardEquipment> getRadiometerReferenceOptions() {
        IL2Sensor sensor = viewModel.getChannel().getSensor();
        if (sensor == null || sensor.getWavelength() == null) {
            LOG.warn("Failed to identify sensor/wavelength for radiometer channel. " +
                    "Displaying all reference options by default.");
            return ReferenceStandardEquipment.getRadEquipmentForWavelength("");
        }
        String wavelength = sensor.getWavelength();

        return ReferenceStandardEquipment.getRadEquipmentForWavelength(wavelength);
    }

    public void populate() {
        updateTable();
    }

    public void setIrradianceCalibrationModel(IrradianceCalibrationModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Rebuilds the reference section and table from the current model, for example after
     * setIrradianceCalibrationModel. The new LinearTable replaces calibrationTable.
     */
    public void update() {
        // Dispose of existing widgets
        Arrays.asList(mainSection.getChildren()).stream().forEach(Widget::dispose);

        fillMainSection();
        populate();
    }

    /**
     * Does nothing when there is no model or no point list. The list becomes an array for the
     * viewer's input, and rows are written only while the table is accessible. refresh creates the
     * rows before calibrationTable.update(viewModel) sets their check marks and colours.
     */
    protected void updateTable() {
        if (viewModel == null ||
                viewModel.getCoreCalibrationPoints() == null) {
            return;
        }

        CalibrationPoint[] result =
                viewModel.getCoreCalibrationPoints().toArray(new CalibrationPoint[viewModel.getCoreCalibrationPoints().size()]);
        if (WidgetUtilities.isAccessible(calibrationTable)) {
            calibrationTableViewer.setInput(result);
            calibrationTableViewer.refresh();
            calibrationTable.update(viewModel);
        }
    }


    private class ReferenceComboListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Returning when nothing changed avoids disposing and rebuilding the details panel on
            // a repeated selection.
            if (viewModel.getReferenceSelection().equals(refefenceDeviceCombo.getText())) {
                return;
            }

            viewModel.setReferenceSelection(refefenceDeviceCombo.getText());
            createReferenceOptionSection(referenceDetailsComposite);
            mainSection.pack();
        }

    }

    private class TextListener extends DoubleValueListener implements ModifyListener {

        @Override
        public void modifyText(ModifyEvent event) {
            // Double.parseDouble accepts forms such as "1e3" (1000.0). Text it rejects, such as
            // "-", ends the handler with the model unchanged and the table not refreshed.
            String text = ((Text) event.widget).getText();

            // Blank text is ignored so clearing a field while typing does not throw; other
            // text that does not parse as a number, such as a lone sign, is ignored as well.
            if (text.isBlank()) {
                return;
            }

            try {
                // Widgets are matched against the field references. A widget that matches none of
                // them changes nothing, but the table is still refreshed.
                if (event.widget.equals(totalLightFluxText)) {
                    viewModel.setTotalLightFlux(Double.parseDouble(text));
                } else if (event.widget.equals(irLightFluxText)) {
                    viewModel.setIrLightFlux(Double.parseDouble(text));
                } else if (event.widget.equals(netSpectralIrradianceText)) {
                    viewModel.setNetSpectralIrradianceOfRbrReference(Double.parseDouble(text));
                } else if (event.widget.equals(irFilterTransmissionFactorText)) {
                    viewModel.setIrFilterTransmission(Double.parseDouble(text));
                } else if (event.widget.equals(darkOffsetReading)) {
                    viewModel.setDarkOffset(Double.parseDouble(text));
                } else if (event.widget.equals(filterTransmissionFactorText)) {
                    viewModel.setFilterTransmissionFactor(Double.parseDouble(text));
                }
            } catch (NumberFormatException e) {
                return;
            }

            updateTable();
        }
    }

    private class FilterComboListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // The combo text, such as an option ending in "nm", is passed to the model as it is.
            viewModel.selectFilter(wavelengthFilter.getText());
            updateTable();
        }

    }

    private class ReferenceSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            // Reads the item text at the selected index and uses it as the key to the equipment
            // stored by addReferenceOptions.
            Combo combo = (Combo) event.widget;
            String selectedKey = combo.getItem(combo.getSelectionIndex());
            ReferenceStandardEquipment reference =
                    (ReferenceStandardEquipment) combo.getData(selectedKey);
            viewModel.setQuadranteReference(reference);
        }

    }

    /**
     * When the sensor has a "wavelength" parameter, "nm" is stripped from each option and the
     * first option whose number appears in that parameter is selected. The combo is then disabled
     * so the filter cannot be overridden. For example, with options "400nm" and "500nm" and a
     * sensor wavelength "500", "500nm" is selected. If nothing matches, the combo stays enabled.
     */
    protected void updateWavelengthFilterSelection(L2RuskinChannel selectedChannel) {
        if (wavelengthFilter.isDisposed()) {
            return;
        }

        if (selectedChannel.hasSensor() && selectedChannel.getSensor().getParameters().containsKey("wavelength")) {
            String channelWavelengthFilter = selectedChannel.getSensor().getParameters().get("wavelength");
            List<String> filterOptions = viewModel.getFilterOptions();
            filterOptions.stream()
                    .map(filter -> filter.replace("nm", ""))
                    .filter(channelWavelengthFilter::contains)
                    .findFirst()
                    .ifPresentOrElse(
                            s -> {
                                // A programmatic select sends no selection event, so
                                // FilterComboListener does not run for this choice.
                                wavelengthFilter.select(filterOptions.indexOf(s.concat("nm")));
                                wavelengthFilter.setEnabled(false);
                            },
                            () -> wavelengthFilter.setEnabled(true)
                    );
        } else { // Allow the user to set the filter manually in case a sensor has not been assigned to the channel.
            wavelengthFilter.setEnabled(true);
        }
    }


}
