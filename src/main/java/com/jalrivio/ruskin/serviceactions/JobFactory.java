/*
 * Turns a service action into the job that carries it out, chosen only by the action's config
 * type. Each listed type maps to one job class, which receives the action itself. Any other type
 * raises ServiceActionException, so callers get either a job or a checked error, never null.
 */
package com.jalrivio.ruskin.serviceactions;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.serviceactions.jobs.AbstractServiceActionJob;
import com.jalrivio.ruskin.serviceactions.jobs.CalibrationCoefficientUpdateJob;
import com.jalrivio.ruskin.serviceactions.jobs.FactoryConfigurationJob;
import com.jalrivio.ruskin.serviceactions.jobs.FirmwareUpdateJob;
import com.jalrivio.ruskin.serviceactions.jobs.LegatoConductivityCorrectionJob;
import com.jalrivio.ruskin.serviceactions.jobs.MessageDisplayJob;
import com.jalrivio.ruskin.serviceactions.jobs.ServiceActionJob;

public class JobFactory {

    /**
     * No instances: the class exists only for its static lookup.
     */
    private JobFactory() {
    }

    /**
     * Package-private, so only classes in this package can ask for a job.
     */
    static ServiceActionJob getJobForServiceAction(ServiceAction action) throws ServiceActionException {
        AbstractServiceActionJob job;
        // The config type is an enum, so a null type throws NullPointerException here rather than
        // reaching the default branch.
        switch (action.getConfigType()) {
            case CALIBRATION_COEFFICIENT_UPDATE:
                job = new CalibrationCoefficientUpdateJob(action);
                break;
            case FACTORY_CONFIGURATION:
                job = new FactoryConfigurationJob(action);
                break;
            case FIRMWARE_UPDATE:
                job = new FirmwareUpdateJob(action);
                break;
            case LEGATO_COND_COEFFICIENTS:
                job = new LegatoConductivityCorrectionJob(action);
                break;
            case MESSAGE_DISPLAY:
                job = new MessageDisplayJob(action);
                break;
            // Any config type not listed above ends here, and the message names that type.
            default:
                throw new ServiceActionException("No Job for " + action.getConfigType());
        }
        return job;
    }
}
