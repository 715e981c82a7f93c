/*
 * Adapts the client model checks to generation 4 instruments: description and configuration checks
 * come from new Gen4 validators, the clock warning applies only when the instrument has a
 * persisting clock, and the streaming memory check is turned off. The parent's first-burst
 * estimate already skips generation 4 models.
 */
package com.jalrivio.ruskin.ui.instrument.validator;

import com.jalrivio.ruskin.common.Severity;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.validation.StatusException;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.gen4.Gen4ConfigurationValidator;
import com.jalrivio.ruskin.server.gen4.Gen4DescriptionValidator;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

public class Gen4ClientModelValidator<T extends Gen4ClientModel> extends ClientL2ModelValidator<T> {

    @Override
    public Gen4DescriptionValidator getDescriptionValidator() {
        return new Gen4DescriptionValidator();
    }

    @Override
    public Gen4ConfigurationValidator getConfigurationValidator() {
        return new Gen4ConfigurationValidator();
    }

    @Override
    protected void checkClock(T model) throws RBRInstrumentException, StatusException {
        if (model.hasPersistingClock() && (!model.isClockValid() && !model.isGated())) {
            updateStatus(Messages.AbstractLoggerModel_CHECK_SCHEDULE_CLOCKS_NOT_SYNCED, Severity.WARNING);
        }
    }

    /**
     * Left empty, so streaming beyond full memory raises nothing for these instruments.
     */
    @Override
    protected void checkStreaming(T model) throws StatusException {
    }
}
