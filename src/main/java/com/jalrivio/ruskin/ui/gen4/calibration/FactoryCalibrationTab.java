/*
 * Builds a tab that lists the Salesforce calibrations for one channel of the connected instrument
 * and lets the user write the selected calibration into the device. On creation it fetches the
 * instrument's Salesforce record. If that fails, or the record has no serial number, only a
 * warning label is shown and no model listener is added. Otherwise the channel combo drives
 * populateTableData, which reads calibrations from the sensor's own record when a Gen4 sensor
 * calibration session covers the channel, and from the instrument record otherwise.
 * updateTableWithCalibrations then loads the result into the viewer and the coefficient text.
 * Storing writes to the sensor or the instrument, and only after a successful write stamps the
 * calibration and pushes it to Salesforce.
 */
package com.jalrivio.ruskin.ui.gen4.calibration;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.salesforce.SalesforceConnectionFailedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.gen4.calibration.table.FactoryCalibrationTable;
import com.jalrivio.ruskin.ui.gen4.calibration.table.FactoryCalibrationTableViewer;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.sforce.ws.ConnectionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class FactoryCalibrationTab implements IPropertyChangeListener {

    private static final Logger LOG = Logger.getLogger(FactoryCalibrationTab.class);

    private static final String TAB_TITLE = "Factory calibrations";

    private final ICalibrationModel instrument;

    /**
     * Salesforce record of the instrument, set by isValidSalesforceInstrument; populateTableData
     * reads its channels only when the selected channel has no sensor session.
     */
    private SFInstrument sfInstrument;

    /**
     * Sensor records keyed by serial number, so reselecting a channel of an already seen sensor
     * does not query Salesforce again; entries live as long as the tab.
     */
    private final Map<String, SFInstrument> sensorRecords = new HashMap<>();

    /**
     * Rows of the table in display order, so a table selection index maps straight into this
     * array; replaced as a whole on every refresh and set to an empty array when nothing applies.
     */
    private SFCalibration[] tableData = null;

    private Button storeCalibrationButton;

    private Combo channelSelectionCombo;

    private Label storeCalibrationFeedback;

    private Text coefficientTextWidet;

    private Table calibrationTable;

    private TableViewer calibrationsTableViewer;

    public FactoryCalibrationTab(ICalibrationModel instrument) {
        this.instrument = instrument;
    }

    public void fillTab(TabFolder folder) {
        Composite tabComp = RBRComposite.get(folder);
        createTabContent(tabComp);
        RBRTabItem.get(folder, TAB_TITLE, tabComp);
    }

    /**
     * The widgets must exist before updateTableWithCalibrations fills them, and the model listener
     * is only added once a usable Salesforce record was found.
     */
    protected void createTabContent(Composite tabComp) {
        if (!isValidSalesforceInstrument(tabComp)) return;

        createChannelSelectionSection(tabComp);
        createCalibrationTableSection(tabComp);
        updateTableWithCalibrations();
        instrument.addPropertyChangeListener(this);
    }

    public void dispose() {
        instrument.removePropertyChangeListener(this);
    }

    public void update() {
        updateTableWithCalibrations();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Widgets are only touched on the display thread, so the button update is queued with
        // asyncExec instead of running in the caller's thread.
        Display.getDefault().asyncExec(this::updateStoreButton);
    }

    private void updateStoreButton() {
        // A queued update can run after the tab has been closed, so a disposed button is left
        // alone.
        if (storeCalibrationButton.isDisposed()) return;
        // Storing needs at least one calibration row and is blocked while the instrument is
        // logging.
        storeCalibrationButton.setEnabled(tableData.length != 0 && !instrument.isLoggingEnabled());
    }

    private void createButtonBar(Composite tabComp) {
        Composite buttonBar = RBRComposite.getColumned(tabComp, 2);
        storeCalibrationButton = RBRButton.getPush(buttonBar, "Store calibration", new StoreRetrievedCalibrationListener());
        storeCalibrationFeedback = RBRLabel.getBlank(tabComp);
    }

    private void createCalibrationTableSection(Composite tabComp) {
        Composite calibrationArea = RBRComposite.get(tabComp);
        createTable(calibrationArea);
        createButtonBar(calibrationArea);
    }

    private void createCalibrationView(Composite parent) {
        coefficientTextWidet = RBRText.getMultiLine(parent, false, "");
        coefficientTextWidet.setEditable(false);
        // Fixed hints keep the read-only coefficient view at about 150 by 250 pixels beside the
        // table.
        GridData coefficientCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        coefficientCompositeGD.heightHint = 250;
        coefficientCompositeGD.widthHint = 150;
        coefficientTextWidet.setLayoutData(coefficientCompositeGD);
    }

    private void createChannelSelectionSection(Composite tabComp) {
        channelSelectionCombo = RBRCombo.get(tabComp, null, null, new ChannelSelectionAdapter());
        for (L2RuskinChannel channel : instrument.getHWInstrumentChannels()) {
            // The visible text is the channel key, and the same string keys the channel object in
            // setData, so getSelectedChannel can look the channel up from the combo's text.
            channelSelectionCombo.add(channel.getKey().toString());
            channelSelectionCombo.setData(channel.getKey().toString(), channel);
        }
        // Makes the first channel current before the first table fill.
        channelSelectionCombo.select(0);
    }

    private void createTable(Composite calibrationArea) {
        Composite tableArea = RBRComposite.getColumned(calibrationArea, 2);
        calibrationTable = new FactoryCalibrationTable(tableArea, new UpdateCalibrationListener());
        calibrationsTableViewer = new FactoryCalibrationTableViewer(calibrationTable);
        createCalibrationView(tableArea);
    }

    private SFCalibration getSelectedCalibration() {
        // Valid only while a row is selected and the rows match tableData, which holds because
        // tableData is the viewer's input.
        return tableData[calibrationTable.getSelectionIndex()];
    }

    private L2RuskinChannel getSelectedChannel() {
        // The combo is null when the tab content was never built, which makes every later lookup
        // fall back to an empty table.
        if (channelSelectionCombo == null) return null;
        return (L2RuskinChannel)channelSelectionCombo.getData(channelSelectionCombo.getText());
    }

    private SensorCalibrationSession getSensorCalibrationSession(L2RuskinChannel channel) {
        if (channel == null) return null;
        // Only a Gen4 model keeps per-sensor calibration sessions; any other model returns null
        // here and uses the instrument's own Salesforce record.
        if (instrument instanceof Gen4ClientModel) {
            Gen4ClientModel m = (Gen4ClientModel)instrument;
            return m.getSensorCalibrationSessionForChannel(channel.getLabel());
        } else {
            return null;
        }
    }

    private SFCalibration[] getSensorCalibrations(SensorCalibrationSession session, String instrumentChannelLabel) {
        // The position of the instrument channel label in the sensor's label list selects the
        // channel in the sensor's Salesforce record (labels [a, b] with label b gives index 1),
        // and the session's current equation filters that channel's calibrations.
        Sensor sensor = session.getSensor();
        int sensorChannelIndex = sensor.getChannelLabels().indexOf(instrumentChannelLabel);
        if (sensorChannelIndex < 0) {
            LOG.error(String.format("Sensor %s does not report channel %s", sensor.getSerialNumber(), instrumentChannelLabel));
            // An unknown label or a Salesforce failure yields an empty table instead of an
            // exception; the cause is only logged.
            return new SFCalibration[0];
        }
        try {
            SFChannel sensorChannel = SalesforceManager.getChannelOnIndex(getSensorRecord(sensor), sensorChannelIndex);
            String equation = session.getCalibration(instrumentChannelLabel).getEquation();
            return sensorChannel.getCalibrationsByEquationForFacility(equation).toArray(SFCalibration[]::new);
        } catch (SalesforceException e) {
            LOG.error(String.format("Unable to list the Salesforce calibrations of sensor %s for channel %s: %s",
                                    sensor.getSerialNumber(),
                                    instrumentChannelLabel,
                                    e.getMessage()), e);
            return new SFCalibration[0];
        }
    }

    private SFInstrument getSensorRecord(Sensor sensor) throws SalesforceException {
        // Lazy cache: a lookup that throws leaves nothing stored, so the next call tries
        // Salesforce again.
        SFInstrument record = sensorRecords.get(sensor.getSerialNumber());
        if (record == null) {
            record = SalesforceManager.getSFDescription(sensor.getSerialNumber());
            sensorRecords.put(sensor.getSerialNumber(), record);
        }
        return record;
    }

    private boolean isValidSalesforceInstrument(Composite tabComp) {
        try {
            // Any exception from the lookup is caught, and the warning label takes the place of
            // the whole tab content.
            sfInstrument = SalesforceManager.getSFDescription(instrument.getSerialID());
        } catch (Exception e) {
            LOG.error("Unable to get SF description: " + e.getMessage());
            RBRLabel.getWarning(tabComp, "Unable to get SF description");
            return false;
        }
        // A record without a serial number is treated the same as an instrument that Salesforce
        // does not know.
        if ((sfInstrument.getSerialNumber() == null) || sfInstrument.getSerialNumber().isEmpty()) {
            LOG.error("Instrument does not exist in SF");
            RBRLabel.getWarning(tabComp, "Instrument does not exist in SF");
            return false;
        }
        return true;
    }

    private void populateTableData() {
        // The cases are tried in order: no channel, then a sensor session, then an instrument
        // record without channels, then the instrument channel at the selected position.
        L2RuskinChannel selection = getSelectedChannel();
        if (selection == null) {
            tableData = new SFCalibration[0];
            return;
        }
        SensorCalibrationSession session = getSensorCalibrationSession(selection);
        if (session != null) {
            tableData = getSensorCalibrations(session, selection.getLabel());
            return;
        }
        if (sfInstrument.getChannels().isEmpty()) {
            tableData = new SFCalibration[0];
            return;
        }
        try {
            // Instrument channel indices start at 1 while the Salesforce list starts at 0, so
            // index 1 reads element 0; an index past the end is caught below and gives an empty
            // table.
            SFChannel sfChannel = (SFChannel) sfInstrument.getChannels().get(selection.getIndex() - 1);
            List<SFCalibration> calibrationList = sfChannel.getCalibrationsByEquationForFacility(selection.getCalibrationEquation());
            tableData = calibrationList.toArray(SFCalibration[]::new);
        } catch (IndexOutOfBoundsException e) {
            LOG.error("Channel index " + selection.getIndex() + " doesn't exist in SF object : " + e.getMessage());
            tableData = new SFCalibration[0];
        }
    }

    private void updateTableWithCalibrations() {
        populateTableData();
        // Without a viewer the tab content was never built; tableData is still reset above, but no
        // widget is touched.
        if (calibrationsTableViewer == null) return;
        calibrationsTableViewer.setInput(tableData);
        if (tableData.length == 0) {
            coefficientTextWidet.setText("");
        } else {
            // Selecting the first row by default lets the coefficient text and the store button
            // reflect a real calibration straight away.
            calibrationTable.select(0);
        }
        updateStoreButton();

        //need to check again in case of actual selection
        if (calibrationTable.getSelectionIndex() >= 0) {
            coefficientTextWidet.setText(getSelectedCalibration().toString());
        }
        calibrationsTableViewer.refresh();
    }

    private class UpdateCalibrationListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            storeCalibrationFeedback.setText("");
            coefficientTextWidet.setText(getSelectedCalibration().toString());
        }
    }

    private class StoreRetrievedCalibrationListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            // The destination follows the selected channel: a sensor when a session exists, else
            // the instrument. Salesforce is updated only when the device reports a successful
            // store.
            SFCalibration sfCalibration = getSelectedCalibration();
            SensorCalibrationSession session = getSensorCalibrationSession(getSelectedChannel());
            boolean stored;
            if (session != null) {
                stored = storeCalibrationInSensor(session, getSelectedChannel().getLabel(), sfCalibration);
            } else {
                stored = storeCalibrationInInstrument(IL2Calibration.convertCalibration(instrument, sfCalibration));
            }
            if (stored) updateSalesforce(sfCalibration);
        }

        private void reportStoreOutcome(boolean success) {
            // Shown under the button and logged, so a failure is visible even though no exception
            // reaches the user.
            String feedback = success? "Calibration store was successful": "Calibration store was not successful";
            storeCalibrationFeedback.setText(feedback);
            storeCalibrationFeedback.requestLayout();
            LOG.info(feedback);
        }

        private boolean storeCalibrationInInstrument(IL2Calibration calibration) {
            LOG.info("Storing calibration in instrument");
            boolean success = false;
            try {
                // An instrument exception counts as a failed store; only its message is logged.
                success = instrument.setCalibrationCoefficients(new IL2Calibration[] { calibration });
            } catch (RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
            reportStoreOutcome(success);
            return success;
        }

        private boolean storeCalibrationInSensor(SensorCalibrationSession session, String instrumentChannelLabel, SFCalibration sfCalibration) {
            LOG.info("Storing calibration in sensor " + session.getSensor().getSerialNumber());
            // The session is edited in memory first and then written as a whole. Success commits
            // every pending change, while failure reverts only this channel. The cast holds
            // because a session is only found for a Gen4ClientModel.
            session.setCalibration(instrumentChannelLabel,
                                   IL2Calibration.convertCalibration(session.getCalibration(instrumentChannelLabel), sfCalibration));
            boolean success = ((Gen4ClientModel)instrument).writeSensorCalibrations(session);
            if (success) {
                session.commitAll();
            } else {
                session.revert(instrumentChannelLabel);
            }
            reportStoreOutcome(success);
            return success;
        }

        private void updateSalesforce(SFCalibration calibration) {
            // With the developer role the device keeps the new calibration but Salesforce is not
            // told about it.
            if (RuntimeOptions.isDeveloper()) {
                LOG.warn("Factory calibration store prevented: user has developer role");
                return;
            }
            try {
                // The store time is set before the push so the Salesforce record carries it. A
                // connection failure is reported through an async event rather than thrown into
                // the button handler.
                calibration.setDateStoredInLogger(System.currentTimeMillis());
                calibration.push();
                LOG.info("Successfully updated instrument calibration store in Salesforce");
            } catch (ConnectionException e2) {
                EventManager.async(new SalesforceConnectionFailedEvent(this,
                                                                       instrument.getSerialID(),
                                                                       "Failed to update instrument calibration store in Salesforce: "
                                                                               + e2.getMessage()));
            }
        }
    }

    private class ChannelSelectionAdapter extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            // Switching channel clears the outcome of the last store and reloads the table for the
            // new channel.
            storeCalibrationFeedback.setText("");
            updateTableWithCalibrations();
        }
    }

}
