/*
 * Builds a group of widgets for one channel that shows the sensor's named parameters and lets the
 * user edit and store them. On ASN devices the group only shows the sensor serial. Otherwise a
 * combo lists the parameter names, a text field shows the selected value, and a push button writes
 * the edited value to the sensor and sends it to the instrument. create fills the parameter map
 * and the widgets that the inner listeners read, and dispose has nothing to remove until create
 * has built the group.
 */
package com.jalrivio.ruskin.ui.gen4.calibration;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class SensorParametersComposite {

    private static final Logger       LOG = Logger.getLogger(SensorParametersComposite.class);

    private Combo                     parameterSelection;

    private Text                      editableField;

    private Button                    storeButton;

    /**
     * Taken from the channel's sensor in create. The combo items are its keys and the text field
     * shows its values.
     */
    private Map<String, String>       sensorParameters;

    private final Composite           composite;

    private final ClientL2Model       instrument;

    /**
     * holds the widgets created by this instance so that they can be
     * disposed of later
     */
    Group                             sensorPropertiesGroup;

    /**
     * Only an inner container is made here, and no parameter widgets appear until create runs. A
     * null instrument fails at once.
     */
    public SensorParametersComposite(final Composite parent, final ClientL2Model instrument) {
        this.composite = RBRComposite.getWithoutMargins(parent);
        this.instrument = Objects.requireNonNull(instrument,
                "SensorParametersComposite.instrument cannot be null");
    }

    public void create(final L2RuskinChannel channel) {
        // A null channel, or one without sensor parameters, leaves the composite empty and
        // sensorPropertiesGroup unset.
        if ((channel == null) || !channel.hasSensorParameters()) return;

        this.sensorParameters = channel.getSensor().getParameters();

        if (this.instrument.isAsnDevice())
            createAsnWidgets(channel.getSensor());
        else {
            createWidgets(channel.getSensor());
            intializeWidgets();
            // Storing is possible only while the instrument reports that it is not enabled.
            this.storeButton.setEnabled(!this.instrument.isEnabled());
        }

        // Runs after all children exist so the new group is laid out within its parent.
        this.sensorPropertiesGroup.requestLayout();
    }

    private void intializeWidgets() {
        this.parameterSelection.select(0);
        // SWT raises no selection event for a programmatic select, so one is sent by hand to make
        // ParameterSelectionListener put the first parameter's value in the field.
        this.parameterSelection.notifyListeners(SWT.Selection, new Event());
    }

    public void dispose() {
        // Returns quietly when create never built the group or it is already disposed. Disposing
        // the group also disposes the widgets inside it.
        if (!WidgetUtilities.isAccessible(this.sensorPropertiesGroup)) return;

        this.sensorPropertiesGroup.dispose();
    }

    private void createEditableField(final Composite parent) {
        this.editableField = RBRText.get(parent, Messages.SensorParametersComposite_VALUE_LABEL, "");
    }

    private void createOptionMenu(final Composite parent) {
        // The item order follows the iteration order of the parameter map's key set.
        this.parameterSelection = RBRCombo.get(parent,
                Messages.SensorParametersComposite_PARAMETERS_LABEL,
                this.sensorParameters.keySet().toArray(String[]::new),
                new ParameterSelectionListener());
    }

    private void createStoreButton(final Composite parent, final IL2Sensor sensor) {
        this.storeButton = RBRButton.getPush(parent, Messages.SensorParametersComposite_STORE_BUTTON,
                new StoreSensorParameterListener(sensor));
    }

    private void createWidgets(final IL2Sensor sensor) {
        this.sensorPropertiesGroup = RBRGroup.get(this.composite, Messages.SensorParametersComposite_SENSOR_GROUP);
        createOptionMenu(this.sensorPropertiesGroup);
        createEditableField(this.sensorPropertiesGroup);
        createStoreButton(this.sensorPropertiesGroup, sensor);
    }

    private void createAsnWidgets(final IL2Sensor sensor) {
        this.sensorPropertiesGroup = RBRGroup.get(this.composite, Messages.SensorParametersComposite_SENSOR_GROUP);
        RBRLabel.get(this.sensorPropertiesGroup, Messages.SensorParametersComposite_SERIAL_LABEL, sensor.getSerial());
    }

    private class ParameterSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent event) {
            final Combo widget = (Combo) event.widget;
            final String key = widget.getText();
            // Looks up the value by the combo's current text and shows it in the field.
            SensorParametersComposite.this.editableField
                    .setText(SensorParametersComposite.this.sensorParameters.get(key));
        }
    }

    private class StoreSensorParameterListener extends SelectionAdapter {

        private final IL2Sensor sensor;

        StoreSensorParameterListener(final IL2Sensor sensor) {
            this.sensor = sensor;
        }

        @Override
        public void widgetSelected(final SelectionEvent event) {
            // The name and value are read at click time, so the value is stored under whichever
            // parameter is selected at that moment.
            final String parameter = parameterSelection.getText();
            final String value = editableField.getText();

            // The sensor is changed before the instrument call. If sending it throws, the error is
            // only logged and the local change stays.
            this.sensor.updateParameter(parameter, value);

            try {
                instrument.updateSensor(this.sensor);
            } catch (final RBRInstrumentException e) {
                LOG.error("Failed to update sensor: " + e.getMessage());
            }
        }
    }
}
