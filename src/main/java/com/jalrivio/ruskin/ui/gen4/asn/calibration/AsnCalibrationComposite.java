/*
 * Hosts the coefficient table for one channel, plus a serial-number field shown only for ASN BPR
 * channels. On each update, the table's columns after the first are rebuilt for the channel. The
 * viewer is then fitted to them and refilled. Typing a serial looks it up in the database and,
 * when found, copies the Paros coefficients into the channel's temporary calibration. The tab is
 * then asked to recheck whether calibrations changed. An unknown serial raises a warning on the
 * tab instead.
 */
package com.jalrivio.ruskin.ui.gen4.asn.calibration;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.ui.gen4.calibration.GenericCalibrationComposite;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;

public class AsnCalibrationComposite extends GenericCalibrationComposite {

    private static final String SERIAL_LABEL = "Serial number:";
    private static final String MESSAGE_WARNING_SERIAL_UNRECOGNIZED = "Serial number not recognized";

    /**
     * Receives warnings and dirty-status checks from the serial listener.
     */
    private AsnChannelCalibrationTab calibrationPage;
    /**
     * Set by update. The serial listener and the mapping methods read it, so they rely on update
     * having run.
     */
    private L2RuskinChannel channel;
    private Text serialId;
    private AsnCalibrationCoefficientTable table;
    private InstrumentUpdateListener[] updateListeners;

    public AsnCalibrationComposite(Composite parent, L2RuskinChannel channel, 
        AsnChannelCalibrationTab calibrationPage, InstrumentUpdateListener... updateListeners) {
        super(parent, channel, updateListeners);

        this.calibrationPage = calibrationPage;
    }

    @Override
    protected void createCoefficientTable(Composite parent, InstrumentUpdateListener[] updateListeners) {
        this.updateListeners = updateListeners;
        // The serial field starts hidden; showSerialNumber reveals it per channel. One listener
        // object both filters keystrokes and reacts to changes.
        serialId = RBRText.get(parent, SERIAL_LABEL, "", new ParosSerialSensorListener());
        serialId.getPairedLabel().setVisible(false);
        serialId.setVisible(false);
        table = new AsnCalibrationCoefficientTable(parent);
        // Uses the constructor without a channel, so the cell editors come from the parent viewer.
        viewer = new AsnCalibrationCoefficientTableViewer(table, updateListeners);
    }

    /**
     * Order matters: the table gets the channel before its columns are rebuilt, and the viewer is
     * fitted to the new columns before it receives the channel.
     */
    @Override
    public void update(L2RuskinChannel channel) {
        this.channel = channel;
        table.setChannel(channel);
        showSerialNumber();
        updateCoefficientTable();
        updateCoefficientViewer();
        viewer.update(channel);
    }

    private void mapParosCaltoChannelCal(ParosCalibration parosCalibration) {

        // The equation name of the temporary calibration selects the mapping. Any other equation
        // leaves the calibration untouched.
        IL2Calibration calibration = channel.getTemporaryCalibration();

        switch (calibration.getEquation()) {
            case "deri_bprpressa":
                mapPressureCalibration(parosCalibration);
                break;
            case "deri_bprtempsa":
                mapTemperatureCalibration(parosCalibration);
                break;
            default:
                break;
        }
    }

    private void mapPressureCalibration(ParosCalibration parosCalibration) {

        IL2Calibration calibration = channel.getTemporaryCalibration();
        calibration.setCalibrationTime(parosCalibration.getCalibrationDate());
        // Edits the array returned by getCorrectionCoefficients in place, then sets it back. It
        // needs at least 11 entries (indices 0 to 10), and a null Paros value throws on
        // doubleValue.
        double[] x = calibration.getCorrectionCoefficients();
        x[0] = parosCalibration.getU0().doubleValue(); 
        x[1] = parosCalibration.getC1().doubleValue(); 
        x[2] = parosCalibration.getC2().doubleValue(); 
        x[3] = parosCalibration.getC3().doubleValue(); 
        x[4] = parosCalibration.getD1().doubleValue(); 
        x[5] = parosCalibration.getD2().doubleValue(); 
        x[6] = parosCalibration.getT1().doubleValue(); 
        x[7] = parosCalibration.getT2().doubleValue(); 
        x[8] = parosCalibration.getT3().doubleValue(); 
        x[9] = parosCalibration.getT4().doubleValue(); 
        x[10] = parosCalibration.getT5().doubleValue();
        calibration.setCorrectionCoefficients(x);
    }

