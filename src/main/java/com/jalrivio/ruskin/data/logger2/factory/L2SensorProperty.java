package com.jalrivio.ruskin.data.logger2.factory;

import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.Locale;

/**
 * The sensor fitted on a factory channel: its kind and the option chosen for it (thermistor type,
 * pressure rating such as "2,000 dbar", conductivity cell type). The option starts as
 * {@link SalesforceManager#getDefaultOption()}, which means none was chosen.
 */
public class L2SensorProperty implements Cloneable {

    /**
     * The kinds of sensor whose option is chosen in the factory.
     */
    public enum SensorType {
        TEMPERATURE,
        PRESSURE,
        CONDUCTIVITY,
        OTHER;

        /**
         * @return the kind's name as shown on the factory page, e.g. "Temperature"
         */
        public String getType() {
            String name = name();
            // "CONDUCTIVITY" becomes "Conductivity". Locale.ROOT keeps the lower-casing the same
            // under any default locale.
            return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
        }

        /**
         * @return the kind of sensor of the channel with type key {@code key}
         */
        public static SensorType getSensorTypeFromChannel(String key) {
            L2ChannelKeyEnum channel = L2ChannelKeyEnum.get(key);
            // An unrecognised key gives null here, which maps to OTHER.
            if (channel == null) {
                return OTHER;
            }
            // The order of these tests decides the kind of a channel that matches more than one;
            // temperature is tested first.
            if (channel.isTemperatureChannel()) {
                return TEMPERATURE;
            }
            if (channel.isPressureChannel()) {
                return PRESSURE;
            }
            if (channel.isConductivityChannel()) {
                return CONDUCTIVITY;
            }
            return OTHER;
        }
    }

    private final SensorType sensorType;
    private String option = SalesforceManager.getDefaultOption();

    public L2SensorProperty(SensorType sensorType) {
        this.sensorType = sensorType;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    /**
     * @return the chosen option of a pressure sensor, its rating; null for other sensors
     */
    public String getPressureRating() {
        // Returns the default option, not null, for a pressure sensor with nothing chosen.
        return sensorType == SensorType.PRESSURE ? option : null;
    }
}
