package com.jalrivio.ruskin.ui.calibration;

/**
 * Registry class to hold client tCals
 *
 *
 */
public interface ITCalRegistry {

    /**
     * Adds a reference-TCal to set of all TCals in the registry and notifies all
     * subscribers that a new reference-TCal has been added.
     *
     * @param tcal
     */
    public void addTCal(ITCalInstrument tcal);

    /**
     * Removes a reference-TCal from the set of all TCals in the registry and
     * notifies all subscribers that a reference-TCal has been removed.
     *
     * @param tcal
     */
    public void removeTCal(ITCalInstrument tcal);

    /**
     * Retrieves the set of all reference-TCals in the registry.
     *
     * @return a TCal[]
     */
    public ITCalInstrument[] getAllTCalInstances();

    /**
     * Return the instrument with the corresponding instrName
     *
     * @param instrName
     * @return the matching instrument, or null if none
     */
    public ITCalInstrument getInstrument(String instrName);

}
