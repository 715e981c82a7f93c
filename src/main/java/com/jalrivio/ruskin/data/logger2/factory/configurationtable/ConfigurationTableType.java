/*
 * Names each kind of configuration table and lists its numeric ids; every id listed here is a key
 * in ConfigurationTypeMapper.configurations.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

public enum ConfigurationTableType {
    QUADRANTE("Quadrante", 4, 5, 25),
    OPTICAL("Optical", 4, 5, 27),
    PAROS_FACTORY("Paros Factory", 6, 7, 8),
    SERIAL_SL("Serial SL",10),
    UV_DEVICE("UV Device", 17, 18, 19, 20),
    VALVE_DEVICE("Valve Device",17, 18, 19, 20),
    FE_SERIAL4("FE-serial4", 23),
    FE_SERIAL3("FE-serial3", 24),
    PA10("PA10", 26);

    private final String name;
    /**
     * Ids can be shared: QUADRANTE and OPTICAL both list 4 and 5.
     */
    private final int[] ids;

    ConfigurationTableType(final String name, final int... ids) {
        this.name = name;
        this.ids = ids;
    }

    public int[] getIds() {
        return ids;
    }

    public String getName() {
        return name;
    }
}
