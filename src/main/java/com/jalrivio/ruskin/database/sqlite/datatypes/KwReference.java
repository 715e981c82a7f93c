/*
 * Holds one reference entry: its row id, serial, pressure rating, the channel indexes of its
 * temperature and pressure readings, a tank position, a head value and an active flag. The
 * constructors set every field, and afterwards the fields are only read, except head, which
 * setHead can change.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

/**
 * KwReference data object.
 */
public class KwReference {

    private int id;
    private String serial;
    private int pressureRating;
    private int temperatureChannelIndex;
    private int pressureChannelIndex;
    /**
     * Both public constructors assign active, so this false default holds only for instances made
     * by the private constructor.
     */
    private boolean active = false;
    private int tankPosition;
    private double head;

    /**
     * Private, so outside code has to use one of the two constructors below.
     */
    private KwReference() {

    }

    /**
     * Leaves head at 0.0; pass it to the eight-argument constructor or call setHead later.
     */
    public KwReference( int id, String serial, int pressureRating, int temperatureChannelIndex, int pressureChannelIndex, int tankPosition, boolean active) {
        this.id = id;
        this.serial = serial;
        this.pressureRating = pressureRating;
        this.temperatureChannelIndex = temperatureChannelIndex;
        this.pressureChannelIndex = pressureChannelIndex;
        this.tankPosition = tankPosition;
        this.active = active;
    }

    public KwReference( int id, String serial, int pressureRating, int temperatureChannelIndex, int pressureChannelIndex, int tankPosition, double head, boolean active) {
        this.id = id;
        this.serial = serial;
        this.pressureRating = pressureRating;
        this.temperatureChannelIndex = temperatureChannelIndex;
        this.pressureChannelIndex = pressureChannelIndex;
        this.tankPosition = tankPosition;
        this.head = head;
        this.active = active;
    }
    
    /**
     * Get the value of the ID primary key.
     * @return id
     */
    public int getId() {
        return id;
    }

    public String getSerial() {
        return serial;
    }

    public int getPressureRating() {
        return pressureRating;
    }

    public int getTemperatureChannelIndex() {
        return temperatureChannelIndex;
    }

    public int getPressureChannelIndex() {
        return pressureChannelIndex;
    }

    public boolean isActive() {
        return active;
    }

    public int getTankPosition() {
        return tankPosition;
    }

    public double getHead() {
        return head;
    }
    
    /**
     * The only setter, so head is the one value that can change after construction.
     */
    public void setHead( double head) {
        this.head = head;
    }
}
