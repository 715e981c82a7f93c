/*
 * Runs a single process-wide listener for calibration validation requests. start creates the one
 * instance, whose EventManager is built with it; handle routes each request to the PA10 or PAA10
 * validator by its type; stop disposes the EventManager and clears the instance. Repeated start or
 * stop calls do nothing.
 */
package com.jalrivio.ruskin.calibration.validation;

import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidator;
import com.jalrivio.ruskin.calibration.validation.paa10.Paa10PressureCalibrationValidator;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.calibration.CalibrationValidationRequestedEvent;

import java.util.Objects;

public class CalibrationValidationServer {
    
    private static CalibrationValidationServer INSTANCE;

    public static void start() {
        if(INSTANCE != null) {
            return;
        }

        INSTANCE = new CalibrationValidationServer();
    }

    public static void stop() {
        if(INSTANCE == null) {
            return;
        }

        // A later start then creates a new instance with its own EventManager.
        INSTANCE.eventManager.dispose();
        INSTANCE = null;
    }
    
    
    private final EventManager eventManager = new EventManager(this);

    private CalibrationValidationServer() {

    }

    @Subscribe
    public void handle(CalibrationValidationRequestedEvent event) {
        // A null event throws NullPointerException; a type matching neither branch leaves the
        // dataset unvalidated.
        Objects.requireNonNull(event);
        if(event.getType() == CalibrationValidationType.PA10) {
            Pa10PressureCalibrationValidator.validate(event.getDataset());
        } else if(event.getType() == CalibrationValidationType.PAA10) {
            Paa10PressureCalibrationValidator.validate(event.getDataset());
        }
    }
}
