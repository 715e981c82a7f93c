package com.jalrivio.ruskin.ui.instrument.validator;

import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.common.validation.Validator;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.server.instrument.InstrumentDescriptionValidator;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

/**
 * Interface describing the methods required to validate different
 * instrument description and configurations of different hardware platforms
 *
 * @param <T> The client model to validate
 */
public interface ClientModelValidator<T extends ClientL2Model> extends Validator<T> {
    
    /**
     * Hardware specific description validator
     * @param <E> A description validator sub class
     * @return The description validator for the hardware type
     */
    <E extends InstrumentDescriptionValidator<? super L2Description>> E getDescriptionValidator();
    
    /**
     * Hardware specific configuration validator
     * @param <E> A description validator sub class
     * @return The configuration validator for the hardware type
     */
    default <E extends InstrumentDescriptionValidator<? super L2Description>> E getConfigurationValidator(){
        // Defaults to the description validator, so hardware without a separate configuration
        // validator checks configuration with the same rules.
        return getDescriptionValidator();
    }
        
    /**
     * Method to validate the instrument description
     * @param t The client model whose description is validated
     * @return Result of validation
     */
    default Status validateDescription(T t){
        // Always validates the model's description, never the model itself.
        return getDescriptionValidator().validate(t.getDescription());
    }
    
    /**
     * Method to validate property configurations
     * @param t The client model whose configuration is validated
     * @return Result of validation
     */
    default Status validateConfiguration(T t){
        // Configuration is checked against the same description object, only with the
        // configuration validator.
        return getConfigurationValidator().validate(t.getDescription());
    }    
}
