/*
 * Holds three power figures for a link (energy per byte, idle power and inrush energy), optionally
 * labelled by an identifier, with a getter and setter for each and a no-argument constructor for
 * generic serialisation. getMap turns the three figures into strings scaled down by 1000 for keyed
 * output, and @JsonIgnore keeps it out of Jackson serialisation.
 */
package com.jalrivio.ruskin.data.gen4;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;

public class LinkPowerDescription {
    private String identifier;
    private float energyPerByte; // The energy consumed per byte
    private float idlePower; // The average power consumption when idle
    private float inrushEnergy; // The inrush energy

    // For serialisation in generic code
    public LinkPowerDescription() {}

    public LinkPowerDescription(float energyPerByte, float idlePower, float inrushEnergy) {
        // Leaves the identifier null.
        this(null, energyPerByte, idlePower, inrushEnergy);
    }

    public LinkPowerDescription(String identifier, float energyPerByte, float idlePower, float inrushEnergy) {
        this.identifier = identifier;
        this.energyPerByte = energyPerByte;
        this.idlePower = idlePower;
        this.inrushEnergy = inrushEnergy;
    }

    public float getEnergyPerByte() {
        return energyPerByte;
    }

    public String getIdentifier() {
        return identifier;
    }

    public float getIdlePower() {
        return idlePower;
    }

    public float getInrushEnergy() {
        return inrushEnergy;
    }

    @JsonIgnore
    public LinkedHashMap<String, String> getMap() {

        // LinkedHashMap keeps insertion order, so keys come out as inrushenergy, idlepower,
        // energyperbyte; each value is divided by 1000 before formatting, e.g. an idlePower of
        // 2500 becomes "2.5".
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("inrushenergy", Float.toString(inrushEnergy / 1000f));
        map.put("idlepower", Float.toString(idlePower / 1000f));
        map.put("energyperbyte", Float.toString(energyPerByte / 1000f));

        return map;
    }

    public void setEnergyPerByte(float energyPerByte) {
        this.energyPerByte = energyPerByte;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setIdlePower(float idlePower) {
        this.idlePower = idlePower;
    }

    public void setInrushEnergy(float inrushEnergy) {
        this.inrushEnergy = inrushEnergy;
    }

    @Override
    public String toString() {
        // The identifier is left out, and %f prints six decimal places in the default locale, e.g.
        // 2.5 as 2.500000.
        return String.format("PowerDescription [energyPerByte=%f, idlePower=%f, inrushEnergy=%f]", energyPerByte,
                idlePower, inrushEnergy);
    }
}
