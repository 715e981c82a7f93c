/*
 * Gathers the serial numbers whose calibration certificates are wanted and passes them to a
 * CertificateDownloader when the widget is selected. The instrument's own serial always comes
 * first, and Gen4 client models add their sensors' serials after it.
 */
package com.jalrivio.ruskin.ui.instrument.calibration.listener;

import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.server.logger2.CertificateDownloader;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Downloads the calibration certificates for this logger and, for Gen4
 * instruments, for its sensors.
 *
 */
public class RequestCalibrationCertListener extends SelectionAdapter {

    private final IInstrument instrument;

    public RequestCalibrationCertListener(final IInstrument instrument) {
        this.instrument = Objects.requireNonNull(instrument,
                "RequestCalibrationCertListener.instrument cannot be null");
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // The serial list is built here, before the thread starts, and the download runs on a new
        // thread so the selection handler returns at once.
        final Thread calibrationCertDownloadThread = new Thread(new CertificateDownloader(getCalibrationCertificateSerials()), "Certificate Download Thread");
        calibrationCertDownloadThread.start();
    }

    private List<String> getCalibrationCertificateSerials() {
        // LinkedHashSet keeps insertion order and drops duplicates, so a sensor serial equal to
        // the instrument serial, or one shared by two sensors, is listed only once. Null serials
        // and "na" in any case, such as "NA", are filtered out.
        Set<String> serialIds = new LinkedHashSet<>();
        serialIds.add(instrument.getSerialID());
        if (instrument instanceof Gen4ClientModel) {
            ((Gen4ClientModel) instrument).getDescription()
                    .getSensors()
                    .stream()
                    .map(Sensor::getSerialNumber)
                    .filter(sn -> sn != null && !"na".equalsIgnoreCase(sn))
                    .forEach(serialIds::add);
        }
        return new ArrayList<>(serialIds);
    }

}
