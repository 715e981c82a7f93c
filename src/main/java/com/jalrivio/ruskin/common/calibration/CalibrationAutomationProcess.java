/*
 * Starts an optode compensation calibration for one instrument, but only when the instrument's
 * calibration mode asks for electronic compensation. One ProgressTracker is shared by the
 * automation, the client model and the progress dialog, so progress reported through it reaches
 * the dialog. The automation must be built first, because the model takes its channel indices from
 * the automation's calibration channels.
 */
package com.jalrivio.ruskin.common.calibration;

import com.jalrivio.ruskin.common.events.progress.ProgressTracker;
import com.jalrivio.ruskin.data.calibration.automation.CalibrationAutomation;
import com.jalrivio.ruskin.data.calibration.automation.OptodeCompensationCalibrationAutomation;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.dialogs.calibration.OptodeCalibrationProgressDialog;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger3.factory.calibration.CalibrationAutomationClientModel;
import com.jalrivio.ruskin.ui.logger3.factory.calibration.OptodeCompensationModel;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;

public class CalibrationAutomationProcess {

    private final ClientL2Model instrument;
    private CalibrationAutomation runnable;
    private CalibrationAutomationClientModel model;


    public CalibrationAutomationProcess(ClientL2Model instrument) {
        this.instrument = instrument;
    }

    public void runCalibration() {
        // Any other mode returns here, leaving runnable and model unset and opening no dialog.
        if (!instrument.getCalibrationMode().isElectronicCompensationCalibration()) {
            return;
        }
        var progressTracker = new ProgressTracker();
        runnable = new OptodeCompensationCalibrationAutomation(instrument, instrument.getChannelList(), progressTracker);
        model = new OptodeCompensationModel(instrument, getCalibrationChannelIndicies(), progressTracker);

        model.configure();

        // asyncExec queues the dialog on the UI thread and returns at once, so this method does
        // not wait for the dialog to open.
        Display.getDefault().asyncExec(() -> new OptodeCalibrationProgressDialog(getTitle(), progressTracker).open());
    }

    private String getTitle() {
        return String.format("%s calibration", instrument.getCalibrationMode().toString());
    }

    private List<Integer> getCalibrationChannelIndicies() {
        // Keeps the order in which the automation lists its channels; channels with indices 2 and
        // 4 give [2, 4].
        return runnable.getCalibrationChannels().stream()
                  .mapToInt(L2RuskinChannel::getIndex)
                  .boxed()
                  .collect(Collectors.toList());
    }
}
