/*
 * Requests multi-serial configuration of an instrument on the serialx configuration REQUESTED
 * topic. It carries a MultiSerialConfiguration and a map from SensorPackWrapper to a set of
 * ModuleType values.
 */
package com.jalrivio.ruskin.common.events.ui;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.factory.product.MultiSerialConfiguration;
import com.jalrivio.ruskin.factory.product.component.SensorPackWrapper;

import java.util.Map;
import java.util.Set;

/**
 * Event to request multiple serial configuration of instrument
 */
@Topic(topic = "com/jalrivio/ruskin/events/module/serialx/configuration/REQUESTED")
public class MultiSerialConfigurationEvent extends EventObject {

    private MultiSerialConfiguration configuration;
    private Map<SensorPackWrapper, Set<ModuleType>> map;

    public MultiSerialConfigurationEvent(final Object pObject, final MultiSerialConfiguration pConfiguration,
                                         final Map<SensorPackWrapper, Set<ModuleType>> pMap) {
        super(pObject);
        configuration = pConfiguration;
        // The configuration and the map are kept as given, not copied, so changes made through
        // getMap reach every holder of the same map.
        map = pMap;
    }

    public MultiSerialConfiguration getConfiguration() {
        return configuration;
    }

    public Map<SensorPackWrapper, Set<ModuleType>> getMap() {
        return map;
    }
}
