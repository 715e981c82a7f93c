/*
 * Builds an empty configuration table object for a given table type, picking one concrete class
 * per ConfigurationTableType constant; the class only offers a static method and cannot be
 * instantiated.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.QuadranteDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

public final class ConfigurationTableFactory {

    /**
     * Only the FE_SERIAL4 and FE_SERIAL3 branches pass config3Type to their constructors; every
     * other branch ignores it. A null tableType throws NullPointerException from the switch.
     */
    public static Configuration of(final int config3Type, final ConfigurationTableType tableType) throws RBRIllegalArgumentException {
        return switch (tableType) {
            case QUADRANTE -> new QuadranteDataAcquisitionConfigurationTable();
            case OPTICAL -> new OpticalDataAcquisitionConfigurationTable();
            case PAROS_FACTORY -> new L2FactoryParosModuleInformation();
            case SERIAL_SL -> new SerialSLConfigurationTable();
            case UV_DEVICE -> new UVDeviceConfiguration();
            case VALVE_DEVICE -> new ValveDeviceConfiguration();
            case FE_SERIAL4 -> new SerialQuadConfigurationTable(config3Type);
            case FE_SERIAL3 -> new SerialTriConfigurationTable(config3Type);
            case PA10 -> new Pa10ConfigurationTable();
            // Every current constant has its own case, so this branch is reached only if a
            // constant is added without a matching case.
            default -> throw new RBRIllegalArgumentException("Unsupported table type: " + tableType.getName());
        };
    }

    private ConfigurationTableFactory() {
        // Hide constructor
    }
}
