package com.jalrivio.ruskin.server.instrument;

import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.common.validation.Validator;
import com.jalrivio.ruskin.data.InstrumentDescription;

/** Validate the instrument description containing new configuration. */
public interface InstrumentDescriptionValidator<T extends InstrumentDescription> extends Validator<T> {

    /** Validate a new instrument configuration.
     *
     * @return The success or failure of the validation */
    @Override
    Status validate(T configuration);
}
