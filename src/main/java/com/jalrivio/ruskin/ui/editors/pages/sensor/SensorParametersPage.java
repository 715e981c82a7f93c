/*
 * Builds a small SWT panel for viewing and editing one sensor's named parameters. A read-only
 * combo lists the parameter names, and the text box beside it shows the value for the selected
 * name. Each edit to the text is written straight into the sensor's parameter map. The Store
 * button then hands that same sensor to the calibration page. The combo handler swaps the shown
 * value with the text listener detached, so loading a value never counts as an edit.
 */
package com.jalrivio.ruskin.ui.editors.pages.sensor;

import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.editors.logger3.ChannelCalibrationPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class SensorParametersPage {

    /**
     * Fires on every change to the text box and puts the whole current text under the name the
     * combo shows. The map therefore changes keystroke by keystroke, before Store is ever pressed.
     */
    public class ParameterTextBoxListener implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent e) {
            sensor.getParameters().put(parameterLabelCombo.getText(), parameterText.getText());
        }

    }

    /**
     * Store copies nothing from the widgets, because the text listener has already updated the
     * sensor's map. It passes the same sensor instance on to the calibration page.
     */
    private class StoreSensorParametersListener extends SelectionAdapter {

        public void widgetSelected(SelectionEvent e) {
            calibrationPage.updateSensor(sensor);
        }

    }

    private final Composite parent;
    private Composite mainComposite;
    private final ChannelCalibrationPage calibrationPage;
    private Text parameterText;
    private Combo parameterLabelCombo;
    private final IL2Sensor sensor;
    /**
     * Kept as one instance in a field so the combo handler can remove and re-add exactly this
     * listener by identity.
     */
    private final ParameterTextBoxListener parameterTextBoxListener = new ParameterTextBoxListener();

    /**
     * Builds the widgets at once, so the sensor and calibration page must already be usable here.
     * Relaying out the parent lets the new composite take its size.
     */
    public SensorParametersPage(Composite parent, IL2Sensor sensor, ChannelCalibrationPage calibrationPage) {
        this.parent = parent;
        this.sensor = sensor;
        this.calibrationPage = calibrationPage;
        buildControls();
        parent.layout(true);
    }

    /**
     * The outer composite is a single-column grid with no margins, so the group inside sits flush
     * against the parent.
     */
    private void buildControls() {
        // Main parent composite - static for the lifetime of the page
        mainComposite = new Composite(parent, SWT.NONE);

        GridLayout mainGroupGL = new GridLayout();
        mainGroupGL.numColumns = 1;
        mainGroupGL.verticalSpacing = 5;
        mainGroupGL.marginWidth = 0;
        mainGroupGL.marginTop = 0;
        mainGroupGL.marginHeight = 0;
        mainComposite.setLayout(mainGroupGL);
        setBackground(mainComposite);

        createCalibrationSection(mainComposite);
    }

    /**
     * The group uses a three-column grid, so the combo, the text box and the Store button share
     * one row.
     */
    private void createCalibrationSection(Composite parent) {
        Group parametersComposite = new Group(parent, SWT.NONE);
        GridData parametersCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        parametersComposite.setLayoutData(parametersCompositeGD);
        GridLayout parametersCompositeGL = new GridLayout(3, false);
        parametersComposite.setLayout(parametersCompositeGL);
        setBackground(parametersComposite);
        parametersComposite.setText("Sensor properties");

        parameterLabelCombo = new Combo(parametersComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The combo items are the map's keys in the map's own iteration order. Selecting index 0
        // shows whichever key comes first.
        parameterLabelCombo.setItems(sensor.getParameters().keySet().toArray(new String[sensor.getParameters().size()]));
        parameterLabelCombo.select(0);
        parameterText = new Text(parametersComposite, SWT.BORDER);
        GridData parameterTextGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
        parameterTextGD.minimumWidth = 200;
        parameterText.setLayoutData(parameterTextGD);
        // The value is looked up after the selection is made so the text matches the first key. A
        // missing or null value is shown as an empty string.
        String initialValue = sensor.getParameters().get(parameterLabelCombo.getText());
        parameterText.setText(initialValue == null ? "" : initialValue);
        // The listener is attached only after the initial text is set, so filling the box does not
        // write the value back into the map.
        parameterText.addModifyListener(parameterTextBoxListener);
        parameterLabelCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                String value = sensor.getParameters().get(parameterLabelCombo.getText());
                // Without this detach, setting the text would fire the modify listener and store
                // the loaded value again under the new key. A null value would then be saved as
                // "", adding an entry the map did not have.
                parameterText.removeModifyListener(parameterTextBoxListener);
                parameterText.setText(value == null ? "" : value);
                parameterText.addModifyListener(parameterTextBoxListener);
            }
        });

        Button storeSensorButton = new Button(parametersComposite, SWT.PUSH);
        storeSensorButton.setText("Store");
        storeSensorButton.addSelectionListener(new StoreSensorParametersListener());
    }

    /**
     * Tears down the whole widget tree built by this page, starting at the outer composite.
     */
    public void dispose() {
        disposeControls(mainComposite);
    }

    /**
     * Disposes depth first, children before their parent. Null or already disposed controls are
     * skipped, so calling dispose before the controls are built, or twice, does nothing.
     */
    private void disposeControls(Control control) {
        if (control == null || control.isDisposed()) {
            return;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                disposeControls(child);
            }
        }
        control.dispose();
    }

    private void setBackground(Control widget) {
        // In factory mode the default background is kept; otherwise the control is painted white.
        if (!calibrationPage.isFactory()) {
            widget.setBackground(Colours.WHITE);
        }
    }

}