    private void mapTemperatureCalibration(ParosCalibration parosCalibration) {

        IL2Calibration calibration = channel.getTemporaryCalibration();
        calibration.setCalibrationTime(parosCalibration.getCalibrationDate());
        // Needs at least four entries. Only indices 0 to 3 change; any further entries keep their
        // values.
        double[] x = calibration.getCorrectionCoefficients();
        x[0] = parosCalibration.getU0().doubleValue();
        x[1] = parosCalibration.getY1().doubleValue();
        x[2] = parosCalibration.getY2().doubleValue();
        x[3] = parosCalibration.getY3().doubleValue();
        calibration.setCorrectionCoefficients(x);
    }

    private void showSerialNumber() {
        // Cleared on every update, so a serial typed for the previous channel does not carry over.
        serialId.setText("");
        if (channel.isAsnBprChannel()) {
            serialId.getPairedLabel().setVisible(true);
            serialId.setVisible(true);
        } else {
            serialId.getPairedLabel().setVisible(false);
            serialId.setVisible(false);
        }
    }

    private void updateCoefficientTable() {
        // Keeps column 0, the labels, and disposes the rest. Each disposal shifts the others down,
        // so index 1 is always the next to remove. For example, three columns lead to two
        // disposals, leaving one, then updateColumns adds one or two.
        while (table.getColumnCount() > 1) {
            table.getColumns()[1].dispose();
        }
        table.updateColumns();
    }

    private void updateCoefficientViewer() {
        // The one viewer is kept, since a viewer stays hooked to its table until the table is
        // disposed; its cell editors and column properties are fitted to the rebuilt columns.
        ((AsnCalibrationCoefficientTableViewer) viewer).updateColumns();
    }

    /**
     * Listener that is used to handle user entry of Paros Sensor serial number.
     */
    private class ParosSerialSensorListener implements ModifyListener, VerifyListener {

        @Override
        public void modifyText(ModifyEvent event) {
            // A found calibration is mapped, then checkDirtyStatus runs, which also clears any
            // earlier warning.
            if (!StringUtilities.isNullOrEmpty(serialId.getText())) {
                var parosCalibration = DatabaseManager.getSingleton().getParosCalibration(serialId.getText());
                if (parosCalibration == null) {
                    calibrationPage.setWarning(MESSAGE_WARNING_SERIAL_UNRECOGNIZED);
                } else {
                    mapParosCaltoChannelCal(parosCalibration);
                    calibrationPage.checkDirtyStatus();
                }
            } else {
                // An emptied field clears the warning without touching the calibration.
                calibrationPage.setWarning("");
            }
            // Refreshed even when nothing was mapped so the table shows the current temporary
            // calibration.
            updateCoefficientViewer();
            viewer.update(channel);
        }

        @Override
        public void verifyText(VerifyEvent event) { 
            ((Text)event.widget).removeModifyListener(this);
            // Each rule below may override the earlier ones, so the last one that matches decides.
            // For example, typing '7' into "12345" is accepted. Typing '7' into "123456" with
            // nothing selected is rejected. A backspace is accepted whatever the length.
            event.doit = false;
            char newchar = event.character;
            String string = ((Text)event.widget).getText();
            String selectedText = ((Text)event.widget).getSelectionText();
            String text = event.text;
            if (Character.isDigit(newchar)) {
                event.doit = true;
            }
            // The six-character limit is lifted when there is a selection, since typing replaces
            // it.
            if ((string.length() >= 6) && (selectedText.length() == 0)) {
                event.doit = false;
            }
            if (newchar == SWT.BS) {
                event.doit = true;
            }
            if (newchar == SWT.BS || newchar == SWT.DEL) {
                event.doit = true;
            }
            if ((!string.contains(".")) && (newchar == '.')) {
                event.doit = false;
            }
            // An event with empty text, as when characters are removed, is always accepted.
            if ("".equals(text)) {
                event.doit = true;
            }
            ((Text)event.widget).addModifyListener(this);
        }
    }
}
